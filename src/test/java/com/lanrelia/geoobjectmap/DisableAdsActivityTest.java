/*
 * One Robolectric test walks the ad-removal subscription screen through its states. First it
 * checks the screen with no purchase and the agreement link; then a purchase is injected into
 * BillingClient.testPurchases and the screen is resumed, and the unsubscribe confirmation is
 * checked. The list is static, so it is emptied after every test to keep purchases from reaching
 * the next one.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DisableAdsActivityTest {

    @After
    public void clearTestPurchases() {
        BillingClient.testPurchases.clear();
    }

    @Test
    public void priceAndTrialShownSubscribingEndsUnpaidEulaLinkOpensViewModeCancelOpensTheStore() {
        ActivityController<DisableAdsActivity> controller = Robolectric.buildActivity(DisableAdsActivity.class).setup();
        DisableAdsActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The description joins the price and the free-trial period with blank lines.
        assertEquals("Subscribe to remove every ad from the app.\n\nPrice: ¥100 a month\n\nFree for the first 1 week.",
                text(activity, R.id.text_view_description));
        View subscribe = activity.findViewById(R.id.button_subscribe);
        assertTrue(subscribe.isEnabled());

        subscribe.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no purchase recorded, the flow ends unpaid: the button stays enabled, the
        // subscribed note stays hidden and the option state is off.
        assertTrue(subscribe.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.text_view_already_subscribed).getVisibility());
        assertFalse(DisableAdsOptionStateManager.getInstance(activity).isDisableAdsOptionEnabled());

        // The link is a ClickableSpan inside the text, and calling its onClick directly does what
        // a tap on that span does.
        TextView eulaLink = activity.findViewById(R.id.text_view_eula_link);
        ((Spanned) eulaLink.getText()).getSpans(0, eulaLink.length(), ClickableSpan.class)[0].onClick(eulaLink);
        shadowOf(Looper.getMainLooper()).idle();
        // Opened from here the agreement dialog is in view mode, so closing it records nothing.
        assertTrue(((EULADialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).isViewMode());

        // Only test code may act as a paying user.
        BillingClient.testPurchases.add(new Purchase(Collections.singletonList(activity.getString(R.string.sku_id_of_disabling_ads_subscription)), Purchase.PurchaseState.PURCHASED, true));
        // The test relies on the screen reading its purchases again when it comes back to the
        // foreground.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You are subscribed: no ads are shown.", text(activity, R.id.text_view_already_subscribed));
        activity.findViewById(R.id.button_cancel_subscription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Found by the same tag constant the activity uses when it shows the confirmation.
        YesNoDialogFragment confirm = (YesNoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DisableAdsActivity.TAG_YES_NO_DIALOG_FOR_UNSUBSCRIBE);
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming does not cancel inside the app; it starts an activity on the store's page,
        // and both the data and the target package are checked.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    private static String text(DisableAdsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
