/*
 * Stand-in for the ads service's interstitial (Google Mobile Ads can't be had here; see README).
 * loadAd marks it loaded and tells the listener; show tells the listener it was closed.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener iAdListener = null;
	private boolean iLoaded = false;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String ad_unit_id) {
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		iLoaded = true;
		if (iAdListener != null) iAdListener.onAdLoaded();
	}

	public boolean isLoaded() {
		return (iLoaded);
	}

	public void show() {
		if (iAdListener != null) iAdListener.onAdClosed();
	}
}
