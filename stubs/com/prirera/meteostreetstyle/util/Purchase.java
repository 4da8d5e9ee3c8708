/*
 * Stand-in for the billing helper's purchase: its sku, the store's JSON record of it and the
 * store's signature of that record. This store sells nothing, so it never makes one.
 */
package com.prirera.meteostreetstyle.util;

public class Purchase {

	private Purchase() {
	}

	public String getSku() {
		return null;
	}

	public String getOriginalJson() {
		return null;
	}

	public String getSignature() {
		return null;
	}
}
