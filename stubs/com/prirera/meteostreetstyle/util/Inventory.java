/*
 * Stand-in for the billing helper's inventory: the items' details by sku. This store sells nothing,
 * so no purchase is ever owned.
 */
package com.prirera.meteostreetstyle.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/** The purchase of sku: null, as nothing is owned. */
	public Purchase getPurchase(String sku) {
		return null;
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}
}
