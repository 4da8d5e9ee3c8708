/*
 * Stand-in for the store's licence checker (the licensing library, whose server these machines
 * cannot reach). This licence server always refuses: checkAccess answers dontAllow on the main
 * thread, whatever the key, policy or device.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** The reason given with every refusal: the store knows no licence for this user. */
	private static final int NOT_LICENSED = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
