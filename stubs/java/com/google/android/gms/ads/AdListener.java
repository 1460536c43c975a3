/*
 * Stand-in for the ads service's listener (Google Mobile Ads can't be had here; see README).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
