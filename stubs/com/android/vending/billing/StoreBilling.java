package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app store's billing service; there is no store here. It lists no product and
 * holds no purchase unless a test adds one to products or purchases, and every buy request answers
 * not paid.
 */
public class StoreBilling {

    /** sku to price text of the products the store lists. */
    public static final Map<String, String> products = new HashMap<>();
    /** skus the user owns. */
    public static final Set<String> purchases = new HashSet<>();

    public Map<String, String> getProducts() {
        return new HashMap<>(products);
    }

    public boolean isPurchased(String sku) {
        return purchases.contains(sku);
    }

    /** Asks the store to sell sku: answers whether it was paid, never here. */
    public boolean buy(String sku) {
        return false;
    }

    /** There is no connection to close here. */
    public void endConnection() {
    }
}
