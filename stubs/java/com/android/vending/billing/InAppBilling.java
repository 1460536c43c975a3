/*
 * Stand-in for Google Play's in-app billing (it can't be had here; see README). It can sell, but
 * nothing is bought: its purchase screen always answers unbought. A purchase is recorded only when
 * handed an answer that says bought, which only a test's own call makes. Registration keys are
 * issued by the maker through the store, so this stand-in issues none and refuses every key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class InAppBilling {
	public static final String EXTRA_PRODUCT_ID = "product-id";
	public static final String EXTRA_PURCHASED = "purchased";

	private final Set<String> iPurchasedProducts = new HashSet<String>();

	public InAppBilling(Context context) {
	}

	public boolean isBillingSupported() {
		return (true);
	}

	public boolean isPurchased(String product_id) {
		return (iPurchasedProducts.contains(product_id));
	}

	/**
	 * Whether the key was issued for the account: never, here.
	 */
	public boolean isRegistrationKeyIssued(String account, String key) {
		return (false);
	}

	/**
	 * The answer comes back to the activity's onActivityResult with the request code.
	 */
	public void launchPurchaseFlow(Activity activity, String product_id, int request_code) {
		activity.startActivityForResult(new Intent(activity, PurchaseActivity.class).putExtra(EXTRA_PRODUCT_ID, product_id), request_code);
	}

	/**
	 * Returns whether the answer says bought, and records that purchase.
	 */
	public boolean handlePurchaseResult(int result_code, Intent data) {
		boolean purchased = (result_code == Activity.RESULT_OK) && (data != null) && data.getBooleanExtra(EXTRA_PURCHASED, false);
		if (purchased) iPurchasedProducts.add(data.getStringExtra(EXTRA_PRODUCT_ID));
		return (purchased);
	}

	/**
	 * The store's purchase screen: it answers unbought at once.
	 */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle saved_instance_state) {
			super.onCreate(saved_instance_state);
			setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_PRODUCT_ID, getIntent().getStringExtra(EXTRA_PRODUCT_ID)).putExtra(EXTRA_PURCHASED, false));
			finish();
		}
	}
}
