/*
 * React Native module, reached from JavaScript as OpenVPNManager, that stores VPN credentials,
 * asks the user for VPN consent and drives a VpnManager. connect saves the credentials to the
 * "vpn_credentials" preferences, which the widget also reads. startVpn then either launches the
 * system consent screen or connects, and the consent result comes back through onActivityResult,
 * which retries startVpn or reports the refusal. configure follows the same consent path with its
 * own callback and request code. State changes from VpnManager are forwarded to JavaScript as
 * VPNStatusChange events.
 */
package com.calnetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import de.blinkt.openvpn.core.VpnStatus;

@SuppressWarnings("WeakerAccess")
public class VpnModule extends ReactContextBaseJavaModule implements VpnManager.VpnStateListener, ActivityEventListener {
	private static final String TAG = MainActivity.class
			.getSimpleName();
	/**
	 * The two request codes let onActivityResult tell startVpn's consent screen apart from
	 * configure's.
	 */
	private static final int REQUEST_CODE_VPN_PREPARE = 50;
	private static final int REQUEST_CODE_VPN_CONFIGURE = 51;

	private VpnManager vpnManager;
	private LimitedUseNotificator notificator;
	/**
	 * Reset by each connect and set once startVpn's error path has invoked onComplete, so that
	 * path cannot invoke it a second time.
	 */
	private boolean callbackCalled = false;
	private Callback onComplete;
	private Callback onConfigure;
	/**
	 * Kept from the last connect so startVpn can run again after the consent screen returns.
	 */
	private String _username;
	private String _password;
	private String _country;
	private ReactApplicationContext reactContext;
	/**
	 * Previous state, passed to Utils.convertStatus together with the current one.
	 */
	private VpnStatus.ConnectionStatus lastConnectionStatus;


	public VpnModule(ReactApplicationContext reactContext) {
		super(reactContext); //required by React Native
		this.reactContext = reactContext;
		reactContext.addActivityEventListener(this);
		// Registers this module as listener, so onStateChange receives the manager's state
		// reports.
		vpnManager = new VpnManager(this.reactContext, this);
		notificator = new LimitedUseNotificator(this.reactContext);
	}

	/**
	 * When consent is needed and an activity exists, the connection waits for the consent result;
	 * with no activity, it goes straight to connect.
	 */
	private void startVpn() {
		try {
			Intent prepare = vpnManager.prepare();
			if (prepare != null && getCurrentActivity() != null) {
				getCurrentActivity().startActivityForResult(prepare, REQUEST_CODE_VPN_PREPARE);
			} else {
				vpnManager.connect(_username, _password, _country);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only the first failure since the last connect reaches JavaScript, with the exception
			// message as the argument.
			if (onComplete != null && !callbackCalled) {
				onComplete.invoke(e.getMessage());
				callbackCalled = true;
			}
		}
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void prepare(Callback onComplete) {
		// Succeeds at once with no arguments; consent is handled in configure and connect.
		onComplete.invoke();
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void configure(String username, String password, String country, String localizedCountry, boolean withLimitedUse, Callback onComplete) {
		// Kept for onActivityResult, which answers it when the consent screen closes.
		onConfigure = onComplete;
		// Credentials are always stored. Consent, if still needed, is asked of the current activity.
		Intent prepare = VpnService.prepare(reactContext);
		SharedPreferences sp = reactContext
				.getSharedPreferences("vpn_credentials",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("country", country);
        editor.putString("localizedCountry", localizedCountry);
		editor.apply();
		if (prepare == null)
			onComplete.invoke();
		else if (getCurrentActivity() != null)
			getCurrentActivity().startActivityForResult(prepare, REQUEST_CODE_VPN_CONFIGURE);
		else
			onComplete.invoke("Error while configuring VPN");
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void connect(String username, String password, String country, String localizedCountry, boolean withLimitedUse, Callback onComplete) {
		_username = username;
		_password = password;
		_country = country;
		this.onComplete = onComplete;
		callbackCalled = false;
		// The notificator is only enabled in this class, never disabled.
		if (withLimitedUse && notificator != null)
			notificator.enable();

		// Same file and keys as configure, so the widget can later toggle the VPN with these
		// values.
		SharedPreferences sp = reactContext
				.getSharedPreferences("vpn_credentials",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putString("country", country);
        editor.putString("localizedCountry", localizedCountry);
		editor.apply();

		startVpn();
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void hasConnection(Callback onComplete) {
		// Answers with a boolean.
		onComplete.invoke(vpnManager.isConnected());
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void getStatus(Callback onComplete) {
		// Answers with the converted string, using the last reported state as context.
		onComplete.invoke(convertStatusForJS(vpnManager.getStatus()));
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void disconnect() {
		vpnManager.disconnect();
	}

	@ReactMethod
	@SuppressWarnings("unused")
	public void onLogout() {
		SharedPreferences sp = reactContext
				.getSharedPreferences("vpn_credentials",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Removes every stored key, including localizedCountry, so the widget shows its
		// placeholder on its next redraw.
		editor.clear();
		editor.apply();
	}

	@Override
	public void onStateChange(VpnStatus.ConnectionStatus status, String message) {
		WritableMap params = new WritableNativeMap();
		params.putString("status", convertStatusForJS(status));
		params.putString("message", message);
		// Events are emitted only while the JavaScript runtime is active; otherwise the state is
		// recorded without being sent.
		if (reactContext.hasActiveCatalystInstance())
			reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
					.emit("VPNStatusChange", params);
		// Assigned after emitting, so the conversion above still saw the state before this one.
		lastConnectionStatus = status;
	}

	private String convertStatusForJS(VpnStatus.ConnectionStatus status) {
		return Utils.convertStatus(status, lastConnectionStatus);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Approval retries startVpn; refusal answers onComplete with a message.
		if (requestCode == REQUEST_CODE_VPN_PREPARE) {
			if (resultCode == Activity.RESULT_OK) {
				startVpn();
			} else {
				Log.d(TAG, "VPN usage not authorized from user.");
				onComplete.invoke("VPN usage not authorized from user.");
			}
		}
		// Result of configure's consent screen: approval answers onConfigure with no arguments,
		// refusal with an error string.
		if (requestCode == REQUEST_CODE_VPN_CONFIGURE) {
			if (resultCode == Activity.RESULT_OK)
				onConfigure.invoke();
			else {
				onConfigure.invoke("Error while configure VPN: not authorized");
				Log.d(TAG, "VPN usage not authorized from user.");
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public String getName() {
		// The name under which JavaScript finds this module.
		return "OpenVPNManager";
	}
}
