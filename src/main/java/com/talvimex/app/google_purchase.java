/*
 * Bridges Google Play Billing one-time purchases to a Cocos2d-x Lua layer. init stores the Lua
 * callback, the activity and a comma-separated product list, then builds the single shared
 * BillingClient and connects. A successful setup queries product details into allDetails and
 * queries owned purchases, which are consumed if not yet acknowledged. Results are packed into
 * ToLuaRes JSON with a Type and Code key and posted on the GL thread to the registered Lua
 * function. All state is static, so setActivity must run before the constructor builds the client.
 */
package com.talvimex.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.utils.ToLuaRes;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the PurchasesUpdatedListener for the shared client, so purchase outcomes from
 * launchBillingFlow arrive in onPurchasesUpdated on this object.
 */
public class google_purchase implements PurchasesUpdatedListener {
    private static final String TAG = "Google Play Pay";

    /**
     * Created once by the first constructor call and reused for every query, consume and billing
     * flow afterwards.
     */
    private static BillingClient billingClient;
    /**
     * Used both as the client builder's context and to post work to the GL thread, so it must be
     * set before construction and must be a Cocos2dxActivity.
     */
    private static Activity mainActivity;
    private Context mContext;
    /**
     * Guards init so only one object, and so one listener registration, is ever created.
     */
    private static google_purchase instance = null;
    /**
     * Holds the product details from the last successful query; purchase_item can only launch
     * products found here.
     */
    private static List<ProductDetails> allDetails;
    /**
     * Comma-separated product ids, stored by init and read only when the product query runs after
     * setup.
     */
    private static String sku_list_concat;
    /**
     * Lua function handle passed from Lua; 0 means none registered, and only the connection
     * callbacks check for it.
     */
    private static int callback = 0;



    /**
     * Rejects a null context, resets allDetails, builds the client with pending one-time purchases
     * and automatic reconnection enabled, then starts the connection.
     */
    public google_purchase(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        mContext = context;
        allDetails = new ArrayList<ProductDetails>();
        Log.i(TAG, "google_purchase: init");

        if (null == billingClient){
            // The builder takes mainActivity rather than the context argument, which is why init
            // calls setActivity first.
            billingClient = BillingClient.newBuilder(mainActivity)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                    .setListener(this)
                    .enableAutoServiceReconnection()
                    .build();
        }
        connect();
    }

    /**
     * Posts the JSON to the GL thread because the Lua state must be called there; callLua itself
     * does not check whether callback is 0.
     */
    private static void callLua(String res){
        ((Cocos2dxActivity)mainActivity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, res);
            }
        });
    }



    /**
     * Returns quietly if no client exists yet; otherwise setup and disconnection results are
     * reported to Lua as init and disconnect messages.
     */
    public static void connect() {
        if (null == billingClient ){
            return;
        }
        Log.i(TAG, "google_purchase: connect");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is reported with Code "0" and no billing result, since the listener
                // receives none.
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("Type", "disconnect");
                res.setKeyValue("Code", "0");
                if (0 != callback){
                    Log.i(TAG, "onBillingServiceDisconnected: callback");
                    callLua(res.getJson());
                }
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("Type", "init");
                res.setKeyValue("Code", billingResult.getResponseCode() + "");
                if (0 != callback){
                    Log.i(TAG, "onBillingSetupFinished: callback");
                    callLua(res.getJson());
                }
                // Only an OK setup triggers the product and owned-purchase queries; any other code
                // is only reported to Lua.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    query_all_sku_detail();
                    query_unfinished_purchase();
                }
            }
        });


    }

    /**
     * Only PURCHASED items that are not acknowledged are consumed; acknowledged purchases produce
     * no message at all. PENDING purchases are reported without consuming, and any other state is
     * ignored.
     */
    private static void handlePurchase(Purchase purchase){
        Log.i(TAG, "handlePurchase: " + purchase.isAcknowledged() + "   " + purchase.getPurchaseState()  + " - " + purchase.getDeveloperPayload());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if (!purchase.isAcknowledged()){
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                // The consume result goes to Lua as a consume message whatever its code, but order
                // id, signature, raw JSON and uid are only added on OK.
                ConsumeResponseListener listener = new ConsumeResponseListener() {

                    @Override
                    public void onConsumeResponse(BillingResult billingResult, @NotNull String s) {
                        Log.i(TAG, "onConsumeResponse: " + billingResult.getResponseCode() + " - " + purchase.getDeveloperPayload());
                        ToLuaRes res = new ToLuaRes();
                        res.setKeyValue("Type", "consume");
                        res.setKeyValue("Code", billingResult.getResponseCode() + "");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

                            res.setKeyValue("order_id", purchase.getOrderId());
                            res.setKeyValue("signture", purchase.getSignature());
                            res.setKeyValue("original_json", purchase.getOriginalJson());
                            // Falls back to uid "0" when the purchase carries no account id, for
                            // example when the flow was launched without one.
                            if (accountIdentifiers != null && accountIdentifiers.getObfuscatedAccountId() != null) {
                                res.setKeyValue("uid", accountIdentifiers.getObfuscatedAccountId());
                            } else {
                                res.setKeyValue("uid", "0");
                            }

                        }
                        callLua(res.getJson());
                    }

                };

                // Consumption is asynchronous, so this message reaches Lua after whichever
                // caller's own message is already sent.
                billingClient.consumeAsync(consumeParams, listener);

            }
        }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            ToLuaRes res = new ToLuaRes();
            res.setKeyValue("Type", "pending");
            res.setKeyValue("Code", "0");
            res.setKeyValue("Acknowledged", purchase.isAcknowledged() ? "1":"0");
            callLua(res.getJson());
        }
    }

    /**
     * Sets the callback, activity and product list before construction, because the constructor
     * and the later product query read them; repeated calls update these values but do not rebuild
     * the client.
     */
    public static void init(String sku_list_c, int call_back){
        setCallback(call_back);
        setActivity(AppActivity.instance);
        sku_list_concat = sku_list_c;
        if (null == instance) instance = new google_purchase(Cocos2dxActivity.getContext());

    }

    /**
     * Builds a single-product flow tagged with the given uid as the account id; only a failed
     * launch is reported here, while the purchase result itself arrives through
     * onPurchasesUpdated.
     */
    private static void launchBillingFlow(ProductDetails productDetail, String uid){
        ((Cocos2dxActivity)mainActivity).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<BillingFlowParams.ProductDetailsParams>();
                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetail).build();

                list.add(productDetailsParams);
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(list)
                        .setObfuscatedAccountId(uid)
                        .build();

                // Launch the billing flow
                BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
                Log.i(TAG, "launchBillingFlow responseCode: " + billingResult.getResponseCode());
                Log.i(TAG, "launchBillingFlow debugMessage: " + billingResult.getDebugMessage());
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    ToLuaRes res = new ToLuaRes();
                    res.setKeyValue("Type", "launchBillingFlowError");
                    res.setKeyValue("Code", billingResult.getResponseCode() + "");
                    res.setKeyValue("DebugMessage", billingResult.getDebugMessage());
                    callLua(res.getJson());
                }

            }
        });

    }

    /**
     * Linear search by product id; the first match is launched. If the id is not in allDetails,
     * for instance before the product query completes, nothing happens and Lua gets no message.
     */
    private static void purchase_item(String sku, String uid) {
        for (ProductDetails productDetail : allDetails) {
            if (productDetail.getProductId().equals(sku)){
                launchBillingFlow(productDetail, uid);
                break;
            }
        }
    }

    private static void query_all_sku_detail(){
        Log.i(TAG, "query_all_sku_detail: get all sku details");
        List<QueryProductDetailsParams.Product> queryProductDetailsParams =
                new ArrayList<QueryProductDetailsParams.Product>();

        // Each comma-separated entry becomes one INAPP product, so "gem_1,gem_2" queries two
        // products.
        String[] skuList = sku_list_concat.split(",");
        for (String st : skuList) {
            Log.i(TAG, "query_all_sku_detail: " + st);
            queryProductDetailsParams.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(st)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }


        QueryProductDetailsParams queryParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(queryProductDetailsParams)
                        .build();

        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("Type", "getAllSku");
                res.setKeyValue("Code", "" + billingResult.getResponseCode());
                Log.i(TAG,"onProductDetailsResponse: rsp code = " + billingResult.getResponseCode());
                // allDetails is only cleared on OK, so a failed query keeps the previous list for
                // purchase_item.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                    allDetails.clear();
                    int index = 0;
                    for (ProductDetails skuDetails : skuDetailsList) {
                        allDetails.add(skuDetails);
                        // Products are indexed in result order: with two products the message has
                        // Sku0 and Sku1, plus one key per product id mapping to its formatted
                        // price when a one-time offer exists.
                        res.setKeyValue("Sku" + index, skuDetails.getProductId());
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();
                        if(oneTimePurchaseOfferDetails != null){
                            String sku = skuDetails.getProductId();
                            String price = oneTimePurchaseOfferDetails.getFormattedPrice();
                            String currencyType = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                            Log.i(TAG, "onSkuDetailsResponse: " + sku +" formatted price: " + price + " price current code: " + currencyType);
                            res.setKeyValue(skuDetails.getProductId(), oneTimePurchaseOfferDetails.getFormattedPrice());
                        }
                        index++;
                    }
                }
                callLua(res.getJson());

            }
        };
        billingClient.queryProductDetailsAsync(queryParams, listener);
    }

    /**
     * Lists owned INAPP purchases, runs each through handlePurchase and reports the first product
     * id of each as Purchase0, Purchase1 and so on.
     */
    private static void query_unfinished_purchase(){
        Log.i(TAG, "query_unfinished_purchase: check unfinished purchase");
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<Purchase> list) {
                Log.i(TAG, "query_unfinished_purchase: rsp code = " + billingResult.getResponseCode());
                ToLuaRes res = new ToLuaRes();
                res.setKeyValue("Type", "queryPurchase");
                res.setKeyValue("Code", "" + billingResult.getResponseCode());
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
                {
                    int index = 0;
                    for(Purchase p: list) {
                        // handlePurchase may start an asynchronous consume, so the matching
                        // consume messages can reach Lua after this queryPurchase message.
                        handlePurchase(p);
                        res.setKeyValue("Purchase" + index, p.getProducts().get(0));
                        index++;
                    }
                }
                callLua(res.getJson());
            }
        };
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                listener
        );
    }



    /**
     * Must be called before the first construction, since the billing client is built from this
     * activity.
     */
    public static void setActivity(Activity activity) {
        mainActivity = activity;
    }

    private static void setCallback(int func){
        callback = func;
    }

    /**
     * Reports every purchase update as a pay message, including its debug message and the
     * sub-response code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        ToLuaRes res = new ToLuaRes();
        res.setKeyValue("Type", "pay");
        res.setKeyValue("Code", billingResult.getResponseCode()+"");
        res.setKeyValue("DebugMessage", billingResult.getDebugMessage());
        res.setKeyValue("SubErrorCode", billingResult.getOnPurchasesUpdatedSubResponseCode() + "");
        // A null list with OK is treated like a failure: no purchases are handled and only the
        // codes are sent.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
                // Each purchase sets the same three keys again, so one message covers the batch
                // while handlePurchase sends its own consume message per purchase.
                res.setKeyValue("order_id", purchase.getOrderId());
                res.setKeyValue("signture", purchase.getSignature());
                res.setKeyValue("original_json", purchase.getOriginalJson());
            }
        }
        callLua(res.getJson());
    }
}
