// Stand-in for React Native: marks what the JavaScript may call.
package com.facebook.react.bridge;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
