// Stand-in for React Native: a map for the JavaScript.
package com.facebook.react.bridge;

/**
 * Has only putString, unlike React Native's map.
 */
public interface WritableMap {
	void putString(String key, String value);
}
