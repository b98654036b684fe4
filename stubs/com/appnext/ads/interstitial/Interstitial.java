// Plain stand-in for the Appnext ad service: it loads no ad, so isAdLoaded() is always false
// and no ad error is ever reported.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

import com.appnext.core.callbacks.OnAdError;

public class Interstitial {
	private static final String TAG = "Interstitial";

	public Interstitial(Context context, String placementId) {
	}

	public void loadAd() {
	}

	public boolean isAdLoaded() {
		// Fixed false; real Appnext returns true once loaded.
		return false;
	}

	public void showAd() {
		Log.i(TAG, "showAd");
	}

	public void setOnAdErrorCallback(OnAdError onAdError) {
	}
}
