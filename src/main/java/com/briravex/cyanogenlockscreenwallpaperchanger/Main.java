package com.briravex.cyanogenlockscreenwallpaperchanger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.LogUtilities;

import java.util.Arrays;
import java.util.Locale;

/**
 * The application. It initializes the preferences before anything reads them, and holds the
 * paid state, the registration check and the app-wide termination flag.
 */
public class Main extends Application {
	private static final String PRO_VERSION_PRODUCT_ID = "pro_version";
	private static final int PRO_VERSION_PURCHASE_REQUEST = 2001;
	private static final String REGISTRATION_ACCOUNT_TYPE = "com.google";

	private static Main iInstance = null;
	private InAppBilling iInAppBilling;
	private boolean iTerminated = false;

	public static Main getInstance() {
		return (iInstance);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		iInstance = this;
		ApplicationPreferences.initialize(this);
		iInAppBilling = new InAppBilling(this);
		LogUtilities.show(this, "Application created");
	}

	/**
	 * The asset for the current language, such as "changelog-es.html", where it exists; else the
	 * plain one, such as "changelog.html".
	 */
	public String getLocalizedAsset(String name, String extension) {
		String localized_name = String.format("%s-%s.%s", name, Locale.getDefault().getLanguage(), extension);
		try {
			if (Arrays.asList(getAssets().list("")).contains(localized_name)) return (localized_name);
		} catch (Exception e) { LogUtilities.show(this, e); }
		return (String.format("%s.%s", name, extension));
	}

	/**
	 * After terminate() the activity closes, and the next launch starts afresh. Otherwise the
	 * cookies consent page opens while consent is missing.
	 */
	public void checkRunnable(Activity activity) {
		if (iTerminated) {
			iTerminated = false;
			activity.finish();
		} else AdsUtilities.showCookiesConsentDialogIfNeeded(activity);
	}

	public void terminate() {
		iTerminated = true;
	}

	public boolean terminated() {
		return (iTerminated);
	}

	public void showIntroduction(Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, getString(R.string.introduction));
		dialog.setTitle(R.string.app_name);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	/**
	 * Shown on the main thread, whichever thread calls it.
	 */
	public static void showToast(final String message, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getInstance(), message, duration).show();
			}
		});
	}

	public String[] getRegistrationAvailableAccounts() {
		Account[] accounts = AccountManager.get(this).getAccountsByType(REGISTRATION_ACCOUNT_TYPE);
		String[] result = new String[accounts.length];
		for (int i = 0 ; i < accounts.length ; i++) result[i] = accounts[i].name;
		return (result);
	}

	/**
	 * A registration key is valid when billing says it was issued for the account. A missing or
	 * empty account or key is invalid.
	 */
	public boolean isRegistrationKeyValid() {
		String account = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_ACCOUNT_KEY, null);
		String key = ApplicationPreferences.getString(ApplicationPreferences.PRO_VERSION_KEY, null);
		if ((account == null) || account.isEmpty() || (key == null) || key.isEmpty()) return (false);
		return (iInAppBilling.isRegistrationKeyIssued(account, key));
	}

	/**
	 * The pro version was bought, as billing reports it, or the registration key is valid.
	 */
	public boolean hasPayedFor() {
		return (iInAppBilling.isPurchased(PRO_VERSION_PRODUCT_ID) || isRegistrationKeyValid());
	}

	public boolean canUseProFeatures() {
		return (hasPayedFor());
	}

	public boolean canBuyProVersion() {
		return (iInAppBilling.isBillingSupported());
	}

	public void buyProVersion(Activity activity) {
		iInAppBilling.launchPurchaseFlow(activity, PRO_VERSION_PRODUCT_ID, PRO_VERSION_PURCHASE_REQUEST);
	}

	/**
	 * True for the purchase request, whose answer records the purchase when it says bought; false
	 * for any other request, which the caller handles.
	 */
	public boolean onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code != PRO_VERSION_PURCHASE_REQUEST) return (false);
		if (iInAppBilling.handlePurchaseResult(result_code, data)) LogUtilities.show(this, "Pro version purchased");
		return (true);
	}
}
