/*
 * Static helpers that load and show banner and interstitial ads for an activity, gated by a
 * cookies-consent flag kept in ApplicationPreferences. setAdsVisibility hides the banner, attaches
 * the listener and requests an ad only when consent is recorded; onAdsLoaded, which
 * AdLoadedListener calls, then shows the banner unless Main reports the app as paid for.
 * Interstitials are created with loadInterstitialAd and later passed to showInterstitialAd, which
 * shows a loaded one on about one call in four and counts each show in preferences.
 */
package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.utilities.LogUtilities;

import java.util.Random;

public class AdsUtilities {
	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	public static final String GOOGLE_DATA_POLICY_LOCATION = "http://www.google.com/policies/privacy/partners/";
	private static final String NUMBER_OF_INTERSTITIAL_ADS_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static Random iRandom = null;

	/**
	 * Hiding first keeps a banner that has a listener hidden until onAdsLoaded runs; with a null
	 * listener, visibility is set right away from the paid flag, even when no ad was requested
	 * because consent is missing.
	 */
	public static void setAdsVisibility (Activity activity, AdListener listener) {
		AdView ads = ((AdView) activity.findViewById(R.id.ads));
		ads.setVisibility(View.GONE);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		ads.setAdListener(listener);
		if (isCookiesConsentObtained(activity)) ads.loadAd(ad_request_builder.build());
		if (listener == null) ads.setVisibility(Main.getInstance().hasPayedFor() ? View.GONE : View.VISIBLE);
	}

	public static boolean isCookiesConsentObtained (Context context) {
		return (ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false));
	}

	public static void setCookiesConsentObtained (Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY, true);
	}

	/**
	 * Returns true when consent is missing and the policy page has been opened through
	 * HtmlActivity with accept and exit buttons, passing the consent key along; false means
	 * consent was already recorded and nothing was opened.
	 */
	public static boolean showCookiesConsentDialogIfNeeded (Activity activity) {
		boolean result = false;
    	if (! isCookiesConsentObtained(activity)) {
    		result = true;
			HtmlActivity.show(activity, "file:///android_asset/" + Main.getInstance().getLocalizedAsset("cookies_policy", "html"), COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
    	}
    	return (result);
	}

	public static void onAdsLoaded (final Activity activity) {
		AdView ads = ((AdView) activity.findViewById(R.id.ads));
		ads.setVisibility(Main.getInstance().hasPayedFor() ? View.GONE : View.VISIBLE);
	}

	public static void destroyAds (Activity activity) {
		try { ((AdView) activity.findViewById(R.id.ads)).destroy(); }
		catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}

	/**
	 * Without consent the ad is returned without any load started, so it is not loaded and
	 * showInterstitialAd skips it.
	 */
	public static InterstitialAd loadInterstitialAd (Activity activity, String ad_unit_id) {
		InterstitialAd ad = new InterstitialAd(activity);
		ad.setAdUnitId(ad_unit_id);
		AdRequest.Builder ad_request_builder = new AdRequest.Builder();
		ad_request_builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		if (isCookiesConsentObtained(activity)) ad.loadAd(ad_request_builder.build());
		return (ad);
	}

	public static void showInterstitialAd (Activity activity, InterstitialAd ad, AdListener listener) {
		boolean adNotShown = true;
		if (ad.isLoaded()) {
			if (Main.getInstance().hasPayedFor() == false) {
				if (iRandom == null) iRandom = new Random ();
				// nextInt(4) yields 0 to 3, so a loaded ad for an unpaid app is shown on roughly a
				// quarter of calls.
				if (iRandom.nextInt(4) == 0) {
					ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_ADS_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_ADS_SHOWED_KEY, 0) + 1);
					ad.setAdListener(listener);
					ad.show();
					adNotShown = false;
				}
			}
		}
		// When nothing was shown, onAdClosed is still called so callers continue along the same
		// path either way.
		if ((adNotShown) && (listener != null)) listener.onAdClosed();
	}

	public static int getNumberOfShownInterstitials (Context context) {
		return (ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_ADS_SHOWED_KEY, 0));
	}
}
