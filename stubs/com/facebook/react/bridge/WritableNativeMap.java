// Stand-in for React Native: a plain map.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A HashMap here, not React Native's native-backed map.
 */
public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
	@Override
	public void putString(String key, String value) {
		put(key, value);
	}
}
