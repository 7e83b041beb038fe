// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api):
// the Play Store is absent here.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
