package gizwits.protocol;

/**
 * Mode switches, binding, router, cloud, test mode and app links come in on/off pairs; reordering
 * changes ordinals.
 */
public enum WifiEventType {
	WIFI_SOFTAP,            //切换到SOFTAP模式
	WIFI_AIRLINK,           //切换到AIRLINK模式
	WIFI_STATION,           //切换到STATION模式

	WIFI_OPEN_BINDING,      //onboarding绑定开启
	WIFI_CLOSE_BINDING,     //onboarding绑定关闭

	WIFI_CON_ROUTER,        //路由器连接成功
	WIFI_DISCON_ROUTER,     //路由器连接断开

	WIFI_CON_M2M,           //云端连接成功
	WIFI_DISCON_M2M,        //云端连接断开

	WIFI_OPEN_TESTMODE,     //wifi测试模式打开
	WIFI_CLOSE_TESTMODE,    //wifi测试模式关闭

	WIFI_CON_APP,           //APP连接成功
	WIFI_DISCON_APP,        //APP连接断开

	WIFI_RSSI,              //信号强度
	WIFI_NTP                //NTP获取时间戳
}
