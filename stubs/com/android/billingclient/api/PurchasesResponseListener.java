// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api):
// the Play Store is absent here.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
