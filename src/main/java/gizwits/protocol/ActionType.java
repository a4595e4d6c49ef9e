/*
 * Integer codes for the kinds of action a message can carry: control, status read and its reply,
 * status report, and pass-through data in each direction.
 */
package gizwits.protocol;

public class ActionType {
	/**
	 * 控制设备
	 */
	public final static int ACTION_CONTROL_DEVICE = 1;
	/**
	 * 读取设备状态
	 */
	public final static int ACTION_READ_DEV_STATUS = 2;
	/**
	 * 读取设备状态应答
	 */
	public final static int ACTION_READ_DEV_STATUS_ACK = 3;
	/**
	 * 上报设备状态
	 */
	public final static int ACTION_REPORT_DEV_STATUS = 4;
	/**
	 * App透传数据到Device
	 */
	public final static int ACTION_W2D_TRANSPARENT_DATA = 5;
	/**
	 * Device透传数据到App
	 */
	public final static int ACTION_D2W_TRANSPARENT_DATA = 6;

}
