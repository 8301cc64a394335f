/*
 * Turns the engine's levels into the strings that are shown, using the previous level to name the
 * stop after a rejection.
 */
package com.calnetia;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class Utils {

	/**
	 * The status that JavaScript and the widget read. The engine stops after rejecting the
	 * credentials; that stop still reads AUTH_FAILED.
	 */
	public static String convertStatus(ConnectionStatus status, ConnectionStatus lastStatus) {
		switch (status) {
			case LEVEL_CONNECTED:
				return "CONNECTED";
			case LEVEL_START:
				return "CONNECTING";
			case LEVEL_AUTH_FAILED:
				return "AUTH_FAILED";
			default:
				// For example, NOTCONNECTED after AUTH_FAILED gives AUTH_FAILED, while
				// NOTCONNECTED after CONNECTED or START gives DISCONNECTED.
				return lastStatus == ConnectionStatus.LEVEL_AUTH_FAILED ? "AUTH_FAILED" : "DISCONNECTED";
		}
	}
}
