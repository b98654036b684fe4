// Plain stand-in for the StartApp ad service's splash settings.
package com.startapp.android.publish.splash;

public class SplashConfig {
	public enum Theme {
		DEEP_BLUE
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}
}
