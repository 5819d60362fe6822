// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api): a product of the
// stand-in store's catalogue. d() is the formatted price, by the name the app calls.
package com.android.billingclient.api;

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

    public String d() {
        return price;
    }
}
