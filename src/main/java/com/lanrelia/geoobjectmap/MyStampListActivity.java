/*
 * Shows the saved stamps from the local database in a list, with a rectangle ad in the list
 * footer, and refreshes each stamp from the server before opening a details screen that the
 * subclass chooses. A tap queues startDownloadingAndShowingGeoObject on a single background
 * thread. That task shows a progress dialog, fetches the object through getOneGeoObject and the
 * subclass parser analyzeGeoObjectXML, rewrites the stored stamp if it no longer matches, then
 * opens the info screen on the UI thread. A long press opens a yes/no dialog, and Yes deletes that
 * stamp. An edit reported back by the info screen is kept across recreation, passed on as this
 * activity's result, and triggers a silent refresh of every stamp stored under that object.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.xmlpull.v1.XmlPullParserException;

public abstract class MyStampListActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener, YesNoDialogFragment.YesNoDialogListener {
   /**
    * Stays null unless the EULA was agreed when onCreate ran, and onResume logs screen views only
    * while it is set.
    */
   protected FirebaseAnalytics mFirebaseAnalytics = null;


   protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT = "tag_progress_dialog_for_downloading_geo_object";
   protected static final String TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP = "tag_yes_no_dialog_for_removing_stamp";

   protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
   protected static final String STATE_KEY_AD_NAME = "ad_name";
   protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
   protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";

   /**
    * A single-thread executor, so downloads run one at a time in the order they were queued.
    * onDestroy calls shutdownNow on it, which interrupts any task that is running.
    */
   private ExecutorService httpExecutor;
   /**
    * The endpoint getOneGeoObject posts to, read from StoragePaths.getDataPath in onCreate.
    */
   private String SERVER_URL;

   /**
    * footerView holds the ad container. It must be inflated before setRectangleAd or clearAllAds
    * touch it.
    */
   ListView listViewStamps; ViewGroup footerView;
   boolean isMaskAsFavorites = false; //// true = the list is shown as favorite spots
   private boolean isAdsDisableMode = true; //// true = ads are hidden

   protected abstract Intent getIntentToShowInfoActivity();
   /**
    * Holds only the most recently queued task, since each call to
    * startDownloadingAndShowingGeoObject overwrites it. Cancelling the dialog can therefore only
    * stop that newest task.
    */
   private Future<?> downloadAndShowGeoObjectFuture;
   protected ProgressDialogFragment progressDialogForDownloadingGeoObject;
   /**
    * Saved in onSaveInstanceState so that a recreated instance can set the OK result again.
    */
   private boolean isGeoInfoEdited;

   private ToastPresenter uiToast;
   /**
    * These ad settings come from the launch intent or from saved state, and are forwarded
    * unchanged to the info screen.
    */
   private String currentAdName;
   private int currentInterstitialTrigger;
   private int currentInterstitialInterval;

   /**
    * Fills the subclass-supplied intent with the object and the ad settings, then starts it with
    * request code 101. onActivityResult does not check that code; it only looks at the
    * is_geo_edited extra.
    */
   private void showInfoActivity(MapItemData geoObject) {
      if (geoObject == null) { return; }

      Intent intent = getIntentToShowInfoActivity();
      intent.putExtra("geo_info", geoObject.toSerializable());

      intent.putExtra("ad_name", currentAdName);
      intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
      intent.putExtra("interstitial_interval", currentInterstitialInterval);

      startActivityForResult(intent, 101);
   }

   /**
    * Called on the UI thread when the disable-ads broadcast turns ads off.
    */
   public void clearAllAds() {
      RelativeLayout adContainerLayout = (RelativeLayout) footerView.findViewById(ViewIds.AD_CONTAINER);
      adContainerLayout.removeAllViews();
   }

   /**
    * Runs on the executor thread. It posts a multipart request for one object by its coordinate id
    * and hands the response stream to the subclass parser. Interrupt checks before the request and
    * after the response arrives let a cancelled task stop with InterruptedException. The finally
    * block closes the stream and disconnects on every exit, and swallows errors from those calls
    * so they cannot hide the real outcome.
    */
   protected MapItemData getOneGeoObject(String title) throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.ServerErrorException {
      if (Thread.interrupted()) { throw new InterruptedException(); }

      InputStream responseInputStream = null;
      HttpURLConnection httpConnection = null;
      try {
         Map<String, String> paramMap = new HashMap<>();
         paramMap.put("cmd", "get_just_one_object");
         paramMap.put("coodinate_id", title);
         paramMap.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

         httpConnection = new MultipartUploader().upload(SERVER_URL, paramMap);

         responseInputStream = httpConnection.getInputStream();

         if (Thread.interrupted()) { throw new InterruptedException(); }

         return analyzeGeoObjectXML(responseInputStream);

      } finally {
         if (responseInputStream != null) {
            try { responseInputStream.close(); }
            catch (Exception ignored) {}
         }
         if (httpConnection != null) {
            try { httpConnection.disconnect(); }
            catch (Exception ignored) {}
         }
      }
   }

   /**
    * This is the subclass hook that turns the server XML into one object. If it returns null,
    * startDownloadingAndShowingGeoObject turns that into an IOException.
    */
   protected abstract MapItemData analyzeGeoObjectXML(InputStream inputStream) throws XmlPullParserException, InterruptedException, PostFailures.ServerErrorException;

   /**
    * Called from the download task's finally block on the executor thread, so the removal is
    * posted to the UI thread. commitAllowingStateLoss keeps the commit from throwing after the
    * activity has saved its state. Any other tag is ignored.
    */
   protected void hideProgressDialog(final String tag) {
      this.runOnUiThread(new Runnable() {
         public void run() {
            switch(tag) {
               case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT: {
                  if (progressDialogForDownloadingGeoObject != null) {
                     getSupportFragmentManager().beginTransaction().remove(progressDialogForDownloadingGeoObject).commitAllowingStateLoss();
                  }
                  break;
               }
            }
         }
      });
   }

   /**
    * Only the is_geo_edited extra matters here. When it is true, the edit is recorded and passed
    * on as this activity's result, and the list is re-queried. Then each stamp found for the
    * returned object is downloaded again silently, so its row picks up the server's name,
    * description and photo.
    */
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      boolean isGeoEdited = intent != null && intent.getBooleanExtra("is_geo_edited", false);
      if (isGeoEdited) {
         isGeoInfoEdited = true;
         setGeoInfoEditedActivityResult(true);
         reloadStampListView();
         Serializable geoInfo = intent.getSerializableExtra("geo_info");
         if (geoInfo != null && geoInfo instanceof MapItemData.SerializableMapItemData) {
            MapItemData.SerializableMapItemData geoObject = (MapItemData.SerializableMapItemData) geoInfo;
            // The returned object's name field is the key used to find matching stored stamps.
            List<ThreadKeyMatcher> foundStampList = GeoDatabaseHelper.getInstance(getApplicationContext()).getStampsByCoordinate(geoObject.name);

            for (ThreadKeyMatcher stampInfo : foundStampList) {
               // Passing true refreshes only the stored stamp and does not reopen the info screen.
               // Several matches queue up on the single thread and run one after another.
               startDownloadingAndShowingGeoObject(stampInfo, true);
            }
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override protected void onCreate(@Nullable final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(LayoutIds.STAMP_LIST);

      isMaskAsFavorites = ((BaseMapApplication)this.getApplication()).isStampRallyMaskedAsFavorites();

      isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isDisableAdsOptionEnabled();

      // On a fresh start the ad settings are read from the launch intent. After recreation, they
      // and the edit flag come from the saved bundle. The OK result is set again so the caller
      // still receives it from the new instance.
      if (savedInstanceState == null) {
         isGeoInfoEdited = false;

         Intent currentIntent = getIntent();
         if(currentIntent!=null) {
            currentAdName = currentIntent.getStringExtra("ad_name");
            currentInterstitialTrigger = currentIntent.getIntExtra("interstitial_trigger", 0);
            // The trigger defaults to 0 and the interval to 4 when the extras are missing. With no
            // intent at all, the name stays null and both numbers stay 0.
            currentInterstitialInterval = currentIntent.getIntExtra("interstitial_interval", 4);
         }

      } else {
         isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
         if (isGeoInfoEdited) { setGeoInfoEditedActivityResult(true); }

         currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
         currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
         currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
      }

      httpExecutor = Executors.newSingleThreadExecutor();
      uiToast = new ToastPresenter(this);

      SERVER_URL = StoragePaths.getDataPath(this);

      // One dialog instance is created here and reused for every download. The show and hide
      // methods add and remove this same fragment.
      progressDialogForDownloadingGeoObject = ProgressDialogFragment.newInstance(this, getString(AppResourceIds.downloadingGeoObjectTitle), getString(AppResourceIds.downloadingGeoObjectMessage));

      listViewStamps = (ListView) findViewById(ViewIds.STAMP_LIST);
      LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      footerView = (ViewGroup) layoutInflater.inflate(LayoutIds.STAMP_LIST_FOOTER, null);

      //// The footer is added before the adapter is set.
      listViewStamps.addFooterView(footerView, null, false);
      // Runs after inflation because setRectangleAd reads the container from footerView.
      setRectangleAd(currentAdName);
      StampListAdapter stampListAdapter = new StampListAdapter(this);
      listViewStamps.setAdapter(stampListAdapter);

      // A row's position maps straight to its cursor row, because there are no header views and
      // the footer was added as not selectable.
      listViewStamps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Once a footer is added, ListView wraps the adapter, so the real StampListAdapter has
            // to be unwrapped through WrapperListAdapter.
            StampListAdapter adapter = ((StampListAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter());

            ThreadKeyMatcher stampInfo = adapter.getItem(position);

            startDownloadingAndShowingGeoObject(stampInfo, false);
         }
      });

      listViewStamps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
         public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            StampListAdapter adapter = ((StampListAdapter) ((WrapperListAdapter) parent.getAdapter()).getWrappedAdapter());

            ThreadKeyMatcher stampInfo = adapter.getItem(position);

            showRemoveStampConfirmationDialog(stampInfo);
            // Returning true consumes the long press, so no normal click follows it.
            return true;
         }
      });

      startFirebaseAnalyticsOnThisActivity();

      //// Listen for changes of the disable-ads option made in other activities.
      LocalBroadcastManager.getInstance(this).registerReceiver(disableAdsOptionStateReceiver, new IntentFilter("disable_ads_option_state_announce"));

   }

   /**
    * Unregisters the receiver, interrupts any running download and releases the adapter, which
    * closes its cursor. Clearing listViewStamps turns later reloadStampListView calls into no-ops.
    */
   @Override protected void onDestroy() {
      super.onDestroy();

      LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);

      httpExecutor.shutdownNow();

      StampListAdapter stampListAdapter = (StampListAdapter) ((WrapperListAdapter) listViewStamps.getAdapter()).getWrappedAdapter();
      stampListAdapter.release();

      listViewStamps.setAdapter(null);
      listViewStamps = null;
   }

   @Override protected void onPause() {
      super.onPause();
   }

   /**
    * Cancelling interrupts the current download. That task then leaves through its
    * InterruptedException branch with no toast, and its finally block still removes the dialog.
    */
   @Override public void onProgressCancel(String tag) {
      switch(tag) {
         case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT: {
            Future<?> future = downloadAndShowGeoObjectFuture;
            if (future != null) {
               if (!future.isDone() && !downloadAndShowGeoObjectFuture.isCancelled()) {
                  downloadAndShowGeoObjectFuture.cancel(true);
               }
            }
            break;
         }
         default : {
            break;
         }
      }
   }

   @Override protected void onResume() {
      super.onResume();

      if(((BaseMapApplication)getApplication()).isEulaAgreed()) {
         if(mFirebaseAnalytics!=null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, (isMaskAsFavorites ? "Favorite_Spot_List_Screen" : "Stamp_List_Screen"));
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
         }
      }

      // Refreshed on every resume so that changes made on other screens show up in the total.
      refreshNumberOfStampsText();
   }

   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
      outState.putString(STATE_KEY_AD_NAME, currentAdName);
      outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
      outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
   }

   @Override
   public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag) {

   }

   /**
    * The stamp id travels as the dialog's baggage. Anything other than a Long produces an error
    * toast instead of a delete.
    */
   @Override
   public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag) {
      if (TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP.equals(tag)) {
         Serializable stampIdObject = dialog.getBaggage();
         if (stampIdObject != null && stampIdObject instanceof Long) {
            removeStamp((Long) stampIdObject);
         } else {
            uiToast.showToast(AppResourceIds.unexpectedError, Toast.LENGTH_SHORT);
         }
      }
   }

   protected void refreshNumberOfStampsText() {
      GeoDatabaseHelper databaseHelper = GeoDatabaseHelper.getInstance(getApplicationContext());
      TextView counterText = (TextView) findViewById(ViewIds.NUMBER_OF_STAMPS);
      if(counterText!=null) {
         // Both modes show the same getStampCount value; only the format string changes.
         counterText.setText( isMaskAsFavorites ? getString(AppResourceIds.numberOfFavoritesFormat, databaseHelper.getStampCount()) : getString(AppResourceIds.numberOfStampsFormat, databaseHelper.getStampCount()));
      }
   }

   /**
    * StampListAdapter.notifyDataSetChanged re-queries the database, so calling this is how
    * database changes reach the list. It must run on the UI thread, which is why background code
    * posts it.
    */
   protected void reloadStampListView() {
      ListView availableListView = listViewStamps;
      if (availableListView != null) {
         ListAdapter listAdapter = ((WrapperListAdapter) availableListView.getAdapter()).getWrappedAdapter();
         if (listAdapter != null && listAdapter instanceof ArrayAdapter) {
            ArrayAdapter stampListAdapter = (ArrayAdapter) listAdapter;
            stampListAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Deletes the row, re-queries the list, updates the count, and marks the result as edited so
    * the caller learns of the change.
    */
   protected void removeStamp(long stampId) {
      GeoDatabaseHelper databaseHelper = GeoDatabaseHelper.getInstance(getApplicationContext());

      databaseHelper.deleteStamp(stampId);
      reloadStampListView();

      refreshNumberOfStampsText();

      setGeoInfoEditedActivityResult(true);
   }

   /**
    * Replaces this activity's result with RESULT_OK and an is_geo_edited extra.
    */
   protected void setGeoInfoEditedActivityResult(boolean isGeoInfoEdited) {
      Intent resultIntent = new Intent();
      resultIntent.putExtra("is_geo_edited", isGeoInfoEdited);

      setResult(RESULT_OK, resultIntent);

      this.isGeoInfoEdited = true;
   }
   
   
   /**
    * Clears the container first, so nothing is left behind when ads are disabled or the network
    * changes. With ads on, admob and any unlisted or null name get a standard banner, while the
    * three named networks leave the footer empty. Matching ignores case, so "AdMob" takes the
    * admob branch.
    */
   public void setRectangleAd(String adName) {
      RelativeLayout adContainerLayout = footerView.findViewById(ViewIds.AD_CONTAINER);

      adContainerLayout.removeAllViews();

      if (isAdsDisableMode) { return; }

      RectAdConfig contentAdConfig = new MediumRectAdConfig();
      if ("adgeneration".equalsIgnoreCase(adName)) {
         //// No rectangle ad is loaded for this network.

      } else if("nend".equalsIgnoreCase(adName)) {
         //// No rectangle ad is loaded for this network.

      } else if("i-mobile".equalsIgnoreCase(adName)) {
         //// No rectangle ad is loaded for this network.

      } else if("admob".equalsIgnoreCase(adName)) {
         contentAdConfig.showStandardBanner(this, adContainerLayout);

      } else {

         contentAdConfig.showStandardBanner(this, adContainerLayout);
      }

   }

   /**
    * Posted to the UI thread because the download task calls this first, from the executor thread.
    * Any other tag is ignored.
    */
   protected void showProgressDialog(final String tag) {
      this.runOnUiThread(new Runnable() {
         public void run() {
            switch(tag) {
               case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT: {
                  if (progressDialogForDownloadingGeoObject != null) {
                     getSupportFragmentManager().beginTransaction().add(progressDialogForDownloadingGeoObject, tag).commitAllowingStateLoss();
                  }
                  break;
               }
            }
         }
      });
   }

   /**
    * The stamp id is passed as baggage so that onYesNoDialogYes knows which row to delete once the
    * user confirms.
    */
   protected void showRemoveStampConfirmationDialog(ThreadKeyMatcher stampInfo) {
      String message;
      message = isMaskAsFavorites ? getString(AppResourceIds.removeFavoriteConfirmation) : getString(AppResourceIds.removeStampConfirmation);

      YesNoDialogFragment dialog = new YesNoDialogFragment(null, message, stampInfo.id, this);
      getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP).commitAllowingStateLoss();

   }

   /**
    * Queues one task on the HTTP thread. The task shows the dialog, fetches the object, updates
    * the stored stamp if the server copy differs, then opens the info screen unless the flag is
    * true. Every exit path, including cancellation, hides the dialog in the finally block.
    */
   protected void startDownloadingAndShowingGeoObject(final ThreadKeyMatcher stampInfo, final boolean performSilentlyEvenIfRevisionIsNotAffecting) {
      downloadAndShowGeoObjectFuture = httpExecutor.submit(new Runnable() {
         public void run() {
            try {
               showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);

               if (Thread.interrupted()) { throw new InterruptedException(); }

               final MapItemData geoObject = getOneGeoObject(stampInfo.coordinateId);
               if (geoObject == null) { throw new IOException(); }

               // On a mismatch, the stamp's name, description and last photo URL are rewritten.
               // The original id and timestamp are kept.
               if (!stampInfo.matches(geoObject.toSerializable())) {
                  GeoDatabaseHelper databaseHelper = GeoDatabaseHelper.getInstance(getApplicationContext());
                  MapItemData.SerializableMapItemData geoInfo = geoObject.toSerializable();
                  databaseHelper.updateStamp(stampInfo.id, geoInfo.name, geoInfo.description, geoInfo.getLastPhotoUrl(), stampInfo.timestamp);

                  // Reloading re-queries the adapter's cursor and notifies the list, so it is
                  // posted to the UI thread.
                  runOnUiThread(new Runnable() {
                     public void run() {
                        reloadStampListView();
                     }
                  });
               }

               // This second check lets a cancel that arrives during parsing or the database
               // update skip opening the info screen.
               if (Thread.interrupted()) { throw new InterruptedException(); }
               if (!performSilentlyEvenIfRevisionIsNotAffecting) {
                  runOnUiThread(new Runnable() {
                     public void run() {
                        showInfoActivity(geoObject);
                     }
                  });
               }

            } catch (final InterruptedException ie) {
               //// Cancelled or shut down; nothing to report.

            } catch (final PostFailures.ServerErrorException sex) {
               // geo_object_not_found gets its own message; every other server error code shares
               // the generic failure toast.
               if ("geo_object_not_found".equals(sex.code)) {
                  uiToast.showToast(AppResourceIds.geoObjectNotFound, Toast.LENGTH_SHORT);
               } else {
                  uiToast.showToast(AppResourceIds.failedToGetGeoObject, Toast.LENGTH_SHORT);
               }
            } catch (final MultipartUploader.UploadException uex) {
               // This branch has to come before the general Exception catch, or upload failures
               // would get the generic message.
               uiToast.showToast(AppResourceIds.connectionFailed, Toast.LENGTH_SHORT);

            } catch (final Exception ex) {
               // Covers everything else, including the IOException raised for a null parse result.
               uiToast.showToast(AppResourceIds.failedToGetGeoObject, Toast.LENGTH_SHORT);

            } finally {
               hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
            }
         }
      });
   }

   /**
    * Ignores messages that lack the action or the flag extra. Turning ads off clears the footer at
    * once. Turning them on only updates the flag; no banner is loaded here.
    */
   private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent message) {
         if (message == null || !"disable_ads_option_state_announce".equals(message.getAction()) || !message.hasExtra("is_disable_ads_option_enabled")) {
            return;
         }

         boolean doDisableAdsAnno = message.getBooleanExtra("is_disable_ads_option_enabled", true);

         isAdsDisableMode = doDisableAdsAnno;
         if (isAdsDisableMode) {
            MyStampListActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  clearAllAds();
               }
            });
         }
      }
   };



   //// Adapter that reads the stamps from a database cursor.
   private static class StampListAdapter extends AsyncImageAdapter {
      private boolean isMaskAsFavorites = false;
      private LayoutInflater inflater;
      /**
       * This cursor is the adapter's real data. getCount and getItem read it directly instead of
       * the empty array passed to super.
       */
      private Cursor cursor;
      private String pictureFolder;
      private DateFormat dateFormat;

      private Cursor queryCursor(Context context) {
         GeoDatabaseHelper databaseHelper = GeoDatabaseHelper.getInstance(context);

         return databaseHelper.getAllStamps();
      }

      /**
       * The Japanese locale gets a fixed Japanese date pattern; every other locale gets its own
       * long date with medium time.
       */
      private StampListAdapter(Activity activity) {
         super(activity, 0, new ThreadKeyMatcher[0]);

         inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
         cursor = this.queryCursor(activity);
         pictureFolder = StoragePaths.getThumbnailCachePath(activity);
         if (Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
            dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
         } else {
            dateFormat = DateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.MEDIUM);
         }
         isMaskAsFavorites = ((BaseMapApplication)activity.getApplication()).isStampRallyMaskedAsFavorites();
      }

      /**
       * After this, getCount returns 0 and getItem returns null, so rows drawn late fall back to
       * the "???" placeholders.
       */
      @Override
      public void release() {
         super.release();
         inflater = null;
         cursor.close();
         cursor = null;
         dateFormat = null;
      }

      /**
       * Moves the shared cursor to pos and reads that row. It returns null once the cursor is
       * closed or has been released.
       */
      @Override
      public ThreadKeyMatcher getItem(int pos) {
         if(cursor!=null && !cursor.isClosed()) {
            cursor.moveToPosition(pos);
            return GeoDatabaseHelper.readStamp(cursor);
         } else {
            return null;
         }
      }

      @Override
      public int getCount() {
         return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
      }

      /**
       * Reads pictureFolder and dateFormat into locals, and draws "???" when the item or either
       * value is missing. In favorites mode the thumbnail is hidden and cleared. Otherwise it
       * shows the cached thumbnail, or a placeholder when there is no image URL.
       */
      @Override public View getView (int position, View convertView, ViewGroup parent) {
         if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.STAMP_LIST_ITEM, parent, false);
         }

         String imagePath = pictureFolder;
         DateFormat df = dateFormat;

         ThreadKeyMatcher stampInfo = getItem(position);
         ImageView thumbnailImageView = (ImageView) convertView.findViewById(ViewIds.STAMP_LIST_ITEM_IMAGE);
         TextView datetimeTextView = (TextView) convertView.findViewById(ViewIds.STAMP_LIST_ITEM_DATETIME);
         TextView titleTextView = (TextView) convertView.findViewById(ViewIds.STAMP_LIST_ITEM_TITLE);

         thumbnailImageView.setVisibility( isMaskAsFavorites ? View.GONE : View.VISIBLE );

         if(stampInfo!=null && imagePath!=null && df!=null) {
            if(isMaskAsFavorites) {
               thumbnailImageView.setImageDrawable(null);

            } else {
               if (stampInfo.lastImageUrl != null) {
                  thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                  // The path is the folder, a slash, then lastImageUrl, so lastImageUrl acts as a
                  // file name inside the thumbnail cache.
                  loadImage(imagePath + "/" + stampInfo.lastImageUrl, thumbnailImageView);

               } else {
                  thumbnailImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                  thumbnailImageView.setImageResource(DrawableIds.PLACEHOLDER);
               }
            }

            // The stored timestamp is read as milliseconds since the epoch.
            datetimeTextView.setText(df.format(new Date(stampInfo.timestamp)));
            titleTextView.setText(stampInfo.name);

         } else {
            thumbnailImageView.setImageDrawable(null);

            datetimeTextView.setText("???");
            titleTextView.setText("???");
         }

         return convertView;
      }
      /**
       * Closes the old cursor and queries every stamp again before notifying, so each data change
       * on this screen goes through a fresh query.
       */
      @Override
      public void notifyDataSetChanged() {
         if(cursor!=null && !cursor.isClosed()) {
            cursor.close();
         }

         cursor = queryCursor(getContext());
         super.notifyDataSetChanged();
      }
   }




   /**
    * Called only from onCreate. If the EULA is agreed later, this activity instance never creates
    * the instance, and onResume logs nothing.
    */
   protected void startFirebaseAnalyticsOnThisActivity() {
      if(((BaseMapApplication)this.getApplication()).isEulaAgreed()) {
         if(mFirebaseAnalytics==null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
         }
      }
   }

}
