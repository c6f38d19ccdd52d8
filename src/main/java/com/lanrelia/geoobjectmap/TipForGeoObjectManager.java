/*
 * Keeps tip purchases as a JSON array in the "tip_for_geo_object" preferences, sends each receipt
 * to the server, and then consumes it with Play Billing. An entry is removed only after
 * consumption succeeds. verifyPurchase adds or replaces an entry. processQueue walks a snapshot of
 * the queue on one background thread. verifyOnServer marks accepted entries and saves them, and
 * consume's Billing callback removes them. The queue methods are synchronized on the manager, so
 * the worker thread and Billing callbacks never interleave their read-modify-write. After release
 * the context is null and every path returns early.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Delivers bought tips. Each purchase is queued in the preferences until the server has accepted its
 * receipt (cmd android_verify_in_app_purchase_of_tip) and Play Billing has consumed it, so a tip
 * survives a failed request or a closed app and is sent again by the next processQueue(). Progress
 * is announced with the local broadcast "tip_for_geo_object_announce": progress_state 1 while
 * verifying, 2 on failure (with error_code), 3 on success.
 */
public class TipForGeoObjectManager implements PurchasesUpdatedListener {

    /**
     * NotYet is the only value. It is stored by name and read back with valueOf, so renaming it
     * makes stored entries fail to load with IllegalArgumentException.
     */
    public enum SignatureVerificationState {
        NotYet
    }

    /**
     * The preference file and the key that hold the whole queue as one JSON array string.
     */
    protected static final String PREF_NAME = "tip_for_geo_object";
    protected static final String PREF_QUEUE = "queue";

    /**
     * Set to null by release. Each user copies it to a local and checks that copy, so a concurrent
     * release cannot null it between the check and the use.
     */
    protected Context context;
    /**
     * One worker thread, so queue passes run one at a time in submission order. After shutdownNow,
     * submit throws RejectedExecutionException, which processQueue swallows.
     */
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** One bought tip: the receipt, the place it is for and the price paid. */
    public static class TipPurchase {
        public String originalJson;
        public String signature;
        public SignatureVerificationState signatureVerificationState;
        public String coordinateId;
        public String geoObjectName;
        public double lat;
        public double lng;
        public String productId;
        public long priceAmountMicros;
        public String priceCurrencyCode;
        /** True once the server has accepted the receipt; then only consuming is left. */
        public boolean isVerified;
        public String purchaseToken;
        public String orderId;

        /**
         * Built from a fresh purchase: the map item's name becomes the coordinate id and its
         * description the place name. purchaseToken and orderId are not set here; verifyPurchase
         * fills them in afterwards.
         */
        public TipPurchase(String originalJson, String signature, SignatureVerificationState signatureVerificationState, MapItemData.SerializableMapItemData geoInfo, SkuDetails skuDetails, boolean isVerified) {
            this.originalJson = originalJson;
            this.signature = signature;
            this.signatureVerificationState = signatureVerificationState;
            this.coordinateId = geoInfo.name;
            this.geoObjectName = geoInfo.description;
            this.lat = geoInfo.latitude;
            this.lng = geoInfo.longitude;
            this.productId = skuDetails.getSku();
            this.priceAmountMicros = skuDetails.getPriceAmountMicros();
            this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
            this.isVerified = isVerified;
        }

        /**
         * Reads an entry written by toJson. A missing required key throws JSONException.
         * geo_object_name, purchase_token and order_id use optString, so a value that was null
         * when saved comes back as an empty string.
         */
        protected TipPurchase(JSONObject json) throws JSONException {
            originalJson = json.getString("original_json");
            signature = json.getString("signature");
            signatureVerificationState = SignatureVerificationState.valueOf(json.getString("signature_verification_state"));
            coordinateId = json.getString("coordinate_id");
            geoObjectName = json.optString("geo_object_name");
            lat = json.getDouble("lat");
            lng = json.getDouble("lng");
            productId = json.getString("product_id");
            priceAmountMicros = json.getLong("price_amount_micros");
            priceCurrencyCode = json.getString("price_currency_code");
            isVerified = json.getBoolean("is_verified");
            purchaseToken = json.optString("purchase_token");
            orderId = json.optString("order_id");
        }

        /**
         * The keys must match the JSON constructor exactly, or queues saved earlier stop loading.
         */
        protected JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("original_json", originalJson);
            json.put("signature", signature);
            json.put("signature_verification_state", signatureVerificationState.name());
            json.put("coordinate_id", coordinateId);
            json.put("geo_object_name", geoObjectName);
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("product_id", productId);
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", priceCurrencyCode);
            json.put("is_verified", isVerified);
            json.put("purchase_token", purchaseToken);
            json.put("order_id", orderId);
            return json;
        }

        /** The price in the currency's units, e.g. "100" or "0.99". */
        public String getUserPriceAmount() {
            // Micros to units with scale 6: 990000 becomes 0.990000, then 0.99. 100000000 becomes
            // 100.000000, strips to 1E+2, and toPlainString prints 100.
            return BigDecimal.valueOf(priceAmountMicros, 6).stripTrailingZeros().toPlainString();
        }

        public String getUserPriceCurrency() {
            return priceCurrencyCode;
        }
    }

    public TipForGeoObjectManager(Context app) {
        // Only the application context is kept, so the manager does not hold on to an activity
        // while its worker thread and Billing callbacks run.
        this.context = app.getApplicationContext();
    }

    /**
     * Builds new TipPurchase objects from the stored string on every call. The default "[]" makes
     * an empty queue load as an empty list. A single malformed entry makes the whole load throw.
     */
    protected synchronized List<TipPurchase> loadQueue() throws JSONException {
        List<TipPurchase> queue = new ArrayList<>();
        JSONArray array = new JSONArray(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_QUEUE, "[]"));
        for (int i = 0; i < array.length(); i++) {
            queue.add(new TipPurchase(array.getJSONObject(i)));
        }
        return queue;
    }

    /**
     * Rewrites the whole array. commit writes synchronously, so the next loadQueue on any thread
     * sees the change.
     */
    protected synchronized void saveQueue(List<TipPurchase> queue) throws JSONException {
        JSONArray array = new JSONArray();
        for (TipPurchase tip : queue) {
            array.put(tip.toJson());
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_QUEUE, array.toString()).commit();
    }

    /** Takes any queued entry of the tip's product out and, unless remove is set, queues the tip in its place. */
    protected synchronized void updateQueue(TipPurchase tip, boolean remove) throws JSONException {
        List<TipPurchase> queue = loadQueue();
        // Walking backwards keeps the indexes of entries not yet visited valid while removing.
        // Afterwards at most one entry per product id remains.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i).productId.equals(tip.productId)) {
                queue.remove(i);
            }
        }
        if (!remove) {
            queue.add(tip);
        }
        saveQueue(queue);
    }

    /**
     * An entry with this product id may still be unverified or waiting to be consumed. A queue
     * that fails to parse counts as empty.
     */
    public boolean isQueued(String productId) {
        try {
            for (TipPurchase tip : loadQueue()) {
                if (tip.productId.equals(productId)) {
                    return true;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /** Queues a purchase for the server's verification; processQueue() sends it. */
    public void verifyPurchase(Purchase purchase, SkuDetails skuDetails, MapItemData.SerializableMapItemData geoInfo) throws JSONException {
        TipPurchase tip = new TipPurchase(purchase.getOriginalJson(), purchase.getSignature(), SignatureVerificationState.NotYet, geoInfo, skuDetails, false);
        tip.purchaseToken = purchase.getPurchaseToken();
        tip.orderId = purchase.getOrderId();
        // An existing entry for the same product is replaced, so an older queued tip of that
        // product is dropped.
        updateQueue(tip, false);
    }

    public void resume() {
        // Same as processQueue: entries left from a failed request or an earlier run are retried.
        processQueue();
    }

    /** Sends each queued receipt not yet accepted to the server, then consumes the accepted ones. */
    public void processQueue() {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    Context ctx = context;
                    if (ctx == null) {
                        return;
                    }
                    try {
                        // The loop works on a snapshot. verifyOnServer sets isVerified on the same
                        // object, so an entry accepted in this pass is also consumed in this pass.
                        // A failed verification leaves the flag false and skips consume.
                        for (TipPurchase tip : loadQueue()) {
                            if (!tip.isVerified) {
                                verifyOnServer(ctx, tip);
                            }
                            if (tip.isVerified) {
                                // consume only starts an asynchronous Billing request. The entry
                                // stays queued until the callback removes it, so a pass that runs
                                // before then can consume it again.
                                consume(tip);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    protected void verifyOnServer(Context ctx, TipPurchase tip) throws JSONException {
        // State 1 is announced before the request, so listeners see progress even when the request
        // then fails.
        broadcast(tip, 1, null);
        String errorCode;
        HttpURLConnection uc = null;
        try {
            Map<String, String> entity = new HashMap<>();
            entity.put("cmd", "android_verify_in_app_purchase_of_tip");
            entity.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
            entity.put("coodinate_id", tip.coordinateId);
            entity.put("geo_object_name", tip.geoObjectName);
            entity.put("lat", String.valueOf(tip.lat));
            entity.put("lng", String.valueOf(tip.lng));
            entity.put("android_in_app_purchase_productc_id", tip.productId);
            entity.put("user_price_amount", tip.getUserPriceAmount());
            entity.put("user_price_currency", tip.getUserPriceCurrency());
            entity.put("purchase_json", tip.originalJson);
            entity.put("purchase_signature", tip.signature);
            // Posts the fields as a multipart form to the data path and returns the connection,
            // whose body holds the reply.
            uc = new MultipartUploader().upload(StoragePaths.getDataPath(ctx), entity);
            InputStream is = uc.getInputStream();
            // A null code means the server reported no error.
            errorCode = XmlResponseParser.parseErrorCode(is);
            is.close();
        } catch (Exception e) {
            broadcast(tip, 2, null);
            return;
        } finally {
            // Runs on both success and failure, after the reply has been read or the request has
            // failed.
            if (uc != null) {
                uc.disconnect();
            }
        }
        // purchase_already_verified counts as acceptance: the entry is marked verified and goes on
        // to be consumed, but the announcement is state 2 carrying that code. Any other code
        // announces state 2 and leaves the entry queued and unverified.
        if (errorCode != null && !"purchase_already_verified".equals(errorCode)) {
            broadcast(tip, 2, errorCode);
            return;
        }
        // Saved before the announcement, so a listener that reads the queue already sees the entry
        // as verified.
        tip.isVerified = true;
        updateQueue(tip, false);
        broadcast(tip, errorCode == null ? 3 : 2, errorCode);
    }

    /** Consumes the purchase so the same tip can be bought again, and takes it out of the queue. */
    protected void consume(final TipPurchase tip) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        // A new client is built per call and ended in the setup-failure and consume callbacks.
        // This manager is its purchases listener, whose callback does nothing.
        final BillingClient client = BillingClient.newBuilder(ctx).enablePendingPurchases().setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a setup failure the entry stays verified in the queue. The next processQueue
                // tries the consume again without another server request.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    client.endConnection();
                    return;
                }
                // This is the token saved by verifyPurchase. For an entry loaded without one, it
                // is an empty string.
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(tip.purchaseToken).build();
                client.consumeAsync(params, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        client.endConnection();
                        // Only a successful consume removes the entry. After release the context
                        // is null and the entry is left for the next run.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && context != null) {
                            try {
                                updateQueue(tip, true);
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Listeners tell tips apart by coordinate id, product id and order id. error_code is null
     * except for failures the server reported.
     */
    protected void broadcast(TipPurchase tip, int progressState, String errorCode) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent("tip_for_geo_object_announce");
        intent.putExtra("coordinate_id", tip.coordinateId);
        intent.putExtra("product_id", tip.productId);
        intent.putExtra("order_id", tip.orderId);
        intent.putExtra("progress_state", progressState);
        intent.putExtra("error_code", errorCode);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /** Purchases are handled by the tip screen; this client only consumes. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    public void release() {
        // shutdownNow interrupts a running pass and drops pending ones. The queue stays in the
        // preferences, so a new manager picks it up. Billing callbacks still in flight see the
        // null context and skip the queue update.
        executor.shutdownNow();
        context = null;
    }
}
