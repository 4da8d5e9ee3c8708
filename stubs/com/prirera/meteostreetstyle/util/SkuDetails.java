/*
 * Stand-in for the billing helper's item details: the sku and its price as the store shows it
 * (null when the store sets none).
 */
package com.prirera.meteostreetstyle.util;

public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
