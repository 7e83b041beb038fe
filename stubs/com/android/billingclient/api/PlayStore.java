// Stand-in for Google Play Billing's Play Store (com.android.billingclient.api):
// the Play Store is absent here. It holds a product listing that the caller fills (empty at first) and the
// purchases the user owns (none at first). A billing flow ends unpaid: only test code, in this
// package, may set paid.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    static final Map<String, ProductDetails> listing = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean paid = false;
    private static int orders = 0;

    private PlayStore() {
    }

    public static void list(String productId, String formattedPrice, String currencyCode) {
        listing.put(productId, new ProductDetails(productId, formattedPrice, currencyCode));
    }

    public static void delist(String productId) {
        listing.remove(productId);
    }

    static boolean owns(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) return true;
        }
        return false;
    }

    /** Records a new, unacknowledged purchase that the user now owns. */
    static Purchase buy(String productId, String obfuscatedAccountId, int purchaseState) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + (++orders))
                    .put("productId", productId)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", purchaseState)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            String record = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(record.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(record, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.add(purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
