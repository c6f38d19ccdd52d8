/*
 * Runs a detail screen for one map spot: a list whose header shows the spot's text, photos, rating
 * bars and action buttons, whose rows are its comments, and whose footer holds a load-more control
 * and ads. Network work goes through one single-thread executor, so comment downloads, posts, like
 * toggles, reports and spot reloads run one after another. Each network task posts a form with a
 * "cmd" field to SERVER_URL, parses the XML reply and returns to the UI thread via runOnUiThread.
 * The shared geoInfo object is what header refreshes, intents and the activity result are built
 * from. onCreate must finish its setup before any of this runs; onDestroy shuts the executors
 * down.
 */
package com.lanrelia.geoobjectmap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;
import com.lanrelia.geoobjectmap.PostFailures.AlreadyRequestedException;
import com.lanrelia.geoobjectmap.PostFailures.InvalidInputException;
import com.lanrelia.geoobjectmap.PostFailures.ServerErrorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply the spot XML parser, the edit and map activity intents and the share text;
 * everything else is shared. The listener interfaces let the dialog fragments it opens call back
 * into it.
 */
public abstract class GeoInfoActivity extends FragmentActivity
        implements
        ProgressDialogFragment.OnProgressCancelListener,
        YesNoDialogFragment.YesNoDialogListener,
        SelectPictureSourceDialogFragment.SelectPictureSourceDialogFragmentListener,
        CommentListAdapter.CommentListAdapterListener,
        CommentOperationListDialogFragment.CommentOperationListDialogFragmentInterface,
        ReportCommentDialogFragment.ReportCommentDialogFragmentInterface {
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate when the
     * activity is recreated; the restore path must use the same keys.
     */
    protected static final String STATE_KEY_GEO_INFO = "geo_info";
    protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
    protected static final String STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY = "is_return_from_disable_ads_activity";
    protected static final String STATE_KEY_TEMP_CAMERA_URI = "temp_camera_uri";
    protected static final String STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON = "is_show_view_on_map_button";
    protected static final String STATE_KEY_AD_NAME = "ad_name";
    protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
    protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
    protected static final String STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT = "is_shown_write_comment_fragment";
    /**
     * Progress-dialog tags; onProgressCancel matches the tag of a cancelled dialog against these
     * to decide which task to stop.
     */
    private static final String PROGRESS_TAG_COMMENT_POST = "comment_post";
    private static final String PROGRESS_TAG_REMOVE_REQUEST = "remove_request";
    private static final String PROGRESS_TAG_REPORT_COMMENT = "report_comment";
    /**
     * Yes/no dialog tags; onYesNoDialogYes uses them to tell which confirmation the user accepted.
     */
    protected static final String YES_NO_TAG_REMOVE_STAMP = "remove_stamp";
    protected static final String YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT = "remove_request_removing_geo_object";
    public static final String TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION = "yes_no_dialog_recommending_disable_ads_option";
    private static final String PROGRESS_TAG_GET_LOCATION = "get_location";

    /**
     * The spot currently shown. It is replaced from a worker thread when a reload finishes, saved
     * across recreation, and sent back as the activity result.
     */
    protected MapItemData.SerializableMapItemData geoInfo;

    /**
     * Where the camera app writes a new photo. It must survive recreation because the camera
     * result may arrive in a new instance; it is cleared once that result is handled.
     */
    protected Uri temp_camera_uri;

    /**
     * Bound to the main looper so the delayed location-progress message runs on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected boolean isShowViewOnMapButton = true;

    private ListView listView; //コメント表示用
    private View headerView; //現地情報表示用
    private View footerView;
    /**
     * Helpers that build the footer banner and the header rectangle ad. Only the Ad Generation
     * variant returns a view, which is kept so it can be paused and resumed.
     */
    private AdaptiveSpBannerAdConfig adViewSetterForFooter = new AdaptiveSpBannerAdConfig();
    private ADG adGeneFooterBannerView;
    private RectangleAdConfig adViewSetterForRectangle = new RectangleAdConfig();
    private ADG adGeneRectangleView;
    private FrameLayout headerPicturesParent;
    private View headerHorizontalScrollViewPictures;
    private View headerProgress; //リロードする時にプログレスバー表示
    private View footerProgress;

    protected ImageButton imgBtnEditGeoObject;
    private ImageButton imgBtnWriteFragmentSwitcher;
    protected Button headerBtnStamp;
    private GeoDatabaseHelper myDatabaseHelper;
    protected DisableAdsOptionStateManager disableAdsOptionStateManager;
    private WriteCommentFragment writeFragment;
    private String currentAdName;
    /**
     * Listens on the local broadcast bus for a change to the ad-free option. Turning the option on
     * removes ads right away, while turning it off only updates the flag, so new ads appear only
     * where later calls check it.
     */
    private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions, or a null intent, are ignored, so registering the same receiver
            // elsewhere would have no side effects here.
            if (intent == null || !"disable_ads_option_state_announce".equals(intent.getAction())) return;

            if (intent.hasExtra("is_disable_ads_option_enabled")) {
                boolean is_disable_ads_option_enabled = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
                isAdsDisableMode = is_disable_ads_option_enabled;
                if (is_disable_ads_option_enabled) {
                    clearBannerAndRectangleAds();
                }
            }
        }
    };


    /**
     * Trigger decides whether an interstitial is tried on open (0 means try); interval is how many
     * opens to skip between shown interstitials on the same day.
     */
    private int currentInterstitialTrigger;
    private int currentInterstitialInterval;
    private InterstitialAd adMobInterstitial;
    private ADGInterstitial adGeneInterstitial;
    /**
     * Handles of submitted tasks. They are used to cancel a running task or to refuse a new one
     * while the old one has not finished.
     */
    private Future<?> getCommentFuture;
    private Future<?> postCommentFuture;
    private Future<?> postIncreaseDecreaseLikesOfCommentFuture;

    private Future<?> postIncreaseDecreaseLikesOfGeoObjectFuture;
    private Future<?> postIncreaseAccessCountFuture;
    private LinearLayout.LayoutParams topPicParams;

    private Future<?> getOneGeoObjectFuture;

    private Future<?> postRemoveRequestFuture;
    private RelativeLayout rlayoutRectangleAdParent;
    private RelativeLayout rlayoutFooterAdParent;
    private View separatorViewOfRectangleAdParent;
    /**
     * Starts true so no ad code runs before onCreate has read the real ad-free state.
     */
    private boolean isAdsDisableMode = true;
    private ProgressDialogFragment gettingLocationProgressDialog;
    /**
     * Volatile because it is set under the activity lock but read from the delayed check runnable
     * on the UI thread.
     */
    private volatile boolean updatingLocationNow = false;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private ValueAnimator stampButtonAnimator;
    private TextView footerTextNoComment;
    private Button footerBtnContinue;
    private ViewGroup likeButtonViewGroup;
    private Future<?> postReportCommentFuture;
    private Button headerTipButton;
    private ViewGroup viewOnMapButtonViewGroup;
    protected ToastPresenter uiToast;
    /**
     * httpExecutor has one thread, so network tasks queue and finish in submit order.
     * pictureExecutor lets up to five thumbnails load at once. After onDestroy both reject new
     * work, which is why many callers catch RejectedExecutionException.
     */
    private ExecutorService httpExecutor;
    private ExecutorService pictureExecutor;

    protected FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Once true it is saved and restored, so the "edited" result is set again for the caller after
     * the activity is recreated.
     */
    private boolean isGeoInfoEdited;
    private boolean isReturnFromDisableAdsActivity;
    /**
     * Both are filled in onCreate before any header or network work, because thumbnail URLs and
     * every request use them.
     */
    private String SERVER_URL;
    private String THUMBNAIL_URL;
    /**
     * Adds one thumbnail to the header strip. The view's tag holds the full URL, and tapping it
     * opens the full-screen viewer at that photo's position.
     */
    private void addTopThumbnailImageView(final LinearLayout parentLayout, ImageItem pic) {
        ImageView imageView = new ImageView(this);
        final String picUrl = THUMBNAIL_URL + "/" + pic.thumbnailUrl;
        imageView.setTag(picUrl);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (geoInfo.photos != null) {
                    Intent intent = new Intent(GeoInfoActivity.this, NetworkPictureViewActivity.class);
                    // The child index equals the index in geoInfo.photos because
                    // onSetHeaderValues clears the strip and adds thumbnails in list order.
                    intent.putExtra("picture_index", parentLayout.indexOfChild(v));
                    intent.putExtra("picture_list", (Serializable) geoInfo.photos);
                    startActivity(intent);
                }
            }
        });

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        imageView.setScaleType(scaleType);

        { //ロード中アニメーションを先に表示して非同期処理で更新する
            // Shows a loading animation at once; the loader replaces it with the downloaded image
            // on a pool thread after a 500 ms delay, so the strip lays out before any image
            // arrives.
            ImageItem.setAnimatedDrawable(imageView, this, DrawableIds.imageLoadingAnimationDrawableId);
            UrlImageLoader urlImageLoader = new UrlImageLoader(picUrl, imageView, scaleType);
            urlImageLoader.setDelay(500L);
            pictureExecutor.submit(urlImageLoader);
        }

        // Appends at the end so child order keeps matching the photo list order that the click
        // handler relies on.
        parentLayout.addView(imageView, parentLayout.getChildCount(), topPicParams);
        parentLayout.requestLayout();
        imageView.requestLayout();
    }

    /**
     * Makes the picture scroll view either fill its parent or wrap its content. Before the first
     * layout both widths are 0 and nothing changes, which is why this also runs when the window
     * gains focus.
     */
    private void adjustPictureScrollViewWidth() {
        int scrollViewWidth = headerHorizontalScrollViewPictures.getWidth();
        int parentViewWidth = headerPicturesParent.getWidth();

        // Example: a strip 900 px wide in a 720 px parent gives 180, so the scroll view is set to
        // match the parent and scrolls; a 300 px strip gives -420 and wraps its content.
        if (scrollViewWidth > 0 && parentViewWidth > 0) {
            FrameLayout.LayoutParams scrollViewLayoutParams = (FrameLayout.LayoutParams) headerHorizontalScrollViewPictures.getLayoutParams();
            int blankSpaceWidth = (scrollViewWidth - parentViewWidth);

            // 画像が親より幅を取るときは親いっぱいに広げ、そうでなければ中身に合わせる
            if (blankSpaceWidth > 0) {
                scrollViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                scrollViewLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            headerPicturesParent.updateViewLayout(headerHorizontalScrollViewPictures, scrollViewLayoutParams);
        }
    }

    private boolean isMaskStampRallyFeatureAsFavorites() {
        BaseMapApplication application = (BaseMapApplication) getApplication();

        return application.isStampRallyMaskedAsFavorites();
    }

    private boolean isStampRallyFeatureEnabled() {
        BaseMapApplication application = (BaseMapApplication) getApplication();

        return application.isStampRallyEnabled();
    }

    /**
     * The tip button is shown only when all three hold: a pro build, a spot whose objectType is 1,
     * and a default locale with country "JP".
     */
    private boolean isTipFeatureEnabled() {
        BaseMapApplication application = (BaseMapApplication) getApplication();
        boolean isProVersion = application.isProVersion();
        boolean isGeoInfoPinStyle = (geoInfo != null && geoInfo.objectType == 1);
        boolean isJapaneseUser = "JP".equals(Locale.getDefault().getCountry());

        return isProVersion && isGeoInfoPinStyle && isJapaneseUser;
    }

    private void showDisableAdsActivity() {
        Intent intent = new Intent(this, DisableAdsActivity.class);
        startActivity(intent);
    }

    /**
     * Appends a further page of comments to the adapter; does nothing when no adapter is attached,
     * for example after disposeCurAdapter.
     */
    protected void addCommentsToListView(List<Comment> newComments) {
        CommentListAdapter adapter = getCurAdapter();

        if (adapter != null) {
            adapter.addAll(newComments);
            adapter.notifyDataSetChanged();
        }
    }

    protected CommentPage analyzeCommentsXML(InputStream inputStream)
            throws XmlPullParserException, InterruptedException, ServerErrorException {
        return CommentXmlParser.parseComments(inputStream);
    }

    /**
     * Interrupts the comment post worker; postComment checks the interrupt flag before it starts
     * and reports it as an interrupted post.
     */
    protected void cancelCommentPosting() {
        if (postCommentFuture != null) {
            postCommentFuture.cancel(true);
        }
    }

    /**
     * Skips the cancel when no report task exists or it has already ended.
     */
    protected void cancelReportCommentPosting() {
        if (postReportCommentFuture == null || postReportCommentFuture.isDone() || postReportCommentFuture.isCancelled()) return;
        postReportCommentFuture.cancel(true);
    }

    /**
     * Pauses the Ad Generation views and drops them so onPause and onResume stop touching them,
     * then empties both ad containers and hides the separator above the rectangle ad.
     */
    public void clearBannerAndRectangleAds() {
        if (adGeneFooterBannerView != null) {
            adGeneFooterBannerView.pause();
            adGeneFooterBannerView = null;
        }

        if (adGeneRectangleView != null) {
            adGeneRectangleView.pause();
            adGeneRectangleView = null;
        }

        if (rlayoutFooterAdParent != null) rlayoutFooterAdParent.removeAllViews();
        if (rlayoutRectangleAdParent != null) rlayoutRectangleAdParent.removeAllViews();

        if (separatorViewOfRectangleAdParent != null)
            separatorViewOfRectangleAdParent.setVisibility(View.GONE);
    }

    /**
     * Subclasses turn the XML reply of the "get_just_one_object" command into a spot;
     * getOneGeoObject treats a null result as a failed download.
     */
    protected abstract MapItemData analyzeGeoObjectXML(InputStream inputStream)
            throws XmlPullParserException, InterruptedException, ServerErrorException;

    /**
     * Builds the multipart request for a new comment. Null text, user name and icon name are sent
     * as empty strings so every form field is present.
     */
    protected HttpURLConnection createCommentPostConnection(String coordinateId, Comment comment, List<PictureItem> pictureList)
            throws IOException, InterruptedException {
        final String commentText = comment.text != null ? comment.text : "";
        final String user_name = comment.userName != null ? comment.userName : "";
        final String icon_name = comment.userIconName != null ? comment.userIconName : "";
        Map<String, String> textParamsMap = new HashMap<String, String>();

        textParamsMap.put("cmd", "post_comment");
        textParamsMap.put("coodinate_id", coordinateId);
        textParamsMap.put("comment", commentText);
        textParamsMap.put("reputation", comment.reputation);
        textParamsMap.put("user_name", user_name);
        textParamsMap.put("user_icon_name", icon_name);
        textParamsMap.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

        // Photos are sent as picture_0, picture_1 and so on in list order; the index sits in the
        // key, so the HashMap's own order does not matter.
        int pictureIndex = 0;
        Map<String, File> fileParamsMap = new HashMap<String, File>();
        for (PictureItem pic : pictureList) {
            fileParamsMap.put("picture_" + pictureIndex, pic.getPicture());
            pictureIndex++;
        }

        MultipartUploader multipartUploader = new MultipartUploader();
        return multipartUploader.uploadMultipart(SERVER_URL, textParamsMap, fileParamsMap);
    }

    /**
     * Back closes the comment form first, if it is showing, and is consumed; only a second Back
     * goes to the normal handling. Acting on ACTION_UP means the matching down event has already
     * passed through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (writeFragment.isHidden()) return super.dispatchKeyEvent(event);

            hideWriteCommentFragment();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Releases the adapter's resources and detaches it. getCurAdapter then returns null, so later
     * comment updates become no-ops instead of touching a released adapter.
     */
    protected void disposeCurAdapter() {
        CommentListAdapter adapter = getCurAdapter();

        if (adapter != null) {
            adapter.release();
        }

        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    /**
     * Fetches one page of comments starting at commentOffset and parses it with
     * analyzeCommentsXML. The interrupt flag is checked before connecting and again after the
     * response arrives, so a cancelled task stops without parsing.
     */
    protected CommentPage downloadComments(String coordinateId, int commentOffset)
            throws IOException, InterruptedException, IllegalStateException, XmlPullParserException, ServerErrorException {

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", "get_comments");
            postParams.put("coodinate_id", coordinateId);
            postParams.put("comment_offset", String.valueOf(commentOffset));
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            return analyzeCommentsXML(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds a promotional text from three string resources followed by the store page address for
     * this package name.
     */
    protected String getAppInfoText() {
        return getString(AppResourceIds.appNameId)
                + getString(AppResourceIds.fromGooglePlayeId)
                + getString(AppResourceIds.checkApp)
                + "\nhttps://play.google.com/store/apps/details?id="
                + getPackageName();
    }

    /**
     * Because header and footer views were added, the ListView wraps the adapter in a wrapper
     * adapter; this unwraps it to reach the CommentListAdapter.
     */
    protected CommentListAdapter getCurAdapter() {
        if (listView != null) {
            ListAdapter wrapper = listView.getAdapter();
            if (wrapper != null) {
                return (CommentListAdapter) ((WrapperListAdapter) wrapper).getWrappedAdapter();
            }
        }

        return null;
    }

    /**
     * Comments currently loaded, not counting header or footer; 0 when no adapter is attached.
     */
    protected int getCurNumOfComments() {
        CommentListAdapter adapter = getCurAdapter();

        if (adapter != null) {
            return adapter.getCommentCount();
        }

        return 0;
    }

    protected Intent getEditLatLngActivityIntent() {
        return new Intent(this, EditLatLngActivity.class);
    }

    protected abstract Intent getEditActivityIntent();

    /**
     * Example: a description of "Tower" gives "[Tower]"; a null or empty description gives "".
     */
    protected String getGeoNameWithSquareBrackets() {
        return TextUtils.isEmpty(geoInfo.description) ? "" : "[" + geoInfo.description + "]";
    }

    protected abstract Intent getGeoMapActivityIntent();

    /**
     * Appends the coordinates to a label as "q=latitude,longitude"; the share dialog uses this
     * link when a subclass gives no web detail page.
     */
    protected String getMapURL() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(AppResourceIds.textUrlId));
        builder.append(" https://maps.google.co.jp/maps?q=");
        builder.append(geoInfo.latitude);
        builder.append(",");
        builder.append(geoInfo.longitude);

        return builder.toString();
    }

    /**
     * Downloads the current data for one spot, with the same interrupt checks and cleanup as
     * downloadComments, and hands the stream to the subclass parser.
     */
    protected MapItemData getOneGeoObject(String coordinateId) throws InterruptedException, IOException,
            IllegalStateException, XmlPullParserException, ServerErrorException {

        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", "get_just_one_object");
            postParams.put("coodinate_id", coordinateId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            httpURLConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = httpURLConnection.getInputStream();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            return analyzeGeoObjectXML(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The rating is kept in the altitude field and rounded to two decimals with HALF_UP, so 4.126
     * prints as "4.13". It is followed by the total comment count from getTotalCount.
     */
    protected String getReputationText() {
        StringBuilder builder = new StringBuilder();
        BigDecimal bigDecimal = new BigDecimal(geoInfo.altitude);
        builder.append(getString(AppResourceIds.textReputationId));
        builder.append(bigDecimal.setScale(2, RoundingMode.HALF_UP).toString());
        builder.append("   ");
        builder.append("/ ").append(geoInfo.getTotalCount()).append(getString(AppResourceIds.textCommentCountId));
        return builder.toString();
    }

    /**
     * Adds a stamp for this spot if the user is near enough. When stamps are shown as favorites
     * the distance check is skipped, so the location passed in is not used.
     */
    protected void getStamp(Location location) {
        if (!isStampRallyFeatureEnabled()) return;

        GeoDatabaseHelper databaseHelper = myDatabaseHelper;
        MapItemData.SerializableMapItemData info = geoInfo;

        if (databaseHelper == null || info == null) return;

        // Example: a fix 250 m from the spot is beyond the 200 m limit, so a dialog quoting 200 is
        // shown and nothing is stored.
        if (!isMaskStampRallyFeatureAsFavorites()) {
            Location destinationLocation = new Location("gps");

            destinationLocation.setLatitude(info.latitude);
            destinationLocation.setLongitude(info.longitude);

            float distanceBetween = location.distanceTo(destinationLocation);
            int GET_STAMP_LIMIT_DISTANCE = 200;
            if (distanceBetween > GET_STAMP_LIMIT_DISTANCE) {
                showSimpleDialogFragment(null, getString(AppResourceIds.textBeyondDistanceId, GET_STAMP_LIMIT_DISTANCE), getString(AppResourceIds.textShortCloseId));
                return;
            }
        }

        // hasStamp prevents a second row for the same spot; a database failure only shows an error
        // dialog.
        if (!hasStamp()) {
            try {
                databaseHelper.addStamp(info.name, info.description, info.getLastPhotoUrl());
                setGeoInfoEditedActivityResult(info, true);
            } catch (Exception e) {
                showSimpleDialogFragment(null, getString(AppResourceIds.textErrorId), null);
            }
        }

        // Runs even when the spot already had a stamp, so the button state and its animation match
        // the stored state.
        refreshStampButtonState(true);
    }

    protected Intent getTipforGeoObjectIntent() {
        return new Intent(this, TipForGeoObjectActivity.class);
    }

    /**
     * Stamps are keyed by the spot's name field, which holds its coordinate id; a missing helper,
     * spot or id counts as no stamp.
     */
    protected boolean hasStamp() {
        GeoDatabaseHelper databaseHelper = myDatabaseHelper;
        MapItemData.SerializableMapItemData info = geoInfo;

        if (databaseHelper == null || info == null) return false;

        String coordinateIdString = info.name;

        if (coordinateIdString == null) return false;

        return databaseHelper.hasStamps(coordinateIdString);
    }

    /**
     * Wrapped in runOnUiThread because stopUpdatingLocationForStampRally may be called from the
     * location callback or other non-UI paths; commitAllowingStateLoss lets it run after state is
     * saved.
     */
    protected void hideProgressDialogForGettingLocation() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (gettingLocationProgressDialog != null) {
                    getSupportFragmentManager().beginTransaction().remove(gettingLocationProgressDialog)
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Hides the comment form with a slide animation. writeFragment must already be looked up,
     * which onCreate does before its first call here.
     */
    protected void hideWriteCommentFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimIds.slideInBottomOfDisplayId,
                AnimIds.slideOutBottomOfDisplayId);
        ft.hide(writeFragment);
        ft.commitAllowingStateLoss();
    }

    protected boolean isLikeButtonEnabled() {
        BaseMapApplication application = (BaseMapApplication) getApplication();

        return application.isLikeFeatureEnabled();
    }

    /**
     * Synchronized to match the synchronized start and stop methods that change the flag.
     */
    protected synchronized boolean isUpdatingLocationNow() {
        return updatingLocationNow;
    }

    /**
     * Shows a full-screen ad at most once every interval opens per day. The skip counter and
     * last-shown time live in the "map" preferences and are reset only when an ad is shown or a
     * provider branch resets them.
     */
    public void loadAndShowInterstitialAd(String ad_name) {
        if (isAdsDisableMode) return;

        final SharedPreferences store = getSharedPreferences("map",
                Context.MODE_PRIVATE);
        int skipNumber = store.getInt("interstitial_ad_skip_number", 0);
        long lastShownTime = store.getLong("interstitial_ad_last_shown_time", 0L);

        // Nothing has been shown today (including never, where the time is 0), so the counter is
        // forced high and the ad is tried now.
        if (!DateUtils.isToday(lastShownTime)) {
            skipNumber = Integer.MAX_VALUE;
        }

        // Example with interval 4 after a showing today: counters 0, 1, 2 and 3 each skip and go
        // up by one, and at 4 the ad is tried. A name that matches no branch below changes
        // nothing.
        if (skipNumber < currentInterstitialInterval) {
            store.edit().putInt("interstitial_ad_skip_number", skipNumber + 1)
                    .commit();
            return;
        }

        // Ad Generation: preload first; the listener shows the ad once it arrives.
        if ("adgeneration".equalsIgnoreCase(ad_name)) {

            final String LOCATION_ID = getString(AppResourceIds.adgeneInterstitialLocationIdId);

            adGeneInterstitial = new ADGInterstitial(this);
            adGeneInterstitial.setLocationId(LOCATION_ID);
            adGeneInterstitial.setAdListener(new ADGInterstitialListener() {

                @Override
                public void onCloseInterstitial() {
                    onTimeToConsiderRecommendingDisableAdsOption();
                }

                @Override
                public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
                    super.onFailedToReceiveAd(adgErrorCode);
                    switch (adgErrorCode) {
                        case EXCEED_LIMIT:
                        case NEED_CONNECTION:
                        case NO_AD:
                            return;
                        default:
                            break;
                    }

                    if (adGeneInterstitial != null) {
                        adGeneInterstitial.preload();
                    }
                }

                @Override
                public void onReceiveAd() {
                    adGeneInterstitial.show();
                    store.edit().putLong("interstitial_ad_last_shown_time",
                            System.currentTimeMillis()).commit();
                    store.edit().putInt("interstitial_ad_skip_number", 0).commit();
                }

                // Logged to analytics only after the user has agreed to the EULA.
                @Override
                public void onClickAd() {
                    super.onClickAd();
                    BaseMapApplication application = (BaseMapApplication) getApplication();

                    if (!application.isEulaAgreed()) return;

                    Bundle params = new Bundle();
                    params.putString("ad_platform", "Ad_Generation");
                    params.putString("ad_format", "Interstitial");
                    params.putString("ad_unit_name", "Info_Screen_Interstitial_" + LOCATION_ID);
                    FirebaseAnalytics.getInstance(GeoInfoActivity.this).logEvent("ad_impression", params);
                }
            });
            adGeneInterstitial.preload();
        } else if ("nend".equalsIgnoreCase(ad_name)) {
            store.edit().putLong("interstitial_ad_last_shown_time",
                    System.currentTimeMillis()).commit();
            store.edit().putInt("interstitial_ad_skip_number", 0).commit();
        } else if ("i-mobile".equalsIgnoreCase(ad_name)) {
            final String INTERSTITIAL_ID = getString(AppResourceIds.imobileInterstitialIdId);

            store.edit().putLong("interstitial_ad_last_shown_time",
                    System.currentTimeMillis()).commit();
            store.edit().putInt("interstitial_ad_skip_number", 0).commit();
        } else if ("admob".equalsIgnoreCase(ad_name)) {
            final String adUnitId = getString(AppResourceIds.admobInterstitialIdId);
            InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);

                            adMobInterstitial = interstitialAd;
                            adMobInterstitial.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {

                                        @Override
                                        public void onAdClicked() {
                                            super.onAdClicked();

                                            BaseMapApplication application = (BaseMapApplication) getApplication();

                                            if (!application.isEulaAgreed())
                                                return;

                                            Bundle params = new Bundle();
                                            params.putString("ad_platform", "AdMob");
                                            params.putString("ad_format", "Interstitial");
                                            params.putString("ad_unit_name", "ID:" + adUnitId);
                                            FirebaseAnalytics.getInstance(GeoInfoActivity.this).logEvent(
                                                    "ad_impression_custom", params);
                                        }

                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            super.onAdDismissedFullScreenContent();
                                            onTimeToConsiderRecommendingDisableAdsOption();
                                        }
                                    });

                            adMobInterstitial.show(GeoInfoActivity.this);
                            store.edit().putLong("interstitial_ad_last_shown_time",
                                    System.currentTimeMillis()).commit();
                            store.edit().putInt("interstitial_ad_skip_number", 0).commit();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            adMobInterstitial = null;
                        }
                    });
        }
    }

    protected void moveListViewPosition(int offset) {
        if (listView != null) {
            listView.setSelection(offset);
        }
    }

    /**
     * Handles two kinds of results: a photo from the picture-source dialog, and the return from
     * the edit screens started with request code 100.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (SelectPictureSourceDialogFragment.isCameraRequestCode(requestCode)) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    PictureItem picture = null;

                    // Camera apps that write to the provided URI may return no data; then the
                    // photo is read from temp_camera_uri.
                    if (data == null || data.getData() == null) {
                        picture = new PictureItem(getApplicationContext(), temp_camera_uri);

                        // From Android Q on, nothing is scanned here; on older versions the file
                        // is scanned so the new photo shows up in the gallery.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            //Do nothing here
                        } else {
                            try {
                                File f = new File(temp_camera_uri.getPath());
                                if (f != null && f.exists()) {
                                    // ギャラリーに反映
                                    SelectPictureSourceDialogFragment.scanMediaFile(this, f.getAbsolutePath(), "image/jpeg");
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        picture = new PictureItem(getApplicationContext(), data.getData());
                    }
                    writeFragment.addPicture(picture);
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), AppResourceIds.textFailedId,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // On cancel, from Q on, the placeholder entry created for the camera is deleted so
                // no empty item is left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SelectPictureSourceDialogFragment.deleteContentUri(getApplicationContext(), temp_camera_uri);
                }
            }
            // Cleared whatever the outcome, so a later camera result can never reuse an old URI.
            temp_camera_uri = null;
        } else if (100 == requestCode) {
            if (data != null) {
                boolean isGeoEdited = data.getBooleanExtra("is_geo_edited", false);
                if (isGeoEdited) {
                    try {
                        startOneGeoObjectDownloading(geoInfo.name);
                    } catch (RejectedExecutionException e) {
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClickCommentGeoObjectInfo(Comment comment) {
        //Do nothing
    }

    /**
     * Toggles the like: if the local database has no like for this comment it asks to add one,
     * otherwise to remove it.
     */
    @Override
    public void onClickLikeCommentButton(Comment comment) {
        boolean increases = !myDatabaseHelper.hasCommentLike(comment.id);

        startIncreaseOrDecreaseLikesOfCommentPosting(comment.id, increases);
    }

    /**
     * Same toggle for the spot itself, keyed by its coordinate id.
     */
    protected void onClickLikeGeoObjectButton() {
        boolean increases = !myDatabaseHelper.hasGeoObjectLike(geoInfo.name);

        startIncreaseOrDecreaseLikesOfGeoObjectPosting(geoInfo.name, increases);
    }

    /**
     * Opens the map screen with the spot id as the coordinateid query parameter; CLEAR_TOP means
     * an existing map activity in the task is brought back instead of a new one stacking on top.
     */
    public void onClickViewOnMapButton() {
        Intent intent = getGeoMapActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri data = Uri.parse("dummy-scheme://open?coordinateid=" + geoInfo.name);
        intent.setData(data);
        startActivity(intent);
    }

    /**
     * Operation 0 opens the block dialog, 1 the report dialog, and any other id the dialog that
     * lets the user copy the comment id.
     */
    @Override
    public void onCommentOperationSelected(CommentOperationListDialogFragment dialogFragment, int operationId, String commentId) {
        switch (operationId) {
            case 0:
                BlockCommentDialogFragment commentBlockDialog = BlockCommentDialogFragment.newInstance(commentId);
                getSupportFragmentManager().beginTransaction().add(commentBlockDialog, "BlockCommentDialogFragment").commitAllowingStateLoss();
                break;
            case 1:
                ReportCommentDialogFragment reportDialogFragment = ReportCommentDialogFragment.newInstance(commentId);
                getSupportFragmentManager().beginTransaction().add(reportDialogFragment, "ReportCommentDialogFragment").commitAllowingStateLoss();
                break;
            default:
                CopyableMessageDialogFragment fragment = CopyableMessageDialogFragment.newInstance(getString(AppResourceIds.textSaveToClipboardForCommentId), commentId);
                getSupportFragmentManager().beginTransaction().add(fragment, "ClipCopyDialogFragment").commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCommentReportingRequested(ReportCommentDialogFragment dialogFragment, String commentId) {
        startReportingComment(commentId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order of steps matters: executors, URLs and the ad-free flag must exist before the
     * header is built, because header setup loads thumbnails and ads. State comes either from the
     * launching intent or from the saved bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.geoInfoActivityId);

        myDatabaseHelper = GeoDatabaseHelper.getInstance(getApplicationContext());
        httpExecutor = Executors.newSingleThreadExecutor();
        pictureExecutor = Executors.newFixedThreadPool(5);
        SERVER_URL = StoragePaths.getDataPath(this);
        THUMBNAIL_URL = StoragePaths.getThumbnailCachePath(this);
        uiToast = new ToastPresenter(this);
        // Read before any ad view is created, so ad-free users never see an ad flash in.
        isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isDisableAdsOptionEnabled();

        // Thumbnails are 53 dp square with a 4 dp left margin; at density 2.0 that is 106 px with
        // an 8 px margin.
        float density = getResources().getDisplayMetrics().density;
        {
            final int PICTURE_SIZE = Math.round(53 * density);
            topPicParams = new LinearLayout.LayoutParams(PICTURE_SIZE, PICTURE_SIZE);
            topPicParams.leftMargin = Math.round(density * 4);
        }

        // The comment form is a static fragment in the layout, so it already exists here and may
        // be hidden at once.
        writeFragment = (WriteCommentFragment) getSupportFragmentManager().findFragmentById(ViewIds.writeFragmentId);

        // On a fresh start the form is always hidden. An interstitial interval missing from the
        // intent defaults to 4.
        if (savedInstanceState == null) {
            isGeoInfoEdited = false;

            hideWriteCommentFragment();

            Intent intent = getIntent();

            if (intent != null) {
                geoInfo = (MapItemData.SerializableMapItemData) intent.getSerializableExtra("geo_info");
                currentAdName = intent.getStringExtra("ad_name");
                currentInterstitialTrigger = intent.getIntExtra("interstitial_trigger", 0);
                currentInterstitialInterval = intent.getIntExtra("interstitial_interval", 4);
                isShowViewOnMapButton = intent.getBooleanExtra("is_show_view_on_map_button", true);
            }
        } else {
            // On recreation the form is hidden again only if it was hidden when state was saved,
            // and the edited result is set again on the new instance.
            geoInfo = (MapItemData.SerializableMapItemData) savedInstanceState.getSerializable(STATE_KEY_GEO_INFO);
            isReturnFromDisableAdsActivity = savedInstanceState.getBoolean(STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY);
            isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
            if (isGeoInfoEdited) setGeoInfoEditedActivityResult(geoInfo, isGeoInfoEdited);
            if (!savedInstanceState.getBoolean(STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT, false))
                hideWriteCommentFragment();

            currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
            currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
            currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
            isShowViewOnMapButton = savedInstanceState.getBoolean(STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON, true);
            temp_camera_uri = savedInstanceState.getParcelable(STATE_KEY_TEMP_CAMERA_URI);
        }

        // The header must be built and filled before it is added to the ListView below.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = onCreateHeaderView(layoutInflater);

        onSetHeaderValues(geoInfo, headerView);

        footerView = layoutInflater.inflate(LayoutIds.listFooterForCommentId, null);
        footerProgress = footerView.findViewById(ViewIds.footerRawId);
        // The load-more button asks for the next page using the cached offset; if the executor is
        // already shut down a failure toast is shown.
        footerBtnContinue = (Button) footerView.findViewById(ViewIds.footerBtnContinueId); // 「もっと見る」ボタン
        footerBtnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    startCommentDownloading(geoInfo.name, true, false);
                } catch (RejectedExecutionException e) {
                    uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
                }
            }
        });

        footerTextNoComment = (TextView) footerView.findViewById(ViewIds.footerTextNoCommentId);

        // Header and footer are added before setAdapter, so the ListView wraps the adapter;
        // getCurAdapter depends on that wrapper. Passing false keeps them from being selectable.
        listView = (ListView) findViewById(ViewIds.listViewId);
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);

        CommentListAdapter adapter = onCreateCommentListAdapter(new ArrayList<Comment>());
        listView.setAdapter(adapter);

        // A tap toggles the comment form; the touch listener below adds swipe gestures on the same
        // button.
        imgBtnWriteFragmentSwitcher = (ImageButton) findViewById(ViewIds.writeFragmentSwitchId);
        imgBtnWriteFragmentSwitcher.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (writeFragment != null) {
                    if (writeFragment.isHidden()) {
                        showWriteCommentFragment();
                    } else {
                        hideWriteCommentFragment();
                    }
                }
            }
        });

        // 縦方向に一定以上ドラッグすると書き込み欄を開閉する
        imgBtnWriteFragmentSwitcher.setOnTouchListener(new View.OnTouchListener() {
            // 20 dp in pixels; at density 3.0 a drag must go past 60 px.
            float threshold = 20 * getResources().getDisplayMetrics().density;

            boolean isMovingFixed;
            float startY;

            // A drag down past the threshold hides the form and a drag up shows it, at most once
            // per gesture because isMovingFixed is cleared. Returning false otherwise lets a plain
            // tap reach the click listener.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMovingFixed = true;
                        startY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!isMovingFixed) break;

                        float rawY = event.getRawY();
                        if (rawY - startY > threshold) {
                            isMovingFixed = false;
                            hideWriteCommentFragment();
                            return true;
                        }

                        if (rawY - startY < -threshold) {
                            isMovingFixed = false;
                            showWriteCommentFragment();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        // Only trigger 0 tries an interstitial when the screen opens; loadAndShowInterstitialAd
        // then applies the daily skip rules.
        if (currentInterstitialTrigger == 0) {
            loadAndShowInterstitialAd(currentAdName);
        }

        // The container must be looked up before setFooterBannerAd, which clears it first.
        rlayoutFooterAdParent = findViewById(ViewIds.bannerFooterParentId);
        setFooterBannerAd(currentAdName);

        // The receiver is registered after the ads are set up, so an ad-free broadcast removes
        // views that already exist.
        disableAdsOptionStateManager = new DisableAdsOptionStateManager(this);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(disableAdsOptionStateReceiver, new IntentFilter("disable_ads_option_state_announce"));

        // First page of comments: offset not cached and no item update. A failure, including a
        // shut-down executor, becomes a toast.
        try {
            startCommentDownloading(geoInfo.name, false, false);
        } catch (Exception e) {
            uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
        }

        {
            // The access count is best effort, so any failure is ignored.
            try {
                startIncreasingAccessCountPosting(geoInfo.name);
            } catch (Exception e) {
            }
        }

        startFirebaseAnalyticsOnThisActivity();
    }

    /**
     * Starts empty; comments are filled later by the download task.
     */
    protected CommentListAdapter onCreateCommentListAdapter(List<Comment> comments) {
        return new CommentListAdapter(this, comments, false, null, this);
    }

    /**
     * Builds the header and wires its buttons. A long press opens a dialog that lets the user copy
     * the spot's coordinate id.
     */
    protected View onCreateHeaderView(LayoutInflater layoutInflater) {
        View header = layoutInflater.inflate(LayoutIds.fragmentGeoInfoId, null);
        header.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CopyableMessageDialogFragment fragment = CopyableMessageDialogFragment.newInstance(getString(AppResourceIds.textSaveToClipboardForGeoObjectId), geoInfo.name);
                fragment.show(getSupportFragmentManager(), "");
                return true;
            }
        });

        headerProgress = header.findViewById(ViewIds.headerProgressRawId);
        imgBtnEditGeoObject = (ImageButton) header.findViewById(ViewIds.imgBtnEditGeoId);
        imgBtnEditGeoObject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditActivity();
            }
        });

        headerPicturesParent = (FrameLayout) header.findViewById(ViewIds.headerPicturesParentId);
        headerHorizontalScrollViewPictures = header.findViewById(ViewIds.horizontalScrollViewPicturesId);

        headerBtnStamp = (Button) header.findViewById(ViewIds.headerBtnStampId);
        // Stamp and like buttons are hidden when the application has those features off; refresh
        // methods check the same flags again later.
        headerBtnStamp.setVisibility(isStampRallyFeatureEnabled() ? View.VISIBLE : View.GONE);

        likeButtonViewGroup = (ViewGroup) header.findViewById(ViewIds.likeButtonViewGroupId);
        likeButtonViewGroup.setVisibility(isLikeButtonEnabled() ? View.VISIBLE : View.GONE);
        likeButtonViewGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickLikeGeoObjectButton();
            }
        });

        // Starts with the inactive look and is shown only when isTipFeatureEnabled holds;
        // refreshTipButtonState re-checks this after each reload.
        headerTipButton = header.findViewById(ViewIds.headerBtnTipForPinId);
        headerTipButton.setVisibility(isTipFeatureEnabled() ? View.VISIBLE : View.GONE);
        headerTipButton.setBackgroundResource(DrawableIds.inactiveButtonBackgroundId);
        headerTipButton.setTextColor(getResources().getColor(ColorIds.inactiveButtonTextColorId));
        headerTipButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.tipForPinFeatureDrawableId), null, null, null);
        headerTipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTipForGeoObjectActivity();
            }
        });

        viewOnMapButtonViewGroup = (ViewGroup) header.findViewById(ViewIds.viewOnMapButtonViewGroupId);
        viewOnMapButtonViewGroup.setVisibility(isShowViewOnMapButton ? View.VISIBLE : View.GONE);
        viewOnMapButtonViewGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickViewOnMapButton();
            }
        });

        // The rectangle ad sits inside the header, so currentAdName and isAdsDisableMode must
        // already be set when onCreate calls this.
        rlayoutRectangleAdParent = (RelativeLayout) header.findViewById(ViewIds.bannerRectangleParentId);
        separatorViewOfRectangleAdParent = header.findViewById(ViewIds.separatorViewId3);
        setRectangleAd(currentAdName);

        return header;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.geoInfoActivityMenuId,
                menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregisters the receiver, stops location updates and shuts both executors down with
     * interrupts before releasing the adapter. The database helper is then nulled, so stamp
     * methods that run later just return.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);

        stopUpdatingLocationForStampRally();
        httpExecutor.shutdownNow();
        pictureExecutor.shutdownNow();
        disposeCurAdapter();
        myDatabaseHelper = null;
    }

    @Override
    public void onLongClickComment(Comment comment) {
        CommentOperationListDialogFragment fragment = CommentOperationListDialogFragment.newInstance(comment.id);
        getSupportFragmentManager().beginTransaction().add(fragment, "CommentOperationListDialogFragment").commitAllowingStateLoss();
    }

    /**
     * Refresh reloads the comments and the spot; both go to the single network thread and run in
     * that order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ViewIds.menuItemRefreshId) {
            try {
                startCommentDownloading(geoInfo.name, false, false);
                startOneGeoObjectDownloading(geoInfo.name);
            } catch (RejectedExecutionException e) {
            }
        } else if (itemId == ViewIds.menuItemShareId) {
            showShareDialog();
        } else if (itemId == ViewIds.menuItemMapNaviId) {
            showGoogleMapNavi(geoInfo.latitude, geoInfo.longitude);
        } else if (itemId == ViewIds.menuItemEditId) {
            showEditActivity();
        } else if (itemId == ViewIds.menuItemEditLatLngId) {
            showEditLatLngActivity();
        } else if (itemId == ViewIds.menuItemRequestRemovingId) {
            YesNoDialogFragment ynFragm = new YesNoDialogFragment(getString(AppResourceIds.textBlankTitleId), getString(AppResourceIds.textRemoveRequestConfirmId), this);
            ynFragm.show(getSupportFragmentManager(), YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adGeneFooterBannerView != null) adGeneFooterBannerView.stop();
        if (adGeneRectangleView != null) adGeneRectangleView.stop();
    }

    /**
     * Maps the tag of a cancelled progress dialog to the task to stop; any other tag is ignored.
     */
    @Override
    public void onProgressCancel(String progressTag) {
        if (PROGRESS_TAG_COMMENT_POST.equals(progressTag)) {
            cancelCommentPosting();
        } else if (PROGRESS_TAG_GET_LOCATION.equals(progressTag)) {
            stopUpdatingLocationForStampRally();
        } else if (PROGRESS_TAG_REPORT_COMMENT.equals(progressTag)) {
            cancelReportCommentPosting();
        }
    }

    /**
     * Logs a screen view only when the EULA is agreed and analytics was created in onCreate. The
     * stamp button is refreshed because stamps may have changed on another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        BaseMapApplication application = (BaseMapApplication) getApplication();

        if (application.isEulaAgreed() && mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("screen_name", "Detail_Screen");
            params.putString("screen_class", getClass().getSimpleName());
            mFirebaseAnalytics.logEvent("screen_view", params);
        }

        if (adGeneFooterBannerView != null) adGeneFooterBannerView.start();
        if (adGeneRectangleView != null) adGeneRectangleView.start();

        refreshStampButtonState(false);
    }

    /**
     * Saves whether the form is visible plus everything onCreate reads back on recreation,
     * including a pending camera URI.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT, !writeFragment.isHidden());
        outState.putSerializable(STATE_KEY_GEO_INFO, geoInfo);
        outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
        outState.putBoolean(STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY, isReturnFromDisableAdsActivity);
        outState.putString(STATE_KEY_AD_NAME, currentAdName);
        outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
        outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
        outState.putBoolean(STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON, isShowViewOnMapButton);
        outState.putParcelable(STATE_KEY_TEMP_CAMERA_URI, temp_camera_uri);
    }

    /**
     * Fills the header from the given spot. It is called from onCreate and, on the UI thread,
     * after each reload.
     */
    protected void onSetHeaderValues(MapItemData.SerializableMapItemData geoInfo, View headerView) {
        TextView headerMainText = (TextView) headerView.findViewById(ViewIds.mainTextId); // 現地情報の主テキストノード
        headerMainText.setText(geoInfo.description);

        List<ImageItem> photoList = geoInfo.photos;
        LinearLayout headerLinearForImageViews = (LinearLayout) headerView.findViewById(ViewIds.headerLinearForImageViewsId);
        // The strip is cleared before adding, so a reload never doubles the thumbnails and child
        // indexes stay equal to photo indexes.
        headerLinearForImageViews.removeAllViews();
        if (photoList != null && photoList.size() > 0) {
            headerLinearForImageViews.setVisibility(View.VISIBLE);

            for (ImageItem item : photoList) {
                addTopThumbnailImageView(headerLinearForImageViews, item);
            }
        } else {
            headerLinearForImageViews.setVisibility(View.GONE);

        }
        // On the first call the views are not laid out yet, so this only takes effect on later
        // reloads or through onWindowFocusChanged.
        adjustPictureScrollViewWidth();

        ProgressBar headerProgressBarExcellent = (ProgressBar) headerView
                .findViewById(ViewIds.progressBarExcellentId);
        ProgressBar headerProgressBarGood = (ProgressBar) headerView
                .findViewById(ViewIds.progressBarGoodId);
        ProgressBar headerProgressBarFair = (ProgressBar) headerView
                .findViewById(ViewIds.progressBarFairId);
        ProgressBar headerProgressBarFaulty = (ProgressBar) headerView
                .findViewById(ViewIds.progressBarFaultyId);
        ProgressBar headerProgressBarBad = (ProgressBar) headerView
                .findViewById(ViewIds.progressBarBadId);

        { //プログレスバーのスケール設定

            // All five bars share one scale of at least 5. Example: counts 2, 1, 0, 0 and 0 give a
            // max of 2, raised to 5, so the bar with 2 is 40% full instead of full.
            int maxCount = geoInfo.getMaxCount();

            if (maxCount < 5) {
                maxCount = 5;
            }

            headerProgressBarExcellent.setMax(maxCount);
            headerProgressBarGood.setMax(maxCount);
            headerProgressBarFair.setMax(maxCount);
            headerProgressBarFaulty.setMax(maxCount);
            headerProgressBarBad.setMax(maxCount);
        }

        // quinaryCount down to primaryCount fill the bars from the best rating to the worst.
        headerProgressBarExcellent.setProgress(geoInfo.quinaryCount);
        headerProgressBarGood.setProgress(geoInfo.quaternaryCount);
        headerProgressBarFair.setProgress(geoInfo.tertiaryCount);
        headerProgressBarFaulty.setProgress(geoInfo.secondaryCount);
        headerProgressBarBad.setProgress(geoInfo.primaryCount);

        TextView headerTextExcellent = (TextView) headerView.findViewById(ViewIds.textExcellentId);
        TextView headerTextGood = (TextView) headerView.findViewById(ViewIds.textGoodId);
        TextView headerTextFair = (TextView) headerView.findViewById(ViewIds.textFairId);
        TextView headerTextFaulty = (TextView) headerView.findViewById(ViewIds.textFaultyId);
        TextView headerTextBad = (TextView) headerView.findViewById(ViewIds.textBadId);

        headerTextExcellent.setText(String.valueOf(geoInfo.quinaryCount));
        headerTextGood.setText(String.valueOf(geoInfo.quaternaryCount));
        headerTextFair.setText(String.valueOf(geoInfo.tertiaryCount));
        headerTextFaulty.setText(String.valueOf(geoInfo.secondaryCount));
        headerTextBad.setText(String.valueOf(geoInfo.primaryCount));

        refreshStampButtonState(false);
        refreshLikeGeoObjectButtonState(geoInfo);
        refreshTipButtonState(geoInfo);
    }

    /**
     * After the user comes back from the ad-free purchase screen the option state is queried
     * again; the flag is cleared first so this happens once per return.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (isReturnFromDisableAdsActivity) {
            isReturnFromDisableAdsActivity = false;
            if (disableAdsOptionStateManager != null) {
                disableAdsOptionStateManager.refreshDisableAdsOptionState();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Decides whether to suggest the ad-free option after an interstitial closes. Nothing is
     * suggested when the subscription id resource is empty or ads are already off.
     */
    public void onTimeToConsiderRecommendingDisableAdsOption() {

        if (TextUtils.isEmpty(getString(AppResourceIds.DISABLE_ADS_PRO_SUBSCRIPTION_SANDBOX_SKU_IDId))) return;
        if (isAdsDisableMode) return;

        BaseMapApplication app = (BaseMapApplication) getApplication();
        int consideration_time_num = app.retryCount;
        Long consideration_time = app.pendingTimestamp;

        // 2592000000 ms is 30 days. With no timestamp yet, the first call only raises retryCount
        // and the second shows the dialog; after that it is shown again only once 30 days have
        // passed since the last time.
        if (consideration_time == null && consideration_time_num >= 1 || consideration_time != null && System.currentTimeMillis() - consideration_time >= 2592000000L) {
            showRecommendingDisableAdsDialog();
            app.pendingTimestamp = System.currentTimeMillis();
        } else {
            app.retryCount++;
        }
    }

    @Override
    public void onUriToSaveCameraImageGenerated(Uri cameraImageUri) {
        temp_camera_uri = cameraImageUri;
    }

    /**
     * Runs the width check again once the window has focus, by which point the views have real
     * sizes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            adjustPictureScrollViewWidth();
        }
    }

    @Override
    public void onYesNoDialogNo(YesNoDialogFragment dialogFragment, String tag) {

    }

    /**
     * Acts on the accepted confirmation: send the removal request, remove the stamp, or open the
     * ad-free screen, noting that onStart should refresh the option state on return.
     */
    @Override
    public void onYesNoDialogYes(YesNoDialogFragment dialogFragment, String tag) {
        if (YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT.equals(tag)) {
            try {
                startRemoveRequestPosting(geoInfo.name);
            } catch (RejectedExecutionException e) {
                uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
            }
        } else if (YES_NO_TAG_REMOVE_STAMP.equals(tag)) {
            removeStamp();
        } else if (TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION.equals(tag)) {
            isReturnFromDisableAdsActivity = true;
            showDisableAdsActivity();
        }
    }

    /**
     * Sends a comment and its photos. A "system_maintenance" error code becomes
     * InvalidInputException with a readable message, any other code becomes IOException, and only
     * success is tracked with Adjust.
     */
    protected void postComment(String coordinateId, Comment comment, List<PictureItem> pictureList)
            throws InterruptedException, IOException, IllegalStateException, XmlPullParserException,
            InvalidInputException {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        try {
            urlConnection = createCommentPostConnection(coordinateId, comment, pictureList);
            try {
                inputStream = urlConnection.getInputStream();

                // The response body is checked for an error code rather than relying on the HTTP
                // status alone.
                String errorCode = XmlResponseParser.parseErrorCode(inputStream);
                if (errorCode != null) {
                    if ("system_maintenance".equals(errorCode)) {
                        throw new InvalidInputException(getString(AppResourceIds.textSystemMaintenanceId));
                    } else {
                        throw new IOException();
                    }
                }

                Adjust.trackEvent(new AdjustEvent(getString(AppResourceIds.adjust_token_post_new_comment)));
            } catch (InterruptedException e) {
                throw e;
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Asks the server to add or remove one like on a comment and returns the parsed reply
     * unchecked; startIncreaseOrDecreaseLikesOfCommentPosting validates it.
     */
    protected LikeCommentResponseParser.LikeCommentResponse postIncreaseOrDecreaseLikesOfComment(String commentId, boolean increases) throws IOException,
            IllegalStateException, XmlPullParserException, InterruptedException, InvalidInputException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", increases ? "increase_likes_of_comment" : "decrease_likes_of_comment");
            postParams.put("comment_id", commentId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();

            return LikeCommentResponseParser.parse(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Toggles a like on the spot. On success it updates the local like record, the shown count and
     * the activity result; on error it throws the same way as postComment.
     */
    protected void postIncreaseOrDecreaseLikesOfGeoObject(String coordinateId, boolean increases) throws IOException, 
            IllegalStateException, XmlPullParserException, InterruptedException, InvalidInputException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", increases ? "increase_likes_of_geo_object" : "decrease_likes_of_geo_object");
            postParams.put("coodinate_id", coordinateId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();

            final LikeGeoObjectResponseParser.LikeGeoObjectResponse response = LikeGeoObjectResponseParser.parse(inputStream);

            // The reply must name the same spot and carry a count; otherwise it is treated as a
            // failure, with maintenance as the only readable case.
            if (response.errorCode != null || response.coordinateId == null || response.numOfLikes == null || !response.coordinateId.equals(coordinateId)) {
                if ("system_maintenance".equals(response.errorCode)) {
                    throw new InvalidInputException(getString(AppResourceIds.textSystemMaintenanceId));
                } else {
                    throw new IOException();
                }
            }

            // The local like table is updated only after the server agreed, so the next tap reads
            // the new state.
            if (increases) {
                myDatabaseHelper.addGeoObjectLike(coordinateId);
            } else {
                myDatabaseHelper.removeGeoObjectLike(coordinateId);
            }

            // The like count is kept in sortOrder. It is applied only if the screen still shows
            // the same spot, since a reload may have replaced geoInfo meanwhile.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (response.coordinateId.equals(geoInfo.name)) {
                        geoInfo.sortOrder = response.numOfLikes;
                        refreshLikeGeoObjectButtonState(geoInfo);
                    }
                }
            });

            // Marks the result as edited so the caller can refresh its copy of the spot.
            setGeoInfoEditedActivityResult(geoInfo, true);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Posts one view of the spot; the reply is read for an error code but an error code changes
     * nothing.
     */
    protected void postIncreasingAccessCount(String coordinateId) throws IOException,
            IllegalStateException, XmlPullParserException, InterruptedException, InvalidInputException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", "increase_access_count_of_geo_object");
            postParams.put("coodinate_id", coordinateId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();
            String errorCode = XmlResponseParser.parseErrorCode(inputStream);

            if (errorCode != null) {
                "system_maintenance".equals(errorCode);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends a removal request for the spot; errors are mapped the same way as in postComment, and
     * only success is tracked with Adjust.
     */
    protected void postRemoveRequest(String coordinateId) throws IOException,
            IllegalStateException, XmlPullParserException, InterruptedException, InvalidInputException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", "request_remove");
            postParams.put("coodinate_id", coordinateId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();

            String errorCode = XmlResponseParser.parseErrorCode(inputStream);
            if (errorCode != null) {
                if ("system_maintenance".equals(errorCode)) {
                    throw new InvalidInputException(getString(AppResourceIds.textSystemMaintenanceId));
                } else {
                    throw new IOException();
                }
            }

            Adjust.trackEvent(new AdjustEvent(getString(AppResourceIds.adjust_token_request_spot_deletion)));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reports a comment as inappropriate, with the same error mapping as the other posts.
     */
    protected void postReportComment(String commentId) throws IOException,
            IllegalStateException, XmlPullParserException, InterruptedException, InvalidInputException {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("cmd", "report_inappropriate_comment");
            postParams.put("comment_id", commentId);
            postParams.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            MultipartUploader multipartUploader = new MultipartUploader();
            urlConnection = multipartUploader.upload(SERVER_URL, postParams);
            inputStream = urlConnection.getInputStream();

            String errorCode = XmlResponseParser.parseErrorCode(inputStream);
            if (errorCode != null) {
                if ("system_maintenance".equals(errorCode)) {
                    throw new InvalidInputException(getString(AppResourceIds.textSystemMaintenanceId));
                } else {
                    throw new IOException();
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Redraws the like control from the spot data and the local like record.
     */
    protected void refreshLikeGeoObjectButtonState(MapItemData.SerializableMapItemData geoInfo) {
        View headerLikeButtonViewGroup = headerView.findViewById(ViewIds.likeButtonViewGroupId);
        if (!isLikeButtonEnabled()) {
            headerLikeButtonViewGroup.setVisibility(View.GONE);
            return;
        }

        TextView headerLikeCountText = (TextView) headerView.findViewById(ViewIds.likeCountTextViewId);//いいね数のテキスト
        int numOfLikes = geoInfo.sortOrder;

        // A count below 1 hides the number, so the icon appears alone.
        if (numOfLikes < 1) {
            headerLikeCountText.setVisibility(View.GONE);
            headerLikeCountText.setText("");
        } else {
            headerLikeCountText.setVisibility(View.VISIBLE);
            headerLikeCountText.setText(String.valueOf(numOfLikes));
        }

        ImageView headerLikeIcon = (ImageView) headerView.findViewById(ViewIds.likeIconImageViewId);
        boolean liked = myDatabaseHelper.hasGeoObjectLike(geoInfo.name);

        if (liked) {
            headerLikeIcon.setColorFilter(getResources().getColor(ColorIds.likeButtonColorId), PorterDuff.Mode.SRC_IN);
        } else {
            headerLikeIcon.clearColorFilter();
        }
    }

    /**
     * Sets the stamp button's text, look and click action from the feature flags and the local
     * stamp record. It is called after each stamp change and on resume.
     */
    protected void refreshStampButtonState(boolean withAnimation) {
        final Button btnStamp = headerBtnStamp;

        if (btnStamp == null) return;

        if (!isStampRallyFeatureEnabled()) {
            btnStamp.setVisibility(View.GONE);
            btnStamp.setEnabled(false);
            return;
        }

        // In favorite mode the button toggles a favorite; in stamp mode, adding needs a location
        // fix first.
        if (isMaskStampRallyFeatureAsFavorites()) {
            if (hasStamp()) {
                btnStamp.setText(AppResourceIds.textStampedId);
                btnStamp.setBackgroundResource(DrawableIds.activeButtonBackgroundId);
                btnStamp.setTextColor(getResources().getColor(ColorIds.activeButtonTextColorId));
                btnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.stampedDrawableId), null, null, null);
                btnStamp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveStampConfirmationDialog();
                    }
                });
            } else {
                btnStamp.setText(AppResourceIds.textToStampId);
                btnStamp.setBackgroundResource(DrawableIds.inactiveButtonBackgroundId);
                btnStamp.setTextColor(getResources().getColor(ColorIds.inactiveButtonTextColorId));
                btnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.unstampedDrawableId), null, null, null);
                btnStamp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // お気に入り扱いのときは現在地を使わない
                        Location location = new Location("gps");
                        // An empty location is enough here because getStamp skips the distance
                        // check in favorite mode.
                        getStamp(location);
                    }
                });
            }
        } else {
            // Stamp mode: removing asks for confirmation, and adding starts location updates whose
            // callback calls getStamp.
            if (hasStamp()) {
                btnStamp.setText(AppResourceIds.textCheckedInId);
                btnStamp.setBackgroundResource(DrawableIds.activeButtonBackgroundId);
                btnStamp.setTextColor(getResources().getColor(ColorIds.activeButtonTextColorId));
                btnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.stampedImageId), null, null, null);
                btnStamp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveStampConfirmationDialog();
                    }
                });
            } else {
                btnStamp.setText(AppResourceIds.textCheckInId);
                btnStamp.setBackgroundResource(DrawableIds.inactiveButtonBackgroundId);
                btnStamp.setTextColor(getResources().getColor(ColorIds.inactiveButtonTextColorId));
                btnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(DrawableIds.unstampedImageId), null, null, null);
                btnStamp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startUpdatingLocationForStampRally();
                    }
                });
            }
        }

        // One animator is created and reused. Scale goes 1.0 to 0.85 and back over 700 ms after a
        // 200 ms delay, and both end and cancel reset the scale to 1.
        if (withAnimation) {
            if (stampButtonAnimator == null) {
                stampButtonAnimator = ValueAnimator.ofFloat(1.0F, 0.85F, 1.0F);
                stampButtonAnimator.setStartDelay(200L);
                stampButtonAnimator.setDuration(700);
                stampButtonAnimator.setInterpolator(new DecelerateInterpolator());
                stampButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float scale = (float) animation.getAnimatedValue();
                        btnStamp.setScaleX(scale);
                        btnStamp.setScaleY(scale);
                    }
                });
                stampButtonAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        btnStamp.setScaleX(1.0F);
                        btnStamp.setScaleY(1.0F);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        btnStamp.setScaleX(1.0F);
                        btnStamp.setScaleY(1.0F);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
            // end() finishes a running pulse before start() begins a new one, so quick repeats
            // never leave the button shrunk.
            stampButtonAnimator.end();
            stampButtonAnimator.start();
        }
    }

    /**
     * Re-checks the tip conditions, which depend on geoInfo's objectType and can change after a
     * reload; the geoInfo argument is not read.
     */
    public void refreshTipButtonState(MapItemData.SerializableMapItemData geoInfo) {
        View headerButton = headerTipButton;

        if (headerButton == null) return;

        headerButton.setVisibility(isTipFeatureEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Deletes every stamp row for this spot, then refreshes the button and marks the result as
     * edited.
     */
    protected void removeStamp() {
        if (!isStampRallyFeatureEnabled()) return;

        GeoDatabaseHelper databaseHelper = myDatabaseHelper;
        MapItemData.SerializableMapItemData info = geoInfo;

        if (databaseHelper == null || info == null) return;

        databaseHelper.deleteStampsByCoordinate(info.name);
        refreshStampButtonState(true);
        setGeoInfoEditedActivityResult(info, true);
    }

    /**
     * Replaces all comments. With moveAutomatically it jumps to position 1, the first comment,
     * because position 0 is the header.
     */
    protected void setCommentsToListView(List<Comment> newComments, boolean moveAutomatically) {
        CommentListAdapter adapter = getCurAdapter();

        if (adapter != null) {
            adapter.clearComments();
            adapter.addAll(newComments);
            adapter.notifyDataSetChanged();

            if (moveAutomatically) {
                moveListViewPosition(1);
            }
        }
    }

    /**
     * Clears the container first, so calling this again never stacks banners; ad-free mode leaves
     * it empty. Only Ad Generation returns a view that is kept; unknown names fall back to the
     * standard banner.
     */
    public void setFooterBannerAd(String ad_name) {
        rlayoutFooterAdParent.removeAllViews();

        if (isAdsDisableMode) return;

        if ("adgeneration".equalsIgnoreCase(ad_name)) {
            adGeneFooterBannerView = adViewSetterForFooter.showAdGenerationBanner(this, rlayoutFooterAdParent);
        } else if ("nend".equalsIgnoreCase(ad_name)) {
            adViewSetterForFooter.showStandardBanner(this, rlayoutFooterAdParent);
        } else if ("i-mobile".equalsIgnoreCase(ad_name)) {
            adViewSetterForFooter.showIMobileBanner(this, rlayoutFooterAdParent);
        } else if ("admob".equalsIgnoreCase(ad_name)) {
            adViewSetterForFooter.showStandardBanner(this, rlayoutFooterAdParent);
        } else {
            adViewSetterForFooter.showStandardBanner(this, rlayoutFooterAdParent);
        }
    }

    /**
     * Sets RESULT_OK with the spot and the flag, so the launching screen can update its copy.
     */
    protected void setGeoInfoEditedActivityResult(MapItemData.SerializableMapItemData geoInfo, boolean isGeoInfoEdited) {
        Intent intent = new Intent();
        intent.putExtra("geo_info", geoInfo);
        intent.putExtra("is_geo_edited", isGeoInfoEdited);
        setResult(Activity.RESULT_OK, intent);

        // The field is set to true whatever flag is passed, so a recreated activity restores the
        // edited result.
        this.isGeoInfoEdited = true;
    }

    /**
     * Swaps the like icon for a spinner, or back, on the UI thread; the like task calls it from
     * the network thread.
     */
    protected void setLikeGeoObjectButtonProgressStateInUiThread(final boolean show) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressBar headerLikeButtonProgressBar = (ProgressBar) headerView.findViewById(ViewIds.likeButtonProgressId);
                ImageView headerLikeIcon = (ImageView) headerView.findViewById(ViewIds.likeIconImageViewId);

                if (show) {
                    headerLikeIcon.setVisibility(View.INVISIBLE);
                    headerLikeButtonProgressBar.setVisibility(View.VISIBLE);
                } else {
                    headerLikeButtonProgressBar.setVisibility(View.INVISIBLE);
                    headerLikeIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the separator first and shows it again only when an ad goes in, so ad-free mode leaves
     * no empty gap in the header.
     */
    public void setRectangleAd(String ad_name) {
        rlayoutRectangleAdParent.removeAllViews();
        separatorViewOfRectangleAdParent.setVisibility(View.GONE);

        if (isAdsDisableMode) return;

        separatorViewOfRectangleAdParent.setVisibility(View.VISIBLE);
        if ("adgeneration".equalsIgnoreCase(ad_name)) {
            adGeneRectangleView = adViewSetterForRectangle.showAdGenerationBanner(this, rlayoutRectangleAdParent);
        } else if ("nend".equalsIgnoreCase(ad_name)) {
            adViewSetterForRectangle.showStandardBanner(this, rlayoutRectangleAdParent);
        } else if ("i-mobile".equalsIgnoreCase(ad_name)) {
            adViewSetterForRectangle.showIMobileBanner(this, rlayoutRectangleAdParent);
        } else if ("admob".equalsIgnoreCase(ad_name)) {
            adViewSetterForRectangle.showStandardBanner(this, rlayoutRectangleAdParent);
        } else {
            adViewSetterForRectangle.showStandardBanner(this, rlayoutRectangleAdParent);
        }
    }

    /**
     * Both editors are started with request code 100, which onActivityResult uses to reload the
     * spot when the editor reports a change.
     */
    protected void showEditActivity() {
        Intent intent = getEditActivityIntent();
        intent.putExtra("geo_info", geoInfo);
        intent.putExtra("is_edit_geo_object", true);
        intent.putExtra("ad_name", currentAdName);
        intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
        intent.putExtra("interstitial_interval", currentInterstitialInterval);

        startActivityForResult(intent, 100);
    }

    protected void showEditLatLngActivity() {
        Intent intent = getEditLatLngActivityIntent();
        intent.putExtra("geo_info", geoInfo);
        intent.putExtra("ad_name", currentAdName);
        intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
        intent.putExtra("interstitial_interval", currentInterstitialInterval);

        startActivityForResult(intent, 100);
    }

    /**
     * Opens driving directions in the maps app by explicit class name. If starting it throws, for
     * example because the app is missing, a toast says so instead.
     */
    protected void showGoogleMapNavi(double latitude_num, double longitude_num) {
        try {
            String destination = String.valueOf(latitude_num) + "," + String.valueOf(longitude_num);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            intent.setData(Uri.parse("http://maps.google.com/maps?myl=saddr&"
                    + "daddr" + "="
                    + destination + "&dirflg=d"));
            startActivity(intent);
            uiToast.showToast(AppResourceIds.textNaviCautionId, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            uiToast.showToast(AppResourceIds.disinstallMapNaviId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Creates the progress dialog once and re-adds the same instance each time, so the check
     * runnable and the hide method always reach the current one.
     */
    protected void showProgressDialogForGettingLocation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gettingLocationProgressDialog == null) {
                    gettingLocationProgressDialog = ProgressDialogFragment.newInstanceWithButton(GeoInfoActivity.this, getString(AppResourceIds.textStartedToFetchingLocationId), getString(AppResourceIds.textToDoCancelId));
                }
                getSupportFragmentManager().beginTransaction().add(gettingLocationProgressDialog, PROGRESS_TAG_GET_LOCATION).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Suggests the ad-free subscription, mentioning the free trial only when the store reports
     * one. Users already known not to qualify, or who used the trial, get the plain dialog at
     * once.
     */
    public void showRecommendingDisableAdsDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("map", MODE_PRIVATE);
        boolean is_confirmed_not_usable_for_user = sharedPreferences.getBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false);
        final String DISABLE_ADS_SKU_ID2 = getString(AppResourceIds.DISABLE_ADS_PRO_SUBSCRIPTION_SANDBOX_SKU_IDId);

        if (is_confirmed_not_usable_for_user || disableAdsOptionStateManager == null || disableAdsOptionStateManager.isFreeTrialUsed()) {
            showRecommendingDisableAdsDialogWithoutFreeTrialDescription();
            return;
        }

        // Looks up the subscription's details; only an entry whose SKU matches exactly is used.
        disableAdsOptionStateManager.querySkuDetails("subs", DISABLE_ADS_SKU_ID2, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
                SkuDetails skuDetails = null;

                if (skuDetailsList != null) {
                    for (Object info : skuDetailsList) {
                        SkuDetails sd = (SkuDetails) info;
                        if (DISABLE_ADS_SKU_ID2.equals(sd.getSku())) {
                            skuDetails = sd;
                            break;
                        }
                    }
                }

                String purchaseMessage = "";

                // Any failure while formatting the trial period leaves the message empty, which
                // falls back to the dialog without a trial line.
                if (skuDetails != null) {
                    String skuDetailsPriceText = "";

                    try {
                        skuDetailsPriceText = skuDetails.getFreeTrialPeriod();

                        if (!TextUtils.isEmpty(skuDetailsPriceText)) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("\n\n").append(getString(AppResourceIds.textTryDisableAdsOptionId, PriceFormatter.format(GeoInfoActivity.this, skuDetailsPriceText)));
                            purchaseMessage = sb.toString();
                        }
                    } catch (Exception e) {
                    }
                }

                // Both outcomes are moved to the UI thread, since the billing callback may not run
                // there.
                if (!TextUtils.isEmpty(purchaseMessage)) {
                    final String freeTrialPeriodStringFix = purchaseMessage;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = getString(AppResourceIds.disableAdsOptionNameId);
                            String text = getString(AppResourceIds.textRecommendDisableAdsOptionId) + freeTrialPeriodStringFix;
                            YesNoDialogFragment dialogFragment = new YesNoDialogFragment(title, text, GeoInfoActivity.this);
                            getSupportFragmentManager().beginTransaction().add(dialogFragment, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRecommendingDisableAdsDialogWithoutFreeTrialDescription();
                        }
                    });
                }
            }
        });
    }

    public void showRecommendingDisableAdsDialogWithoutFreeTrialDescription() {
        String title = getString(AppResourceIds.disableAdsOptionNameId);
        String text = getString(AppResourceIds.textRecommendDisableAdsOptionId);
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment(title, text, this);
        getSupportFragmentManager().beginTransaction().add(dialogFragment, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
    }

    protected void showRemoveStampConfirmationDialog() {
        boolean maskAsFavorites = isMaskStampRallyFeatureAsFavorites();
        String message = getString(maskAsFavorites ? AppResourceIds.textRemoveFavoriteSpotConfirmId : AppResourceIds.remove_stamp_confirmation_dialogId);
        YesNoDialogFragment dialogFragment = new YesNoDialogFragment(null, message, this);
        getSupportFragmentManager().beginTransaction().add(dialogFragment, YES_NO_TAG_REMOVE_STAMP).commitAllowingStateLoss();
    }

    /**
     * From Android Q on, a standard chooser is used. Older versions build one explicit intent per
     * share target, so one chosen target can receive a link instead of the full text.
     */
    protected void showShareDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, createShareText());//共有する文章
            intent.setType("text/plain");//共有するリソースのタイプを指定

            try {
                startActivity(Intent.createChooser(intent, getString(AppResourceIds.textLongClickForTutorialId)));//選択ダイアログ
            } catch (Exception e) {
                uiToast.showToast(AppResourceIds.textShareTargetNotFoundId, Toast.LENGTH_SHORT);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");//共有するリソースのタイプを指定
            // The empty-list check guarantees at least one target, so remove(0) below cannot fail.
            List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);

            if (resolveInfoList.isEmpty()) {
                uiToast.showToast(AppResourceIds.textShareTargetNotFoundId, Toast.LENGTH_SHORT);
            } else {
                String shareText = createShareText();
                String webDetailPageURL = getWebDetailPageURL();
                if (webDetailPageURL == null) webDetailPageURL = getMapURL();

                List<Intent> targetIntent = new ArrayList<Intent>();
                // Each target gets its own copy of the intent with its package and class set. One
                // package gets only the page link (the web page, or the map link when there is
                // none); all others get the share text.
                for (ResolveInfo resInfo : resolveInfoList) {
                    Intent sendIntent = (Intent) intent.clone();
                    // Facebookには文章ではなくURLだけを渡す
                    if (resInfo.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, webDetailPageURL);
                    } else {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);//  共有する文章
                    }

                    // クラス名
                    ActivityInfo info = resInfo.activityInfo;

                    sendIntent.setClassName(
                            info.packageName,
                            info.name
                    );

                    targetIntent.add(sendIntent);
                }

                // The first target becomes the chooser's base intent and the rest are added as
                // initial intents, so every target appears in the list.
                Intent chooserIntent = Intent.createChooser(targetIntent.remove(0), getString(AppResourceIds.textLongClickForTutorialId));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntent.toArray(new Parcelable[0]));
                startActivity(chooserIntent);
            }
        }

        // A share event is logged after the chooser is started, whether or not the user completes
        // the share.
        BaseMapApplication application = (BaseMapApplication) getApplication();

        if (application.isEulaAgreed() && mFirebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("item_id", "coordinate_id:" + geoInfo.name);
            mFirebaseAnalytics.logEvent("share", params);
        }
    }

    protected abstract String createShareText();

    /**
     * Subclasses may return a web page for the spot; null makes the share fall back to the map
     * link.
     */
    protected String getWebDetailPageURL() {
        return null;
    }

    /**
     * Posts the dialog to the UI thread, so network threads and the location callback can call it
     * directly.
     */
    protected void showSimpleDialogFragment(final String title, final String message, final String buttonMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                SimpleDialogFragment dialogFragment = SimpleDialogFragment.createWithTitleMessageAndButton(title, message, buttonMessage);
                getSupportFragmentManager().beginTransaction().add(dialogFragment, "")
                        .commitAllowingStateLoss();
            }
        });
    }

    protected void showTipForGeoObjectActivity() {
        Intent intent = getTipforGeoObjectIntent();
        intent.putExtra("geo_info", geoInfo);
        startActivity(intent);
    }

    /**
     * Shows the comment form with the same slide animation used to hide it.
     */
    protected void showWriteCommentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AnimIds.slideInBottomOfDisplayId,
                AnimIds.slideOutBottomOfDisplayId);
        transaction.show(writeFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Starts a comment download only when none is running; repeated taps while one is in flight
     * are dropped. useCachedOffset and updateItem are passed to the download runnable.
     */
    protected void startCommentDownloading(final String coordinateId,
                                           final boolean useCachedOffset, final boolean updateItem) {
        if (getCommentFuture == null || getCommentFuture.isCancelled()
                || getCommentFuture.isDone()) {
            getCommentFuture = httpExecutor.submit(new CommentDownloadRunnable(this, useCachedOffset, coordinateId, updateItem));
        }
    }

    /**
     * Shows a progress dialog, cancels any earlier post, and sends the comment on the network
     * thread. Whatever happens, the comments and the spot are reloaded afterwards so counts and
     * ratings match the server.
     */
    protected void startCommentPosting(final Comment comment, final List<PictureItem> pictureList) {
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.textPostingId));
        progressDialog.show(getSupportFragmentManager(), PROGRESS_TAG_COMMENT_POST);

        {
            // Only one post runs at a time; the older one is interrupted before the new one is
            // queued.
            final Future<?> currentFuture = postCommentFuture;

            if (currentFuture != null) {
                currentFuture.cancel(true);
            }
        }

        postCommentFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    postComment(geoInfo.name, comment, pictureList);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (writeFragment != null) {
                                writeFragment.resetForm();
                                hideWriteCommentFragment();
                            }
                        }
                    });

                    BaseMapApplication application = (BaseMapApplication) getApplication();

                    if (application.isEulaAgreed() && mFirebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("Post_New_Comment", params);
                    }
                } catch (InterruptedException e) {
                    uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
                } catch (InvalidInputException ex) {
                    uiToast.showToastText(ex.message, Toast.LENGTH_LONG);
                } catch (MultipartUploader.UploadException ex) {
                    uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
                } finally {
                    // The dismiss and reload requests run in the finally block, so they happen
                    // after failures and interrupts too. The new tasks queue behind this one on
                    // the single network thread.
                    progressDialog.dismissAllowingStateLoss();

                    try {
                        startCommentDownloading(geoInfo.name, false, true);
                        startOneGeoObjectDownloading(geoInfo.name);
                    } catch (RejectedExecutionException e) {
                    }
                }
            }
        });
    }

    /**
     * Creates the analytics client only when the EULA is agreed; every logging call checks it for
     * null.
     */
    protected void startFirebaseAnalyticsOnThisActivity() {
        BaseMapApplication application = (BaseMapApplication) getApplication();

        if (application.isEulaAgreed() && mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }

    /**
     * Ignores the tap while a like request is still pending, so rapid taps cannot send several
     * toggles.
     */
    protected void startIncreaseOrDecreaseLikesOfCommentPosting(final String commentId, final boolean increases) {
        {
            Future<?> future = postIncreaseDecreaseLikesOfCommentFuture;
            if (future != null && !future.isDone() && !future.isCancelled()) {
                return;
            }
        }

        postIncreaseDecreaseLikesOfCommentFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    LikeCommentResponseParser.LikeCommentResponse response = postIncreaseOrDecreaseLikesOfComment(commentId, increases);

                    // The reply must name the same comment and carry a count; otherwise it fails,
                    // with maintenance as the only readable message.
                    if (response.errorCode != null || response.commentId == null || response.numOfLikes == null || !response.commentId.equals(commentId)) {
                        if ("system_maintenance".equals(response.errorCode)) {
                            throw new InvalidInputException(getString(AppResourceIds.textSystemMaintenanceId));
                        } else {
                            throw new IOException();
                        }
                    }

                    if (increases) {
                        myDatabaseHelper.addCommentLike(commentId);
                    } else {
                        myDatabaseHelper.removeCommentLike(commentId);
                    }

                    // Updates the matching comment object in place from the network thread; the
                    // list is redrawn only by the UI-thread step in finally.
                    CommentListAdapter adapter = getCurAdapter();

                    if (adapter != null) {
                        int count = adapter.getCommentCount();

                        for (int i = 0; i < count; i++) {
                            Comment comment = (Comment) adapter.getItem(i);
                            if (comment.id.equals(commentId)) {
                                comment.likeCount = response.numOfLikes;
                                break;
                            }
                        }
                    }

                    setGeoInfoEditedActivityResult(geoInfo, true);
                } catch (InterruptedException e) {
                    uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
                } catch (InvalidInputException ex) {
                    uiToast.showToastText(ex.message, Toast.LENGTH_LONG);
                } catch (MultipartUploader.UploadException ex) {
                    uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
                } finally {
                    // Runs even on failure, so the list reflects whatever like state is now
                    // stored.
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

    /**
     * Same single-request guard as for comment likes; the spinner is shown while the request runs
     * and always removed afterwards.
     */
    protected void startIncreaseOrDecreaseLikesOfGeoObjectPosting(final String coordinateId, final boolean increases) {
        {
            Future<?> future = postIncreaseDecreaseLikesOfGeoObjectFuture;
            if (future != null && !future.isDone() && !future.isCancelled()) {
                return;
            }
        }

        postIncreaseDecreaseLikesOfGeoObjectFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                setLikeGeoObjectButtonProgressStateInUiThread(true);

                try {
                    postIncreaseOrDecreaseLikesOfGeoObject(coordinateId, increases);
                } catch (InterruptedException e) {
                    uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
                } catch (InvalidInputException ex) {
                    uiToast.showToastText(ex.message, Toast.LENGTH_LONG);
                } catch (MultipartUploader.UploadException ex) {
                    uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
                } finally {
                    setLikeGeoObjectButtonProgressStateInUiThread(false);
                }
            }
        });
    }

    /**
     * Replaces any pending access-count post with this one; failures are silent.
     */
    protected void startIncreasingAccessCountPosting(final String coordinateId) {
        {
            Future<?> currentFuture = postIncreaseAccessCountFuture;

            if (currentFuture != null) {
                currentFuture.cancel(true);
            }
        }

        postIncreaseAccessCountFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    postIncreasingAccessCount(coordinateId);
                } catch (Exception e) {
                    //Do nothing.
                }
            }
        });
    }

    /**
     * Reloads the spot, interrupting an older reload so only the latest result is applied. geoInfo
     * is replaced on the network thread and the header is redrawn from a separate copy on the UI
     * thread.
     */
    protected void startOneGeoObjectDownloading(final String coordinateId) {
        Future<?> future = getOneGeoObjectFuture;

        if (future != null) {
            future.cancel(true);
        }
        getOneGeoObjectFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(showHeaderProgressRun);

                    final MapItemData geoObject = getOneGeoObject(coordinateId);

                    if (geoObject == null) {
                        throw new IOException();
                    }

                    geoInfo = geoObject.toSerializable();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onSetHeaderValues(geoObject.toSerializable(), headerView);
                        }
                    });
                } catch (InterruptedException e) {
                    uiToast.showToast(AppResourceIds.textFailedId, Toast.LENGTH_SHORT);
                } catch (MultipartUploader.UploadException ex) {
                    uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(AppResourceIds.textFailedToDownloadPlzRetryId, Toast.LENGTH_SHORT);
                } finally {
                    // The spinner is hidden and the result marked as edited even when the reload
                    // failed.
                    runOnUiThread(hideHeaderProgressRun);
                    setGeoInfoEditedActivityResult(geoInfo, true);
                }
            }
        });
    }

    /**
     * Sends a removal request unless this device has already sent one for the spot, which shows a
     * dedicated toast instead.
     */
    protected void startRemoveRequestPosting(final String coordinateId) {
        Future<?> currentFuture = postRemoveRequestFuture;
        if (currentFuture != null) {
            currentFuture.cancel(true);
        }

        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.textPostingId));
        progressDialog.show(getSupportFragmentManager(), PROGRESS_TAG_REMOVE_REQUEST);

        postRemoveRequestFuture = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                RemoveRequestTracker removeRequestTracker = new RemoveRequestTracker(GeoInfoActivity.this);

                try {

                    boolean isUserRequested = removeRequestTracker.hasRequested(coordinateId);

                    if (isUserRequested) {
                        throw new AlreadyRequestedException();
                    }

                    postRemoveRequest(coordinateId);
                    uiToast.showToast(AppResourceIds.textAfterRemoveRequestId, Toast.LENGTH_SHORT);
                    // The request is recorded locally only after the server accepted it, so a
                    // failed attempt can be retried.
                    removeRequestTracker.addRequest(coordinateId);

                    BaseMapApplication application = (BaseMapApplication) getApplication();

                    if (application.isEulaAgreed() && mFirebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        mFirebaseAnalytics.logEvent("Request_Spot_Deletion", params);
                    }
                } catch (InterruptedException e) {
                    uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
                } catch (AlreadyRequestedException ex) {
                    uiToast.showToast(AppResourceIds.textAlreadyRequestedRemovingId, Toast.LENGTH_SHORT);
                } catch (InvalidInputException ex) {
                    uiToast.showToastText(ex.message, Toast.LENGTH_LONG);
                } catch (MultipartUploader.UploadException ex) {
                    uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    uiToast.showToast(AppResourceIds.textErrorId, Toast.LENGTH_SHORT);
                } finally {
                    removeRequestTracker.close();
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Unlike the other posts, it does not cancel an earlier report; the latest handle is kept, and
     * cancelReportCommentPosting uses it when the progress dialog is cancelled.
     */
    protected void startReportingComment(final String commentId) {
        final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.textPostingId));
        getSupportFragmentManager().beginTransaction().add(progressDialog, PROGRESS_TAG_REPORT_COMMENT).commitAllowingStateLoss();

        postReportCommentFuture = httpExecutor.submit(new Runnable() {
           @Override
           public void run() {
               try {
                   if (Thread.interrupted()) throw new InterruptedException();

                   postReportComment(commentId);
                   uiToast.showToast(AppResourceIds.textSuccessfulMessageId, Toast.LENGTH_SHORT);

                   BaseMapApplication application = (BaseMapApplication) getApplication();

                   if (application.isEulaAgreed() && mFirebaseAnalytics != null) {
                       Bundle params = new Bundle();
                       mFirebaseAnalytics.logEvent("Report_Comment", params);
                   }
               } catch (InterruptedException e) {
                   uiToast.showToast(AppResourceIds.textPostInterruptedId, Toast.LENGTH_SHORT);
               } catch (InvalidInputException ex) {
                   uiToast.showToastText(ex.message, Toast.LENGTH_SHORT);
               } catch (MultipartUploader.UploadException ex) {
                   uiToast.showToast(AppResourceIds.textFailedToPostCommentDueToNetworkId, Toast.LENGTH_SHORT);
               }  catch (Exception e) {
                   uiToast.showToast(AppResourceIds.textErrorId, Toast.LENGTH_SHORT);
               } finally{
                   // The progress dialog is removed after both success and failure.
                   getSupportFragmentManager().beginTransaction().remove(progressDialog).commitAllowingStateLoss();
               }
           }
        });
    }

    /**
     * Starts high-accuracy updates every 500 ms with callbacks on the main thread. Without
     * location permission it shows a dialog and makes sure no updates stay active.
     */
    @SuppressLint("MissingPermission")
    protected synchronized void startUpdatingLocationForStampRally() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        }
        if (!PermissionChecks.hasLocationPermissions(this)) {
            showSimpleDialogFragment(null, getString(AppResourceIds.textNeedLocationPermissionId), getString(AppResourceIds.textShortCloseId));
            stopUpdatingLocationForStampRally();
            return;
        }

        LocationRequest lr = new LocationRequest();
        lr.setInterval(500L);
        lr.setFastestInterval(500L);
        lr.setSmallestDisplacement(0F);
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        updatingLocationNow = true;
        showProgressDialogForGettingLocation();
        fusedLocationProviderClient.requestLocationUpdates(lr, locationCallback, Looper.getMainLooper());
    }

    /**
     * These three cancel only a task that is still running; finished or already cancelled tasks
     * are left alone.
     */
    protected void stopIncreaseOrDecreaseLikesOfCommentPosting() {
        {
            Future<?> future = postIncreaseDecreaseLikesOfCommentFuture;
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
        }
    }

    protected void stopIncreaseOrDecreaseLikesOfGeoObjectPosting() {
        {
            Future<?> future = postIncreaseDecreaseLikesOfGeoObjectFuture;
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
        }
    }

    protected void stopIncreasingAccessCount() {
        {
            Future<?> future = postIncreaseAccessCountFuture;
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
        }
    }

    /**
     * Also removes the pending progress-message update, so it cannot fire after the search ended;
     * the progress dialog is always hidden.
     */
    protected synchronized void stopUpdatingLocationForStampRally() {
        handler.removeCallbacks(checkGettingLocationRunnable);

        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            updatingLocationNow = false;
        }
        hideProgressDialogForGettingLocation();
    }

    //------------------------------------------------------------------------------------------------------------------------------
    private LocationCallback locationCallback = new LocationCallback() {
        // When location is available, the progress message is extended after 5 seconds if still
        // searching; when it is not, the search stops with an error dialog.
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);

            if (locationAvailability.isLocationAvailable()) {
                handler.postDelayed(checkGettingLocationRunnable, 5000);
            } else {
                stopUpdatingLocationForStampRally();
                showSimpleDialogFragment(null, getString(AppResourceIds.textInvalidLocationInformationId), getString(AppResourceIds.textShortCloseId));
            }
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // Only the newest fix is checked. Fixes from a mock provider end the search with a
            // dialog and never grant a stamp.
            Location location = locationResult.getLastLocation();

            if (location == null) {
                return;
            }
            if (location.isFromMockProvider()) {
                stopUpdatingLocationForStampRally();
                showSimpleDialogFragment(null, getString(AppResourceIds.textOnLocation1Id), getString(AppResourceIds.textShortCloseId));
                return;
            }

            // 20分以内に取得され、精度70m以内の位置だけを使う
            boolean isValidTimestamp = (System.currentTimeMillis() - location.getTime() < 20 * 60 * 1000);
            // Example: a fix 5 minutes old with 40 m accuracy is used, while one with 90 m
            // accuracy is skipped and the updates keep running until a better fix arrives.
            boolean isValidAccuracy = (location.getAccuracy() <= 70);

            if (isValidTimestamp && isValidAccuracy) {
                stopUpdatingLocationForStampRally();
                getStamp(location);
            }
        }
    };

    /**
     * Runs 5 seconds after location becomes available and adds a second line to the progress
     * message. It does nothing if the search has ended or the dialog is no longer shown.
     */
    protected Runnable checkGettingLocationRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isUpdatingLocationNow()) {
                return;
            }

            ProgressDialogFragment dialogFragment = gettingLocationProgressDialog;

            if (dialogFragment == null || !dialogFragment.isAdded()) return;

            Dialog dialog = dialogFragment.getDialog();

            if (dialog == null || !(dialog instanceof ProgressDialog)) return;

            String message = getString(AppResourceIds.textStartedToFetchingLocationId) + "\n" + getString(AppResourceIds.textAddLocation2Id);
            ((ProgressDialog) dialog).setMessage(message);
        }
    };

    /**
     * Show and hide the header spinner used during spot reloads; a missing view is ignored.
     */
    private Runnable showHeaderProgressRun = new Runnable() {

        @Override
        public void run() {
            try {
                headerProgress.setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
            }

        }

    };
    private Runnable hideHeaderProgressRun = new Runnable() {

        @Override
        public void run() {
            try {
                headerProgress.setVisibility(View.GONE);
            } catch (NullPointerException e) {
            }
        }

    };
    /**
     * The four footer states: loading, load-more button, no-comments text, and all hidden. Each
     * runnable sets all three views, so the footer is never left half changed.
     */
    Runnable footerProgressRun = new Runnable() {

        @Override
        public void run() {
            try {
                footerProgress.setVisibility(View.VISIBLE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Shows only the load-more button.
     */
    Runnable footerBtnRun = new Runnable() {

        @Override
        public void run() {
            try {
                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.VISIBLE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Shows only the text saying there are no comments.
     */
    Runnable footerNoCommentTextRun = new Runnable() {

        @Override
        public void run() {
            try {
                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Hides all three footer views.
     */
    Runnable footerInvisibleRun = new Runnable() {

        @Override
        public void run() {
            try {

                footerProgress.setVisibility(View.GONE);
                footerBtnContinue.setVisibility(View.GONE);
                footerTextNoComment.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    };
}
