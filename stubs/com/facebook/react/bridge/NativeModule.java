// Stand-in for React Native: a module, found by its name.
package com.facebook.react.bridge;

public interface NativeModule {
	String getName();
}
