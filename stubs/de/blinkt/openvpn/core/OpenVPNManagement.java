// Stand-in for the OpenVPN library: control of a running tunnel.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
	/**
	 * Returns void here; the OpenVPN library's stopVPN returns a boolean.
	 */
	void stopVPN(boolean replaceConnection);
}
