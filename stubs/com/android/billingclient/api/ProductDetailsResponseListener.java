// Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient.api):
// the Play Store is absent here.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
