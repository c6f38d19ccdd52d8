/*
 * Shows a comment timeline in a ListView with a footer and runs all of its network requests on one
 * single-thread executor: loading comment pages, fetching one map object to open a detail screen,
 * reporting a comment and toggling a like. Each request posts form fields through
 * MultipartUploader to SERVER_URL, parses the XML reply, hands UI work back through runOnUiThread
 * and turns failures into toasts by exception type. A Future per request kind lets a start method
 * skip a new request while one is pending, or lets a progress dialog cancel the previous one.
 * Subclasses supply the detail-screen Intent and the map-object parser. The edited flag and the ad
 * settings are carried through saved state, intent extras and the activity result.
 */
package com.lanrelia.geoobjectmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as listener for comment rows, progress dialogs, the operation list and the report dialog,
 * routing each callback to a start or cancel method below.
 */
public abstract class TimelineActivity extends FragmentActivity
        implements CommentListAdapter.CommentListAdapterListener, ProgressDialogFragment.OnProgressCancelListener,
        CommentOperationListDialogFragment.CommentOperationListDialogFragmentInterface,
        ReportCommentDialogFragment.ReportCommentDialogFragmentInterface
{
    /**
     * Keys for saved instance state; onCreate also reads the last three as intent extras, and
     * showInfoActivity writes the same strings into the detail-screen intent, so the ad settings
     * pass unchanged from screen to screen.
     */
    protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
    protected static final String STATE_KEY_AD_NAME = "ad_name";
    protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
    protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";

    /**
     * Used both as the fragment tag when a progress dialog is added and as the switch key in
     * showProgressDialog, hideProgressDialog and onProgressCancel; a tag not listed here makes
     * those methods do nothing.
     */
    protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT = "tag_progress_dialog_for_downloading_geo_object";
    protected static final String TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT = "tag_progress_dialog_for_reporting_comment";

    /**
     * Endpoint passed to every MultipartUploader.upload call in this class; it is set in onCreate,
     * so no request may start before that.
     */
    private String SERVER_URL;
    private String THUMBNAIL_URL;

    /**
     * Single thread, so comment loads, object downloads, reports and like posts run one at a time
     * in submit order; onDestroy stops it with shutdownNow.
     */
    private ExecutorService httpExecutor;
    private ExecutorService pictureExecutor;

    /**
     * Becomes true once a child screen or a like reports a change; saved across recreation and
     * passed on to the caller through setResult.
     */
    private boolean isGeoInfoEdited;
    private String currentAdName;
    private int currentInterstitialTrigger;
    private int currentInterstitialInterval;

    private ListView listView;
    private View footerView;
    private Button footerBtnContinue;
    private TextView footerTextNoComment;
    private View footerProgress;

    /**
     * Latest submitted task of each request kind; a null, done or cancelled future means that kind
     * is idle, which the start methods check to skip duplicates and the cancel methods check
     * before interrupting.
     */
    private Future<?> getCommentFuture;
    private Future<?> reportCommentFuture;
    private Future<?> downloadAndShowGeoObjectFuture;
    private Future<?> postIncreaseDecreaseLikesOfCommentFuture;

    private GeoDatabaseHelper myDatabaseHelper;

    protected ProgressDialogFragment progressDialogForDownloadingGeoObject;
    protected ProgressDialogFragment progressDialogForReportingComment;

    protected ToastPresenter uiToast;

    /**
     * Footer while a page loads: spinner only. Exceptions are swallowed, for example a
     * NullPointerException if this runs before onCreate has looked up the footer views.
     */
    Runnable footerProgressRun = new Runnable() {
        public void run() {
            try {
                footerProgress.setVisibility(View.VISIBLE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {}
        }
    };

    /**
     * Footer when the last page said more exist: only the continue button, whose click starts a
     * load-more request.
     */
    Runnable footerBtnRun = new Runnable() {
        public void run() {
            try {
                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.VISIBLE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {}
        }
    };

    /**
     * Footer after a load with no further pages, including a failed load: only the no-comment
     * text.
     */
    Runnable footerNoCommentTextRun = new Runnable() {
        public void run() {
            try {
                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
        }
    };

    /**
     * Hides all three footer parts.
     */
    Runnable footerInvisibleRun = new Runnable() {
        public void run() {
            try {
                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {}
        }
    };

    protected FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Starts true and is replaced in onCreate from DisableAdsOptionStateManager, then again by
     * each matching broadcast.
     */
    private boolean isAdsDisableMode = true;
    /**
     * Listens for local broadcasts of the disable-ads option and acts only on the announce action
     * that carries the flag extra.
     */
    private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "disable_ads_option_state_announce".equals(intent.getAction()) && intent.hasExtra("is_disable_ads_option_enabled")) {
                boolean isDisableAdsOptionEnabled = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
                isAdsDisableMode = isDisableAdsOptionEnabled;
                // Only the enabling case touches the list, clearing adType on the UI thread and
                // redrawing; disabling just records the flag, since an adapter gets an ad type
                // only in onCreate.
                if (isDisableAdsOptionEnabled) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommentListAdapter adapter = getCurAdapter();
                            if (adapter != null) {
                                adapter.adType = null;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Subclasses return the Intent of the detail screen; showInfoActivity adds the object and the
     * ad settings as extras.
     */
    protected abstract Intent getIntentToShowInfoActivity();

    /**
     * Subclasses parse one map object from the server reply; a null result is reported as a
     * download failure by startDownloadingAndShowingGeoObject.
     */
    protected abstract MapItemData analyzeGeoObjectXML(InputStream verifiedInput) throws XmlPullParserException, InterruptedException, PostFailures.ServerErrorException;

    /**
     * Starts the detail screen for result with request code 101, and its reply is handled in
     * onActivityResult; a null object starts nothing.
     */
    private void showInfoActivity(MapItemData geoObject)
    {
        if (geoObject != null) {
            Intent intent = getIntentToShowInfoActivity();
            intent.putExtra("geo_info", geoObject.toSerializable());
            intent.putExtra("ad_name", currentAdName);
            intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
            intent.putExtra("interstitial_interval", currentInterstitialInterval);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Appends a load-more page after the rows already shown; does nothing when no adapter is
     * attached, as after disposeCurAdapter.
     */
    protected void addCommentsToListView(List<Comment> comments)
    {
        CommentListAdapter adapter = getCurAdapter();
        if (adapter != null) {
            adapter.addAll(comments);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Overridable hook that delegates to CommentXmlParser; the returned page's hasMore flag drives
     * the footer.
     */
    protected CommentPage analyzeCommentsXML(InputStream verifiedInput) throws XmlPullParserException, InterruptedException, PostFailures.ServerErrorException
    {
        return CommentXmlParser.parseComments(verifiedInput);
    }

    /**
     * Stops a queued or running object download; cancel(true) interrupts it, so the task's
     * Thread.interrupted checks throw InterruptedException, which that task handles silently.
     */
    protected void cancelDownloadingAndShowingGeoObject()
    {
        Future<?> future = downloadAndShowGeoObjectFuture;
        if (future != null && !future.isDone() && !future.isCancelled()) {
            future.cancel(true);
        }
    }

    /**
     * Same pattern for the report task, whose InterruptedException branch shows the
     * operation-canceled toast.
     */
    protected void cancelReportCommentPosting()
    {
        Future<?> future = reportCommentFuture;
        if (future != null && !future.isDone() && !future.isCancelled()) {
            future.cancel(true);
        }
    }



    /**
     * Releases the adapter and then detaches it, so getCurAdapter returns null afterwards and UI
     * updates posted by late tasks do nothing.
     */
    protected void disposeCurAdapter()
    {
        CommentListAdapter curAdapter = getCurAdapter();
        if (curAdapter != null) {
            curAdapter.release();
        }
        ListView listView = this.listView;
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * Blocks on the network, so it is called from CommentTimelineTask on the executor thread.
     * Interruption is checked before the request and again once the response stream is open, so a
     * cancel during upload is noticed before parsing. Stream and connection are closed in finally,
     * and errors while closing are ignored.
     */
    protected CommentPage downloadComments(Comment currentLastComment) throws IOException, InterruptedException, IllegalStateException, XmlPullParserException, PostFailures.ServerErrorException
    {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            // First page: both pagination fields are -1. Load-more: both carry the last shown
            // comment's id, so a last id of 57 sends start 57 and exclude 57.
            String paginationStart = currentLastComment == null ? "-1" : currentLastComment.id;
            String paginationExclude = currentLastComment == null ? "-1" : currentLastComment.id;

            Map<String, String> fields = new HashMap<>();
            fields.put("cmd", "get_comment_timeline");
            fields.put("pagination_start", paginationStart);
            fields.put("pagination_exclude", paginationExclude);
            // Every request in this class sends this field, built by decoding the same byte array
            // as UTF-8.
            fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader uploader = new MultipartUploader();
            conn = uploader.upload(SERVER_URL, fields);
            input = conn.getInputStream();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            return analyzeCommentsXML(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * A footer view is added before setAdapter, so ListView wraps the adapter in a
     * WrapperListAdapter; this unwraps it. Returns null when there is no list or no adapter
     * attached.
     */
    protected CommentListAdapter getCurAdapter()
    {
        ListView listView = this.listView;
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                WrapperListAdapter wrapperAdapter = (WrapperListAdapter)adapter;
                return (CommentListAdapter)wrapperAdapter.getWrappedAdapter();
            }
        }
        return null;
    }

    /**
     * Zero when no adapter is attached.
     */
    protected int getCurNumOfComments()
    {
        CommentListAdapter adapter = getCurAdapter();
        if (adapter != null) {
            return adapter.getCommentCount();
        }
        else {
            return 0;
        }
    }

    /**
     * Same request, interrupt checks and cleanup as downloadComments, with the get_just_one_object
     * command and the given coordinate id; parsing is left to the subclass's analyzeGeoObjectXML.
     */
    protected MapItemData getOneGeoObject(String coordinateId) throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.ServerErrorException
    {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            Map<String,String> fields = new HashMap<>();
            fields.put("cmd", "get_just_one_object");
            fields.put("coodinate_id", coordinateId);
            fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader uploader = new MultipartUploader();
            conn = uploader.upload(SERVER_URL, fields);
            input = conn.getInputStream();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            return analyzeGeoObjectXML(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Posts the removal to the UI thread so worker threads can call it; commitAllowingStateLoss
     * keeps the commit from throwing once state has been saved.
     */
    protected void hideProgressDialog(final String tagName)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                switch (tagName) {
                    case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                        if (progressDialogForDownloadingGeoObject != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().remove(progressDialogForDownloadingGeoObject).commitAllowingStateLoss();
                        }
                        break;
                    case TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT:
                        if (progressDialogForReportingComment != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().remove(progressDialogForReportingComment).commitAllowingStateLoss();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Does nothing once the list is gone.
     */
    protected void moveListViewPosition(int position) {
        ListView listView = this.listView;
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    /**
     * Any result carrying is_geo_edited=true, whatever the request code, marks this screen edited,
     * passes that on to its own caller and reloads the first page. If the executor is already shut
     * down, the submit fails and a toast is shown instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            boolean isGeoEdited = data.getBooleanExtra("is_geo_edited", false);
            if (isGeoEdited) {
                isGeoInfoEdited = true;
                setGeoInfoEditedActivityResult(isGeoInfoEdited);
                try {
                    startCommentDownloading(false);
                } catch (Exception e) {
                    uiToast.showToast(StringIds.errorRequestFailed, Toast.LENGTH_SHORT);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClickCommentGeoObjectInfo(Comment comment) {
        startDownloadingAndShowingGeoObject(comment.coordinateId);
    }

    @Override
    public void onClickLikeCommentButton(Comment comment) {
        // The like state comes from the local database: an id stored there sends an unlike,
        // otherwise a like.
        boolean likeOnOff = !myDatabaseHelper.hasCommentLike(comment.id);
        startIncreaseOrDecreaseLikesOfCommentPosting(comment.id, likeOnOff);
    }

    @Override
    public void onCommentOperationSelected(CommentOperationListDialogFragment sender, int commandId, String commentId) {
        // Command ids from the operation list: 0 opens the block dialog, 1 the report dialog, and
        // any other value a dialog that shows the comment id for copying.
        switch (commandId) {
            case 0:
                BlockCommentDialogFragment blockDialog = BlockCommentDialogFragment.newInstance(commentId);
                getSupportFragmentManager().beginTransaction().add(blockDialog, "BlockCommentDialogFragment").commitAllowingStateLoss();
                break;
            case 1:
                ReportCommentDialogFragment newDialog = ReportCommentDialogFragment.newInstance(commentId);
                getSupportFragmentManager().beginTransaction().add(newDialog, "ReportCommentDialogFragment").commitAllowingStateLoss();
                break;
            default:
                String description = getString(StringIds.clipCopyDescription);
                CopyableMessageDialogFragment dialog = CopyableMessageDialogFragment.newInstance(description, commentId);
                getSupportFragmentManager().beginTransaction().add(dialog, "ClipCopyDialogFragment").commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCommentReportingRequested(ReportCommentDialogFragment sender, String commentId) {
        startReportingComment(commentId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityTimeline);
        // Read before the adapter is built, because the ad check below depends on it.
        isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isDisableAdsOptionEnabled();
        myDatabaseHelper = GeoDatabaseHelper.getInstance(this.getApplicationContext());
        // The executor and SERVER_URL must exist before the first startCommentDownloading call
        // further down.
        httpExecutor = Executors.newSingleThreadExecutor();
        pictureExecutor = Executors.newFixedThreadPool(5);
        SERVER_URL = StoragePaths.getDataPath(this);
        THUMBNAIL_URL = StoragePaths.getThumbnailCachePath(this);
        uiToast = new ToastPresenter(this);

        // After recreation the saved values win; on first start the ad settings come from the
        // launching intent, defaulting to trigger 0 and interval 4, and the edited flag stays
        // false.
        if (savedInstanceState != null) {
            isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
            // Sets the result again so the caller still sees the edit after recreation.
            if (isGeoInfoEdited) {
                setGeoInfoEditedActivityResult(isGeoInfoEdited);
            }
            currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
            currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
            currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                currentAdName = intent.getStringExtra(STATE_KEY_AD_NAME);
                currentInterstitialTrigger = intent.getIntExtra(STATE_KEY_INTERSTITIAL_TRIGGER, 0);
                currentInterstitialInterval = intent.getIntExtra(STATE_KEY_INTERSTITIAL_INTERVAL, 4);
            }
        }

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the footer runnables switch between its three parts.
        footerView = inflater.inflate(LayoutIds.timelineFooter, null);
        footerProgress = footerView.findViewById(ViewIds.footerProgress);
        footerBtnContinue = footerView.findViewById(ViewIds.footerButtonContinue);
        footerBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startCommentDownloading(true);
                } catch (RejectedExecutionException e) {
                    // submit throws this once httpExecutor has been shut down.
                    uiToast.showToast(StringIds.errorRequestFailed, Toast.LENGTH_SHORT);
                }
            }
        });
        footerTextNoComment = footerView.findViewById(ViewIds.footerTextNoComment);

        listView = findViewById(ViewIds.timelineListView);
        // Added before setAdapter, which makes ListView wrap the adapter, and getCurAdapter relies
        // on that; the footer is not selectable, so it does not act as a list row.
        listView.addFooterView(footerView, null, false);
        CommentListAdapter adapter = onCreateCommentListAdapter(new ArrayList<Comment>());
        // The adapter gets an ad type only when ads are not disabled, the ad name is admob and a
        // timeline ad unit id is configured; the broadcast receiver can clear it but never sets
        // it.
        if (!isAdsDisableMode && "admob".equals(currentAdName)) {
            String adUnitIdForTimeline = getString(StringIds.admobAdUnitIdForTimeline);
            if (!TextUtils.isEmpty(adUnitIdForTimeline)) {
                adapter.adType = currentAdName;
            }
        }
        listView.setAdapter(adapter);

        // Created once and reused: showProgressDialog and hideProgressDialog add and remove these
        // same instances.
        progressDialogForDownloadingGeoObject = ProgressDialogFragment.newInstanceWithMessage(this, getString(StringIds.progressDialogTitle), getString(StringIds.downloadingGeoObjectMessage));
        progressDialogForReportingComment = ProgressDialogFragment.newInstance(this, getString(StringIds.progressDialogTitle));

        // Initial first-page load; a failure to submit becomes a toast instead of failing
        // onCreate.
        try {
            startCommentDownloading(false);
        } catch (Exception e) {
            uiToast.showToast(StringIds.errorRequestFailed, Toast.LENGTH_SHORT);
        }

        startFirebaseAnalyticsOnThisActivity();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(disableAdsOptionStateReceiver, new IntentFilter("disable_ads_option_state_announce"));
    }

    /**
     * Overridable factory; the list starts empty and is filled by the first CommentTimelineTask.
     */
    protected CommentListAdapter onCreateCommentListAdapter(List<Comment> initialCommentList) {
        return new CommentListAdapter(this, initialCommentList, true, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);
        // shutdownNow interrupts the running task and drops queued ones; the adapter is disposed
        // afterwards, so UI runnables the tasks already posted find no adapter.
        httpExecutor.shutdownNow();
        pictureExecutor.shutdownNow();
        disposeCurAdapter();
        myDatabaseHelper = null;
    }

    @Override
    public void onLongClickComment(Comment comment) {
        CommentOperationListDialogFragment dialog = CommentOperationListDialogFragment.newInstance(comment.id);
        getSupportFragmentManager().beginTransaction().add(dialog, "CommentOperationListDialogFragment").commitAllowingStateLoss();
    }

    /**
     * Maps a cancelled progress dialog's tag to the matching cancel method; other tags are
     * ignored.
     */
    @Override
    public void onProgressCancel(String tagName) {
        switch (tagName) {
            case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                cancelDownloadingAndShowingGeoObject();
                break;
            case TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT:
                cancelReportCommentPosting();
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        BaseMapApplication app = (BaseMapApplication)getApplication();
        // Logs a screen view only when the EULA is agreed and analytics exist; analytics are
        // created in onCreate, so if the EULA was not yet agreed then, nothing is logged here.
        if (app.isEulaAgreed() && mFirebaseAnalytics != null) {
            Bundle myBundle = new Bundle();
            myBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Timeline_Screen");
            myBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, myBundle);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors the reads in onCreate.
        outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
        outState.putString(STATE_KEY_AD_NAME, currentAdName);
        outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
        outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
    }

    /**
     * Sends increase_likes_of_comment when likeOnOff is true and decrease_likes_of_comment
     * otherwise, and returns the parsed reply without judging it; the caller checks its error code
     * and comment id.
     */
    protected LikeCommentResponseParser.LikeCommentResponse postIncreaseOrDecreaseLikesOfComment(String commentId, boolean likeOnOff) throws IOException, IllegalStateException, XmlPullParserException, InterruptedException, PostFailures.GeoPostException
    {
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            Map<String,String> fields = new HashMap<>();
            fields.put("cmd", likeOnOff ? "increase_likes_of_comment" : "decrease_likes_of_comment");
            fields.put("comment_id", commentId);
            fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader uploader = new MultipartUploader();
            conn = uploader.upload(SERVER_URL, fields);
            input = conn.getInputStream();

            //getting error codes
            return LikeCommentResponseParser.parse(input);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Success is a reply with no error code. system_maintenance becomes a GeoPostException
     * carrying the localized maintenance text; any other code becomes a bare IOException, which
     * the caller reports as a failed report.
     */
    protected void postReportComment(String commentId) throws IOException, IllegalStateException, XmlPullParserException, InterruptedException, PostFailures.GeoPostException
    {
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            Map<String,String> fields = new HashMap<>();
            fields.put("cmd", "report_inappropriate_comment");
            fields.put("comment_id", commentId);
            fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader uploader = new MultipartUploader();
            conn = uploader.upload(SERVER_URL, fields);
            input = conn.getInputStream();

            //getting error codes
            String errorCode = XmlResponseParser.parseErrorCode(input);
            if (errorCode != null) {
                if ("system_maintenance".equals(errorCode)) {
                    throw new PostFailures.GeoPostException(getString(StringIds.systemMaintenanceMessage));
                }
                else {
                    throw new IOException();
                }
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Replaces all rows with a fresh first page, so the previous list is cleared before adding.
     */
    protected void setCommentsToListView(List<Comment> comments, boolean shouldToMoveListViewToTop)
    {
        CommentListAdapter adapter = getCurAdapter();
        if (adapter != null) {
            adapter.clearComments();
            adapter.addAll(comments);
            adapter.notifyDataSetChanged();
            if (shouldToMoveListViewToTop) {
                // Selects position 0, the first row of the list.
                moveListViewPosition(0);
            }
        }
    }

    /**
     * Sets RESULT_OK with the is_geo_edited extra for the caller and marks this screen edited.
     */
    protected void setGeoInfoEditedActivityResult(boolean isEdited)
    {
        Intent data = new Intent();
        data.putExtra("is_geo_edited", isEdited);
        setResult(RESULT_OK, data);
        isGeoInfoEdited = true;
    }

    /**
     * Adds the dialog under its tag on the UI thread, so worker threads can call it.
     */
    protected void showProgressDialog(final String tagName)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                switch (tagName) {
                    case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                        if (progressDialogForDownloadingGeoObject != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().add(progressDialogForDownloadingGeoObject, tagName).commitAllowingStateLoss();
                        }
                        break;
                    case TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT:
                        if (progressDialogForReportingComment != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            fragmentManager.beginTransaction().add(progressDialogForReportingComment, tagName).commitAllowingStateLoss();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Submits a load only when no earlier load is pending or running, so taps on the continue
     * button while a page loads are ignored. isResume true appends the page after the last shown
     * comment; false replaces the list with the first page.
     */
    protected void startCommentDownloading(boolean isResume)
    {
        Future<?> future = getCommentFuture;
        if (future == null || future.isCancelled() || future.isDone()) {
            getCommentFuture = httpExecutor.submit(new CommentTimelineTask(this, isResume));
        }
    }

    protected void startDownloadingAndShowingGeoObject(final String coordinateId)
    {
        // Cancels any earlier download first, so only the most recently tapped comment's object is
        // opened.
        cancelDownloadingAndShowingGeoObject();
        downloadAndShowGeoObjectFuture = httpExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
                    // Interrupt checks around the blocking call let the dialog's cancel stop the
                    // task before the detail screen opens; the InterruptedException branch stays
                    // silent.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    final MapItemData oneGeoObject = getOneGeoObject(coordinateId);
                    // A null object is turned into an IOException so that it reaches the generic
                    // download-failed toast.
                    if (oneGeoObject != null) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInfoActivity(oneGeoObject);
                            }
                        });
                    }
                    else throw new IOException();
                } catch (InterruptedException e) {
                    //do nothing
                } catch (PostFailures.ServerErrorException e) {
                    // Only the geo_object_not_found server code gets its own message; other server
                    // codes share the generic one.
                    if ("geo_object_not_found".equals(e.errorCode)) {
                        uiToast.showToast(StringIds.errorGeoObjectNotFound, Toast.LENGTH_SHORT);
                    }
                    else {
                        uiToast.showToast(StringIds.errorGeoObjectDownloadFailed, Toast.LENGTH_SHORT);
                    }
                } catch (MultipartUploader.UploadException e) {
                    uiToast.showToast(StringIds.errorConnection, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(StringIds.errorGeoObjectDownloadFailed, Toast.LENGTH_SHORT);
                } finally {
                    // Runs on every path, including cancel, so the dialog is always removed.
                    hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
                }
            }
        });
    }

    protected void startFirebaseAnalyticsOnThisActivity()
    {
        BaseMapApplication app = (BaseMapApplication)getApplication();
        // Creates the analytics instance at most once, and only after the EULA is agreed.
        if (app.isEulaAgreed() && mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }

    protected void startIncreaseOrDecreaseLikesOfCommentPosting(final String commentId, final boolean likeOnOff)
    {
        // Ignores a new like tap while a like or unlike post is still pending, so only one such
        // post runs at a time.
        if (postIncreaseDecreaseLikesOfCommentFuture == null || postIncreaseDecreaseLikesOfCommentFuture.isDone() || postIncreaseDecreaseLikesOfCommentFuture.isCancelled()) {
            postIncreaseDecreaseLikesOfCommentFuture = httpExecutor.submit(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        LikeCommentResponseParser.LikeCommentResponse response = postIncreaseOrDecreaseLikesOfComment(commentId, likeOnOff);
                        // Counts as success only with no error code, a comment id equal to the one
                        // sent, and a like count; a reply for a different id falls to the else
                        // branch and is reported as a failed request.
                        if (response.errorCode == null && response.commentId != null && response.numOfLikes != null && response.commentId.equals(commentId)) {
                            //successfully posted like or unlike
                            if (likeOnOff) {
                                // The local record changes only after the server confirms, so the
                                // next tap on this comment sends the opposite command.
                                myDatabaseHelper.addCommentLike(commentId);
                            }
                            else {
                                myDatabaseHelper.removeCommentLike(commentId);
                            }

                            CommentListAdapter adapter = getCurAdapter();
                            if (adapter != null) {
                                int listItemCount = adapter.getCommentCount();
                                // Updates the count on the first row with this id; the redraw
                                // happens in finally on the UI thread.
                                for (int i = 0; i < listItemCount; i++) {
                                    Comment item = (Comment) adapter.getItem(i);
                                    if (item.id.equals(commentId)) {
                                        item.likeCount = response.numOfLikes;
                                        break;
                                    }
                                }
                            }

                            setGeoInfoEditedActivityResult(true); //update top activity
                        }
                        else {
                            // system_maintenance shows the maintenance text in a long toast; any
                            // other outcome becomes an IOException handled by the generic catch.
                            if ("system_maintenance".equals(response.errorCode)) {
                                throw new PostFailures.GeoPostException(getString(StringIds.systemMaintenanceMessage));
                            }
                            else {
                                throw new IOException();
                            }
                        }
                    } catch (InterruptedException e) {
                        uiToast.showToast(StringIds.operationCanceled, Toast.LENGTH_SHORT);
                    } catch (PostFailures.GeoPostException e) {
                        uiToast.showToastText(e.message, Toast.LENGTH_LONG);
                    } catch (MultipartUploader.UploadException e) {
                        uiToast.showToast(StringIds.errorConnection, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        uiToast.showToast(StringIds.errorRequestFailed, Toast.LENGTH_SHORT);
                    } finally {
                        // Redraws the list after success and failure alike, so the row shows the
                        // new count.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseAdapter adapter = getCurAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    protected void startReportingComment(final String commentId)
    {
        // Each call submits a new task and keeps only its future, so a cancel reaches the latest
        // report.
        reportCommentFuture = httpExecutor.submit(new Runnable()
        {
            @Override
            public void run() {
                try {
                    showProgressDialog(TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT);
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    postReportComment(commentId);
                    // Reached only when postReportComment returned without throwing; analytics
                    // logging also needs the EULA and an analytics instance.
                    uiToast.showToast(StringIds.reportCommentSucceeded, Toast.LENGTH_SHORT);
                    BaseMapApplication app = (BaseMapApplication)getApplication();
                    if (app.isEulaAgreed() && mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        mFirebaseAnalytics.logEvent("Report_Comment", bundle);
                    }
                } catch (InterruptedException e) {
                    uiToast.showToast(StringIds.operationCanceled, Toast.LENGTH_SHORT);
                } catch (PostFailures.GeoPostException e) {
                    uiToast.showToastText(e.message, Toast.LENGTH_SHORT);
                } catch (MultipartUploader.UploadException e) {
                    uiToast.showToast(StringIds.errorConnection, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(StringIds.errorReportCommentFailed, Toast.LENGTH_SHORT);
                } finally {
                    hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_REPORTING_COMMENT);
                }
            }
        });
    }

    /**
     * Interrupts a pending or running like post; its InterruptedException branch shows the
     * operation-canceled toast.
     */
    protected void stopIncreaseOrDecreaseLikesOfCommentPosting()
    {
        Future<?> future = postIncreaseDecreaseLikesOfCommentFuture;
        if (future != null && !future.isDone() && !future.isCancelled()) {
            future.cancel(true);
        }
    }


    /**
     * Posted by CommentTimelineTask from its finally block; shows the continue button when the
     * page said more exist and the no-comment text otherwise. It runs on the UI thread, where
     * runOnUiThread executes the footer runnable at once.
     */
    class FooterResetRunnable implements Runnable
    {
        boolean hasMore;

        public FooterResetRunnable(boolean hasMore)
        {
            this.hasMore = hasMore;
        }

        @Override
        public void run()
        {
            if (!hasMore) {
                runOnUiThread(footerNoCommentTextRun);
            }
            else {
                runOnUiThread(footerBtnRun);
            }
        }
    }
}
