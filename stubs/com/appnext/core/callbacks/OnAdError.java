// Plain stand-in for the Appnext ad service's error callback.
package com.appnext.core.callbacks;

public interface OnAdError {
	void adError(String error);
}
