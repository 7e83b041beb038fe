/*
 * Exercises google_purchase under Robolectric against the PlayStore and StoreControl classes,
 * reading each answer Lua would get from the bridge in arrival order. Each test lists two products
 * and clears the class's static fields so init builds a new client. It then launches the app and
 * walks the JSON messages that init and purchase_item send for handle 31. The seen counter is the
 * index of the next unread message, so tests that skip init's messages set it before reading on.
 */
package com.talvimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StoreControl;

import org.cocos2dx.lua.Start;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class google_purchaseTest {
    /**
     * Index into Lua's delivered list of the message next() reads; next() checks that message and
     * then moves this on by one.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        StoreControl.reset();
        // gem_none is requested by init but never listed, so it turns up in no product answer.
        PlayStore.list("gem_small", "US$0.99", "USD");
        PlayStore.list("gem_big", "US$4.99", "USD");
        // A new process: google_purchase builds its client on the first init alone.
        for (String field : new String[] { "instance", "billingClient" }) {
            Field f = google_purchase.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clearing the bridge after launching drops anything sent during start-up, so index 0 is
        // this test's first answer.
        Start.launch();
        Lua.reset();
        seen = 0;
    }

    /** The next string that reached Lua, which must be for handle 31. */
    private JSONObject next() throws Exception {
        List<Map.Entry<Integer, String>> delivered = Lua.await(seen + 1);
        // In these tests every answer google_purchase sends goes to the handle passed to init.
        assertEquals(31, (int) delivered.get(seen).getKey());
        return new JSONObject(delivered.get(seen++).getValue());
    }

    private void init() throws Exception {
        // The product ids go as one comma-separated string, and the third is never listed.
        google_purchase.init("gem_small,gem_big,gem_none", 31);
    }

    /** Lua calls purchase_item through the bridge, which reaches private static methods too. */
    private static void purchaseItem(String sku, String uid) throws Exception {
        Method method = google_purchase.class.getDeclaredMethod("purchase_item", String.class, String.class);
        method.setAccessible(true);
        // The method is static, so the receiver is null.
        method.invoke(null, sku, uid);
    }

    @Test
    public void initConnectsListsProductsAndQueriesPurchases() throws Exception {
        // init answers three times in order: the connection, then the product list, then the
        // purchase query.
        init();
        assertEquals("{\"Type\":\"init\",\"Code\":\"0\"}", next().toString());
        JSONObject skus = next();
        assertEquals("getAllSku", skus.getString("Type"));
        assertEquals("0", skus.getString("Code"));
        // Listed products come as Sku0, Sku1 and so on, each id also mapped to its price; gem_none
        // gets no Sku2 because it is not listed.
        assertEquals("gem_small", skus.getString("Sku0"));
        assertEquals("gem_big", skus.getString("Sku1"));
        assertEquals("US$0.99", skus.getString("gem_small"));
        assertEquals("US$4.99", skus.getString("gem_big"));
        assertFalse(skus.has("Sku2"));
        assertEquals("{\"Type\":\"queryPurchase\",\"Code\":\"0\"}", next().toString());
    }

    @Test
    public void unpaidPurchaseIsReportedCanceled() throws Exception {
        init();
        // Skips init's three answers; waiting for them first makes the purchase answer land at
        // index 3.
        seen = 3;
        Lua.await(seen);
        purchaseItem("gem_small", "uid-7");
        JSONObject pay = next();
        assertEquals("pay", pay.getString("Type"));
        // With the store not set to paid, the flow ends as a user cancel and carries no order_id.
        assertEquals(String.valueOf(BillingResponseCode.USER_CANCELED), pay.getString("Code"));
        assertFalse(pay.has("order_id"));
        purchaseItem("gem_none", "uid-7");
        // An unlisted product gives Lua nothing: await(0) runs the looper once and returns, and
        // the list still holds only the messages already read.
        assertEquals(seen, Lua.await(0).size());
    }

    @Test
    public void paidPurchaseIsConsumedAndCanBeBoughtAgain() throws Exception {
        init();
        seen = 3;
        Lua.await(seen);
        StoreControl.setPaid(true);
        // Two rounds: the second buy reports pay code 0 only if the first was consumed.
        for (int round = 0; round < 2; round++) {
            purchaseItem("gem_small", "uid-7");
            JSONObject pay = next();
            assertEquals("pay", pay.getString("Type"));
            assertEquals("0", pay.getString("Code"));
            // Rebuilds the purchase from its JSON and the signture field to check that the order
            // id and product match the pay message.
            Purchase order = new Purchase(pay.getString("original_json"), pay.getString("signture"));
            assertEquals(order.getOrderId(), pay.getString("order_id"));
            assertEquals("gem_small", order.getProducts().get(0));
            JSONObject consume = next();
            assertEquals("consume", consume.getString("Type"));
            assertEquals("0", consume.getString("Code"));
            assertEquals(order.getOrderId(), consume.getString("order_id"));
            assertEquals(pay.getString("signture"), consume.getString("signture"));
            assertEquals(pay.getString("original_json"), consume.getString("original_json"));
            // consume carries the uid that was passed to purchase_item.
            assertEquals("uid-7", consume.getString("uid"));
        }
    }

    @Test
    public void ownedPendingAndDelistedProductsAtInitAndPurchase() throws Exception {
        // Owned before init with no account id; the PENDING one carries uid-7.
        Purchase owned = StoreControl.own("gem_big", null, Purchase.PurchaseState.PURCHASED);
        StoreControl.own("gem_small", "uid-7", Purchase.PurchaseState.PENDING);
        init();
        // Here only init and getAllSku come before the pending answer, so reading starts at index
        // 2.
        seen = 2;
        Lua.await(seen);
        JSONObject pending = next();
        // Pending purchases are reported with Acknowledged "0" before the query answer.
        assertEquals("{\"Type\":\"pending\",\"Code\":\"0\",\"Acknowledged\":\"0\"}", pending.toString());
        JSONObject query = next();
        assertEquals("queryPurchase", query.getString("Type"));
        // Both owned products are listed, the pending one included.
        assertEquals("gem_big", query.getString("Purchase0"));
        assertEquals("gem_small", query.getString("Purchase1"));
        JSONObject consume = next();
        assertEquals("consume", consume.getString("Type"));
        assertEquals(owned.getOrderId(), consume.getString("order_id"));
        // The purchase has no account id, so uid is "0".
        assertEquals("0", consume.getString("uid"));

        // Delisted after init, so launching the flow for it fails with ITEM_UNAVAILABLE and the
        // store's debug message.
        PlayStore.delist("gem_big");
        purchaseItem("gem_big", "uid-7");
        JSONObject error = next();
        assertEquals("launchBillingFlowError", error.getString("Type"));
        assertEquals(String.valueOf(BillingResponseCode.ITEM_UNAVAILABLE), error.getString("Code"));
        assertEquals("Item is not available for purchase: gem_big", error.getString("DebugMessage"));
    }
}
