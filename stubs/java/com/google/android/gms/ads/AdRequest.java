/*
 * Stand-in for the ads service's request (Google Mobile Ads can't be had here; see README).
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static class Builder {
		public Builder addTestDevice(String device_id) {
			return (this);
		}

		public AdRequest build() {
			return (new AdRequest());
		}
	}
}
