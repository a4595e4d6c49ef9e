/*
 * Drives a GizwitsDevice over piped streams, writing module frames built by WifiModule.frame and
 * reading back what the device sends. Before each test the device gets six points and a listener
 * that records every callback as text in events. The tests cover answers to module requests, error
 * replies and the device's own requests. For the device's own requests, answer runs the blocking
 * call on a second thread, checks the request frame and sends the matching ack.
 */
package gizwits.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wifimodule.WifiModule.frame;

import gizwits.protocol.DataPoint;
import gizwits.protocol.DataPoint.DataGroup;
import gizwits.protocol.DataPoint.DataType;
import gizwits.protocol.DataPointManager;
import gizwits.protocol.ModuleInfo;
import gizwits.protocol.WiFiMode;
import gizwits.protocol.WifiEventType;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import wifimodule.WifiModule;

/**
 * Each test plays the WiFi module on the other end of piped streams, with the module stand-in's frames.
 */
public class GizwitsDeviceTest {

	static final String KEY = "0123456789abcdef0123456789abcdef";
	static final String SECRET = "fedcba9876543210fedcba9876543210";

	GizwitsDevice device;
	PipedOutputStream toDevice;
	PipedInputStream fromDevice;
	/**
	 * The listener runs on the device thread, so the list must be safe to append to while the test
	 * thread reads it.
	 */
	List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Calls that block until their ack arrives run here, so the test thread stays free to read the
	 * request and write the ack.
	 */
	ExecutorService caller = Executors.newSingleThreadExecutor();

	@Before
	public void start() throws Exception {
		device = new GizwitsDevice(KEY, SECRET, 6);
		DataPointManager dpm = device.getDPM();
		dpm.setDataPoint(0, new DataPoint("Switch", DataType.typeBool, DataGroup.readWrite, 1));
		dpm.setDataPoint(1, new DataPoint("Mode", DataType.typeEnum, DataGroup.readWrite, 2));
		dpm.setDataPoint(2, new DataPoint("Target", DataType.typeUint8, DataGroup.readWrite, 0.5, -20));
		dpm.setDataPoint(3, new DataPoint("Temperature", DataType.typeUint16, DataGroup.readOnly, 0.5, 0));
		dpm.setDataPoint(4, new DataPoint("Alarm", DataType.typeBool, DataGroup.alarm, 1));
		dpm.setDataPoint(5, new DataPoint("Fault", DataType.typeBool, DataGroup.fault, 1));
		device.setEventListener(new IGizwitsEventListener() {
			public void onWifiEvent(WifiEventType eventType, int eventCode) {
				events.add(eventType + "=" + eventCode);
			}

			public void onTransparentDataReceived(byte[] data, int offset, int length) {
				events.add("data " + new String(data, offset, length));
			}

			public void onPointControl(DataPoint dp, double value) {
				events.add(dp.name + "=" + value);
			}
		});
		PipedInputStream uartIn = new PipedInputStream();
		toDevice = new PipedOutputStream(uartIn);
		PipedOutputStream uartOut = new PipedOutputStream();
		fromDevice = new PipedInputStream(uartOut);
		device.initialize(uartIn, uartOut);
	}

	@After
	public void stop() throws Exception {
		caller.shutdownNow();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	static String hex(byte[] b, int from) {
		return WifiModule.hex(Arrays.copyOfRange(b, from, b.length));
	}

	int read() throws Exception {
		// Polling available() instead of a blocking read makes a missing frame fail after 3 s
		// instead of hanging the test.
		long end = System.currentTimeMillis() + 3000;
		while (fromDevice.available() == 0) {
			assertTrue("no frame from the device", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
		return fromDevice.read();
	}

	/** The next frame the device sends, checksum checked: cmd, sn, flags and payload. */
	byte[] readFrame() throws Exception {
		assertEquals(0xFF, read());
		assertEquals(0xFF, read());
		// The length counts the body plus the checksum byte, which is why the body is len − 1. For
		// the heartbeat ack 08 09 00 00, len is 5 and the checksum is 0 + 5 + 8 + 9 = 0x16.
		int len = read() << 8 | read();
		int sum = (len >> 8) + (len & 0xFF);
		byte[] body = new byte[len - 1];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) read();
			// Bytes are added as signed values, but only the low eight bits of the sum are
			// compared, so the result matches an unsigned sum.
			sum += body[i];
		}
		assertEquals(sum & 0xFF, read());
		return body;
	}

	/** Waits until the device has handled all that was sent before. */
	void sync() throws Exception {
		// The fixed sn 0x77 keeps this heartbeat's ack apart from the acks of the frames under
		// test.
		toDevice.write(frame(0x07, 0x77, bytes()));
		assertEquals("08 77 00 00", hex(readFrame(), 0));
	}

	/** Starts a call, checks its request (cmd and payload), acks it and returns the call's result. */
	<T> T answer(Callable<T> call, String request, byte[] ack) throws Exception {
		Future<T> result = caller.submit(call);
		byte[] frame = readFrame();
		// The expected text is the cmd followed by the payload; the sn and both flag bytes are
		// skipped. An empty payload leaves the trailing space, as in "0b ".
		assertEquals(request, String.format("%02x ", frame[0]) + hex(frame, 4));
		// Checking before the ack proves the call blocks until its ack arrives.
		assertFalse(result.isDone());
		// The ack's cmd is the request's cmd + 1, and it echoes the request's sn.
		toDevice.write(frame(frame[0] + 1, frame[1], ack));
		return result.get(1, TimeUnit.SECONDS);
	}

	// jobs 1 and 6
	@Test
	public void startedDeviceFindsFramesAndAnswersHeartbeat() throws Exception {
		assertTrue(device.isAlive() && device.isDaemon());
		// The leading junk holds a lone FF followed by 00, so the device must keep scanning for FF
		// FF, not stop at the first FF.
		toDevice.write(bytes(0x12, 0xFF, 0x00, 0x34));
		toDevice.write(frame(0x07, 9, bytes()));
		assertEquals("08 09 00 00", hex(readFrame(), 0));
	}

	@Test
	public void deviceInfoAnswer() throws Exception {
		toDevice.write(frame(0x01, 3, bytes()));
		// The expected payload is built around the KEY and SECRET given to the constructor, so
		// changing either constant changes the answer.
		assertEquals("02 03 00 00 " + hex(("00000004000000020303000003010100" + KEY).getBytes(), 0)
				+ " 00 00 00 00 00 00 00 00 00 02 " + hex(SECRET.getBytes(), 0), hex(readFrame(), 0));
	}

	@Test
	public void controlSetsFlaggedReadWritePoints() throws Exception {
		device.getDPM().Serialize(); // the layout, as the first status report makes it
		// Switch and Target flagged; Mode's bits are set but not flagged
		toDevice.write(frame(0x03, 4, bytes(0x01, 0x05, 0x07, 90)));
		assertEquals("04 04 00 00", hex(readFrame(), 0));
		assertEquals(Arrays.asList("Switch=1.0", "Target=25.0"), events);
		// The layout is one byte for the bool and enum bits, one for Target, two for Temperature,
		// one for Alarm and one for Fault.
		assertEquals("01 5a 00 00 00 00", hex(device.getDPM().Serialize(), 0));
	}

	@Test
	public void readStatusAnswersSerializedPoints() throws Exception {
		DataPointManager dpm = device.getDPM();
		dpm.setPointValue("Switch", true);
		dpm.setPointValue("Mode", 2);
		dpm.setPointValue("Target", 25);
		dpm.setPointValue("Temperature", 21.5);
		dpm.setPointValue("Alarm", true);
		toDevice.write(frame(0x03, 5, bytes(0x02)));
		// After the ack header, 03 leads the payload. Then 05 is Switch 1 plus Mode 2 shifted left
		// by 1, 5a is (25 + 20) / 0.5 = 90, and 00 2b is 21.5 / 0.5 = 43 in big-endian.
		assertEquals("04 05 00 00 03 05 5a 00 2b 01 00", hex(readFrame(), 0));
	}

	@Test
	public void longTransparentDataIsAckedAndHandedOn() throws Exception {
		// 300 bytes: the length field, 305, has a high byte that counts in the checksum
		char[] text = new char[300];
		Arrays.fill(text, 'x');
		byte[] payload = ("\5" + new String(text)).getBytes();
		toDevice.write(frame(0x03, 6, payload));
		assertEquals("04 06 00 00", hex(readFrame(), 0));
		// The ack can be read before the listener has run, so the events are checked only after
		// sync.
		sync();
		assertEquals(Arrays.asList("data " + new String(text)), events);
	}

	@Test
	public void wifiStatusReportsEachChangedField() throws Exception {
		// station, onboarding, binding, router, cloud; rssi 5, app, test mode
		toDevice.write(frame(0x0D, 1, bytes(0x3E, 0x1D)));
		// softap and station, onboarding over, the rest off; rssi unchanged
		toDevice.write(frame(0x0D, 2, bytes(0x03, 0x05)));
		sync();
		// Each changed field gives one event, in this order. The second frame repeats the RSSI, so
		// no second WIFI_RSSI event appears.
		assertEquals(Arrays.asList("WIFI_AIRLINK=1", "WIFI_OPEN_BINDING=1", "WIFI_CON_ROUTER=1", "WIFI_CON_M2M=1",
				"WIFI_CON_APP=1", "WIFI_OPEN_TESTMODE=1", "WIFI_RSSI=5", "WIFI_SOFTAP=1", "WIFI_STATION=1",
				"WIFI_CLOSE_BINDING=0", "WIFI_DISCON_ROUTER=0", "WIFI_DISCON_M2M=0", "WIFI_DISCON_APP=0",
				"WIFI_CLOSE_TESTMODE=0"), events);
	}

	@Test
	public void faultyFramesAreAnsweredWithErrors() throws Exception {
		byte[] badSum = frame(0x07, 1, bytes());
		badSum[badSum.length - 1]++;
		toDevice.write(badSum);
		// An error reply is cmd 0x12 with the offending sn, and its payload code is 1 here for the
		// wrong checksum.
		assertEquals("12 01 00 00 01", hex(readFrame(), 0));
		toDevice.write(frame(0x19, 2, bytes()));
		// Code 2 answers the command 0x19, which the device does not handle.
		assertEquals("12 02 00 00 02", hex(readFrame(), 0));
		toDevice.write(frame(0x03, 3, bytes()));
		// Code 3 answers a 0x03 with no action byte, and a 0x0D with only one status byte, each
		// too short for its command.
		assertEquals("12 03 00 00 03", hex(readFrame(), 0));
		toDevice.write(frame(0x0D, 4, bytes(0x01)));
		assertEquals("12 04 00 00 03", hex(readFrame(), 0));
	}

	@Test
	public void statusReportWaitsForAckAndUpdateReportsOnlyChanges() throws Exception {
		DataPointManager dpm = device.getDPM();
		answer(() -> {
			device.reportDeviceStatus();
			return null;
		}, "05 04 00 28 00 00 00 00", bytes());
		Callable<Object> update = () -> {
			device.deviceStatusUpdate();
			return null;
		};
		answer(update, "05 04 00 28 00 00 00 00", bytes()); // ten minutes since the last update
		// This runs on the test thread, which is safe only because nothing has changed and so no
		// frame is sent and no ack is awaited.
		update.call();
		assertEquals(0, fromDevice.available());
		dpm.setPointValue("Switch", true);
		// Only the first status byte changes, to 01 for Switch, and sending the report clears the
		// modified mark.
		answer(update, "05 04 01 28 00 00 00 00", bytes());
		assertFalse(dpm.isModified());
	}

	@Test
	public void transparentDataIsReportedAndWaitsForAck() throws Exception {
		answer(() -> {
			device.sendTransparentData("hi".getBytes());
			return null;
		}, "05 06 68 69", bytes());
	}

	@Test
	public void wifiCommandsReturnOnTheirAcks() throws Exception {
		answer(() -> {
			device.resetWifi();
			return null;
		}, "0b ", bytes());
		answer(() -> {
			device.setWifiMode(WiFiMode.AIRLINK);
			// AIRLINK is sent as the single mode byte 02.
			return null;
		}, "09 02", bytes());
		answer(() -> {
			device.setWifiProductionTest();
			return null;
		}, "13 ", bytes());
		answer(() -> {
			device.setWifiNinable();
			return null;
		}, "15 ", bytes());
	}

	@Test
	public void networkTime() throws Exception {
		// The ack payload is the year in two big-endian bytes, then month, day, hour, minute and
		// second, the layout WifiModule sends.
		Date time = answer(() -> device.getNtp(), "17 ", bytes(0x07, 0xEA, 12, 17, 22, 42, 5));
		assertEquals("2026-12-17 22:42:05", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
	}

	@Test
	public void requestWithoutItsAckTimesOut() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Future<Date> time = caller.submit(() -> device.getNtp());
			byte[] request = readFrame();
			// 0x0A is the ack of a WiFi mode request, so even with the right sn it must not end
			// the wait for the time.
			toDevice.write(frame(0x0A, request[1], bytes())); // another request's ack
			// getNtp gives up within the 3 s allowed and returns null, printing "Time out", which
			// is captured from System.out.
			assertNull(time.get(3, TimeUnit.SECONDS));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Time out"));
	}

	@Test
	public void moduleInfo() throws Exception {
		// The fields are 1, 8, 8, 8, 16, 16 and 8 bytes long: type, serial protocol, hardware,
		// software, MAC, IP and attributes. The text fields are zero-padded to size.
		String info = "\1" + "00000004" + "HW000001" + "SW000002" + "a0b1c2d3e4f5\0\0\0\0" + "127.0.0.1\0\0\0\0\0\0\0"
				+ "ATTR0001";
		// The request carries one payload byte, 00.
		ModuleInfo module = answer(() -> device.getModuleInfo(), "21 00", info.getBytes());
		assertEquals(1, module.moduleType);
		assertEquals("00000004 HW000001 SW000002 a0b1c2d3e4f5 127.0.0.1 ATTR0001",
				new String(module.serialVer) + " " + new String(module.hardVer) + " " + new String(module.softVer)
						+ " " + new String(module.mac).trim() + " " + new String(module.ip).trim() + " "
						+ new String(module.devAttr));
	}
}
