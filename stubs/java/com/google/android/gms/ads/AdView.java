/*
 * Stand-in for the ads service's banner (Google Mobile Ads can't be had here; see README): a plain
 * grey bar with the word "Ad". loadAd reports a loaded ad to the listener on the main thread, as
 * the service does once an ad arrives.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener iAdListener = null;

	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iAdListener != null) iAdListener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		iAdListener = null;
	}
}
