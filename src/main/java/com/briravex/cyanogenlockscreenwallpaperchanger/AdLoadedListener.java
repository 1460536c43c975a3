/*
 * Ad listener that keeps the activity it was created with and, once an ad finishes loading, passes
 * it to AdsUtilities.onAdsLoaded to set the banner's visibility.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;

public class AdLoadedListener extends AdListener{
	private final Activity iActivity;

    AdLoadedListener (Activity activity) {
    	iActivity = activity;
    }

    private Activity getActivity () {
    	return (iActivity);
    }

	@Override
	public void onAdLoaded () {
		AdsUtilities.onAdsLoaded(getActivity());
	}
}
