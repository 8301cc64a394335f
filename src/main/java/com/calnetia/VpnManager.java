/*
 * Each manager registers with the process-wide VpnStatus when it is built and passes every later
 * level to its own listener. connect sends the credentials to OpenVPNService as start extras and
 * binds it. The bind fills a static service reference shared by all managers, which disconnect
 * uses. Status questions read VpnStatus's last level, so every manager gives the same answer
 * whoever started the tunnel.
 */
package com.calnetia;

import android.content.*;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Joins the module and the widget to the OpenVPN service and passes its states on.
 */
public class VpnManager implements VpnStatus.StateListener {

	public interface VpnStateListener {
		void onStateChange(VpnStatus.ConnectionStatus status, String message);
	}

	// Kept for the whole process, so that any manager stops what another started
	private static OpenVPNService service;
	/**
	 * Set when a bind made by connect completes. It is cleared only when the service connection is
	 * lost, and until the first bind disconnect does nothing.
	 */
	private static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((OpenVPNService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};
	private final Context context;
	private final VpnStateListener listener;

	public VpnManager(Context context, VpnStateListener listener) {
		// A receiver's context can't bind
		this.context = context.getApplicationContext();
		this.listener = listener;
		// From here on this manager hears every level any code reports, including levels raised by
		// a service it did not start.
		VpnStatus.addStateListener(this);
	}

	@Override
	public void updateState(VpnStatus.ConnectionStatus level, String message) {
		listener.onStateChange(level, message);
	}

	/**
	 * Null when consent is already given; otherwise the system consent Intent, which the caller
	 * has to start and see accepted before connect.
	 */
	public Intent prepare() {
		return VpnService.prepare(context);
	}

	public void connect(String username, String password, String country) {
		// The copy with the extras goes to startService and the plain intent to bindService, so
		// the credentials reach only onStartCommand.
		Intent intent = new Intent(context, OpenVPNService.class);
		context.startService(new Intent(intent).putExtra("username", username)
				.putExtra("password", password).putExtra("country", country));
		// The binding is also what the widget's peekService finds
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void disconnect() {
		// With no completed bind the stop request is dropped silently, and the level stays
		// unchanged.
		if (service != null)
			service.getManagement().stopVPN(false);
	}

	/**
	 * This is the engine's process-wide last level, not something this manager tracks.
	 */
	public VpnStatus.ConnectionStatus getStatus() {
		return VpnStatus.getLastLevel();
	}

	public boolean isConnected() {
		return getStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
	}
}
