// Stand-in for React Native: the application that holds the host.
package com.facebook.react;

public interface ReactApplication {
	ReactNativeHost getReactNativeHost();
}
