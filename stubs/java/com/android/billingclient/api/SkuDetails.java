// Stand-in for Play Billing's SkuDetails (outside code that cannot be had here): what the stand-in
// client answers for a product id (price text, amount in micros and currency, free-trial period).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;

    SkuDetails(String sku, String type, String price, String subscriptionPeriod, String freeTrialPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /** The stand-in client's price text is always 100 yen. */
    public long getPriceAmountMicros() {
        return 100000000L;
    }

    public String getPriceCurrencyCode() {
        return "JPY";
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }
}
