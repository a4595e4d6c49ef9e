/*
 * Holds the two-byte Wi-Fi module status as one byte per field and turns differences between two
 * such snapshots into listener events. A snapshot is decoded from the low and high status bytes by
 * the two-argument constructor. detectWifiEvent is then called on the previous snapshot, with the
 * newer one as its argument, and calls onWifiEvent for each changed field, passing the new value.
 * Events come out in a fixed order: onboarding-related, binding, router, M2M, app, test mode, then
 * signal strength.
 */
package gizwits.device;

import gizwits.protocol.WifiEventType;

public class WifiStatus {
	public byte softap; // bit 0
	public byte station; // bit 1
	public byte onboarding; // bit 2
	public byte binding; // bit 3
	public byte con_route; // bit 4
	public byte con_m2m; // bit 5
	public byte reserve1; // bit 6~7

	public byte rssi; // Bit 8~10
	
	public byte app; //	Bit 11
	public byte test; //	Bit 12
	public byte reserve2; // Bit 13~15
	
	Object eventContext = null;
	
	/**
	 * All fields are zero, so a detectWifiEvent call using this as the previous state reports
	 * every set binding, con_route, con_m2m, app or test bit, and any nonzero rssi, in the new
	 * status.
	 */
	public WifiStatus() {
		softap = 0;
		station = 0;
		onboarding = 0;
		binding = 0;
		con_route = 0;
		con_m2m = 0;
		rssi = 0;
		app = 0;
		test = 0;
	}
	/**
	 * @param lit status bits 0~7
	 * @param large status bits 8~15
	 */
	public WifiStatus(byte lit, byte large) {
		// Each flag takes one bit of lit at the position noted on its field; reserve1 takes the
		// two bits starting at bit 6.
		softap = Util.getBit(lit, 0);
		station = Util.getBit(lit, 1);
		onboarding = Util.getBit(lit, 2);
		binding = Util.getBit(lit, 3);
		con_route = Util.getBit(lit, 4);
		con_m2m = Util.getBit(lit, 5);
		reserve1 = Util.getBit(lit, 6, 2);
		
		// large
		rssi = Util.getBit(large, 0, 3);
		// rssi used bits 0 to 2 of large, so app is bit 3 and test is bit 4, which are status bits
		// 11 and 12; bits 13 to 15 are not decoded.
		app = Util.getBit(large, 3);
		test = Util.getBit(large, 4);
	}
	
	public void setEventContext(Object eventContext) {
		this.eventContext = eventContext;
	}
	
	/**
	 * The assert is checked only when assertions are enabled.
	 */
	public void detectWifiEvent(WifiStatus w, IGizwitsEventListener eventListener) {
		assert (eventListener != null);
		// Softap, airlink and station events fire only when onboarding flips. Airlink needs
		// onboarding to go from 0 to 1, station needs it to go from 1 to 0, and both need
		// w.station set.
		if (onboarding != w.onboarding) {
			if (w.softap == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_SOFTAP, w.softap);
			}
			if (onboarding == 1 && w.station == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_STATION, w.station);
			}
			if (onboarding == 0 && w.station == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_AIRLINK, w.station);
			}
		}
		// Any value other than 1 in w.binding counts as closed; for example, binding 0 and
		// w.binding 1 fires WIFI_OPEN_BINDING with value 1. The router, M2M, app and test checks
		// below follow the same rule.
		if (binding != w.binding) {
			if (w.binding == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_OPEN_BINDING, w.binding);
			} else {
				eventListener.onWifiEvent(WifiEventType.WIFI_CLOSE_BINDING, w.binding);
			}
		}
		if (con_route != w.con_route) {
			if (w.con_route == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_CON_ROUTER, w.con_route);
			} else {
				eventListener.onWifiEvent(WifiEventType.WIFI_DISCON_ROUTER, w.con_route);
			}
		}
		if (con_m2m != w.con_m2m) {
			if (w.con_m2m == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_CON_M2M, w.con_m2m);
			} else {
				eventListener.onWifiEvent(WifiEventType.WIFI_DISCON_M2M, w.con_m2m);
			}
		}
		if (app != w.app) {
			if (w.app == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_CON_APP, w.app);
			} else {
				eventListener.onWifiEvent(WifiEventType.WIFI_DISCON_APP, w.app);
			}
		}
		if (test != w.test) {
			if (w.test == 1) {
				eventListener.onWifiEvent(WifiEventType.WIFI_OPEN_TESTMODE, w.test);
			} else {
				eventListener.onWifiEvent(WifiEventType.WIFI_CLOSE_TESTMODE, w.test);
			}
		}
		// Any change of the three-bit level fires, with no on/off split, so going from 3 to 4
		// fires WIFI_RSSI with 4.
		if (rssi != w.rssi) {
			eventListener.onWifiEvent(WifiEventType.WIFI_RSSI, w.rssi);
		}
	}
}
