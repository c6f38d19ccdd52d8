// Stand-in for Play Billing's PurchaseHistoryRecord (outside code that cannot be had here): the product ids
// of a purchase once made.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final List<String> skus;

    PurchaseHistoryRecord(List<String> skus) {
        this.skus = new ArrayList<>(skus);
    }

    public List<String> getSkus() {
        return new ArrayList<>(skus);
    }
}
