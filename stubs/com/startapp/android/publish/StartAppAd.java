// Plain stand-in for the StartApp ad service: it shows no ad and only logs each call that would.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd {
	private static final String TAG = "StartAppAd";

	public static void showAd(Context context) {
		// Only logs; the StartApp class shows an interstitial ad.
		Log.i(TAG, "showAd");
	}

	public static void onBackPressed(Context context) {
		Log.i(TAG, "onBackPressed");
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
		Log.i(TAG, "showSplash");
	}
}
