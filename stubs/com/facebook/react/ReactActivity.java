// Stand-in for React Native's activity: loads the host, and hands it itself and its results.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivity extends Activity {
	private ReactApplicationContext reactContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike React Native, it renders no view and runs no JavaScript.
		reactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reactContext.onHostResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		reactContext.onActivityResult(this, requestCode, resultCode, data);
	}
}
