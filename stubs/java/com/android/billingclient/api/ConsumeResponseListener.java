// Stand-in for Play Billing's ConsumeResponseListener (outside code that cannot be had here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
