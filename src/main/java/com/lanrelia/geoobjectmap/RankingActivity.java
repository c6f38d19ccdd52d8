/*
 * Shows a ranked list of geo objects fetched from the server and opens a detail screen for a
 * tapped entry, leaving XML parsing and the detail intent to subclasses. onCreate builds the list,
 * its adapter, the footer ad and a broadcast receiver, then queues a ranking download on a
 * single-thread executor; the parsed list reaches setRankingListViewData through runOnUiThread.
 * Tapping a row queues a one-object download that swaps the fresh entry into currentGeoObjectList
 * and then starts the detail activity. An edit reported back by the detail screen is kept across
 * recreation and returned as this activity's result, and the executor is shut down in onDestroy.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.xmlpull.v1.XmlPullParserException;

public abstract class RankingActivity extends FragmentActivity
  implements ProgressDialogFragment.OnProgressCancelListener {
  
  //--------------------------------------------------------------------------------------------------------------------
  // PROTECTED CONSTANTS
  //--------------------------------------------------------------------------------------------------------------------
  protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
  /**
   * Saved-state keys; the ad name and interstitial keys use the same strings as the intent extras
   * read in onCreate and written in showInfoActivity.
   */
  protected static final String STATE_KEY_AD_NAME = "ad_name";
  protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
  protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
  
  /**
   * One tag serves both download tasks and the single shared progress dialog fragment;
   * onProgressCancel matches it but cancels only the single-object download.
   */
  protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT = "tag_progress_dialog_for_downloading_geo_object";
  
  //--------------------------------------------------------------------------------------------------------------------
  // PRIVATE VARIABLES
  //--------------------------------------------------------------------------------------------------------------------
  private ExecutorService httpExecutor; // Executor for HTTP connection tasks.
  /**
   * Kept so that starting a new ranking download can cancel one still running.
   */
  private Future<?> downloadRankingOfGeoObjectsFuture;
  /**
   * Read by onProgressCancel to interrupt the single-object download when the user cancels the
   * dialog.
   */
  private Future<?> downloadAndShowGeoObjectFuture;
  private ToastPresenter uiToast; // Toast for internal error display.
  /**
   * Endpoint for both POST requests, filled in onCreate from StoragePaths.
   */
  private String SERVER_URL;
  private SpBannerAdConfig2 adViewSetterForFooter = new SpBannerAdConfig2(); // Ad display module for banner ad at the bottom of the screen
  private String currentAdName; // Name of the selected ad.
  /**
   * The interstitial values are only carried through to the detail activity; a fresh launch
   * defaults them to 0 and 4 when the intent lacks them.
   */
  private int currentInterstitialTrigger;
  private int currentInterstitialInterval;
  /**
   * onCreate replaces this starting value with the stored option before setFooterBannerAd runs, so
   * the footer shows nothing until that state is known.
   */
  private boolean isAdsDisableMode = true; // Flag to indicate whether the ads disable mode for this activity instance.
  private RelativeLayout rlayoutFooterAdParent; // Parent view of the banner ad view at the bottom of the screen
  /**
   * Ignores other actions and intents without the extra, stores the announced state and clears the
   * footer when ads become disabled; turning the option off does not show a banner again here,
   * since setFooterBannerAd is not called.
   */
  private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (!"disable_ads_option_state_announce".equals(action)) return;
        if (!intent.hasExtra("is_disable_ads_option_enabled")) return;
        boolean isEnabled = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
        isAdsDisableMode = isEnabled;
        if (isEnabled) clearBannerAndRectangleAds();
      }
    }
  };
  private boolean isGeoInfoEdited; // Flag to indicate whether geo object information is edited or not.
  
  //--------------------------------------------------------------------------------------------------------------------
  // PROTECTED VARIABLES
  //--------------------------------------------------------------------------------------------------------------------
  protected ListView listView; // ListView of geo objects.
  /**
   * Volatile because the UI thread assigns it while the executor thread reads it in
   * startDownloadingAndShowingGeoObject.
   */
  protected volatile List<MapItemData> currentGeoObjectList; // Currently loaded geo object list.
  /**
   * Created once in onCreate; the same fragment instance is added and removed for each download.
   */
  protected ProgressDialogFragment progressDialogForDownloadingGeoObject; // Progress dialog for geo object download.
  protected FirebaseAnalytics mFirebaseAnalytics = null; // Firebase analytics object.
  
  //--------------------------------------------------------------------------------------------------------------------
  // STATIC CLASSES
  //--------------------------------------------------------------------------------------------------------------------
  // Adapter of geo objects for ListView
  private static class GeoObjectListAdapter extends AsyncImageAdapter {
    
    private LayoutInflater layoutInflater;
    /**
     * Taken from the thumbnail cache path; a row's image path is this base plus "/" plus the
     * item's last photo name, for example "<base>/a.jpg".
     */
    private String imageBaseUrl; // Base URL path of geo object image files on the storage.
    
    @Override
    public void release() {
      super.release();
      layoutInflater = null;
    }
    
    /**
     * Reuses convertView when given and inflates the item layout only otherwise. The rank label is
     * position + 1, so the first row reads 1 and only that row shows the crown. Every branch sets
     * all five views, so a recycled row never keeps the previous item's text or photo; a null item
     * or base path gives "???" placeholders and an empty photo.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View retView = convertView;
      if (retView == null) {
        retView = layoutInflater.inflate(LayoutIds2.itemGeoObject, parent, false);
      }
      
      MapItemData infoObj = (MapItemData) getItem(position);
      TextView rankingView = (TextView) retView.findViewById(ViewIds.rankingPositionText);
      ImageView crownView = (ImageView) retView.findViewById(ViewIds.crownImage);
      ImageView photoView = (ImageView) retView.findViewById(ViewIds.photoImage);
      TextView phoneNumberView = (TextView) retView.findViewById(ViewIds.phoneNumberText);
      TextView informationView = (TextView) retView.findViewById(ViewIds.informationText);
      
      if (infoObj != null && imageBaseUrl != null) {
        rankingView.setText(getContext().getResources().getString(StringIds.rankingPositionFormat, position + 1));
        crownView.setVisibility((position + 1 == 1) ? View.VISIBLE : View.GONE);
        // Set geo object photo
        String photoUrl = infoObj.toSerializable().getLastPhotoUrl();
        // Without a photo name the stock no-photo image is centred unscaled inside the view; real
        // photos are cropped to fill it.
        if (photoUrl != null) {
          photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          loadImage(imageBaseUrl + "/" + photoUrl, photoView);
        } else {
          // Show "Not Photo" image
          photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          photoView.setImageResource(DrawableIds.noPhoto);
        }
        informationView.setText(infoObj.description);
        phoneNumberView.setText(infoObj.phoneNumber);
      } else {
        rankingView.setText("???");
        crownView.setVisibility(View.GONE);
        photoView.setImageDrawable(null);
        phoneNumberView.setText("???");
        informationView.setText("???");
      }
      
      return retView;
    }
    
    /**
     * onCreate passes an empty list, which setRankingListViewData fills once the ranking arrives.
     */
    private GeoObjectListAdapter(Activity activity, List<MapItemData> itemList) {
      super(activity, 0, itemList);
      layoutInflater = (LayoutInflater) activity.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      imageBaseUrl = StoragePaths.getThumbnailCachePath(activity);
    }
    
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // OVERRIDING PROTECTED/PUBLIC METHODS OF SUPERCLASS
  //--------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds2.rankingActivity);
    setTitle(StringIds.rankingScreenTitle);
    isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isDisableAdsOptionEnabled();
    // A fresh launch reads the ad settings from the intent; a recreation restores them and the
    // edited flag from the saved bundle instead.
    if (savedInstanceState == null) {
      isGeoInfoEdited = false;
      Intent currentIntent = getIntent();
      if (currentIntent != null) {
        currentAdName = currentIntent.getStringExtra("ad_name");
        currentInterstitialTrigger = currentIntent.getIntExtra("interstitial_trigger", 0); 
        currentInterstitialInterval = currentIntent.getIntExtra("interstitial_interval", 4);
      }
    } else {
      if (savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED)) {
        isGeoInfoEdited = true;
        // The result is set again because the recreated instance does not carry the result set on
        // the old one, and the caller must still learn of the edit.
        setGeoInfoEditedActivityResult(true);
      } else isGeoInfoEdited = false;
      currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
      currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
      currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
    }
    // With one thread, the ranking download and any single-object download run one after another,
    // never at the same time.
    httpExecutor = Executors.newSingleThreadExecutor(); // background Executor for HTTP connections.
    uiToast = new ToastPresenter(this);
    SERVER_URL = StoragePaths.getDataPath(this);
    progressDialogForDownloadingGeoObject = ProgressDialogFragment.newInstance(this,
        getString(StringIds.downloadingProgressTitle), getString(StringIds.downloadingProgressMessage));
    // Set up geo object list view.
    listView = (ListView) findViewById(ViewIds.rankingListView);
    // A row's name is used as the coordinate ID; the download opens the detail screen afterwards
    // because downloadOnly is false.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Download the latest information of this geo object and show it.
        GeoObjectListAdapter adapter = (GeoObjectListAdapter) parent.getAdapter();
        MapItemData infoObj = (MapItemData) adapter.getItem(position);
        String itemName = infoObj.name;
        startDownloadingAndShowingGeoObject(itemName, false);
      }
      
    });
    // An empty adapter exists before any download, so setRankingListViewData and the click handler
    // always find a GeoObjectListAdapter.
    listView.setAdapter(new GeoObjectListAdapter(this, new ArrayList<MapItemData>()));
    // Set banner ad at the bottom of the screen.
    rlayoutFooterAdParent = (RelativeLayout) findViewById(ViewIds.footerAdParentLayout);
    // Must follow the lookup above: setFooterBannerAd calls removeAllViews on that layout without
    // a null check.
    setFooterBannerAd(currentAdName);
    // Unregistered in onDestroy, matching this registration.
    LocalBroadcastManager.getInstance(this).registerReceiver(
        disableAdsOptionStateReceiver,
        new IntentFilter("disable_ads_option_state_announce")
      );
    // Queued after the list and adapter exist, since its result is applied to them on the UI
    // thread.
    startDownloadingRankingOfGeoObjects();
    startFirebaseAnalyticsOnThisActivity();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The screen-view event is logged only when the EULA is agreed and
    // startFirebaseAnalyticsOnThisActivity has created the analytics object.
    if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
      if (mFirebaseAnalytics != null) {
        Bundle eventParams = new Bundle();
        eventParams.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Spot_Ranking_Screen");
        eventParams.putString(FirebaseAnalytics.Param.SCREEN_CLASS, RankingActivity.this.getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, eventParams);
      }
    }
  }
  
  /**
   * requestCode is not checked; any result whose data has is_geo_edited set to true marks the
   * edit, refreshes the rows and, when a serialized geo object comes back, re-downloads it with
   * downloadOnly true so the list updates without reopening the detail screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (data != null) {
      if (data.getBooleanExtra("is_geo_edited", false)) {
        isGeoInfoEdited = true;
        setGeoInfoEditedActivityResult(true);
        reloadGeoObjectsListView(); // Reload geo object information list.
        Serializable serializableGeoInfo = data.getSerializableExtra("geo_info");
        if (serializableGeoInfo != null && serializableGeoInfo instanceof MapItemData.SerializableMapItemData) {
          MapItemData.SerializableMapItemData serializableMapItemData = (MapItemData.SerializableMapItemData) serializableGeoInfo;
          // Try to download the latest geo object information.
          startDownloadingAndShowingGeoObject(serializableMapItemData.name, true);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These four values are the ones onCreate reads back when savedInstanceState is not null.
    outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
    outState.putString(STATE_KEY_AD_NAME, currentAdName);
    outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
    outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts a running task, whose interrupt checks then stop it; the fields
    // nulled below make a task that still gets through skip the list update.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);
    httpExecutor.shutdownNow();
    // Release allocated resources.
    ((GeoObjectListAdapter) listView.getAdapter()).release();
    listView.setAdapter(null);
    listView = null;
    currentGeoObjectList = null;
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // OVERRIDING METHODS OF ANDROID INTERFACES
  //--------------------------------------------------------------------------------------------------------------------
  // Cancel trial for geo object information download.
  @Override
  public void onProgressCancel(String tag) {
    // Unknown tags fall through the switch and cancel nothing.
    switch (tag) {
    case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
      Future<?> currentFuture = downloadAndShowGeoObjectFuture;
      // Cancels only a task that is still pending or running; cancel(true) interrupts it, and the
      // task's finally block hides the dialog.
      if (currentFuture != null && (!currentFuture.isDone() && !currentFuture.isCancelled()))
        currentFuture.cancel(true);
      break;
    }
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // ABSTRACT PROTECTED METHODS
  //--------------------------------------------------------------------------------------------------------------------
  protected abstract Intent getIntentToShowInfoActivity();
  /**
   * Parses the one-object reply; a null return makes the caller treat the download as failed.
   */
  protected abstract MapItemData analyzeJustOneGeoObjectXML(InputStream xmlStream)
  throws XmlPullParserException, InterruptedException, PostFailures.ServerErrorException;
  /**
   * Parses the ranking reply into the list shown in rank order, first element ranked 1.
   */
  protected abstract List<MapItemData> analyzeGeoObjectsXML(InputStream xmlStream)
  throws XmlPullParserException, InterruptedException, PostFailures.ServerErrorException, PostFailures.GeoObjectParseException;
  
  //--------------------------------------------------------------------------------------------------------------------
  // PRIVATE METHODS
  //--------------------------------------------------------------------------------------------------------------------
  private void showInfoActivity(MapItemData infoObj) {
    // Request code 101 is not checked when the result comes back in onActivityResult.
    if (infoObj != null) {
      Intent intent = getIntentToShowInfoActivity();
      intent.putExtra("geo_info", infoObj.toSerializable());
      intent.putExtra("ad_name", currentAdName);
      intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
      intent.putExtra("interstitial_interval", currentInterstitialInterval);
      startActivityForResult(intent, 101);
    }
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // PROTECTED METHODS
  //--------------------------------------------------------------------------------------------------------------------
  protected void startFirebaseAnalyticsOnThisActivity() {
    // Firebase analytics is disabled upon EULA disagreement.
    if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
      // Initialize Firebase analytics if it has not been initialized.
      if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
  }
  
  public void clearBannerAndRectangleAds() {
    // Null-checked because the receiver can fire before onCreate assigns the layout.
    if (rlayoutFooterAdParent != null) rlayoutFooterAdParent.removeAllViews();
  }
  
  /**
   * Signals RESULT_OK with is_geo_edited so the launching screen can tell an object changed; both
   * callers here pass true.
   */
  protected void setGeoInfoEditedActivityResult(boolean isGeoEdited) {
    Intent intent = new Intent();
    intent.putExtra("is_geo_edited", isGeoEdited);
    setResult(Activity.RESULT_OK, intent);
    isGeoInfoEdited = true;
  }
  
  // Show/hide ad view at the bottom of the ranking activity screen.
  public void setFooterBannerAd(String adName) {
    // Clearing first means a repeated call never stacks two banners, and a disabled or unmatched
    // name leaves the footer empty.
    rlayoutFooterAdParent.removeAllViews();
    if (isAdsDisableMode) return;
    // Names are compared ignoring case; only "admob" shows a banner, and any other name, null
    // included, shows none.
    if ("adgeneration".equalsIgnoreCase(adName)) {
      // Ad Generation advertisement is disabled to show here.
      return;
    }
    else if ("nend".equalsIgnoreCase(adName)) {
      // Nend advertisement is disabled to show here.
      return;
    }
    else if ("i-mobile".equalsIgnoreCase(adName)) {
      // I-mobile advertisement is disabled to show here.
      return;
    }
    else if ("admob".equalsIgnoreCase(adName)) {
      adViewSetterForFooter.showStandardBanner(RankingActivity.this, rlayoutFooterAdParent);
      return;
    }
  }

  // Reload ranking list.
  protected void reloadGeoObjectsListView() {
    // Reload list view adapter for update view.
    if (listView == null) return;
    // Only redraws the rows from the adapter's current data; it fetches nothing.
    ListAdapter listViewAdapter = listView.getAdapter();
    if (listViewAdapter != null && listViewAdapter instanceof GeoObjectListAdapter)
      ((GeoObjectListAdapter) listViewAdapter).notifyDataSetChanged();
  }
  
  public void setRankingListViewData(List<MapItemData> geoObjectInfoList) {
    if (listView == null) return;
    ListAdapter listViewAdapter = listView.getAdapter();
    if (listViewAdapter != null && listViewAdapter instanceof GeoObjectListAdapter) {
      GeoObjectListAdapter adapter = (GeoObjectListAdapter) listViewAdapter;
      // A null list leaves the adapter empty but keeps the previous currentGeoObjectList.
      adapter.clear();
      if (geoObjectInfoList != null) {
        currentGeoObjectList = geoObjectInfoList;
        adapter.addAll(geoObjectInfoList);
      }
      adapter.notifyDataSetChanged();
    }
  }
  
  protected void cancelDownloadingRankingOfGeoObjects() {
    // Cancels only a task that is still pending or running.
    if (downloadRankingOfGeoObjectsFuture != null && (!downloadRankingOfGeoObjectsFuture.isDone() &&
        !downloadRankingOfGeoObjectsFuture.isCancelled()))
      downloadRankingOfGeoObjectsFuture.cancel(true);
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // ASYNCHRONIZE TASK METHODS
  //--------------------------------------------------------------------------------------------------------------------
  // Find an object which has specified coordinate ID and download of the information.
  protected MapItemData getOneGeoObject(String coordinateId)
  throws InterruptedException, IOException, IllegalStateException, XmlPullParserException,
  PostFailures.ServerErrorException {
    // Interrupt checks before the request and before parsing let a cancelled task stop without a
    // network round trip or a parse.
    if (Thread.interrupted()) throw new InterruptedException();
    HttpURLConnection urlConnection = null;
    InputStream inputStream = null;
    try {
      Map<String, String> formDataMap = new HashMap<String, String>();
      formDataMap.put("cmd", "get_just_one_object");
      // The form sends the command, the object's coordinate ID under the key "coodinate_id" and
      // the API key built as UTF-8 from EncodedKeyHolder's bytes.
      formDataMap.put("coodinate_id", coordinateId);
      formDataMap.put(
          "app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
      urlConnection = new MultipartUploader().upload(SERVER_URL, formDataMap);
      inputStream = urlConnection.getInputStream();
      if (Thread.interrupted()) throw new InterruptedException();
      return analyzeJustOneGeoObjectXML(inputStream);
    } finally {
      // Errors while closing are swallowed so they cannot replace the parse result or the
      // exception already thrown; disconnect runs even when close fails.
      try {
        if (inputStream != null) inputStream.close();
      } catch (Exception e) {} finally {
        try {
          if (urlConnection != null) urlConnection.disconnect();
        } catch (Exception e) {}
      }
    }
  }
  
  protected List<MapItemData> getRankingOfGeoObjects() throws InterruptedException, IOException,
  IllegalStateException, XmlPullParserException, PostFailures.ServerErrorException, PostFailures.GeoObjectParseException {
    // Same request flow as getOneGeoObject, without the coordinate ID and with the ranking
    // command.
    if (Thread.interrupted()) throw new InterruptedException();
    HttpURLConnection urlConnection = null;
    InputStream inputStream = null;
    try {
      Map<String, String> formDataMap = new HashMap<String, String>();
      formDataMap.put("cmd", "get_ranking_of_geo_objects");
      formDataMap.put(
          "app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
      urlConnection = new MultipartUploader().upload(SERVER_URL, formDataMap);
      inputStream = urlConnection.getInputStream();
      if (Thread.interrupted()) throw new InterruptedException();
      return analyzeGeoObjectsXML(inputStream);
    } finally {
      try {
        if (inputStream != null) inputStream.close();
      } catch (Exception e) {} finally {
        try {
          if (urlConnection != null) urlConnection.disconnect();
        } catch (Exception e) {}
      }
    }
  }
  
  // Download and analyze XML to get geo object information.
  protected void startDownloadingAndShowingGeoObject(String coordinateId, boolean downloadOnly) {
    // Runs on the executor thread; every UI change inside goes through runOnUiThread, either
    // directly or through the dialog helpers.
    downloadAndShowGeoObjectFuture = httpExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
          if (Thread.interrupted()) throw new InterruptedException();
          // Throws InterruptedException when cancelled; that catch shows no toast.
          final MapItemData oneGeoInfoObj = getOneGeoObject(coordinateId);
          // A null parse result is turned into an IOException so it ends in the generic
          // download-failed toast.
          if (oneGeoInfoObj == null) throw new IOException();
          if (Thread.interrupted()) throw new InterruptedException();
          // The field is copied to a local because onDestroy can set it to null on the UI thread
          // during this run.
          ListView currentListView = listView;
          if (currentListView != null) {
            ListAdapter listViewAdapter = currentListView.getAdapter();
            if (listViewAdapter != null && listViewAdapter instanceof GeoObjectListAdapter) {
              List<MapItemData> geoObjectInfoList = currentGeoObjectList;
              if (geoObjectInfoList != null) {
                // Replace geo object information in the list with the newly downloaded one.
                int numberOfItems = geoObjectInfoList.size();
                // -1 means no row matched; the list is then set again unchanged and only the
                // detail screen uses the new object.
                int targetItemPosition = -1;
                // Search for object of update.
                for (int i = 0; i < numberOfItems; ++i) {
                  MapItemData infoObj = geoObjectInfoList.get(i);
                  String infoObjCoordinateId = infoObj.name;
                  if (coordinateId.equals(infoObjCoordinateId)) {
                    targetItemPosition = i;
                    break;
                  }
                }
                final int target = targetItemPosition;
                // The list and the adapter must be changed on the UI thread, which reads them, so
                // both happen through runOnUiThread.
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (target != -1) {
                      // Insert then remove is a net replace. The old entry shifts to
                      // target + 1: [A,B,C] with target 1 becomes [A,B',B,C], then [A,B',C].
                      geoObjectInfoList.add(target, oneGeoInfoObj);
                      geoObjectInfoList.remove(target + 1);
                    }
                    setRankingListViewData(currentGeoObjectList);
                  }
                });
              }
            }
          }
          // With downloadOnly true the list is updated but no detail screen opens, which is how
          // onActivityResult refreshes an edited object.
          if (!downloadOnly) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showInfoActivity(oneGeoInfoObj);
              }
            });
          }
        } catch (InterruptedException e) {
          // Nothing to do
        } catch (PostFailures.ServerErrorException e) {
          // Only the error code "geo_object_not_found" gets its own message; other server errors
          // share the download-failed toast.
          if ("geo_object_not_found".equals(e.errorCode))
            uiToast.showToast(StringIds.geoObjectNotFoundMessage, Toast.LENGTH_SHORT);
          else uiToast.showToast(StringIds.downloadFailedMessage, Toast.LENGTH_SHORT);
        } catch (MultipartUploader.UploadException e) {
          uiToast.showToast(StringIds.connectionFailedMessage, Toast.LENGTH_SHORT);
        } catch (Exception e) {
          uiToast.showToast(StringIds.downloadFailedMessage, Toast.LENGTH_SHORT);
        } finally {
          // Runs on every outcome, interrupt included, so the dialog shown at the start is always
          // removed.
          hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
        }
      }
      
    });
  }
  
  protected void startDownloadingRankingOfGeoObjects() {
    // Because the executor has one thread, the new task starts only after the cancelled one has
    // finished.
    cancelDownloadingRankingOfGeoObjects();
    downloadRankingOfGeoObjectsFuture = httpExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
          if (Thread.interrupted()) throw new InterruptedException();
          // The list goes to the UI thread unchanged; setRankingListViewData stores it as
          // currentGeoObjectList.
          final List<MapItemData> geoObjectList = getRankingOfGeoObjects();
          if (Thread.interrupted()) throw new InterruptedException();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setRankingListViewData(geoObjectList);
            }
          });
        } catch (InterruptedException e) {
          // Nothing to do
        } catch (PostFailures.ServerErrorException e) {
          // Unlike the single-object download, every server error code gets the same toast here.
          uiToast.showToast(StringIds.downloadFailedMessage, Toast.LENGTH_SHORT);
        } catch (MultipartUploader.UploadException e) {
          uiToast.showToast(StringIds.connectionFailedMessage, Toast.LENGTH_SHORT);
        } catch (Exception e) {
          uiToast.showToast(StringIds.downloadFailedMessage, Toast.LENGTH_SHORT);
        } finally {
          hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
        }
      }
      
    });
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // METHODS FOR SHOWING/HIDING PROGRESS DIALOG FOR BACKGROUND PROCESSES
  //--------------------------------------------------------------------------------------------------------------------
  protected void showProgressDialog(final String tag) {
    // Posts to the UI thread because the download tasks call this from the executor thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switch (tag) {
        case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
          if (progressDialogForDownloadingGeoObject != null) {
            // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState,
            // when a normal commit would throw.
            getSupportFragmentManager()
              .beginTransaction()
              .add(progressDialogForDownloadingGeoObject, tag)
              .commitAllowingStateLoss();
          }
          break;
        }
      }
      
    });
  }
  
  protected void hideProgressDialog(final String tag) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switch (tag) {
        case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
          if (progressDialogForDownloadingGeoObject != null) {
            // Removes the same fragment instance that showProgressDialog added.
            getSupportFragmentManager()
              .beginTransaction()
              .remove(progressDialogForDownloadingGeoObject)
              .commitAllowingStateLoss();
          }
          break;
        }
      }
      
    });
  }
  
}
