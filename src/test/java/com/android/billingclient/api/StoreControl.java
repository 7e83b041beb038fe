package com.android.billingclient.api;

/** Test code alone sets the Play Store stand-in to paid, or gives the user a purchase. */
public final class StoreControl {
    private StoreControl() {
    }

    public static void reset() {
        PlayStore.listing.clear();
        PlayStore.owned.clear();
        PlayStore.paid = false;
    }

    public static void setPaid(boolean paid) {
        PlayStore.paid = paid;
    }

    public static Purchase own(String productId, String obfuscatedAccountId, int purchaseState) {
        return PlayStore.buy(productId, obfuscatedAccountId, purchaseState);
    }
}
