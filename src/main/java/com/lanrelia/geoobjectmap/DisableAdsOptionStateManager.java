/*
 * Every public reader (isDisableAdsOptionEnabled, its three aliases and isFreeTrialUsed) answers
 * at once from preferences. The refresh, free-trial and price queries each open their own
 * BillingClient through runWithBillingClient and return the answer by callback or broadcast. Each
 * client stays in openClients from its creation until close() or release() ends it, so release()
 * can end the ones still waiting. After release() the context is null: the readers return false
 * and late callbacks stop before they touch preferences.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Knows whether the ad-removal subscription is bought. The last known state is kept in the "map"
 * preferences, so every screen can read it at once through getInstance(). A refresh asks Play
 * Billing for the subscription purchases, stores the answer and announces it with the local
 * broadcast "disable_ads_option_state_announce"; when billing cannot answer, the stored state is
 * announced. Billing is connected for each request and disconnected after its answer.
 */
public class DisableAdsOptionStateManager implements PurchasesUpdatedListener {

    /**
     * Sent as an extra with each broadcast; broadcast() always sets NotYet.
     */
    public enum SignatureVerificationState {
        NotYet,
        Invalid
    }

    /**
     * This key is also the extra name that broadcast() uses for the state.
     */
    protected static final String PREF_DISABLE_ADS_OPTION_ENABLED = "is_disable_ads_option_enabled";
    /**
     * Only startFreeTrialCheck writes this flag, and only as true; nothing in this class clears
     * it.
     */
    protected static final String PREF_FREE_TRIAL_NOT_AVAILABLE = "is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user";

    /**
     * Application context; release() sets it to null, after which the readers return false and new
     * requests do nothing.
     */
    protected Context context;
    /**
     * Clients that are connecting or waiting for an answer; every access synchronizes on the list
     * itself.
     */
    protected final List<BillingClient> openClients = new ArrayList<>();

    /** Receives the connected client, or null when billing is unavailable. */
    protected interface BillingTask {
        void run(BillingClient client);
    }

    public DisableAdsOptionStateManager(Context context) {
        // The application context is kept so that an instance made from an activity does not hold
        // that activity.
        this.context = context.getApplicationContext();
    }

    /** A light instance for reading the stored state; it connects to billing only when asked to. */
    public static DisableAdsOptionStateManager getInstance(Context context) {
        // Each call makes a new instance; instances share only the preferences, not each other's
        // open clients.
        return new DisableAdsOptionStateManager(context);
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences("map", Context.MODE_PRIVATE);
    }

    public boolean isDisableAdsOptionEnabled() {
        // False until a successful refresh stores a value.
        return context != null && getPreferences().getBoolean(PREF_DISABLE_ADS_OPTION_ENABLED, false);
    }

    /**
     * The three aliases below give the same answer.
     */
    public boolean isAdsDisableMode() {
        return isDisableAdsOptionEnabled();
    }

    public boolean isEnabled() {
        return isDisableAdsOptionEnabled();
    }

    public boolean hasActivePurchase() {
        return isDisableAdsOptionEnabled();
    }

    public boolean isFreeTrialUsed() {
        return context != null && getPreferences().getBoolean(PREF_FREE_TRIAL_NOT_AVAILABLE, false);
    }

    /**
     * Compared with each purchase's SKU list to find the ad-removal subscription.
     */
    protected String getSkuId() {
        return context.getString(R.string.sku_id_of_disabling_ads_subscription);
    }

    /** Asks billing for the subscription purchases, stores the state and broadcasts it. */
    public void refreshDisableAdsOptionState() {
        runWithBillingClient(new BillingTask() {
            @Override
            public void run(final BillingClient client) {
                // When billing is unavailable, the stored value is announced unchanged and nothing
                // is written.
                if (client == null) {
                    broadcast(isDisableAdsOptionEnabled());
                    return;
                }
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();
                client.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        // The client is closed first; the context check catches a release() that
                        // ran while the query was pending.
                        close(client);
                        if (context == null) {
                            return;
                        }
                        // Starts from the stored value, so a non-OK answer rebroadcasts the old
                        // state without writing it.
                        boolean enabled = isDisableAdsOptionEnabled();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // On an OK answer the state resets to false: only a PURCHASED purchase
                            // of this SKU turns it on. For example, one purchase of the SKU that
                            // is still PENDING stores false.
                            enabled = false;
                            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                if (purchase.getSkus().contains(getSkuId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    enabled = true;
                                }
                            }
                            // commit() writes synchronously, so the preference is updated before
                            // the broadcast goes out.
                            getPreferences().edit().putBoolean(PREF_DISABLE_ADS_OPTION_ENABLED, enabled).commit();
                        }
                        broadcast(enabled);
                    }
                });
            }
        });
    }

    /**
     * Both aliases start a full billing request, not only a broadcast.
     */
    public void refresh() {
        refreshDisableAdsOptionState();
    }

    public void broadcastState() {
        refreshDisableAdsOptionState();
    }

    protected void broadcast(boolean enabled) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent("disable_ads_option_state_announce");
        intent.putExtra("is_disable_ads_option_enabled", enabled);
        intent.putExtra("verification_state_of_purchase_signature", SignatureVerificationState.NotYet);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A user who has bought the subscription before gets no second free trial: any subscription of
     * this product in the purchase history writes the flag the price texts read.
     */
    public void startFreeTrialCheck() {
        runWithBillingClient(new BillingTask() {
            @Override
            public void run(final BillingClient client) {
                if (client == null) {
                    return;
                }
                client.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
                        close(client);
                        // A failed query or a missing history leaves the flag untouched.
                        if (context == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || records == null) {
                            return;
                        }
                        for (PurchaseHistoryRecord record : records) {
                            if (record.getSkus().contains(getSkuId())) {
                                // The first matching record is enough; any later records are not
                                // read.
                                getPreferences().edit().putBoolean(PREF_FREE_TRIAL_NOT_AVAILABLE, true).commit();
                                return;
                            }
                        }
                    }
                });
            }
        });
    }

    /** The listener is always called, with an empty list when billing cannot answer. */
    public void querySkuDetails(final String skuType, final String skuId, final SkuDetailsResponseListener listener) {
        runWithBillingClient(new BillingTask() {
            @Override
            public void run(final BillingClient client) {
                if (client == null) {
                    // The BillingResult is null here, so the listener must handle a null result.
                    listener.onSkuDetailsResponse(null, new ArrayList<SkuDetails>());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(Collections.singletonList(skuId)).build();
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Closed before the listener runs, so the client does not stay open while
                        // the caller's code runs.
                        close(client);
                        listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                    }
                });
            }
        });
    }

    protected void runWithBillingClient(final BillingTask task) {
        if (context == null) {
            return;
        }
        // This manager is the purchases listener, so a purchase made while the client is open goes
        // to onPurchasesUpdated.
        final BillingClient client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        synchronized (openClients) {
            openClients.add(client);
        }
        client.startConnection(new BillingClientStateListener() {
            // Makes the task run exactly once per client: a disconnect after setup is ignored, and
            // so is a setup answer after a disconnect.
            private boolean answered;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (answered) {
                    return;
                }
                answered = true;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run(client);
                } else {
                    // On a failed setup the client is closed before the task runs without it.
                    close(client);
                    task.run(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (answered) {
                    return;
                }
                answered = true;
                close(client);
                task.run(null);
            }
        });
    }

    protected void close(BillingClient client) {
        synchronized (openClients) {
            // remove() returns true only once per client, so close() and release() together end
            // each connection at most once.
            if (openClients.remove(client)) {
                client.endConnection();
            }
        }
    }

    /** Purchases made while a request is open change the state: it is asked for again. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every update, including a failed or cancelled one, starts a new request on a new client.
        refreshDisableAdsOptionState();
    }

    public void release() {
        synchronized (openClients) {
            // Ends every client still open; their late callbacks then call close(), which finds
            // nothing to remove.
            for (BillingClient client : openClients) {
                client.endConnection();
            }
            openClients.clear();
        }
        // From here on, the context checks make any pending callbacks stop early.
        context = null;
    }
}
