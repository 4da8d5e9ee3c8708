/*
 * Stand-in for the billing helper's result: the store's response code.
 */
package com.prirera.meteostreetstyle.util;

public class IabResult {
	private final int response;

	IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
