// Stand-in for the Yandex Metrica analytics service, not served here: events go to the log.
package com.yandex.metrica;

import android.util.Log;

public final class YandexMetrica {
	public static void reportEvent(String eventName) {
		Log.i("YandexMetrica", eventName);
	}
}
