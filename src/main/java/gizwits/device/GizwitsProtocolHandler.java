/*
 * Builds each outgoing frame as a byte array and decodes the payloads of two acks. Each builder
 * writes two 0xFF bytes and reserves two bytes for the length, followed by cmd, the low byte of
 * sn, two flag bytes and any payload. It then fills in the length as big-endian idx - 3 and
 * appends the low byte of the sum from the length field through the last payload byte. An ack's
 * command is the request command plus one, and WaitAckCmd relies on this when matching.
 */
package gizwits.device;

import gizwits.protocol.ActionType;
import gizwits.protocol.CommandType;
import gizwits.protocol.ModuleInfo;

import java.util.Arrays;
import java.util.Date;

/**
 * 1、n字节数据类型(如:字符串)对应设备端和手机端的字节顺序应该是一致的。
 * 2、字节数据类型(如:字符串)设备端对应byte[]，手机端对应byte[]，byte对应字节。
 * 3、其他数据类型(如int)设备端对应byte[]，手机端对应成员类型变量，高字节在前低字节在后。
 *
 */

public class GizwitsProtocolHandler {

	/**
	 * Each constant is eight characters, copied as an eight-byte field of the device info ack.
	 */
	final static String protocol_VERSION = "00000004";
	final static String P0_VERSION = "00000002";
	final static String SOFTWARE_VERSION = "03030000";
	final static String HARDWARE_VERSION = "03010100";

	/**
	 * 创建设备信息
	 * 
	 * @param sn
	 * @param isGateWay
	 * @param productKey
	 * @param productSecret
	 * @param ninableTime
	 * @return
	 */
	public static byte[] createGetDevInfoAck(int sn, int isGateWay, String productKey, String productSecret, int ninableTime) {
		// 115 bytes in all: an 8-byte header, four 8-byte version fields, 32 for the product key,
		// 2 for ninableTime, 7 zero bytes, 1 attribute byte, 32 for the secret and 1 checksum.
		byte[] buffer = new byte[8 + 8 + 8 + 8 + 8 + 32 + 2 + 7 + 1 + 32 + 1];
		int idx = 0;
		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = CommandType.ACK_GET_DEVICE_INFO;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0x0;

		// flag2
		buffer[idx++] = 0x0;

		byte[] version = protocol_VERSION.getBytes();
		System.arraycopy(version, 0, buffer, idx, version.length);
		idx += version.length;

		byte[] p0version = P0_VERSION.getBytes();
		System.arraycopy(p0version, 0, buffer, idx, p0version.length);
		idx += p0version.length;

		byte[] softversion = SOFTWARE_VERSION.getBytes();
		System.arraycopy(softversion, 0, buffer, idx, softversion.length);
		idx += softversion.length;

		byte[] hardversion = HARDWARE_VERSION.getBytes();
		System.arraycopy(hardversion, 0, buffer, idx, hardversion.length);
		idx += hardversion.length;

		// The key is copied at its own length, so the later fields land where the buffer size
		// expects only if the key encodes to exactly 32 bytes.
		byte[] productK = productKey.getBytes();
		System.arraycopy(productK, 0, buffer, idx, productK.length);
		idx += productK.length;

		// ninableTime
		buffer[idx++] = (byte) ((ninableTime >> 8) & 0xFF);
		buffer[idx++] = (byte) (ninableTime & 0xFF);

		// A new array is already zero; the fill and skip keep this 7-byte field explicit.
		Arrays.fill(buffer, idx, idx + 7, (byte) 0x00);
		idx += 7;

		int devAttr = 0x0;
		// Bit 0 comes from isGateWay, which is expected to be 0 or 1; bit 1 is always set.
		devAttr |= (isGateWay << 0); // bit0, 是否有子设备
		devAttr |= (0x01 << 1); // bit1

		buffer[idx++] = (byte) devAttr;

		byte[] secretKey = productSecret.getBytes();
		System.arraycopy(secretKey, 0, buffer, idx, secretKey.length);
		// The cursor advances a fixed 32 bytes whatever the secret's length: a shorter secret
		// leaves zero padding, and a longer one runs past the array.
		idx += 32;

		// At this point idx is 114, so the length is 111, covering cmd through the checksum. The
		// checksum goes at index 114, the last byte.
		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建错误应答
	 * 
	 * @param sn
	 * @param errorCode
	 * @return
	 */
	public static byte[] createErrorCmdAck(int sn, int errorCode) {
		byte[] buffer = new byte[10];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = CommandType.ACK_ERROR_PACKAGE;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		buffer[idx++] = (byte) errorCode;

		// For example, idx is 9 after the error code, so the length is 6. The checksum covers
		// bytes 2..8 and lands at index 9.
		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建通用应答
	 * 
	 * @param sn
	 * @param cmd
	 * @return
	 */
	public static byte[] createCommonAck(int sn, int cmd) {
		byte[] buffer = new byte[9];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) (cmd + 1);

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建异步通知请求
	 * 
	 * @param sn
	 * @param action
	 * @param data
	 * @return
	 */
	public static byte[] createReportData(int sn, int action, byte[] data) {
		// 8 header bytes, 1 action byte, the data and 1 checksum byte.
		byte[] buffer = new byte[9 + 1 + data.length];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = CommandType.CMD_REPORT_P0;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		buffer[idx++] = (byte) action;
		System.arraycopy(data, 0, buffer, idx, data.length);
		idx += data.length;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建透传数据请求
	 * 
	 * @param cmd
	 * @param sn
	 * @param data
	 * @return
	 */
	public static byte[] createApparentDataRequset(int cmd, int sn, byte[] data) {
		byte[] buffer = new byte[9 + 1 + data.length];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) cmd;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		// The device's transparent data always starts with this fixed action byte.
		buffer[idx++] = ActionType.ACTION_D2W_TRANSPARENT_DATA;
		System.arraycopy(data, 0, buffer, idx, data.length);
		idx += data.length;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建P0指令应答
	 * 
	 * @param cmd
	 * @param sn
	 * @param flag1
	 * @param data
	 * @return
	 */
	public static byte[] createP0RequestAck(int cmd, int sn, int flag1, byte[] data) {
		byte[] buffer = null;
		if (data != null) {
			buffer = new byte[9 + data.length];
		} else {
			// Without data the ack is the bare 9-byte frame, with a length of 5.
			buffer = new byte[9];
		}

		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) (cmd + 1);

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		if (data != null) {
			System.arraycopy(data, 0, buffer, idx, data.length);
			idx += data.length;
		}

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 设备状态信息
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] createReadDevStatusAck(byte[] data) {
		// Builds only the P0 payload; createP0RequestAck adds the framing.
		byte[] buffer = new byte[data.length + 1];
		buffer[0] = ActionType.ACTION_READ_DEV_STATUS_ACK;

		System.arraycopy(data, 0, buffer, 1, data.length);
		return buffer;
	}

	/**
	 * 创建通用请求
	 * 
	 * @param cmd
	 * @param sn
	 * @return
	 */
	public static byte[] createCommonRequest(int cmd, int sn) {
		// For example, this frame has a length of 5 and a checksum over bytes 2..7, for 9 bytes in
		// total; the receiver reads it as payloadLen 0.
		byte[] buffer = new byte[9];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) cmd;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 设置配网模式
	 * 
	 * @param cmd
	 * @param sn
	 * @param mode
	 * @return
	 */
	public static byte[] createConfigModeRequest(int cmd, int sn, int mode) {
		byte[] buffer = new byte[9 + 1];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) cmd;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		// One mode byte, which makes the length 6.
		buffer[idx++] = (byte) mode;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 创建获取模块信息请求
	 * 
	 * @param cmd
	 * @param sn
	 * @return
	 */
	public static byte[] createGetModuleInfoRequest(int cmd, int sn) {
		byte[] buffer = new byte[9 + 1];
		int idx = 0;

		buffer[idx++] = (byte) 0xFF;
		buffer[idx++] = (byte) 0xFF;

		idx += 2;
		// cmd
		buffer[idx++] = (byte) cmd;

		// sn
		buffer[idx++] = (byte) sn;

		// flag1
		buffer[idx++] = 0;

		// flag2
		buffer[idx++] = 0;

		// A single zero payload byte follows the header.
		buffer[idx++] = 0;

		int dataLen = (idx - 3);
		buffer[2] = (byte) ((dataLen >> 8) & 0xFF);
		buffer[3] = (byte) (dataLen & 0xFF);

		// check sum
		buffer[idx++] = (byte) Util.calCheckSum(buffer, 2, idx - 2);

		return buffer;
	}

	/**
	 * 解析模块信息
	 * 
	 * @param payload
	 * @return
	 */
	public static ModuleInfo parseModuleInfoResponse(byte[] payload) {
		// Expects 65 bytes: 1 type byte, then 8 serial version, 8 hardware version, 8 software
		// version, 16 MAC, 16 IP and 8 attribute bytes. A shorter payload makes arraycopy throw;
		// the exception is printed and the partly filled object is returned.
		int idx = 0;

		ModuleInfo modInfo = new ModuleInfo();

		try {
			modInfo.moduleType = payload[idx++];
			System.arraycopy(payload, idx, modInfo.serialVer, 0, 8);
			idx += 8;

			System.arraycopy(payload, idx, modInfo.hardVer, 0, 8);
			idx += 8;

			System.arraycopy(payload, idx, modInfo.softVer, 0, 8);
			idx += 8;

			System.arraycopy(payload, idx, modInfo.mac, 0, 16);
			idx += 16;

			System.arraycopy(payload, idx, modInfo.ip, 0, 16);
			idx += 16;

			System.arraycopy(payload, idx, modInfo.devAttr, 0, 8);
			idx += 8;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return modInfo;
	}

	/**
	 * 解析NTP时间
	 * 
	 * @param payload
	 * @return
	 */
	public static Date parseNTPResponse(byte[] payload) {
		// Starts from the current time, so the milliseconds are kept from now. The year is a
		// big-endian two-byte value. Date's deprecated setters take the year minus 1900 and a
		// zero-based month, and work in the local time zone.
		Date dateTime = new Date();

		int val = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
		dateTime.setYear(val - 1900);

		dateTime.setMonth(payload[2] - 1);
		dateTime.setDate(payload[3]);

		dateTime.setHours(payload[4]);
		dateTime.setMinutes(payload[5]);
		dateTime.setSeconds(payload[6]);

		return dateTime;
	}
}
