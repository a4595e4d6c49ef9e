/*
 * Runs the device side of a framed serial protocol with a Wi-Fi module. A daemon thread reads
 * frames that start with two 0xFF bytes, checks their length and checksum, and dispatches them by
 * command byte. Meanwhile, caller threads send requests and block until the matching ack arrives.
 * The two sides share ackCmd: a caller registers the expected command, sends, and waits up to two
 * seconds for the reader to hand over the ack payload. They also share sn: the reader stores each
 * incoming sequence byte so acks can echo it, and every request increments it first.
 */
package gizwits.device;

import gizwits.protocol.ActionType;
import gizwits.protocol.CommandType;
import gizwits.protocol.DataPoint;
import gizwits.protocol.DataPointManager;
import gizwits.protocol.ModuleInfo;
import gizwits.protocol.WiFiMode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import tijos.framework.util.Delay;

public class GizwitsDevice extends Thread {

	/**
	 * Error codes sent in the error ack built by reportError. ERROR_ACK_SUM covers both a negative
	 * payload length and a checksum mismatch.
	 */
	final static int ERROR_ACK_SUM = 1;
	final static int ERROR_CMD = 2;
	final static int ERROR_OTHER = 3;

	InputStream input;
	OutputStream output;

	String productKey;
	String productSecret;

	/**
	 * Sent big-endian in two bytes of the device info ack; isGateWay becomes bit 0 of that ack's
	 * attribute byte.
	 */
	int ninableTime = 0;
	int isGateWay = 0;

	/**
	 * Holds the last sequence byte read from the module, which acks echo back. Each request method
	 * increments it before use, and only its low 8 bits go on the wire.
	 */
	int sn;

	WaitAckCmd ackCmd = new WaitAckCmd(0);

	IGizwitsEventListener eventListener = null;

	WifiStatus wifiStatus = new WifiStatus();

	DataPointManager dpm = null;

	private boolean keeprunning = true;

	/**
	 * Starts at zero, so the first deviceStatusUpdate call reports even when no data point
	 * changed.
	 */
	long lastDevStatusReportTime = 0;
	boolean uartEventArrived = false;

	/**
	 * pointNum sizes the DataPointManager, whose serialized state is sent in status reports and
	 * read replies.
	 */
	public GizwitsDevice(String productKey, String productSecret, int pointNum) {
		this.productKey = productKey;
		this.productSecret = productSecret;

		dpm = new DataPointManager(pointNum);

	}

	public void setEventListener(IGizwitsEventListener evtListener) {
		this.eventListener = evtListener;
	}

	/**
	 * 初始化串口数据流并启动接收线程
	 * 
	 * @param in
	 * @param out
	 */
	public void initialize(InputStream in, OutputStream out) {
		// The 256-byte buffer lets available() count bytes already received; run() polls it before
		// reading a payload.
		this.input = new BufferedInputStream(in, 256);
		this.output = out;

		// Daemon, so the reader does not keep the program alive. A Thread can be started only
		// once, so a second initialize call throws.
		this.setDaemon(true);
		this.start();
	}

	public DataPointManager getDPM() {
		return dpm;
	}

	@Override
	public void run() {
		int lastData = 0;

		try {
			while (keeprunning) {

				// Polls every 10 ms. A read of -1 or a 0x00 byte is skipped without changing
				// lastData.
				Delay.msDelay(10);
				// 1. 搜索包头(0xFF 0xFF)
				int val = input.read();
				if (val <= 0) {
					continue;
				}

				// Two consecutive 0xFF bytes mark a header. The rest of the fixed header follows:
				// two length bytes, cmd, sn, flag1, flag2.
				if ((lastData == 0xFF) && (val == 0xFF)) {
					int lenH = input.read();
					int lenL = input.read() & 0xff;
					int cmd = input.read();
					this.sn = input.read();
					int flag1 = input.read();
					int flag2 = input.read();

					// The length counts cmd, sn, both flags, the payload and the checksum, so five
					// is subtracted; for example, a length of 6 means one payload byte.
					int len = (lenH << 8 | lenL);
					int payloadLen = len - 5;
					if (payloadLen < 0) {
						this.reportError(ERROR_ACK_SUM);
						lastData = 0;
						continue;
					}

					// 读取完一个包长度的数据
					while (input.available() < (payloadLen + 1)) {

					}
					// Sized from the length field; the loop above spins until payloadLen + 1 bytes
					// (payload plus checksum) are available.
					byte[] payload = new byte[payloadLen];
					input.read(payload);

					// The checksum is the low byte of the sum of every byte from the length field
					// through the payload, the same rule GizwitsProtocolHandler uses for outgoing
					// frames.
					int checksum1 = lenH + lenL + cmd + sn + flag1 + flag2;
					int checksum2 = Util.calCheckSum(checksum1, payload, 0, payload.length);
					int checksum = input.read();

					if (checksum != checksum2) {
						this.reportError(ERROR_ACK_SUM);
						lastData = 0;
						continue;
					}

					// 处理包
					protocolPackageHandler(cmd, flag1, flag2, payload);
					// Cleared after each frame so the next header needs two fresh 0xFF bytes.
					lastData = 0;
				} else {
					lastData = val;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Requests from the module are answered here, on the reader thread. Acks to this device's own
	 * requests go to responseAckNotify, and unknown commands get ERROR_CMD.
	 */
	void protocolPackageHandler(int cmd, int flag1, int flag2, byte[] payload) throws IOException {

		switch (cmd) {

		case CommandType.CMD_GET_DEVICE_INTO: // 获取设备信息
			this.processGetDeviceInfo();
			break;

		case CommandType.CMD_ISSUED_P0: // P0 数据下发
			this.processIssuredP0(flag1, flag2, payload);
			break;

		case CommandType.ACK_REPORT_P0: // 上报设备状态应答
		case CommandType.ACK_WIFI_CONFIG: // 设置配网模式应答
		case CommandType.ACK_SET_DEFAULT: // 重置WIFI应答
		case CommandType.ACK_PRODUCTION_TEST: // 产测模式应答
		case CommandType.ACK_NINABLE_MODE: // 可绑定模式应答
			this.responseAckNotify(cmd, payload);
			break;

		case CommandType.CMD_HEARTBEAT: // 心跳
			this.processHeartBeat();
			break;

		case CommandType.CMD_WIFISTATUS: // WIFI状态通知
			this.processWifiStatus(payload);
			break;

		case CommandType.CMD_MCU_REBOOT: // 重启
			this.processReboot();
			break;

		case CommandType.CMD_ERROR_PACKAGE:
			break;

		case CommandType.ACK_GET_NTP: // 获取NTP时间应答
			this.responseAckNotify(cmd, payload);
			break;

		case CommandType.ACK_ASK_MODULE_INFO: // 获取模块信息应答
			this.responseAckNotify(cmd, payload);
			break;
		default:
			this.reportError(ERROR_CMD);
			break;
		}

	}

	/**
	 * Must run before the request is sent; it also clears the old payload so a stale ack is never
	 * returned.
	 */
	void setWaitAckCmd(int cmd) {
		this.ackCmd.setCmd(cmd);
	}

	/**
	 * Accepts only a command equal to the registered one plus one; any other ack is dropped.
	 */
	void responseAckNotify(int cmd, byte[] payload) {
		synchronized (this.ackCmd) {
			if (this.ackCmd.ackArrived(cmd)) {
				this.ackCmd.setPayload(payload);
				this.ackCmd.notifyAll();
			}
		}
	}

	/**
	 * Waits up to 2000 ms on ackCmd, then clears the registered command so late acks are ignored.
	 * Returns the stored payload, which is null after a timeout or an interrupt.
	 */
	byte[] waitAckNotify() {
		synchronized (this.ackCmd) {
			try {
				this.ackCmd.wait(2000);

				if (this.ackCmd.payload == null) {
					System.out.println("Time out");
				}

				this.ackCmd.reset();

				return this.ackCmd.payload;
			} catch (InterruptedException e) {
			}
			return null;
		}
	}

	void reportError(int errorCode) throws IOException {
		byte[] resp = GizwitsProtocolHandler.createErrorCmdAck(this.sn, errorCode);
		this.sendDataToUart(resp);
	}

	void processGetDeviceInfo() throws IOException {
		byte[] resp = GizwitsProtocolHandler.createGetDevInfoAck(this.sn, this.isGateWay, this.productKey,
				this.productSecret, this.ninableTime);
		this.sendDataToUart(resp);
	}

	/**
	 * payload[0] selects the action and is read as a signed byte. Unknown actions get no reply.
	 */
	void processIssuredP0(int flag1, int flag2, byte[] payload) throws IOException {
		byte[] resp = null;
		if (payload.length < 1) {
			this.reportError(ERROR_OTHER);
			return;
		}
		int issuedAction = payload[0];

		switch (issuedAction) {
		case ActionType.ACTION_CONTROL_DEVICE:

			this.processControlDeviceValue(payload);

			// Control writes are acked with an empty payload, after the data points have been
			// updated.
			resp = GizwitsProtocolHandler.createP0RequestAck(CommandType.CMD_ISSUED_P0, this.sn, flag1, null);
			this.sendDataToUart(resp);

			break;

		case ActionType.ACTION_READ_DEV_STATUS:
			byte[] devStatus = this.dpm.Serialize();
			byte[] buffer = GizwitsProtocolHandler.createReadDevStatusAck(devStatus);
			resp = GizwitsProtocolHandler.createP0RequestAck(CommandType.CMD_ISSUED_P0, this.sn, flag1, buffer);
			this.sendDataToUart(resp);
			break;
		case ActionType.ACTION_W2D_TRANSPARENT_DATA:
			// The ack goes out before the listener runs. The listener receives the payload after
			// its action byte.
			resp = GizwitsProtocolHandler.createP0RequestAck(CommandType.CMD_ISSUED_P0, this.sn, flag1, null);
			this.sendDataToUart(resp);
			
			if (this.eventListener != null) {
				this.eventListener.onTransparentDataReceived(payload, 1, payload.length - 1);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Payload layout: an action byte, then a mask with one bit per read-write point, then the
	 * values. For example, 10 points need (10+7)/8 = 2 mask bytes, so the values start at index 3.
	 * Bit i is bit i%8 of payload[1 + i/8]. Every flagged point receives the same dataStart, and
	 * the listener gets that point's dValue.
	 */
	void processControlDeviceValue(byte[] payload) throws IOException {
		int wpNumber = this.dpm.getReadWritePointNumber();
		// 数据起始位置: 动作字节 + 控制标志位字节
		int dataStart = (wpNumber + 7) / 8 + 1;
		if (payload.length < dataStart) {
			return;
		}

		for (int i = 0; i < wpNumber; i++) {
			if (Util.getBit(payload, 1, i) > 0) {

				DataPoint pt = this.dpm.getDataPointBySeq(i);
				pt.setValue(payload, dataStart);

				if (this.eventListener != null) {
					this.eventListener.onPointControl(pt, pt.dValue);
				}
			}
		}
	}

	void processHeartBeat() throws IOException {
		byte[] resp = GizwitsProtocolHandler.createCommonAck(this.sn, CommandType.CMD_HEARTBEAT);
		this.sendDataToUart(resp);
	}

	void processReboot() throws IOException {
		byte[] resp = GizwitsProtocolHandler.createCommonAck(this.sn, CommandType.CMD_MCU_REBOOT);
		this.sendDataToUart(resp);
		// Acks first, then ends the whole JVM.
		System.exit(0);
	}

	/**
	 * Needs two status bytes. The old status compares itself with the new one to raise listener
	 * events, and the new one is kept either way.
	 */
	void processWifiStatus(byte[] payload) throws IOException {
		if (payload.length < 2) {
			this.reportError(ERROR_OTHER);
			return;
		}
		WifiStatus newWifiStatus = new WifiStatus(payload[0], payload[1]);

		if (eventListener != null) {
			this.wifiStatus.detectWifiEvent(newWifiStatus, this.eventListener);
		}
		this.wifiStatus = newWifiStatus;
	}

	/**
	 * 重置wifi
	 * 
	 * @throws IOException
	 */
	public void resetWifi() throws IOException {
		// Every request method follows the same order: increment sn, register the expected ack,
		// send, then wait.
		this.sn++;

		this.setWaitAckCmd(CommandType.CMD_SET_DEFAULT);

		byte[] request = GizwitsProtocolHandler.createCommonRequest(CommandType.CMD_SET_DEFAULT, this.sn);
		this.sendDataToUart(request);

		waitAckNotify();
	}

	/**
	 * 设置WIFI模式
	 * 
	 * @param mode
	 * @throws IOException
	 */
	public void setWifiMode(WiFiMode mode) throws IOException {
		this.sn++;

		int cmd = CommandType.CMD_WIFI_CONFIG;

		this.setWaitAckCmd(cmd);

		// The mode is sent as the WiFiMode ordinal, so reordering the enum constants changes the
		// byte on the wire.
		byte[] request = GizwitsProtocolHandler.createConfigModeRequest(cmd, this.sn, mode.ordinal());
		this.sendDataToUart(request);

		waitAckNotify();
	}

	/**
	 * 设置WIFI产测模式
	 * 
	 * @throws IOException
	 */
	public void setWifiProductionTest() throws IOException {
		this.sn++;

		int cmd = CommandType.CMD_PRODUCTION_TEST;

		this.setWaitAckCmd(cmd);

		byte[] request = GizwitsProtocolHandler.createCommonRequest(cmd, this.sn);
		this.sendDataToUart(request);

		waitAckNotify();
	}

	/**
	 * 设置WIFI可绑定模式
	 * 
	 * @throws IOException
	 */
	public void setWifiNinable() throws IOException {
		this.sn++;

		int cmd = CommandType.CMD_NINABLE_MODE;

		this.setWaitAckCmd(cmd);

		byte[] request = GizwitsProtocolHandler.createCommonRequest(cmd, this.sn);
		this.sendDataToUart(request);

		waitAckNotify();
	}

	/**
	 * 获取NTP时间
	 * 
	 * @return
	 * @throws IOException
	 */
	public Date getNtp() throws IOException {
		this.sn++;
		int cmd = CommandType.CMD_GET_NTP;
		this.setWaitAckCmd(cmd);
		byte[] request = GizwitsProtocolHandler.createCommonRequest(cmd, this.sn);
		this.sendDataToUart(request);

		byte[] payload = waitAckNotify();
		// Needs seven bytes: a two-byte year, then month, day, hour, minute and second. A timeout
		// also returns null.
		if (payload == null || payload.length < 7) {
			return null;
		}

		return GizwitsProtocolHandler.parseNTPResponse(payload);
	}

	/**
	 * 获取模块信息
	 * 
	 * @return
	 * @throws IOException
	 */
	public ModuleInfo getModuleInfo() throws IOException {
		this.sn++;
		int cmd = CommandType.CMD_ASK_MODULE_INFO;
		this.setWaitAckCmd(cmd);

		byte[] request = GizwitsProtocolHandler.createGetModuleInfoRequest(cmd, this.sn);
		this.sendDataToUart(request);

		byte[] payload = waitAckNotify();
		// Null only on timeout; a short payload still yields a partly filled ModuleInfo.
		if (payload == null) {
			return null;
		}

		return GizwitsProtocolHandler.parseModuleInfoResponse(payload);
	}

	
	/**
	 * 发送透传数据
	 * @param data
	 * @throws IOException
	 */
	public void sendTransparentData(byte[] data) throws IOException {
		this.sn++;
		int cmd = CommandType.CMD_REPORT_P0;
		// The wait expects the ack command CMD_REPORT_P0 + 1, the same as for a status report.
		this.setWaitAckCmd(cmd);
		byte[] request = GizwitsProtocolHandler.createApparentDataRequset(cmd, this.sn, data);
		this.sendDataToUart(request);
		waitAckNotify();
	}

	public void reportDeviceStatus() throws IOException {
		this.sn++;
		this.setWaitAckCmd(CommandType.CMD_REPORT_P0);
		byte[] devStatus = this.dpm.Serialize();

		byte[] request = GizwitsProtocolHandler.createReportData(this.sn, ActionType.ACTION_REPORT_DEV_STATUS, devStatus);
		this.sendDataToUart(request);

		waitAckNotify();
	}

	public void deviceStatusUpdate() {
		try {
			// Reports when a data point changed or more than 10 minutes have passed. The modify
			// flag is cleared whether or not the ack arrived; if the send throws, the flag and the
			// time are left unchanged, so the next call retries.
			if (this.dpm.isModified() || (System.currentTimeMillis() - this.lastDevStatusReportTime > 10 * 60 * 1000)) {
				this.reportDeviceStatus();
				this.dpm.resetModifyFlag();
				this.lastDevStatusReportTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on this, so acks from the reader thread and requests from callers go out as
	 * whole frames.
	 */
	private synchronized void sendDataToUart(byte[] request) throws IOException {
		output.write(request);
		output.flush();
		
	}
}
