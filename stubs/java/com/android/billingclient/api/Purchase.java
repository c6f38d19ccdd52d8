// Stand-in for Play Billing's Purchase (outside code that cannot be had here). The stand-in client
// never makes one; only tests create them (see BillingClient.testPurchases).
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

    public Purchase(List<String> skus, int purchaseState, boolean autoRenewing) {
        this.skus = new ArrayList<>(skus);
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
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
