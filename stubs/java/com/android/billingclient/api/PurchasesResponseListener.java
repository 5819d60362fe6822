// Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient.api): the answer
// to the asynchronous purchases query, BillingClient.a(String, listener).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
