// Stand-in for React Native's host: creates the context and the packages' modules once.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.*;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
	private final Application application;
	private ReactApplicationContext reactContext;

	protected ReactNativeHost(Application application) {
		this.application = application;
	}

	protected abstract List<ReactPackage> getPackages();

	public synchronized ReactApplicationContext getReactContext() {
		// Built on the first call; React Native builds its context in the background instead.
		if (reactContext == null) {
			reactContext = new ReactApplicationContext(application);
			List<NativeModule> modules = new ArrayList<>();
			for (ReactPackage reactPackage : getPackages())
				modules.addAll(reactPackage.createNativeModules(reactContext));
			reactContext.initialize(modules);
		}
		return reactContext;
	}
}
