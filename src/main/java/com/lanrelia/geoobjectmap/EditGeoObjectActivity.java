/*
 * Posts a new geo object or edits an existing one. onCreate reads the serialized item from the
 * launch intent and fills the name field, the memo field and the picture fragment; after
 * recreation it restores the typed text, scroll position, camera URI and ad settings from the
 * saved bundle instead. Submitting shows a progress dialog and runs postNewGeoObject on a single
 * background thread, which builds the form fields, adds the picture fragment's removed ids and
 * local files, uploads them as multipart data and checks the XML reply for an error code. On
 * success the result intent is set and the screen closes, either at once or after an AdMob
 * interstitial goes away. The synchronized posting-completed flag is how the worker thread and the
 * ad callbacks agree on when to finish, and cancelling the progress dialog interrupts the upload
 * through its Future.
 */
package com.lanrelia.geoobjectmap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Listens for progress-dialog cancels, the submit button click, and the picture-source dialog,
 * which hands over the URI the camera should write to.
 */
public class EditGeoObjectActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener,
        View.OnClickListener, SelectPictureSourceDialogFragment.SelectPictureSourceDialogFragmentListener
{
    /**
     * Upload target for postNewGeoObject, taken from StoragePaths.getDataPath in onCreate; it
     * stays empty until then.
     */
    protected String SERVER_URL = "";
    protected boolean isEdit = false;
    protected FirebaseAnalytics mFirebaseAnalytics = null;
    protected final static String STATE_KEY_NAME = "name";
    protected final static String STATE_KEY_MEMO = "memo";
    protected final static String STATE_KEY_SCROLL_Y = "scroll_y";
    private final static String STATE_KEY_TEMP_CAMERA_URI = "temp_camera_uri";
    protected final static String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
    protected final static String STATE_KEY_AD_NAME = "ad_name";
    protected final static String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
    protected final static String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
    protected final static String PROGRESS_TAG_POST_GEO_OBJECT = "post_geo_object";
    /**
     * A single thread, so posts run one at a time in submit order; shutdownNow in onDestroy
     * interrupts a running post, and any later submit throws RejectedExecutionException, which
     * onClick swallows.
     */
    protected ExecutorService httpExecutor = null;
    protected ScrollView scrollViewRoot = null;
    protected EditText editMemo = null;
    protected EditText editName = null;
    protected Button btnSubmit = null;
    protected PicturePostFragment pictureFragment = null;
    protected Future<?> postGeoObjectFuture = null;
    /**
     * The item passed as the "geo_info" extra; its description seeds the name field and its
     * websiteUrl seeds the memo field, and when it is missing or of the wrong type the activity
     * finishes in onCreate.
     */
    protected MapItemData.SerializableMapItemData geoInfo = null;
    protected ToastHelper uiToast = null;
    /**
     * Set by onUriToSaveCameraImageGenerated before the camera app runs, kept across recreation
     * through the saved bundle, and cleared after every camera result.
     */
    protected Uri temp_camera_uri = null;
    /**
     * Reset to false on the UI thread just before showInterstitialAd and read right after it to
     * decide whether to finish at once.
     */
    protected volatile boolean isInterstitialAdClosed = false;
    private String currentAdName = null;
    /**
     * Trigger and interval are only carried from the launch intent into saved state and back; the
     * interval defaults to 4 from the intent but to 0 when restored from a bundle that lacks the
     * key.
     */
    private int currentInterstitialTrigger = 0;
    private int currentInterstitialInterval = 0;
    private InterstitialAd adMobInterstitial = null;
    /**
     * Starts as true so that no ad is loaded or shown before onCreate reads the real setting from
     * DisableAdsOptionStateManager.
     */
    protected volatile boolean isAdsDisableMode = true;
    /**
     * Written on the worker thread and read in the ad callbacks on the main thread, which is why
     * it is volatile and only accessed through synchronized getters and setters.
     */
    protected volatile boolean isPostingCompleted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first so that the ad methods called later in onCreate see the right mode.
        isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isAdsDisableMode();

        // Created before the early finish below, so onDestroy always has an executor to shut down.
        httpExecutor = Executors.newSingleThreadExecutor();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(LayoutIds2.editGeoObject);

        // Edit mode changes the title, the command sent, the analytics and Adjust event names, and
        // the success toast, and it skips the interstitial entirely.
        isEdit = getIntent().getBooleanExtra("is_edit_geo_object", false);
        setTitle(isEdit ? AppResourceIds.titleEditGeoObject : AppResourceIds.titlePostGeoObject);

        // Any failure while reading the extra, such as a cast failure, leaves geoInfo null, which
        // the check below treats the same as a missing extra.
        try {
            geoInfo = (MapItemData.SerializableMapItemData) getIntent().getSerializableExtra("geo_info");
        }
        catch (Exception e) {
            geoInfo = null;
        }

        uiToast = new ToastHelper(getApplicationContext());

        SERVER_URL = StoragePaths.getDataPath(this);

        scrollViewRoot = (ScrollView) findViewById(ViewIds.scrollViewRoot);
        editName = (EditText) findViewById(ViewIds.editName);
        editMemo = (EditText) findViewById(ViewIds.editMemo);
        pictureFragment = (PicturePostFragment)getSupportFragmentManager().findFragmentById(ViewIds.pictureFragment);
        btnSubmit = (Button) findViewById(ViewIds.btnSubmit);
        btnSubmit.setOnClickListener(this);

        // Without an item there is nothing to show or post, so the screen shows a toast and
        // closes; the return keeps the code below from dereferencing geoInfo.
        if (geoInfo == null) {
            uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // A fresh launch seeds the fields from geoInfo and the intent; a recreation uses the
        // bundle so the user's edits and ad settings survive rotation or process death.
        if (savedInstanceState == null) {
            // not restoring from a saved state
            editName.setText(geoInfo.description);
            editMemo.setText(geoInfo.websiteUrl);
            List photos = geoInfo.photos;
            if (photos != null) {
                // Existing photos are handed to the fragment as server pictures; their ids can
                // later come back through putRemovedIds when the user removes them.
                pictureFragment.setServerPictures(photos, false);
            }

            final Intent launchIntent = getIntent();
            if (launchIntent != null) {
                // Support Interstitial Ad
                currentAdName = launchIntent.getStringExtra(STATE_KEY_AD_NAME);
                currentInterstitialTrigger = launchIntent.getIntExtra(STATE_KEY_INTERSTITIAL_TRIGGER, 0);
                currentInterstitialInterval = launchIntent.getIntExtra(STATE_KEY_INTERSTITIAL_INTERVAL, 4);
            }
        }
        else {
            // restoring from a saved state
            editName.setText(savedInstanceState.getString(STATE_KEY_NAME));
            editMemo.setText(savedInstanceState.getString(STATE_KEY_MEMO));
            final int scrollY = savedInstanceState.getInt(STATE_KEY_SCROLL_Y);
            // The scroll is posted because the restored content may not be laid out yet, and
            // scrolling before layout can leave the view at the top.
            scrollViewRoot.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewRoot.scrollTo(0, scrollY);
                }
            });
            temp_camera_uri = savedInstanceState.getParcelable(STATE_KEY_TEMP_CAMERA_URI);

            // restoring current ad name
            currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
            currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
            currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
        }

        // Analytics must exist before onResume logs the screen view; the interstitial is then
        // preloaded for new posts only, using the ad name chosen above.
        startFirebaseAnalyticsOnThisActivity();

        // load Interstitial Ad
        if (!isEdit) {
            // Support Interstitial Ad
            startLoadingInterstitialAd(currentAdName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the loaded ad means showInterstitialAd and isInterstitialAdLoaded report
        // nothing after destruction.
        adMobInterstitial = null;

        // Interrupts a post still in flight; the worker then stops at its interruption check or
        // fails in I/O, and its toast reports the cancel or the failure.
        httpExecutor.shutdownNow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Moves focus onto the scroll view, taking it away from the text fields while the screen
        // is paused.
        scrollViewRoot.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen view is logged on each resume, but only once the EULA is agreed and analytics
        // was created in onCreate.
        BaseMapApplication application = (BaseMapApplication)getApplication();
        if (application.isEulaAgreed()) {
            FirebaseAnalytics analytics = mFirebaseAnalytics;
            if (analytics != null) {
                Bundle screenAnalyticsBundle = new Bundle();
                screenAnalyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Edit_Spot_Info_Screen");
                screenAnalyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
                analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenAnalyticsBundle);
            }
        }
    }

    /**
     * Builds one comma-separated "credit_card" field. For example VISA and JCB give "VISA,JCB,"
     * and the trailing comma is trimmed to "VISA,JCB"; supportNoCards overrides every other flag
     * with "NO_CARDS"; with no flag set the builder stays empty and no field is added.
     */
    protected void addPostElement_CreditCard(List<BasicNameValuePair> postValues,
                                                 boolean supportVISA, boolean supportMaster, boolean supportJCB, boolean supportAmericanExpress, boolean supportDiners, boolean supportNoCards)
    {
        StringBuilder sb = new StringBuilder();
        if (supportNoCards) {
            sb.append("NO_CARDS");
        }
        else {
            if (supportVISA) {
                sb.append("VISA,");
            }
            if (supportMaster) {
                sb.append("MASTER,");
            }
            if (supportJCB) {
                sb.append("JCB,");
            }
            if (supportAmericanExpress) {
                sb.append("AMEX,");
            }
            if (supportDiners) {
                sb.append("Diners,");
            }

            // Each token is at least five characters long, so any non-empty builder passes the
            // length test and only the final comma is removed.
            if ((sb.length() > 1) &&
                    sb.substring(sb.length() - 1, sb.length()).equals(",")) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        if (sb.length() > 0) {
            postValues.add(new BasicNameValuePair("credit_card", sb.toString()));
        }
    }

    /**
     * cancel(true) interrupts the worker if it is running; a post that has not started yet is
     * dropped, and nothing happens before the first submit.
     */
    protected void cancelPostGeoObject() {
        if (postGeoObjectFuture != null) {
            postGeoObjectFuture.cancel(true);
        }
    }

    protected MapItemData.SerializableMapItemData getGeoInfo() {
        return geoInfo;
    }

    public synchronized boolean getIsInterstitialAdClosed() {
        return isInterstitialAdClosed;
    }

    public synchronized boolean getIsPostingCompleted() {
        return isPostingCompleted;
    }

    /**
     * The edit command carries the item's name as its id, while a new post carries none. All
     * commands then add the version code, name, coordinates, memo and app key in that order, and a
     * missing package entry becomes an InvalidInputException with the generic error text.
     */
    protected List<BasicNameValuePair> getPostListOfPostNewGeoObject() throws PostFailures.InvalidInputException {
        final MapItemData.SerializableMapItemData geoInfo = getGeoInfo();
        List<BasicNameValuePair> postNewGeoObjectData = new ArrayList<>();
        if (isEdit()) {
            postNewGeoObjectData.add(new BasicNameValuePair("cmd", "update_object"));
            postNewGeoObjectData.add(new BasicNameValuePair("coodinate_id", geoInfo.name));
        }
        else {
            postNewGeoObjectData.add(new BasicNameValuePair("cmd", "post_object"));
        }

        try {
            int versionCode = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            postNewGeoObjectData.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new PostFailures.InvalidInputException(getString(AppResourceIds.errorGeneric));
        }

        // The name is sent even when empty; the server signals that case with the
        // "no_geo_object_name" error that postNewGeoObject maps to a message.
        String poiName = editName.getText().toString();
        if (poiName == null) {
            poiName = "";
        }
        postNewGeoObjectData.add(new BasicNameValuePair("geo_object_name", poiName));
        postNewGeoObjectData.add(new BasicNameValuePair("lat", String.valueOf(geoInfo.latitude)));
        postNewGeoObjectData.add(new BasicNameValuePair("lng", String.valueOf(geoInfo.longitude)));
        postNewGeoObjectData.add(new BasicNameValuePair("memo", editMemo.getText().toString()));

        // append the encoded app api key
        final String appApiKeyText;
        try {
            // The key bytes are turned into text as UTF-8, a charset every Java platform must
            // support; if conversion ever failed, the field would simply be left out.
            appApiKeyText = new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8");
            postNewGeoObjectData.add(new BasicNameValuePair("app_api_key", appApiKeyText));
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return postNewGeoObjectData;
    }

    protected boolean isEdit() {
        return isEdit;
    }

    /**
     * Only the "admob" name can report true, and only after its load callback has stored an ad;
     * the other known networks, any unknown name and null all give false.
     */
    public boolean isInterstitialAdLoaded(String adName) {
        if (isAdsDisableMode) {
            return false;
        }

        boolean isInterstitialAdLoaded = false;

        final String ADGEN_AD_NAME = "adgeneration";
        final String NEND_AD_NAME = "nend";
        final String IMOBILE_AD_NAME = "i-mobile";
        final String ADMOB_AD_NAME = "admob";

        if (ADGEN_AD_NAME.equalsIgnoreCase(adName) || NEND_AD_NAME.equalsIgnoreCase(adName) || IMOBILE_AD_NAME.equalsIgnoreCase(adName)) {
            isInterstitialAdLoaded = false;
        }
        else if (ADMOB_AD_NAME.equalsIgnoreCase(adName)) {
            isInterstitialAdLoaded = (adMobInterstitial != null);
        }

        return isInterstitialAdLoaded;
    }

    /**
     * Handles only camera results and passes everything to super afterwards so fragments still get
     * their own results. With no URI in the returned data the photo was written to
     * temp_camera_uri; otherwise the returned URI is used. On cancel or failure on Android Q and
     * later, the placeholder MediaStore entry created for the shot is deleted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SelectPictureSourceDialogFragment.isCameraRequestCode(requestCode)) {
            if (resultCode == RESULT_OK) {
                try {
                    final PictureItem addingPictureItem;
                    if (data == null || data.getData() == null) {
                        addingPictureItem = new PictureItem(getApplicationContext(), temp_camera_uri);

                        // Below Android Q the captured file is scanned so it shows up in the media
                        // store; scan errors are swallowed because the picture has already been
                        // built.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            // the media file need scanning
                            try {
                                File mediaFile = new File(temp_camera_uri.getPath());
                                if (mediaFile.exists()) {
                                    String mediaPath = mediaFile.getAbsolutePath();
                                    SelectPictureSourceDialogFragment.scanMediaFile(this, mediaPath, "image/jpeg");
                                }
                            }
                            catch (Exception e) { }
                        }
                    }
                    else {
                        Uri capturedUri = data.getData();
                        addingPictureItem = new PictureItem(getApplicationContext(), capturedUri);
                    }

                    // An IOException while building the picture item skips adding it and shows the
                    // generic error toast instead.
                    pictureFragment.addLocalPicture(addingPictureItem);
                }
                catch (IOException e) {
                    uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
                }
            }
            else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // delete the temporary media file under MediaStore.
                    SelectPictureSourceDialogFragment.deleteContentUri(getApplicationContext(), temp_camera_uri);
                }
            }
            // Cleared on every camera result, success or not, so a later result cannot reuse a
            // stale URI.
            temp_camera_uri = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // After onDestroy the executor rejects new work, and that rejection is ignored so a late
        // click does nothing.
        if (v.getId() == ViewIds.btnSubmit) {
            try {
                startPostGeoObject();
            }
            catch (RejectedExecutionException ignore){};
        }
    }

    @Override
    public void onProgressCancel(String progressTag) {
        // Only the posting dialog's tag cancels the upload; other progress tags are ignored.
        if (PROGRESS_TAG_POST_GEO_OBJECT.equals(progressTag)) {
            cancelPostGeoObject();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves everything onCreate reads back in its restore branch, using the same keys, so the
        // two lists must stay in step.
        outState.putString(STATE_KEY_NAME, editName.getText().toString());
        outState.putString(STATE_KEY_MEMO, editMemo.getText().toString());
        outState.putInt(STATE_KEY_SCROLL_Y, scrollViewRoot.getScrollY());
        outState.putParcelable(STATE_KEY_TEMP_CAMERA_URI, temp_camera_uri);
        outState.putString(STATE_KEY_AD_NAME, currentAdName);
        outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
        outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
    }

    @Override
    public void onUriToSaveCameraImageGenerated(Uri uri) {
        temp_camera_uri = uri;
    }

    /**
     * Turns the field list into a map, where a repeated name keeps its last value, then lets the
     * picture fragment add removed picture ids as fields and local pictures as files. Known server
     * error codes become InvalidInputException with a user message; any other code becomes an
     * IOException. On success an Adjust event is tracked, and the stream and connection are always
     * released.
     */
    protected void postNewGeoObject() throws IOException, IllegalStateException, XmlPullParserException, InterruptedException, PostFailures.InvalidInputException {
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        String errorCode = null;
        try {
            Map<String, String> keyValuePair = new HashMap<>();
            final Map<String, String> files = new HashMap<>();
            for (BasicNameValuePair valuePair : getPostListOfPostNewGeoObject()) {
                keyValuePair.put(valuePair.getName(), valuePair.getValue());
            }

            pictureFragment.putRemovedIds(keyValuePair);
            pictureFragment.putLocalPictures(files);

            // interrupted? break earlier
            if (Thread.interrupted()) {
                // Thread.interrupted also clears the flag; a cancel that arrives before this point
                // stops the post before any bytes are sent.
                throw new InterruptedException();
            }

            // post
            MultipartUploader uploader = new MultipartUploader();
            connection = uploader.uploadMultipart(SERVER_URL, keyValuePair, files);

            responseStream = connection.getInputStream();

            try {
                // A null code means the reply reported no error and the post succeeded.
                errorCode = XmlResponseParser.parseErrorCode(responseStream);

                if (errorCode != null) {
                    if ("system_maintenance".equals(errorCode)) {
                        throw new PostFailures.InvalidInputException(getString(AppResourceIds.errorSystemMaintenance));
                    }
                    else if ("uneditable_geo_object".equals(errorCode)) {
                        throw new PostFailures.InvalidInputException(getString(AppResourceIds.errorUneditableGeoObject));
                    }
                    else if ("no_geo_object_name".equals(errorCode)) {
                        throw new PostFailures.InvalidInputException(getString(AppResourceIds.errorNoGeoObjectName));
                    }
                    else {
                        // An unrecognised error code gets no specific message and surfaces through
                        // the worker's catch clauses in startPostGeoObject.
                        throw new IOException();
                    }
                }

                // The Adjust token is chosen by mode, so edits and new posts are counted as
                // separate events.
                final String postOrEditEventName = getString(isEdit() ? AppResourceIds.adjustTokenEditSpot : AppResourceIds.adjustTokenPostSpot);
                // Adjust.
                // Track adjust event
                AdjustEvent adjustEvent = new AdjustEvent(postOrEditEventName);
                // adjustTokenEditSpot is the Adjust Token for Edit Spot, adjustTokenPostSpot is the Adjust Token for Post Spot.
                Adjust.trackEvent(adjustEvent);
            }
            catch (InterruptedException ignore) {}
        }
        finally {
            // Close errors are ignored so they cannot hide the result or exception of the post
            // itself.
            if (responseStream != null) {
                try {
                    responseStream.close();
                }
                catch (Exception e) {}
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception e) { }
            }
        }
    }

    public synchronized void setIsInterstitialAdClosed(boolean isClosed) {
        isInterstitialAdClosed = isClosed;
    }

    public synchronized void setIsPostingCompleted(boolean isCompleted) {
        isPostingCompleted = isCompleted;
    }

    /**
     * Returns true only when an AdMob ad was loaded and shown; in that case the caller does not
     * finish, and closing is left to the full-screen callbacks set in startLoadingInterstitialAd.
     */
    public boolean showInterstitialAd(String adName) {
        if (isAdsDisableMode) {
            return false;
        }

        boolean isInterstitialAdShown = false;

        final String ADGEN_AD_NAME = "adgeneration";
        final String NEND_AD_NAME = "nend";
        final String IMOBILE_AD_NAME = "i-mobile";
        final String ADMOB_AD_NAME = "admob";

        if (ADGEN_AD_NAME.equalsIgnoreCase(adName) || NEND_AD_NAME.equalsIgnoreCase(adName) || IMOBILE_AD_NAME.equalsIgnoreCase(adName)) {
            // not supported at all.
            isInterstitialAdShown = false;
        }
        else if (ADMOB_AD_NAME.equalsIgnoreCase(adName)) {
            if (adMobInterstitial != null) {
                adMobInterstitial.show(this);
                isInterstitialAdShown = true;
            }
        }

        return isInterstitialAdShown;
    }

    /**
     * Called on the main thread, either from the worker's UI runnable or from the ad callbacks,
     * and it ends the screen.
     */
    public void showPostSucceededToastAndFinishActivity()
    {
        uiToast.showToast(isEdit() ? AppResourceIds.editSucceeded : AppResourceIds.postSucceeded, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Creates the analytics instance once and only after the EULA is agreed; otherwise
     * mFirebaseAnalytics stays null and every logging call site skips it.
     */
    protected void startFirebaseAnalyticsOnThisActivity() {
        BaseMapApplication application = (BaseMapApplication)getApplication();
        if (application.isEulaAgreed()) {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
        }
    }

    /**
     * Unknown names, the unsupported networks and an empty AdMob unit id all return without
     * loading. Loading is asynchronous: on success the ad is stored and its callbacks are
     * attached, and on failure the field is cleared so showInterstitialAd will report that no ad
     * was shown.
     */
    public void startLoadingInterstitialAd(String adName) {
        if (isAdsDisableMode) {
            return;
        }

        final String ADGEN_AD_NAME = "adgeneration";
        final String NEND_AD_NAME = "nend";
        final String IMOBILE_AD_NAME = "i-mobile";
        final String ADMOB_AD_NAME = "admob";

        if (ADGEN_AD_NAME.equalsIgnoreCase(adName) || NEND_AD_NAME.equalsIgnoreCase(adName) || IMOBILE_AD_NAME.equalsIgnoreCase(adName)) {
            // not supported at all.
            return;
        }
        else if (ADMOB_AD_NAME.equalsIgnoreCase(adName)) {
            final String adUnitId = getString(AppResourceIds.admobInterstitialUnitId);

            if (TextUtils.isEmpty(adUnitId)) {
                return;
            }

            InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback(){
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    adMobInterstitial = interstitialAd;

                    adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback(){
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();

                            BaseMapApplication application = (BaseMapApplication)getApplication();
                            if (application.isEulaAgreed()) {
                                // log the click on the interstitial ad
                                Bundle revenueBundle = new Bundle();
                                revenueBundle.putString("ad_platform", "AdMob");
                                revenueBundle.putString("ad_format", "Interstitial");
                                // The unit id is embedded in the logged unit name with an "ID:"
                                // prefix, and the event is sent only after the EULA is agreed.
                                revenueBundle.putString("ad_unit_name", "ID:" + adUnitId);
                                FirebaseAnalytics.getInstance(EditGeoObjectActivity.this)
                                        .logEvent("ad_impression_custom", revenueBundle);
                            }
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();

                            // Both dismissal and a failed show end the screen only once the post
                            // has completed, so the user still sees the success toast.
                            if (getIsPostingCompleted()) {
                                showPostSucceededToastAndFinishActivity();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);

                            if (getIsPostingCompleted()) {
                                showPostSucceededToastAndFinishActivity();
                            }
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);

                    adMobInterstitial = null;
                }
            });
        }
    }

    /**
     * Clears the completed flag, shows a cancellable progress dialog and queues the post. On
     * success the worker sets the result, logs analytics, marks the post complete and then, on the
     * UI thread, shows the interstitial or finishes. Each failure type maps to its own toast, and
     * the dialog is dismissed in every case.
     */
    protected void startPostGeoObject() {
        // marked as "not posting geo-object"(yet)
        setIsPostingCompleted(false);

        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.progressPosting));
        progressDialog.show(getSupportFragmentManager(), PROGRESS_TAG_POST_GEO_OBJECT);
        postGeoObjectFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    postNewGeoObject();
                    Intent intent = new Intent();
                    intent.putExtra("is_geo_edited", true);
                    // The caller gets RESULT_OK with "is_geo_edited" set to true, even when the
                    // screen later closes through an ad callback.
                    setResult(RESULT_OK, intent);

                    BaseMapApplication application = (BaseMapApplication)getApplication();
                    if (application.isEulaAgreed()) {
                        FirebaseAnalytics analytics = mFirebaseAnalytics;
                        if (analytics != null) {
                            Bundle eventAnalyticsBundle = new Bundle();
                            // The event name depends on edit mode, and the bundle is sent with no
                            // parameters.
                            analytics.logEvent(isEdit() ? "Edit_Spot_Info" : "Post_New_Spot", eventAnalyticsBundle);
                        }
                    }

                    // Complete this work.
                    setIsPostingCompleted(true);

                    // Invoke Interstitial Ad here.
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Reset isInterstitialAdClosed to false just before showing Interstitial Ad.
                            setIsInterstitialAdClosed(false);

                            // if the Interstitial Ad does not shown, or is shown and closed, close this activity.
                            if (!showInterstitialAd(currentAdName) || getIsInterstitialAdClosed()) {
                                // Finishes at once when no ad was shown. Otherwise the ad
                                // callbacks finish later, and they can because the completed flag
                                // was set before this runnable was queued.
                                showPostSucceededToastAndFinishActivity();
                            }
                        }
                    });
                }
                catch (InterruptedException e) {
                    // Reached when the dialog's cancel or shutdownNow interrupts the post before
                    // or during upload.
                    uiToast.showToast(AppResourceIds.postCancelled, Toast.LENGTH_SHORT);
                }
                catch (PostFailures.InvalidInputException e) {
                    // Shows the message carried by the exception, such as the maintenance or
                    // missing-name text chosen in postNewGeoObject.
                    uiToast.showToastText(e.message, Toast.LENGTH_SHORT);
                }
                catch (MultipartUploader.UploadException e) {
                    uiToast.showToast(AppResourceIds.errorUpload, Toast.LENGTH_SHORT);
                }
                catch (Exception e) {
                    uiToast.showToast(AppResourceIds.errorPostFailed, Toast.LENGTH_SHORT);
                }
                finally {
                    try {
                        // State loss is allowed because the post can finish while the activity has
                        // already saved its state, where a normal dismiss could throw.
                        progressDialog.dismissAllowingStateLoss();
                    }
                    catch (Exception ignore) {}
                }
            }
        });
    }

}
