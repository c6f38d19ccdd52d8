// Stand-in for Play Billing's SkuDetailsParams (outside code that cannot be had here): product type and ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a product type and a copy of the id list. build() accepts a missing type or list and
 * leaves it null.
 */
public class SkuDetailsParams {
    final String type;
    final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> skusList;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
