package wifimodule;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Stand-in for the WiFi cloud module, a device that can't be had here. It listens on a TCP port
 * (argument, default 12414) for one MCU, whose socket stands for the UART; prints every frame the
 * MCU sends; answers the MCU's requests as the module does; and sends the module's commands typed
 * on standard input, one a line.
 */
public class WifiModule {

	static final String USAGE = "commands: info | heartbeat | read | control <hex bytes> | data <text>"
			+ " | status <hex> <hex> | reboot";

	static OutputStream out;
	static int sn = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 12414;
		ServerSocket server = new ServerSocket(port);
		System.out.println("WiFi module stand-in on port " + port + ", waiting for the MCU");
		final Socket mcu = server.accept();
		out = mcu.getOutputStream();
		System.out.println("MCU connected; " + USAGE);

		Thread receiver = new Thread(new Runnable() {
			public void run() {
				receive(mcu);
			}
		});
		receiver.setDaemon(true);
		receiver.start();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			try {
				command(line.trim());
			} catch (NumberFormatException e) {
				System.out.println(USAGE);
			}
		}
	}

	static void command(String line) throws IOException {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "info":
			send(0x01, ++sn, new byte[0]);
			break;
		case "heartbeat":
			send(0x07, ++sn, new byte[0]);
			break;
		case "read":
			send(0x03, ++sn, new byte[] { 0x02 });
			break;
		case "control":
			send(0x03, ++sn, withAction(0x01, hexBytes(rest)));
			break;
		case "data":
			send(0x03, ++sn, withAction(0x05, rest.getBytes()));
			break;
		case "status":
			send(0x0D, ++sn, hexBytes(rest));
			break;
		case "reboot":
			send(0x0F, ++sn, new byte[0]);
			break;
		default:
			System.out.println(USAGE);
		}
	}

	static void receive(Socket mcu) {
		try {
			DataInputStream in = new DataInputStream(mcu.getInputStream());
			int last = 0;
			int b;
			while ((b = in.read()) >= 0) {
				if (last != 0xFF || b != 0xFF) {
					last = b;
					continue;
				}
				last = 0;
				int len = in.readUnsignedShort();
				byte[] frame = new byte[4 + len];
				frame[0] = frame[1] = (byte) 0xFF;
				frame[2] = (byte) (len >> 8);
				frame[3] = (byte) len;
				in.readFully(frame, 4, len);
				int cmd = frame[4] & 0xFF;
				System.out.println("MCU 0x" + String.format("%02x", cmd) + ": " + hex(frame));
				answer(cmd, frame[5] & 0xFF, mcu.getLocalAddress().getHostAddress());
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		System.out.println("MCU disconnected");
		System.exit(0);
	}

	/** Answers a request of the MCU; its other frames are acks, only printed. */
	static void answer(int cmd, int sn, String ip) throws IOException {
		switch (cmd) {
		case 0x05: // status report or transparent data
		case 0x09: // WiFi mode
		case 0x0B: // reset WiFi
		case 0x13: // production test
		case 0x15: // bindable mode
			send(cmd + 1, sn, new byte[0]);
			break;
		case 0x17: // network time
			LocalDateTime now = LocalDateTime.now();
			send(0x18, sn, new byte[] { (byte) (now.getYear() >> 8), (byte) now.getYear(), (byte) now.getMonthValue(),
					(byte) now.getDayOfMonth(), (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond() });
			break;
		case 0x21: // module info: type, serial protocol, hardware, software, MAC, IP, attributes
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.write(1);
			info.write(field("00000004", 8));
			info.write(field("04020000", 8));
			info.write(field("04020042", 8));
			info.write(field("a0b1c2d3e4f5", 16));
			info.write(field(ip, 16));
			info.write(new byte[8]);
			send(0x22, sn, info.toByteArray());
			break;
		default:
			break;
		}
	}

	static synchronized void send(int cmd, int sn, byte[] payload) throws IOException {
		byte[] frame = frame(cmd, sn, payload);
		out.write(frame);
		out.flush();
		System.out.println("module 0x" + String.format("%02x", cmd) + ": " + hex(frame));
	}

	/** A module frame: FF FF, length, cmd, sn, two zero flags, payload, checksum. */
	public static byte[] frame(int cmd, int sn, byte[] payload) {
		byte[] frame = new byte[9 + payload.length];
		int len = payload.length + 5;
		frame[0] = frame[1] = (byte) 0xFF;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) len;
		frame[4] = (byte) cmd;
		frame[5] = (byte) sn;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		int sum = 0;
		for (int i = 2; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	static byte[] withAction(int action, byte[] data) {
		byte[] payload = new byte[1 + data.length];
		payload[0] = (byte) action;
		System.arraycopy(data, 0, payload, 1, data.length);
		return payload;
	}

	static byte[] field(String text, int size) {
		return Arrays.copyOf(text.getBytes(), size);
	}

	static byte[] hexBytes(String text) {
		String[] words = text.isEmpty() ? new String[0] : text.split("\\s+");
		byte[] bytes = new byte[words.length];
		for (int i = 0; i < words.length; i++) {
			bytes[i] = (byte) Integer.parseInt(words[i], 16);
		}
		return bytes;
	}

	public static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x ", b & 0xFF));
		}
		return s.toString().trim();
	}
}
