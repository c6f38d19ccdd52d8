// Stand-in for Play Billing's Purchase (outside code that cannot be had here). The stand-in client
// never makes one; only tests create them (see BillingClient.testPurchases). Its JSON, token and order id
// are made up from a counter; the signature is a fixed text.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final List<String> skus;
    private final int purchaseState;
    private final boolean autoRenewing;
    private final String purchaseToken;
    private final String orderId;
    private static int count;

    public Purchase(List<String> skus, int purchaseState, boolean autoRenewing) {
        this.skus = new ArrayList<>(skus);
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
        synchronized (Purchase.class) {
            count++;
            this.purchaseToken = "stand-in-token-" + count;
            this.orderId = "GPA.0000-0000-0000-" + count;
        }
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productIds\":[\"" + String.join("\",\"", skus) + "\"],\"purchaseState\":"
                + purchaseState + ",\"purchaseToken\":\"" + purchaseToken + "\",\"autoRenewing\":" + autoRenewing + "}";
    }

    public String getSignature() {
        return "stand-in-signature";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getSkus() {
        return new ArrayList<>(skus);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
