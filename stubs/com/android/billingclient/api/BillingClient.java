// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api):
// the Play Store is absent here. Callbacks arrive on the main thread, with the
// response codes of the real library; answers come from PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, unlike the real builder, which keeps it to bind to the Play
     * Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, unlike the real option, which reconnects a lost service; this stub
         * never disconnects.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds with OK and onBillingServiceDisconnected is never called, whereas
        // the real client can report setup failures.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.listing.get(product.productId);
            if (details != null && ProductType.INAPP.equals(product.productType)) found.add(details);
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = ProductType.INAPP.equals(params.productType) ? new ArrayList<>(PlayStore.owned) : Collections.emptyList();
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** Starts the flow for a listed product that the user doesn't own; it ends on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product is read and the activity is unused: no purchase screen appears,
        // and PlayStore.paid alone decides between a purchase and a cancel.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!PlayStore.listing.containsKey(productId)) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase: " + productId);
        }
        if (PlayStore.owns(productId)) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + productId);
        }
        main.post(() -> {
            if (PlayStore.paid) {
                Purchase purchase = PlayStore.buy(productId, params.obfuscatedAccountId, Purchase.PurchaseState.PURCHASED);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed = PlayStore.owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        BillingResult answer = consumed ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned: " + params.purchaseToken);
        main.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }
}
