// Stand-in for React Native: the context that the host shares with its modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.*;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {
	private final List<ActivityEventListener> activityEventListeners = new ArrayList<>();
	private List<NativeModule> nativeModules;
	private Activity currentActivity;

	public ReactApplicationContext(Context base) {
		super(base);
	}

	public void addActivityEventListener(ActivityEventListener listener) {
		activityEventListeners.add(listener);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (ActivityEventListener listener : activityEventListeners)
			listener.onActivityResult(activity, requestCode, resultCode, data);
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void onHostResume(Activity activity) {
		// Only records the activity; React Native also notifies its lifecycle listeners.
		currentActivity = activity;
	}

	// Active once the host has created the modules
	public void initialize(List<NativeModule> modules) {
		nativeModules = modules;
	}

	public boolean hasActiveCatalystInstance() {
		return nativeModules != null;
	}

	public NativeModule getNativeModule(String name) {
		for (NativeModule module : nativeModules)
			if (module.getName().equals(name))
				return module;
		return null;
	}

	// The one JavaScript module that this stand-in has
	public <T> T getJSModule(Class<T> jsModule) {
		// Any other class throws ClassCastException; React Native returns a proxy for any
		// registered JavaScript module.
		return jsModule.cast(new DeviceEventManagerModule.RCTDeviceEventEmitter());
	}
}
