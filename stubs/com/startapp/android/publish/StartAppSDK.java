// Plain stand-in for the StartApp ad service: there is nothing to set up.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	/**
	 * Empty body; the real init starts the StartApp SDK.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
	}
}
