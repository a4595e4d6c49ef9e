/*
 * Integer command codes for the protocol between the Wi-Fi module and the MCU. Codes come in
 * pairs: every CMD value is odd and its ACK is the next even value, so an ACK code is always its
 * command plus one. Values run from 0x01 to 0x3C.
 */
package gizwits.protocol;

public class CommandType {
	
	public final static int CMD_GET_DEVICE_INTO = 0x01;
	public final static int ACK_GET_DEVICE_INFO = 0x02;
	
	/**
	 *  发指令给MCU
	 */
	public final static int CMD_ISSUED_P0 = 0x03;
	public final static int ACK_ISSUED_P0 = 0x04;
	
	public final static int CMD_REPORT_P0 = 0x05;
	public final static int ACK_REPORT_P0 = 0x06;
	
	public final static int CMD_HEARTBEAT = 0x07;
	public final static int ACK_HEARTBEAT = 0x08;
	
	public final static int CMD_WIFI_CONFIG = 0x09;
	public final static int ACK_WIFI_CONFIG = 0x0A;
	
	public final static int CMD_SET_DEFAULT = 0x0B;
	public final static int ACK_SET_DEFAULT = 0x0C;

	public final static int CMD_WIFISTATUS = 0x0D;
	public final static int ACK_WIFISTATUS = 0x0E;
	
	public final static int CMD_MCU_REBOOT = 0x0F;
	public final static int ACK_MCU_REBOOT = 0x10;
	public final static int CMD_ERROR_PACKAGE = 0x11;	
	public final static int ACK_ERROR_PACKAGE = 0x12;
	
	public final static int CMD_PRODUCTION_TEST = 0x13;
	public final static int ACK_PRODUCTION_TEST = 0x14;
	
	public final static int CMD_NINABLE_MODE = 0x15;
	public final static int ACK_NINABLE_MODE = 0x16;
	
	public final static int CMD_GET_NTP = 0x17;
	public final static int ACK_GET_NTP = 0x18;	
	
	public final static int CMD_ASK_BIGDATA = 0x19;
	public final static int ACK_ASK_BIGDATA = 0x1A;
	
	public final static int CMD_BIGDATA_READY = 0x1B;
	public final static int ACK_BIGDATA_READY = 0x1C;
	
	public final static int CMD_BIGDATA_SEND = 0x1D;
	public final static int ACK_BIGDATA_SEND = 0x1E;
	
	public final static int CMD_S_STOP_BIGDATA_SEND = 0x1F;
	public final static int ACK_S_STOP_BIGDATA_SEND = 0x20;
	
	/**
	 * Listed out of numeric order: this pair is 0x27/0x28, while the codes 0x21 to 0x26 are
	 * defined just below.
	 */
	public final static int CMD_D_STOP_BIGDATA_SEND = 0x27;
	public final static int ACK_D_STOP_BIGDATA_SEND = 0x28;
	
	public final static int CMD_ASK_MODULE_INFO = 0x21;
	public final static int ACK_ASK_MODULE_INFO = 0x22;

	/**
	 * 用于询问MCU现存事务
	 */
	public final static int CMD_ASK_AFFAIR_HANDLE = 0x23;
	public final static int ACK_ASK_AFFAIR_HANDLE = 0x24;

	/**
	 * 告知WiFi 模块目前事务处理现状
	 */
	public final static int CMD_AFFAIR_RESULT = 0x25;
	public final static int ACK_AFFAIR_RESULT = 0x26;

	/**
	 * 0x2B and 0x2C are not assigned; the next pair starts at 0x2D.
	 */
	public final static int CMD_REBOOT_MODULE = 0x29;
	public final static int ACK_REBOOT_MODULE = 0x2A;	

	/**
	 * The M2M connect, upload and disconnect commands each have a _BACK pair two codes higher; for
	 * example, CMD_CONNECT_M2M is 0x2D and CMD_CONNECT_M2M_BACK is 0x2F.
	 */
	public final static int CMD_CONNECT_M2M = 0x2D;
	public final static int ACK_CONNECT_M2M = 0x2E;
	public final static int CMD_CONNECT_M2M_BACK = 0x2F;
	public final static int ACK_CONNECT_M2M_BACK = 0x30;
	
	public final static int CMD_UPLOAD_DATA = 0x31;
	public final static int ACK_UPLOAD_DATA = 0x32;
	public final static int CMD_UPLOAD_DATA_BACK = 0x33;
	public final static int ACK_UPLOAD_DATA_BACK = 0x34;
	
	public final static int CMD_DISCONNECT_M2M = 0x35;
	public final static int ACK_DISCONNECT_M2M = 0x36;
	public final static int CMD_DISCONNECT_M2M_BACK = 0x37;
	public final static int ACK_DISCONNECT_M2M_BACK = 0x38;
	
	/**
	 * The simulator reset follows the same pattern, with its _BACK pair at 0x3B/0x3C.
	 */
	public final static int CMD_RESET_SIMULATOR = 0x39;
	public final static int ACK_RESET_SIMULATOR = 0x3A;
	
	public final static int CMD_RESET_SIMULATOR_BACK = 0x3B;
	public final static int ACK_RESET_SIMULATOR_BACK = 0x3C;
}
