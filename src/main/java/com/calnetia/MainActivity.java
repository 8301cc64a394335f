/*
 * Empty, so everything it does comes from ReactActivity, including passing activity results on to
 * the React context.
 */
package com.calnetia;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
