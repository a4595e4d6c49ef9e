/*
 * Connects to a WiFi module over TCP, using the socket's streams in place of a UART. It registers
 * six data points on a GizwitsDevice and prints every event the listener receives. After start-up
 * it asks once for module information and network time, then calls deviceStatusUpdate every second
 * without end.
 */
package gizwits.example;

import gizwits.device.GizwitsDevice;
import gizwits.device.IGizwitsEventListener;
import gizwits.protocol.DataPoint;
import gizwits.protocol.DataPoint.DataGroup;
import gizwits.protocol.DataPoint.DataType;
import gizwits.protocol.DataPointManager;
import gizwits.protocol.ModuleInfo;
import gizwits.protocol.WifiEventType;

import java.net.Socket;

/**
 * 示例: MCU 应用经 TCP 连接 WiFi 模组 (以 socket 作串口), 定义数据点, 每秒更新一次设备状态
 * 
 * 参数: [host] [port] [productKey] [productSecret]
 */
public class DeviceExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		// The default port is the one WifiModule listens on when it gets no argument, so the two
		// programs can be started bare on one host.
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 12414;
		String productKey = args.length > 2 ? args[2] : "0123456789abcdef0123456789abcdef";
		String productSecret = args.length > 3 ? args[3] : "fedcba9876543210fedcba9876543210";

		Socket uart = new Socket(host, port);

		// The 6 matches the six points registered below at indices 0 to 5.
		GizwitsDevice device = new GizwitsDevice(productKey, productSecret, 6);
		DataPointManager dpm = device.getDPM();
		dpm.setDataPoint(0, new DataPoint("LED_OnOff", DataType.typeBool, DataGroup.readWrite, 1));
		dpm.setDataPoint(1, new DataPoint("LED_Color", DataType.typeEnum, DataGroup.readWrite, 2));
		dpm.setDataPoint(2, new DataPoint("Motor_Speed", DataType.typeUint16, DataGroup.readWrite, 1.0, -5.0));
		dpm.setDataPoint(3, new DataPoint("Temperature", DataType.typeUint8, DataGroup.readOnly, 0.5, -20.0));
		dpm.setDataPoint(4, new DataPoint("Alert_1", DataType.typeBool, DataGroup.alarm, 1));
		dpm.setDataPoint(5, new DataPoint("Fault_Motor", DataType.typeBool, DataGroup.fault, 1));
		// By the rule the tests bear out, raw = (value − offset) / ratio, this reads out as (25 −
		// (−20)) / 0.5 = 90.
		dpm.setPointValue("Temperature", 25.0);

		device.setEventListener(new IGizwitsEventListener() {
			public void onWifiEvent(WifiEventType eventType, int eventCode) {
				System.out.println("WiFi event " + eventType + " " + eventCode);
			}

			public void onTransparentDataReceived(byte[] data, int offset, int length) {
				System.out.println("Transparent data: " + new String(data, offset, length));
			}

			public void onPointControl(DataPoint dp, double value) {
				System.out.println("Control " + dp.name + " = " + value);
			}
		});
		// The listener is set before initialize, which starts the device thread, so events raised
		// as soon as it runs already have somewhere to go.
		device.initialize(uart.getInputStream(), uart.getOutputStream());

		ModuleInfo info = device.getModuleInfo();
		// A request that gets no ack in time returns null, as getNtp does in the tests, so the
		// info may be missing.
		if (info != null) {
			// The MAC and IP fields are padded with zero bytes, and trim strips them because it
			// drops every char up to a space.
			System.out.println("Module type " + info.moduleType + ", protocol " + new String(info.serialVer)
					+ ", hardware " + new String(info.hardVer) + ", software " + new String(info.softVer) + ", MAC "
					+ new String(info.mac).trim() + ", IP " + new String(info.ip).trim());
		}
		System.out.println("Time: " + device.getNtp());

		while (true) {
			// deviceStatusUpdate sends a report only when a point has changed or the report timer
			// has lapsed, so most passes through this loop send nothing.
			device.deviceStatusUpdate();
			Thread.sleep(1000);
		}
	}
}
