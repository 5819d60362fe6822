// Stand-in for Play Billing's Purchase (com.android.billingclient.api). The stand-in store holds
// none: only a test makes one (see BillingClient.testPurchases).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String purchaseToken;
    boolean acknowledged;

    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * Always PURCHASED in this stub, while Play Billing's Purchase can also report PENDING or an
     * unspecified state.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
