// Stand-in for the OpenVPN library: the last state, process-wide, and who hears of it.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
	public enum ConnectionStatus {
		/**
		 * Only four levels; the library's enum has more, such as LEVEL_NONETWORK.
		 */
		LEVEL_START, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED
	}

	public interface StateListener {
		void updateState(ConnectionStatus level, String message);
	}

	private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
	private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

	public static void addStateListener(StateListener listener) {
		listeners.add(listener);
	}

	public static ConnectionStatus getLastLevel() {
		return lastLevel;
	}

	public static void updateState(ConnectionStatus level, String message) {
		lastLevel = level;
		for (StateListener listener : listeners)
			listener.updateState(level, message);
	}
}
