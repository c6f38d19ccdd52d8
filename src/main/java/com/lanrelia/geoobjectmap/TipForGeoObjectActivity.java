/*
 * Lets the user pay a tip for one map object (geoInfo) through Google Play Billing. On start it
 * connects the billing client and queries in-app SKU details for the IDs from getExcludedPackages,
 * then shows their prices on up to seven buttons. A button tap first runs a server pre-check on a
 * single-thread executor, then launches the billing flow and records the SKU in
 * currentProgressSku. onPurchasesUpdated hands matching purchases to TipForGeoObjectManager for
 * verification and queue processing. Verification progress comes back as local
 * "tip_for_geo_object_announce" broadcasts, filtered by coordinate and SKU, which drive the
 * progress, success and error dialogs.
 */
package com.lanrelia.geoobjectmap;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.lanrelia.geoobjectmap.PostFailures.ServerErrorException;

import org.json.JSONException;

public class TipForGeoObjectActivity extends FragmentActivity implements PurchasesUpdatedListener, ProgressDialogFragment.OnProgressCancelListener, EULADialogFragment.EULADialogListener, YesNoDialogFragment.YesNoDialogListener {
    /**
     * The object being tipped, read from the "geo_info" intent extra or from saved state; its name
     * must equal a broadcast's coordinate_id for that broadcast to count, and it is sent with
     * every verification and pre-check.
     */
    protected MapItemData.SerializableMapItemData geoInfo;

    /**
     * The seven buttons are filled in order: the i-th entry of the queried SKU details list goes
     * to the i-th button.
     */
    protected Button tipButton_A;
    protected Button tipButton_B;
    protected Button tipButton_C;
    protected Button tipButton_D;
    protected Button tipButton_E;
    protected Button tipButton_F;
    protected Button tipButton_G;
    protected TextView textViewBottomDescWithEULALink;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry geoInfo and currentProgressSku
     * across recreation.
     */
    protected static final String STATE_KEY_GEO_INFO = "geo_info";
    protected static final String STATE_KEY_CURRENT_PROGRESS_SKU = "current_progress_sku";

    /**
     * Created in onCreate, released and set to null in onDestroy; the button click handler reads
     * it into a local and ignores taps once it is null.
     */
    public TipForGeoObjectManager tipForGeoObjectManager;

    /**
     * Each phase (initial loading, pre-check, receipt verifying) has its own non-cancelable dialog
     * instance under a fixed tag; showProgressDialog and hideProgressDialog pick the instance by
     * that tag.
     */
    protected ProgressDialogFragment progressDialogForInitialLoading;
    protected static final String TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING = "tag_progress_dialog_for_initial_loading";
    protected ProgressDialogFragment progressDialogForPreServerTest;
    protected static final String TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST = "tag_progress_dialog_for_pre_server_test";
    protected ProgressDialogFragment progressDialogForReceiptVerifying;
    protected static final String TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING = "tag_progress_dialog_for_receipt_verifying";

    protected static final String TAG_YES_NO_DIALOG_FOR_CONFIRM_DELETE_PREVIOUS_QUEUE = "tag_yes_no_dialog_for_confirm_delete_previous_queue";

    /**
     * Stays null unless the EULA was already agreed when onCreate ran, so onResume logs nothing in
     * that case.
     */
    protected FirebaseAnalytics mFirebaseAnalytics = null;

    protected BillingClient mBillingClient;
    /**
     * Written from billing callbacks and read from the pre-check worker thread, so it is volatile
     * and is also accessed only through the synchronized getter and setter.
     */
    protected volatile boolean billingClientConnected;
    /**
     * Main-looper handler that retries the billing connection 1500 ms after a disconnect;
     * onDestroy removes the pending retry and sets this to null so a late disconnect callback
     * cannot schedule another one.
     */
    protected Handler handler;
    protected Runnable reconnectRunnable;

    /**
     * Last SKU details list returned by the price query; its order decides which button shows
     * which product, and getSkuDetailsFromField searches it by product ID.
     */
    protected List<SkuDetails> tipSkuDetailsList;
    /**
     * SKU of the billing flow launched last, set only when launchBillingFlow returns OK and kept
     * across recreation; while it is null, every broadcast and purchase update is ignored, because
     * no product ID equals it.
     */
    protected String currentProgressSku;

    /**
     * Future of the pre-check that was submitted last, plus the executor that runs it;
     * startPreServerTest creates the executor on first use, and onDestroy shuts it down.
     */
    private Future<?> mPreServerTestFuture;
    private ExecutorService mPreServerTestExecutor;

    /**
     * Interrupts the pre-check that was submitted last; the task notices this at one of its two
     * Thread.interrupted checks and shows errorInterrupted. Does nothing if no check was submitted
     * or it has already finished or been cancelled.
     */
    public void cancelPreServerTest() {
        Future<?> future = mPreServerTestFuture;
        if (future == null) {
            return;
        }
        if (future.isCancelled() || future.isDone()) {
            return;
        }
        future.cancel(true);
    }

    /**
     * Handler and reconnect runnable are built here so they exist before any billing callback; the
     * runnable simply calls connectBillingClient, which returns at once if a connection is already
     * up.
     */
    public TipForGeoObjectActivity() {
        super();

        this.billingClientConnected = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                connectBillingClient();
            }
        };
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy; only
     * broadcasts for this activity's object and its current SKU get past the checks below.
     */
    protected BroadcastReceiver tipForGeoObjectAnnounceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!"tip_for_geo_object_announce".equals(action)) {
                return;
            }

            final String coordinateId = intent.getStringExtra("coordinate_id");
            final String productId = intent.getStringExtra("product_id");
            intent.getStringExtra("order_id");
            // A missing progress_state becomes -1, which matches no case in the switch below, so
            // such a broadcast has no visible effect.
            final int progressState = intent.getIntExtra("progress_state", -1);
            final String errorCode = intent.getStringExtra("error_code");

            MapItemData.SerializableMapItemData geoInfo = TipForGeoObjectActivity.this.geoInfo;
            if (geoInfo == null) {
                return;
            }
            String coordinateIdFromMember = geoInfo.name;
            if (!coordinateIdFromMember.equals(coordinateId)) {
                return;
            }

            if (productId == null) {
                return;
            }
            // A product ID that differs from the one in the running billing flow is dropped; for
            // example, with currentProgressSku "a", a broadcast for "b" has no effect.
            final String selectedProductId = currentProgressSku;
            if (!productId.equals(selectedProductId)) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State 1 shows the verifying dialog. State 2 is a failure, except that error
                    // code "purchase_already_verified" is still reported as success. State 3 is
                    // success. Any other value is ignored.
                    switch (progressState) {
                        case 1: {
                            showProgressDialog(TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING);
                            break;
                        }
                        case 2: {
                            hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING);
                            if ("purchase_already_verified".equals(errorCode)) {
                                showSuccessToPayTipDialog();
                            } else {
                                showErrorDialog(R.string.errorFailedToPayTip);
                            }
                            break;
                        }
                        case 3: {
                            hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING);
                            showSuccessToPayTipDialog();
                            break;
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onClickEULADialogButton(boolean isVisibleOnly, final String initialUrlToOpen) {
        // When the dialog was opened only for reading (from the link under the buttons), nothing
        // is stored; otherwise the agreement flag is written synchronously with commit.
        if (isVisibleOnly) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("map", MODE_PRIVATE).edit();
        editor.putBoolean("is_eula_2.0_agreed", true);
        editor.commit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutTipForGeoObject);

        this.tipForGeoObjectManager = new TipForGeoObjectManager((BaseMapApplication) getApplication());

        setTitle(R.string.titleTipForGeoObject);

        // The three dialogs share one message and cannot be cancelled by the user, which matches
        // the empty onProgressCancel; each one is removed only by hideProgressDialog with its own
        // tag.
        this.progressDialogForInitialLoading = ProgressDialogFragment.newInstance(this, getString(R.string.progressMessage));
        this.progressDialogForInitialLoading.setCancelable(false);
        this.progressDialogForPreServerTest = ProgressDialogFragment.newInstance(this, getString(R.string.progressMessage));
        this.progressDialogForPreServerTest.setCancelable(false);
        this.progressDialogForReceiptVerifying = ProgressDialogFragment.newInstance(this, getString(R.string.progressMessage));
        this.progressDialogForReceiptVerifying.setCancelable(false);

        // The activity itself is the purchases listener, so every billing result, including
        // pending purchases, arrives in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        tipButton_A = (Button) findViewById(ViewIds.tipButtonA);
        tipButton_B = (Button) findViewById(ViewIds.tipButtonB);
        tipButton_C = (Button) findViewById(ViewIds.tipButtonC);
        tipButton_D = (Button) findViewById(ViewIds.tipButtonD);
        tipButton_E = (Button) findViewById(ViewIds.tipButtonE);
        tipButton_F = (Button) findViewById(ViewIds.tipButtonF);
        tipButton_G = (Button) findViewById(ViewIds.tipButtonG);

        textViewBottomDescWithEULALink = (TextView) findViewById(ViewIds.textViewBottomDescWithEulaLink);
        {
            String linkedText = getString(R.string.eulaLinkText);
            String fullText = getString(R.string.tipBottomDescription, linkedText);
            // Only the EULA link text inside the description is clickable; it opens the EULA in
            // visible-only mode, so reading it never records agreement.
            SpanUtils.linkify(textViewBottomDescWithEULALink, fullText, linkedText, new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    showEULADialog(true);
                }
            });
        }

        Intent intent;
        // A fresh start takes geoInfo from the launching intent; a recreation restores both
        // geoInfo and currentProgressSku, so broadcasts for a flow started before rotation still
        // match.
        if (savedInstanceState == null) {
            intent = this.getIntent();
            if (intent != null) {
                geoInfo = (MapItemData.SerializableMapItemData) intent.getSerializableExtra("geo_info");
            }
        } else {
            geoInfo = (MapItemData.SerializableMapItemData) savedInstanceState.getSerializable(STATE_KEY_GEO_INFO);
            currentProgressSku = savedInstanceState.getString(STATE_KEY_CURRENT_PROGRESS_SKU);
        }

        // Passing null resets all buttons to disabled "---" until the price query answers.
        setDetailsToTipButtons(null);

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        final IntentFilter filter = new IntentFilter("tip_for_geo_object_announce");
        lbm.registerReceiver(tipForGeoObjectAnnounceReceiver, filter);

        startFirebaseAnalyticsOnThisActivity();
        showInitialWarningDialog();
    }

    @Override
    protected void onDestroy() {
        // Order matters: the receiver is unregistered first, then the pending reconnect is removed
        // and the handler nulled, so that the disconnect triggered by endConnection cannot
        // schedule a retry. Shutting down the executor lets a running pre-check finish; it does
        // not interrupt it.
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(tipForGeoObjectAnnounceReceiver);

        handler.removeCallbacks(reconnectRunnable);
        handler = null;
        disconnectBillingClient();
        if (tipForGeoObjectManager != null) {
            tipForGeoObjectManager.release();
        }
        tipForGeoObjectManager = null;
        if (mPreServerTestExecutor != null) {
            mPreServerTestExecutor.shutdown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onProgressCancel(final String tag) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        // Keeps only purchases with at least one SKU listed in getExcludedPackages; the labeled
        // continue adds each purchase at most once. Example: P1 with SKUs [a] and P2 with [x],
        // against the list [a, b], leaves [P1]. If the application returns a null list, the whole
        // update is dropped.
        List<Purchase> filteredPurchaseList = purchases;
        if (purchases != null) {
            String[] excludedPackages = ((BaseMapApplication) getApplication()).getExcludedPackages();
            if (excludedPackages == null) {
                return;
            }
            final int countOfExcludedPackagesForSubscription = excludedPackages.length;
            List<String> productIds;
            List<Purchase> filteredList = new ArrayList<>();
            purchaseLoop:
            for (Purchase p : purchases) {
                productIds = p.getSkus();
                if (productIds == null) {
                    continue;
                }
                for (String productId : productIds) {
                    for (int i = 0; i < countOfExcludedPackagesForSubscription; i++) {
                        if (!productId.equals(excludedPackages[i])) {
                            continue;
                        }
                        filteredList.add(p);
                        continue purchaseLoop;
                    }
                }
            }
            filteredPurchaseList = filteredList;
        }

        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK: {
                boolean anyPendingTransaction = false;
                // For each purchase, only the SKU equal to currentProgressSku is handled, and only
                // when its details are in tipSkuDetailsList; the break stops after that first
                // match. A verification exception shows the failure dialog and then moves on to
                // the next purchase.
                for (final Purchase p : filteredPurchaseList) {
                    List<String> productIds = p.getSkus();
                    if (productIds == null) {
                        continue;
                    }
                    for (final String productId : productIds) {
                        if (!productId.equals(currentProgressSku)) {
                            continue;
                        }
                        final SkuDetails skuDetails = this.getSkuDetailsFromField(productId);
                        if (skuDetails == null) {
                            break;
                        }
                        try {
                            tipForGeoObjectManager.verifyPurchase(p, skuDetails, geoInfo);
                            if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                anyPendingTransaction = true;
                            }
                        } catch (JSONException je) {
                            showErrorDialog(R.string.errorFailedToPayTip);
                        } catch (Exception e) {
                            showErrorDialog(R.string.errorFailedToPayTip);
                        }
                        break;
                    }
                }
                // The queue is processed after the loop even when no purchase matched, so entries
                // left by earlier flows also get another try.
                tipForGeoObjectManager.processQueue();

                if (anyPendingTransaction) {
                    showDescOfPendingPaymentDialog();
                }
                break;
            }

            // Only an already-owned item produces a message here; other response codes, such as a
            // user cancel, end silently.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(R.string.errorItemAlreadyOwned);
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen view is logged on every resume, but only when the EULA is agreed and
        // analytics was created in onCreate.
        if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
            if (mFirebaseAnalytics != null) {
                final Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Tip_For_Spot_Owner_Screen");
                params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_GEO_INFO, geoInfo);
        outState.putString(STATE_KEY_CURRENT_PROGRESS_SKU, currentProgressSku);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start retries the manager's queue before reconnecting billing;
        // connectBillingClient does nothing if the connection is already up.
        tipForGeoObjectManager.processQueue();
        this.connectBillingClient();
    }

    @Override
    public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag) {
        // The baggage is the SKU ID string handed to the dialog when the button was tapped; it is
        // looked up again in the current details list, and an unknown or missing ID shows
        // errorUnexpected. On success it goes on to the same pre-check that a tap with no queued
        // entry would start.
        if (TAG_YES_NO_DIALOG_FOR_CONFIRM_DELETE_PREVIOUS_QUEUE.equals(tag)) {
            SkuDetails skuDetailsFromTag = null;
            Object baggage = dialog.getBaggage();
            if (baggage != null) {
                if (baggage instanceof String) {
                    skuDetailsFromTag = this.getSkuDetailsFromField((String) baggage);
                }
            }
            if (skuDetailsFromTag == null) {
                this.showErrorDialog(R.string.errorUnexpected);
                return;
            }
            this.startPreServerTest(skuDetailsFromTag, this.geoInfo);
        }
    }

    @Override
    public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag) {
    }

    /**
     * Shows the loading dialog while connecting. A successful setup marks the client connected and
     * starts the price query with failure dialogs on; any other setup result marks it disconnected
     * and shows an error. A later service disconnect marks it disconnected and posts a retry 1500
     * ms later, unless onDestroy has cleared the handler.
     */
    protected void connectBillingClient() {
        if (mBillingClient == null) {
            return;
        }
        if (this.isBillingClientConnected()) {
            return;
        }

        this.showProgressDialog(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);

                final int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    setBillingClientConnected(true);
                    getAndAffectItemPrice(true);
                } else {
                    setBillingClientConnected(false);
                    showErrorDialog(R.string.errorBillingServiceUnavailable);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
                setBillingClientConnected(false);
                if (handler != null) {
                    handler.postDelayed(reconnectRunnable, 1500);
                }
            }
        });
    }

    /**
     * Ends the connection only while it is marked connected, and then clears the flag.
     */
    protected void disconnectBillingClient() {
        if (mBillingClient == null) {
            return;
        }
        if (!isBillingClientConnected()) {
            return;
        }
        mBillingClient.endConnection();
        setBillingClientConnected(false);
    }

    /**
     * Fails early unless connected and unless the SUBSCRIPTIONS feature is supported, even though
     * the query is for "inapp" products. A null ID array becomes an empty list. The async result
     * replaces tipSkuDetailsList and the buttons on the UI thread; a null list there leaves every
     * button disabled.
     */
    protected void getAndAffectItemPrice(boolean requiresFailureDialog) {
        if (!this.isBillingClientConnected()) {
            if (requiresFailureDialog) {
                showErrorDialog(R.string.errorBillingServiceUnavailable);
            }
            return;
        }

        BillingResult resultForSubscription = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        final int responseCodeOfSubscription = resultForSubscription.getResponseCode();
        if (responseCodeOfSubscription != BillingClient.BillingResponseCode.OK) {
            if (requiresFailureDialog) {
                showErrorDialog(R.string.errorSubscriptionsNotSupported);
            }
            return;
        }

        String[] excludedPackages = ((BaseMapApplication) getApplication()).getExcludedPackages();
        if (excludedPackages == null) {
            excludedPackages = new String[0];
        }
        List<String> skuList = Arrays.asList(excludedPackages);

        SkuDetailsParams paramsForInAppProducts = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList).build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
            }
        });
        mBillingClient.querySkuDetailsAsync(paramsForInAppProducts, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetailsToTipButtons(tipSkuDetailsList = skuDetailsList);
                        hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING);
                    }
                });
            }
        });
    }

    protected String getSkuIdOfDisablingAdsSubscription() {
        return getString(R.string.sku_id_of_disabling_ads_subscription);
    }

    /**
     * Linear search by SKU; returns null when prices are not loaded yet or no entry matches.
     * productId must be non-null, because equals is called on it.
     */
    protected SkuDetails getSkuDetailsFromField(String productId) {
        final List<SkuDetails> skuDetailsList = this.tipSkuDetailsList;
        if (skuDetailsList == null) {
            return null;
        }
        final int count = skuDetailsList.size();
        for (int i = 0; i < count; i++) {
            SkuDetails temp = skuDetailsList.get(i);
            if (!productId.equals(temp.getSku())) {
                continue;
            }
            return temp;
        }
        return null;
    }

    /**
     * True only when productId is non-null and equals one entry of getExcludedPackages; a null
     * array gives false.
     */
    protected boolean isTipForGeoObjectIds(String productId) {
        String[] tipForGeoObjectIds = ((BaseMapApplication) getApplication()).getExcludedPackages();
        if (tipForGeoObjectIds == null || productId == null) {
            return false;
        }
        for (String s_id : tipForGeoObjectIds) {
            if (!productId.equals(s_id)) {
                continue;
            }
            return true;
        }
        return false;
    }

    protected synchronized boolean isBillingClientConnected() {
        return billingClientConnected;
    }

    /**
     * First opens the store front in the Play Store app, then, if no activity handles that, the
     * app's own details page; both intents are bound to the store package, so if neither resolves
     * an error dialog is shown.
     */
    protected void gotoGooglePlayStoreApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                final String packageName = getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe2) {
                showErrorDialog(R.string.errorPlayStoreNotFound);
            }
        }
    }

    protected synchronized void setBillingClientConnected(boolean newValue) {
        billingClientConnected = newValue;
    }

    /**
     * Every button is reset first, so a shorter list leaves the rest disabled. Example: 3 details
     * enable buttons A–C with their prices, and D–G stay "---". Entries past the seventh are
     * ignored. Each button keeps its SkuDetails as its view tag for the click handler.
     */
    protected void setDetailsToTipButtons(final @Nullable List<SkuDetails> skuDetailsList) {
        final Button[] tipButtons = new Button[] {
                this.tipButton_A,
                this.tipButton_B,
                this.tipButton_C,
                this.tipButton_D,
                this.tipButton_E,
                this.tipButton_F,
                this.tipButton_G,
        };
        final int countOfButtons = tipButtons.length;
        for (int i = 0; i < countOfButtons; i++) {
            Button b = tipButtons[i];
            b.setEnabled(false);
            b.setTag(null);
            b.setText("---");
            b.setOnClickListener(null);
        }
        if (skuDetailsList == null) {
            return;
        }
        final int countOfTips = skuDetailsList.size();
        SkuDetails skuDetails;
        for (int i = 0; i < countOfTips; i++) {
            if (i >= countOfButtons) {
                break;
            }
            skuDetails = skuDetailsList.get(i);
            final Button button = tipButtons[i];
            button.setEnabled(true);
            button.setTag(skuDetails);
            button.setText(skuDetails.getPrice());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof SkuDetails)) {
                        showErrorDialog(R.string.errorUnexpected);
                        return;
                    }
                    final SkuDetails skuDetails = (SkuDetails) tag;
                    TipForGeoObjectManager tipForSpotOwnerManager = tipForGeoObjectManager;
                    if (tipForSpotOwnerManager == null) {
                        return;
                    }
                    // If the manager already has a queued entry for this SKU, the user is asked to
                    // confirm first, and the SKU ID rides along as the dialog's baggage for
                    // onYesNoDialogYes; otherwise the pre-check starts at once.
                    if (tipForSpotOwnerManager.isQueued(skuDetails.getSku())) {
                        String title = getString(R.string.titleConfirmDeletePreviousQueue);
                        String message = getString(R.string.messageConfirmDeletePreviousQueue);
                        YesNoDialogFragment dialog = new YesNoDialogFragment(
                                title,
                                message,
                                skuDetails.getSku(),
                                TipForGeoObjectActivity.this
                        );
                        getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_FOR_CONFIRM_DELETE_PREVIOUS_QUEUE).commitAllowingStateLoss();
                    } else {
                        startPreServerTest(skuDetails, geoInfo);
                    }
                }
            });
        }
    }

    /**
     * Like the other dialog helpers, this posts to the UI thread and commits with state loss
     * allowed, so billing callbacks and the pre-check worker can call it even after state was
     * saved.
     */
    protected void showDescOfPendingPaymentDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String title = getString(R.string.titlePendingPayment);
                SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, getString(R.string.descOfPendingPayment));
                getSupportFragmentManager().beginTransaction().add(dialog, "desc_of_pending_payment_dialog").commitAllowingStateLoss();
            }
        });
    }

    /**
     * show can throw, for example after state has been saved; in that case the same fragment is
     * added again one second later with commitAllowingStateLoss.
     */
    protected void showEULADialog(final boolean isVisibleOnly) {
        final EULADialogFragment eulaDialogFragment = new EULADialogFragment(isVisibleOnly, this);
        try {
            eulaDialogFragment.show(getSupportFragmentManager(), "");
        } catch (Exception e) {
            (new Handler(getMainLooper())).postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().add(eulaDialogFragment, "").show(eulaDialogFragment).commitAllowingStateLoss();
                }
            }, 1000);
        }
    }

    protected void showErrorDialog(int messageResourceId) {
        showErrorDialog(getString(messageResourceId));
    }

    protected void showErrorDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String title = getString(R.string.titleError);
                SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, message);
                getSupportFragmentManager().beginTransaction().add(dialog, "error_dialog").commitAllowingStateLoss();
            }
        });
    }

    /**
     * An empty warning message string turns the dialog off entirely.
     */
    protected void showInitialWarningDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.titleInitialWarning);
                String message = getString(R.string.messageInitialWarning);
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, message);
                getSupportFragmentManager().beginTransaction().add(dialog, "initial_warning_dialog").commitAllowingStateLoss();
            }
        });
    }

    /**
     * If a fragment with this tag is already attached, nothing is added, so the same instance is
     * never added twice; an unknown tag does nothing.
     */
    protected void showProgressDialog(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
                if (dialog != null) {
                    return;
                }
                switch (tag) {
                    case TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST: {
                        if (progressDialogForPreServerTest != null) {
                            getSupportFragmentManager().beginTransaction().add(progressDialogForPreServerTest, tag).commitAllowingStateLoss();
                        }
                        break;
                    }
                    case TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING: {
                        if (progressDialogForReceiptVerifying != null) {
                            getSupportFragmentManager().beginTransaction().add(progressDialogForReceiptVerifying, tag).commitAllowingStateLoss();
                        }
                        break;
                    }
                    case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING: {
                        if (progressDialogForInitialLoading != null) {
                            getSupportFragmentManager().beginTransaction().add(progressDialogForInitialLoading, tag).commitAllowingStateLoss();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Removes the instance held for the tag without checking whether it is attached; unknown tags
     * do nothing.
     */
    protected void hideProgressDialog(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (tag) {
                    case TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST: {
                        if (progressDialogForPreServerTest != null) {
                            getSupportFragmentManager().beginTransaction().remove(progressDialogForPreServerTest).commitAllowingStateLoss();
                        }
                        break;
                    }
                    case TAG_PROGRESS_DIALOG_FOR_RECEIPT_VERIFYING: {
                        if (progressDialogForReceiptVerifying != null) {
                            getSupportFragmentManager().beginTransaction().remove(progressDialogForReceiptVerifying).commitAllowingStateLoss();
                        }
                        break;
                    }
                    case TAG_PROGRESS_DIALOG_FOR_INITIAL_LOADING: {
                        if (progressDialogForInitialLoading != null) {
                            getSupportFragmentManager().beginTransaction().remove(progressDialogForInitialLoading).commitAllowingStateLoss();
                        }
                        break;
                    }
                }
            }
        });
    }

    protected void showSuccessToPayTipDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String title = getString(R.string.titleSuccessToPayTip);
                SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(title, getString(R.string.messageSuccessToPayTip));
                getSupportFragmentManager().beginTransaction().add(dialog, "success_dialog").commitAllowingStateLoss();
            }
        });
    }

    /**
     * Called from the pre-check worker thread. It repeats the connection and SUBSCRIPTIONS checks
     * and records the SKU only when the flow launches; the purchase outcome arrives later through
     * onPurchasesUpdated.
     */
    protected void startBillingFlow(SkuDetails skuDetails) {
        if (!isBillingClientConnected()) {
            showErrorDialog(R.string.errorBillingServiceUnavailable);
            return;
        }

        BillingResult resultForSubscription = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        final int responseCodeOfSubscription = resultForSubscription.getResponseCode();
        if (responseCodeOfSubscription != BillingClient.BillingResponseCode.OK) {
            showErrorDialog(R.string.errorSubscriptionsNotSupported);
            return;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(this, billingFlowParams);
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            currentProgressSku = skuDetails.getSku();
        } else {
            showErrorDialog(R.string.errorFailedToStartBillingFlow);
        }
    }

    protected void startFirebaseAnalyticsOnThisActivity() {
        if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
        }
    }

    // Asks the server whether the tip can be accepted before the billing flow is started.
    public void startPreServerTest(SkuDetails skuDetails, MapItemData.SerializableMapItemData geoInfo) {
        // The executor is created once and reused; the check submitted before is interrupted
        // before the new one is submitted, so the future field always tracks the newest check.
        ExecutorService ex = this.mPreServerTestExecutor;
        if (ex == null) {
            ex = Executors.newSingleThreadExecutor();
            this.mPreServerTestExecutor = ex;
        }
        this.cancelPreServerTest();

        mPreServerTestFuture = ex.submit(new Runnable() {
            @SuppressWarnings("resource")
            @Override
            public void run() {
                Context context = null;
                InputStream is = null;
                HttpURLConnection uc = null;
                // These early returns happen before the progress dialog is shown, so no hide is
                // needed for them.
                context = getApplicationContext();
                if (context == null) {
                    return;
                }
                if (mBillingClient == null) {
                    return;
                }
                try {
                    // The show is queued on the main thread before the hide in finally, and both
                    // go through the same main-thread queue, so the hide always runs after the
                    // show.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog(TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST);
                        }
                    });

                    // First cancellation point, before any network work is done.
                    boolean interrupted = Thread.interrupted();
                    if (interrupted) {
                        throw new InterruptedException();
                    }

                    // Built only so that the coordinate ID, name, lat/lng and user price amount
                    // and currency are derived from geoInfo and skuDetails the same way as for a
                    // real purchase.
                    TipForGeoObjectManager.TipPurchase productForServerCheck = new TipForGeoObjectManager.TipPurchase(
                            "DummyJson",
                            "DummySignature",
                            TipForGeoObjectManager.SignatureVerificationState.NotYet,
                            geoInfo,
                            skuDetails,
                            false
                    );

                    // Form fields sent to the server; the key names must stay exactly as the
                    // server expects them, and the API key is the held byte array turned into a
                    // string as UTF-8.
                    Map<String, String> entity = new HashMap<>();
                    entity.put("cmd", "android_pre_server_test_in_app_purchase_of_tip");
                    entity.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
                    entity.put("coodinate_id", productForServerCheck.coordinateId);
                    entity.put("geo_object_name", productForServerCheck.geoObjectName);
                    entity.put("lat", String.valueOf(productForServerCheck.lat));
                    entity.put("lng", String.valueOf(productForServerCheck.lng));
                    entity.put("android_in_app_purchase_productc_id", skuDetails.getSku());
                    entity.put("user_price_amount", productForServerCheck.getUserPriceAmount());
                    entity.put("user_price_currency", productForServerCheck.getUserPriceCurrency());

                    String dataPath = StoragePaths.getDataPath(context);
                    MultipartUploader mu = new MultipartUploader();

                    // The upload goes to the app's data path; the response body is parsed as XML,
                    // and any error code in it becomes a ServerErrorException.
                    uc = mu.upload(dataPath, entity);
                    is = uc.getInputStream();

                    // Second cancellation point: a cancel that came in during the upload stops the
                    // check here, before the billing flow can start.
                    interrupted = Thread.interrupted();
                    if (interrupted) {
                        throw new InterruptedException();
                    }

                    final String errorCode = XmlResponseParser.parseErrorCode(is);

                    if (errorCode != null) {
                        throw new ServerErrorException(errorCode);
                    }

                    // The dialog is hidden before the billing UI opens; the finally block hides it
                    // again, which only removes the same instance once more.
                    hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST);
                    startBillingFlow(skuDetails);
                } catch (InterruptedException e) {
                    showErrorDialog(R.string.errorInterrupted);
                } catch (ServerErrorException e) {
                    // Maps the three known server error codes to their own messages; any other
                    // code falls back to errorUnexpected.
                    String message = getString(R.string.errorUnexpected);
                    final String errorCode = e.errorCode;
                    if ("system_maintenance".equals(errorCode)) {
                        message = getString(R.string.errorSystemMaintenance);
                    } else if ("tip_not_supported".equals(errorCode)) {
                        message = getString(R.string.errorTipNotSupported);
                    } else if ("currency_not_supported".equals(errorCode)) {
                        message = getString(R.string.errorCurrencyNotSupported);
                    }
                    showErrorDialog(message);
                } catch (MultipartUploader.UploadException e) {
                    showErrorDialog(R.string.errorFailedToConnectServer);
                } catch (Exception e) {
                    showErrorDialog(R.string.errorUnexpected);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    }
                    if (uc != null) {
                        try {
                            uc.disconnect();
                        } catch (Exception e) {
                        }
                    }

                    hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_PRE_SERVER_TEST);
                }
            }
        });
    }
}
