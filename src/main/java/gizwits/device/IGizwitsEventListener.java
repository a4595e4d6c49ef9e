package gizwits.device;

import gizwits.protocol.DataPoint;
import gizwits.protocol.WifiEventType;

/**
 * 机智云设备事件
 *
 */
public interface IGizwitsEventListener {
	/**
	 * Wifi事件
	 * @param eventType
	 * @param eventCode
	 */
	void onWifiEvent(WifiEventType eventType, int eventCode);

	/**
	 * Wifi协议数据透传
	 * @param data
	 * @param offset
	 * @param length
	 */
	void onTransparentDataReceived(byte[] data, int offset, int length);
	
	/**
	 * 云端控制数据点
	 * @param dp
	 * @param value
	 */
	void onPointControl(DataPoint dp, double value);

}
