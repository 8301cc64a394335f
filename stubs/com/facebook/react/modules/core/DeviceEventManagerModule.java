// Stand-in for React Native's events: the JavaScript is not here, so they go to the log.
package com.facebook.react.modules.core;

import android.util.Log;

public class DeviceEventManagerModule {
	public static class RCTDeviceEventEmitter {
		public void emit(String eventName, Object data) {
			Log.i("ReactNativeJS", eventName + " " + data);
		}
	}
}
