/*
 * Shows the user's saved favorites as a list read from a local favorites database, with a
 * rectangle ad in the list footer. Tapping a row submits a job to a single-thread executor. The
 * job posts a request for that one object, parses the XML reply, rewrites the stored favorite when
 * the fetched copy differs, and then opens the info screen on the UI thread. A long press asks for
 * confirmation and then deletes the row. The ad name and interstitial settings come in through the
 * launching intent, survive recreation through the saved state, and are passed on to the info
 * screen. Any change or removal sets a result carrying "is_geo_edited", and a local broadcast can
 * switch ads off at runtime.
 */
package com.lannotro.sento_onsen_map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.lanrelia.geoobjectmap.AdLoader;
import com.lanrelia.geoobjectmap.AsyncImageAdapter;
import com.lanrelia.geoobjectmap.DisableAdsOptionStateManager;
import com.lanrelia.geoobjectmap.BaseMapApplication;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PostFailures;
import com.lanrelia.geoobjectmap.ToastPresenter;
import com.lanrelia.geoobjectmap.MultipartUploader;
import com.lanrelia.geoobjectmap.ProgressDialogFragment;
import com.lanrelia.geoobjectmap.StoragePaths;
import com.lanrelia.geoobjectmap.YesNoDialogFragment;
import com.lanrelia.geoobjectmap.EncodedKeyHolder;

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

/**
 * Implements both dialog callbacks so that progress-cancel and yes/no answers come back here and
 * are routed by their tag.
 */
public class FavoriteGeoObjectListActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener, YesNoDialogFragment.YesNoDialogListener
{
    /**
     * These keys serve as saved-state keys and also as intent extra names, both when reading the
     * launching intent and when starting the info screen, so they must stay identical in both
     * places.
     */
    protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
    protected static final String STATE_KEY_AD_NAME = "ad_name";
    protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
    protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
    /**
     * Dialog tags are compared in onProgressCancel, onYesNoDialogYes and the show/hide helpers to
     * decide which dialog an event concerns.
     */
    protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT = "tag_progress_dialog_for_downloading_geo_object";
    protected static final String TAG_YES_NO_DIALOG_FOR_REMOVING_FAVORITE_GEO_OBJECT = "tag_yes_no_dialog_for_removing_favorite_geo_object";

    /**
     * Stays null until the EULA is agreed; onResume skips screen logging while it is null.
     */
    protected FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * A single worker thread means downloads run one at a time in submission order; it is created
     * in onCreate and shut down in onDestroy.
     */
    private ExecutorService httpExecutor;
    /**
     * The endpoint that getOneGeoObject posts its form to, taken from StoragePaths when the
     * activity is created.
     */
    private String SERVER_URL;
    /**
     * Holds the ad container, so it must be inflated before setRectangleAd or clearAllAds runs.
     */
    ViewGroup footerView;
    ListView listView;
    /**
     * Once true it stays true, and it is saved so that a recreated activity can set the edited
     * result again.
     */
    private boolean isGeoInfoEdited;
    private String currentAdName;
    private int currentInterstitialTrigger;
    private int currentInterstitialInterval;
    private ToastPresenter uiToast;
    protected ProgressDialogFragment progressDialogForDownloadingGeoObject;
    /**
     * Only the most recently submitted job is kept, so a progress cancel can interrupt only that
     * one.
     */
    private Future<?> downloadAndShowGeoObjectFuture;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_geo_object_list);
        // Read before setRectangleAd below, because that method returns early when ads are
        // disabled.
        this.isAdsDisableMode = DisableAdsOptionStateManager.getInstance(this).isEnabled();

        // On a fresh start the settings come from the intent, with defaults of trigger 0 and
        // interval 4. If there is no intent, the fields keep their Java defaults (null, 0, 0).
        if(null == savedInstanceState)
        {
            this.isGeoInfoEdited = false;
            Intent parentIntent = getIntent();

            if(null != parentIntent)
            {
                this.currentAdName = parentIntent.getStringExtra(FavoriteGeoObjectListActivity.STATE_KEY_AD_NAME);
                this.currentInterstitialTrigger = parentIntent.getIntExtra(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_TRIGGER, 0);
                this.currentInterstitialInterval = parentIntent.getIntExtra(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_INTERVAL, 4);
            }
        }

        else
        {
            // On recreation the edited result is set again on this new instance so the caller
            // still sees the change.
            this.isGeoInfoEdited = savedInstanceState.getBoolean(FavoriteGeoObjectListActivity.STATE_KEY_IS_GEO_INFO_EDITED);
            if(this.isGeoInfoEdited)
                setGeoInfoEditedActivityResult(true);

            this.currentAdName = savedInstanceState.getString(FavoriteGeoObjectListActivity.STATE_KEY_AD_NAME);
            this.currentInterstitialTrigger = savedInstanceState.getInt(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_TRIGGER);
            this.currentInterstitialInterval = savedInstanceState.getInt(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_INTERVAL);
        }

        this.httpExecutor = Executors.newSingleThreadExecutor();
        this.uiToast = new ToastPresenter(this);
        this.SERVER_URL = StoragePaths.getDataPath(this);

        // One dialog instance is created here and reused for every download; it is added and
        // removed by tag.
        this.progressDialogForDownloadingGeoObject = ProgressDialogFragment.create(this, this.getString(R.string.loading), this.getString(R.string.cancel));

        this.listView = (ListView)this.findViewById(R.id.activity_FavoriteGeoObjectList_ListView_favoriteList);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.footerView = (ViewGroup)inflater.inflate(R.layout.view_list_footer_for_rectangle_ad, null);
        // The footer is added before the adapter is set and is marked unselectable so taps on the
        // ad are not treated as list items. Because a footer is present, the ListView wraps the
        // adapter, which is why the handlers below unwrap it.
        this.listView.addFooterView(this.footerView, null, false);
        this.setRectangleAd(this.currentAdName);

        FavoriteGeoObjectAdapter adapter = new FavoriteGeoObjectAdapter(this);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // No header views exist, so the click position indexes the wrapped adapter
                // directly.
                ListAdapter originalAdapter = ((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter();
                FavoriteGeoObject favorite = ((FavoriteGeoObjectAdapter)originalAdapter).getItem(position);

                // Passing false for silent means the info screen opens once the fetch succeeds.
                FavoriteGeoObjectListActivity.this.startDownloadingAndShowingGeoObject(favorite, false);
            }
        });

        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                ListAdapter originalAdapter = ((WrapperListAdapter)parent.getAdapter()).getWrappedAdapter();
                FavoriteGeoObject favorite = ((FavoriteGeoObjectAdapter)originalAdapter).getItem(position);

                FavoriteGeoObjectListActivity.this.showRemoveFavoriteConfirmationDialog(favorite);

                // Returning true consumes the long press so the normal click handler does not also
                // fire.
                return true;
            }
        });

        this.startFirebaseAnalyticsOnThisActivity();

        // The action string must match the one checked in the receiver; the registration is undone
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.disableAdsOptionStateReceiver, new IntentFilter("disable_ads_option_state_announce"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        BaseMapApplication app = (BaseMapApplication)this.getApplication();
        // Screen views are logged only after the EULA is agreed and analytics has been created in
        // onCreate.
        if(app.isEulaAgreed() && null != this.mFirebaseAnalytics)
        {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Favorite_Spot_List_Screen");
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }

        // Recounted on every resume, because the info screen opened from here can change
        // favorites.
        this.refreshNumberOfFavoriteGeoObjectText();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.disableAdsOptionStateReceiver);

        // shutdownNow interrupts a running download, and the job's Thread.interrupted checks then
        // end it early. The adapter is unwrapped and released next, which closes its cursor, while
        // listView is still set.
        this.httpExecutor.shutdownNow();
        ListAdapter originalAdapter = ((WrapperListAdapter)this.listView.getAdapter()).getWrappedAdapter();
        ((FavoriteGeoObjectAdapter)originalAdapter).release();
        this.listView.setAdapter(null);
        this.listView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FavoriteGeoObjectListActivity.STATE_KEY_IS_GEO_INFO_EDITED, this.isGeoInfoEdited);
        outState.putString(FavoriteGeoObjectListActivity.STATE_KEY_AD_NAME, this.currentAdName);
        outState.putInt(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_TRIGGER, this.currentInterstitialTrigger);
        outState.putInt(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_INTERVAL, this.currentInterstitialInterval);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked, so any returning intent that carries is_geo_edited reloads
        // the list and marks this screen's result as edited.
        if(null != data && data.getBooleanExtra("is_geo_edited", false))
        {
            this.isGeoInfoEdited = true;
            this.setGeoInfoEditedActivityResult(true);
            this.reloadFavoriteGeoObjectsListView();

            // Each favorite found by the returned object's name field is refetched silently, so
            // stored names and photos catch up with the edit without opening another screen.
            Serializable geoInfo = data.getSerializableExtra("geo_info");
            if(null != geoInfo && (geoInfo instanceof MapItemData.SerializableMapItemData))
            {
                FavoriteDatabaseHelper favoriteDatabaseHelper = FavoriteDatabaseHelper.getInstance(this.getApplicationContext());
                for(FavoriteGeoObject favorite: (List<FavoriteGeoObject>)favoriteDatabaseHelper.queryByCoordinateId(((MapItemData.SerializableMapItemData)geoInfo).name))
                    this.startDownloadingAndShowingGeoObject(favorite, true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag)
    {
        if(FavoriteGeoObjectListActivity.TAG_YES_NO_DIALOG_FOR_REMOVING_FAVORITE_GEO_OBJECT.equals(tag))
        {
            // The baggage is the rowId passed in showRemoveFavoriteConfirmationDialog; anything
            // else shows an error toast instead of deleting.
            Serializable obj = dialog.getBaggage();
            if(null != obj && obj instanceof Long)
                this.removeFavoriteGeoObject((Long)obj);

            else
                this.uiToast.showToast(R.string.error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag)
    {}

    @Override
    public void onProgressCancel(String tag)
    {
        switch(tag)
        {
            case FavoriteGeoObjectListActivity.TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                // cancel(true) interrupts the worker, and the job's checks between steps stop it;
                // finished or already cancelled futures are left alone.
                if(null != this.downloadAndShowGeoObjectFuture && !this.downloadAndShowGeoObjectFuture.isDone() && !this.downloadAndShowGeoObjectFuture.isCancelled())
                    this.downloadAndShowGeoObjectFuture.cancel(true);
                break;

            default: break;
        }
    }

    /**
     * Subclasses override this to open a different info screen.
     */
    protected Intent getIntentToShowInfoActivity()
    { return new Intent(this, SentoInfoActivity.class); }

    /**
     * A null object does nothing. The screen is started for a result so that its edits come back
     * through onActivityResult.
     */
    private void showInfoActivity(MapItemData geoObject)
    {
        if(null != geoObject)
        {
            Intent infoActivityIntent = this.getIntentToShowInfoActivity();
            infoActivityIntent.putExtra("geo_info", geoObject.toSerializable());
            infoActivityIntent.putExtra(FavoriteGeoObjectListActivity.STATE_KEY_AD_NAME, this.currentAdName);
            infoActivityIntent.putExtra(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_TRIGGER, this.currentInterstitialTrigger);
            infoActivityIntent.putExtra(FavoriteGeoObjectListActivity.STATE_KEY_INTERSTITIAL_INTERVAL, this.currentInterstitialInterval);

            final int REQUEST_CODE__FOR_INFO_ACTIVITY = 101;
            this.startActivityForResult(infoActivityIntent, REQUEST_CODE__FOR_INFO_ACTIVITY);
        }
    }

    /**
     * The adapter's notifyDataSetChanged is overridden to requery the cursor, so this call rereads
     * the database. It does nothing once onDestroy has cleared listView.
     */
    protected void reloadFavoriteGeoObjectsListView()
    {
        if(null != this.listView)
        {
            ListAdapter originalAdapter = ((WrapperListAdapter)this.listView.getAdapter()).getWrappedAdapter();
            if(null != originalAdapter && originalAdapter instanceof ArrayAdapter)
                ((ArrayAdapter)originalAdapter).notifyDataSetChanged();
        }
    }

    /**
     * Shows the live row count from the database, for example 3 rows fill the formatted string
     * with 3.
     */
    protected void refreshNumberOfFavoriteGeoObjectText()
    {
        FavoriteDatabaseHelper favoriteDatabaseHelper = FavoriteDatabaseHelper.getInstance(this.getApplicationContext());
        TextView favoriteCountTextView = (TextView)this.findViewById(R.id.activity_FavoriteGeoObjectList_TextView_numOfFavorite);
        if(null != favoriteCountTextView)
            favoriteCountTextView.setText(this.getString(R.string.number_of_my_favorites_is_x, favoriteDatabaseHelper.count()));
    }

    /**
     * The intent carries isEdited as given, while the flag kept for saved state is set to true on
     * each call.
     */
    protected void setGeoInfoEditedActivityResult(boolean isEdited)
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("is_geo_edited", isEdited);
        this.setResult(Activity.RESULT_OK, resultIntent);
        this.isGeoInfoEdited = true;
    }

    /**
     * Deletes the row, then requeries the list, updates the count and marks the result so the
     * caller knows favorites changed.
     */
    protected void removeFavoriteGeoObject(long rowId)
    {
        FavoriteDatabaseHelper favoriteDatabaseHelper = FavoriteDatabaseHelper.getInstance(this.getApplicationContext());
        favoriteDatabaseHelper.deleteById(rowId);
        this.reloadFavoriteGeoObjectsListView();
        this.refreshNumberOfFavoriteGeoObjectText();
        this.setGeoInfoEditedActivityResult(true);
    }

    protected void showRemoveFavoriteConfirmationDialog(final FavoriteGeoObject favorite)
    {
        // The rowId travels as baggage and comes back through onYesNoDialogYes.
        // commitAllowingStateLoss avoids an exception if state has already been saved.
        YesNoDialogFragment newFragment = new YesNoDialogFragment(null, this.getString(R.string.confirmation_of_removing_favorite_spot), favorite.rowId, FavoriteGeoObjectListActivity.this);
        this.getSupportFragmentManager().beginTransaction().add(newFragment, FavoriteGeoObjectListActivity.TAG_YES_NO_DIALOG_FOR_REMOVING_FAVORITE_GEO_OBJECT).commitAllowingStateLoss();
    }

    /**
     * Called from the worker thread, so the fragment transaction is posted to the UI thread.
     */
    protected void showProgressDialog(String tag)
    {
        final String theTag = tag;

        this.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch(theTag)
                        {
                            case FavoriteGeoObjectListActivity.TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                                if(null != FavoriteGeoObjectListActivity.this.progressDialogForDownloadingGeoObject)
                                    FavoriteGeoObjectListActivity.this.getSupportFragmentManager().beginTransaction().add(FavoriteGeoObjectListActivity.this.progressDialogForDownloadingGeoObject, theTag).commitAllowingStateLoss();
                                break;

                            default: break;
                        }
                    }
                }
        );
    }

    /**
     * Mirrors showProgressDialog: it is posted to the UI thread and removes the shared dialog
     * instance.
     */
    protected void hideProgressDialog(String tag)
    {
        final String theTag = tag;

        this.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch(theTag)
                        {
                            case FavoriteGeoObjectListActivity.TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
                                if(null != FavoriteGeoObjectListActivity.this.progressDialogForDownloadingGeoObject)
                                    getSupportFragmentManager().beginTransaction().remove(FavoriteGeoObjectListActivity.this.progressDialogForDownloadingGeoObject).commitAllowingStateLoss();
                                break;

                            default: break;
                        }
                    }
                }
        );
    }

    /**
     * With silent set to true, the job only syncs the stored favorite and skips the info screen;
     * this is used after returning from that screen. Errors turn into toasts, an interrupt ends
     * the job quietly, and the finally block always hides the dialog.
     */
    protected void startDownloadingAndShowingGeoObject(final FavoriteGeoObject favorite, final boolean silent)
    {
        this.downloadAndShowGeoObjectFuture = httpExecutor.submit(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            FavoriteGeoObjectListActivity.this.showProgressDialog(FavoriteGeoObjectListActivity.TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);

                            // Checked before the network call so that a cancel made while the
                            // dialog appears skips the request.
                            if (Thread.interrupted())
                                throw new InterruptedException();

                            final MapItemData oneGeoObject = getOneGeoObject(favorite.coordinateId);
                            // A null result, meaning zero or several parsed objects, is turned
                            // into an IOException so the generic download_error toast is shown.
                            if (null == oneGeoObject)
                                throw new IOException();

                            // When the fetched object differs from the stored row, the row's name,
                            // description and last photo URL are rewritten. addTime is kept, so
                            // the date shown in the list does not change.
                            if(!favorite.matches(oneGeoObject.toSerializable()))
                            { // If the favorite does not match the latest geo-info.
                                FavoriteDatabaseHelper favoriteDatabaseHelper = FavoriteDatabaseHelper.getInstance(FavoriteGeoObjectListActivity.this.getApplicationContext());
                                MapItemData.SerializableMapItemData gi = oneGeoObject.toSerializable();
                                favoriteDatabaseHelper.update(favorite.rowId, gi.name, gi.description, gi.getLastPhotoUrl(), favorite.addTime);

                                // Refresh the list to show the updated name.
                                FavoriteGeoObjectListActivity.this.runOnUiThread(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                FavoriteGeoObjectListActivity.this.reloadFavoriteGeoObjectsListView();
                                            }
                                        }
                                );
                            }

                            // Checked again after the fetch so that a cancel during the download
                            // does not open the info screen.
                            if (Thread.interrupted())
                                throw new InterruptedException();

                            if (!silent)
                            {
                                FavoriteGeoObjectListActivity.this.runOnUiThread(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showInfoActivity(oneGeoObject);
                                            }
                                        }
                                );
                            }
                        }

                        catch (InterruptedException e)
                        {}

                        catch (PostFailures.GeoObjectException e)
                        {
                            // The server error code tells an object removed from the map apart
                            // from other failures.
                            if ("geo_object_not_found".equals(e.errorCode))
                                FavoriteGeoObjectListActivity.this.uiToast.showToast(R.string.that_geo_object_already_removed_from_map, Toast.LENGTH_SHORT);

                            else
                                FavoriteGeoObjectListActivity.this.uiToast.showToast(R.string.download_error, Toast.LENGTH_SHORT);
                        }

                        catch (MultipartUploader.UploadException e)
                        {
                            FavoriteGeoObjectListActivity.this.uiToast.showToast(R.string.communication_error, Toast.LENGTH_SHORT);
                        }

                        catch (Exception e)
                        {
                            FavoriteGeoObjectListActivity.this.uiToast.showToast(R.string.download_error, Toast.LENGTH_SHORT);
                        }

                        finally
                        {
                            FavoriteGeoObjectListActivity.this.hideProgressDialog(FavoriteGeoObjectListActivity.TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
                        }
                    }
                }
        );
    }

    /**
     * An object is returned only when the reply parses to exactly one item. Zero items, several
     * items or a parse exception all give null.
     */
    protected MapItemData analyzeGeoObjectXML(InputStream inputStream) throws XmlPullParserException, InterruptedException, PostFailures.GeoObjectException
    {
        MapItemData geoObject = null;
        try
        {
            List<MapItemData> geoObjectList = GeoObjectXmlParser.parseGeoObjects(inputStream);
            if (geoObjectList.size() == 1)
                geoObject = geoObjectList.get(0);
        }

        catch(PostFailures.GeoObjectParseException e)
        {}

        return geoObject;
    }

    /**
     * Builds the form fields, posts them through MultipartUploader and parses the reply stream.
     * The finally block closes the stream and disconnects, ignoring errors from either step, so
     * the connection is released on every path.
     */
    protected MapItemData getOneGeoObject(String coordinateId) throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.GeoObjectException
    {
        if (Thread.interrupted())
            throw new InterruptedException();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "get_just_one_object");
            params.put("coodinate_id", coordinateId);
            // The key string sent with every request is built from the held bytes as UTF-8.
            params.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));

            conn = new MultipartUploader().upload(this.SERVER_URL, params);
            inputStream = conn.getInputStream();

            // Checked after the response arrives so that an interrupted job does not parse a reply
            // it will discard.
            if (Thread.interrupted())
                throw new InterruptedException();

            return this.analyzeGeoObjectXML(inputStream);
        }

        finally
        {
            try
            {
                if(null != inputStream)
                    inputStream.close();
            }

            catch(Exception e)
            {
            }

            try
            {
                if(null != conn)
                    conn.disconnect();
            }

            catch(Exception e)
            {
            }
        }
    }

    /**
     * Rows come straight from a cursor over all favorites rather than from the superclass list;
     * getCount and getItem both read the cursor, and AsyncImageAdapter supplies loadImage.
     */
    private static class FavoriteGeoObjectAdapter extends AsyncImageAdapter
    {
        private LayoutInflater inflater;
        private Cursor cursor;
        private String imageBaseUrl;
        private DateFormat dateFormat;
        private Cursor queryFavoriteCursor(Context context)
        { return FavoriteDatabaseHelper.getInstance(context).queryAll(); }

        /**
         * After release the cursor is null, so getCount returns 0 and getItem returns null.
         */
        @Override
        public void release()
        {
            super.release();
            this.inflater = null;
            cursor.close();
            this.cursor = null;
            this.dateFormat = null;
        }

        @Override
        public FavoriteGeoObject getItem(int position)
        {
            // Each call moves the shared cursor and builds a new object, so callers get a snapshot
            // of the row at that position.
            if(null != this.cursor && !this.cursor.isClosed())
            {
                cursor.moveToPosition(position);
                return FavoriteDatabaseHelper.fromCursor(cursor);
            }

            return null;
        }

        @Override
        public int getCount()
        { return null == this.cursor || this.cursor.isClosed()? 0: this.cursor.getCount(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycles convertView when given one and inflates a new row only otherwise.
            View view = (null == convertView)? this.inflater.inflate(R.layout.view_list_item_favorite_geo_object, parent, false): convertView;
            String imageBaseUrl = this.imageBaseUrl;
            DateFormat dateFormat = this.dateFormat;

            FavoriteGeoObject favorite = this.getItem(position);

            ImageView iv_top = (ImageView)view.findViewById(R.id.view_listItemFavoriteGeoObject_ImageView_top);
            TextView tv_stampTime = (TextView)view.findViewById(R.id.view_listItemFavoriteGeoObject_TextView_stampTime);
            TextView tv_pointName = (TextView)view.findViewById(R.id.view_listItemFavoriteGeoObject_TextView_pointName);

            // Missing data, such as a closed cursor, shows placeholders instead of failing.
            if(null == favorite || null == imageBaseUrl || null == dateFormat)
            {
                iv_top.setImageDrawable(null);
                tv_stampTime.setText("???");
                tv_pointName.setText("???");
            }

            else
            {
                if(null != favorite.topPictureFileName)
                {
                    iv_top.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The thumbnail path is the cache path joined with the stored file name, for
                    // example cache path P and file a.jpg give P/a.jpg.
                    this.loadImage(imageBaseUrl + "/" + favorite.topPictureFileName, iv_top);
                }

                else
                {
                    // With no picture, the gray favorite icon is shown centered without cropping.
                    iv_top.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv_top.setImageResource(R.drawable.ic_favorite_gray);
                }

                // addTime is used as epoch milliseconds and formatted with the format chosen in
                // the constructor.
                tv_stampTime.setText(dateFormat.format(new Date(favorite.addTime)));
                tv_pointName.setText(favorite.name);
            }

            return view;
        }

        private FavoriteGeoObjectAdapter(Activity activity)
        {
            // The empty array leaves the superclass list unused, because all counts and items come
            // from the cursor.
            super(activity, 0, new FavoriteGeoObject[0]);
            this.inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            this.cursor = this.queryFavoriteCursor(activity);
            this.imageBaseUrl = StoragePaths.getThumbnailCachePath(activity);

            // When the default language is Japanese, a fixed year-month-day hour-minute pattern is
            // used; otherwise the locale's long date with medium time is used.
            if(Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage()))
                this.dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");

            else
                this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
        }

        @Override
        public void notifyDataSetChanged()
        {
            // The old cursor is closed before a new one replaces it, so each refresh holds only
            // one open cursor.
            if(null != this.cursor && !this.cursor.isClosed())
                this.cursor.close();

            this.cursor = this.queryFavoriteCursor(this.getContext());
            super.notifyDataSetChanged();
        }
    }

    public void clearAllAds()
    {
        // Empties the footer container, which removes any ad view shown there.
        RelativeLayout rectangleAdParent = this.footerView.findViewById(R.id.view_listFooter_forRectangle_AdParent);
        rectangleAdParent.removeAllViews();
    }

    public void setRectangleAd(String adName)
    {
        RelativeLayout rectangleAdParent = this.footerView.findViewById(R.id.view_listFooter_forRectangle_AdParent);
        // Clearing first means repeated calls replace the ad instead of stacking views. The method
        // then returns early when ads are disabled or the ad unit string resource is empty.
        rectangleAdParent.removeAllViews();

        if(this.isAdsDisableMode)
            return;

        if(TextUtils.isEmpty(this.getString(R.string.sento_favorite_list_activity_rectangle__admob)))
            return;

        AdLoader adLoader = new RectangleAdConfig();
        if("adgeneration".equalsIgnoreCase(adName))
        {
        }

        else if("nend".equalsIgnoreCase(adName))
        {
        }

        else if("i-mobile".equalsIgnoreCase(adName))
        {
        }

        else if("admob".equalsIgnoreCase(adName))
            adLoader.showStandardBanner(this, rectangleAdParent);

        else
            adLoader.showStandardBanner(this, rectangleAdParent);
    }


    /**
     * Starts as true until onCreate reads the real state; the receiver below updates it at
     * runtime.
     */
    private boolean isAdsDisableMode = true;
    private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without the expected action or extra are ignored. When ads are turned
            // back on, only the flag changes, and the footer stays empty until setRectangleAd runs
            // again.
            if(null != intent && "disable_ads_option_state_announce".equals(intent.getAction()) && intent.hasExtra("is_disable_ads_option_enabled"))
            {
                boolean nextIsAdsDisableMode = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
                FavoriteGeoObjectListActivity.this.isAdsDisableMode = nextIsAdsDisableMode;
                if(nextIsAdsDisableMode)
                {
                    // Posted to the UI thread because clearAllAds changes views.
                    FavoriteGeoObjectListActivity.this.runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    FavoriteGeoObjectListActivity.this.clearAllAds();
                                }
                            }
                    );
                }
            }
        }
    };

    protected void startFirebaseAnalyticsOnThisActivity()
    {
        BaseMapApplication app = (BaseMapApplication)this.getApplication();
        // Analytics is created once, and only after the EULA is agreed; later calls keep the
        // existing instance.
        if(app.isEulaAgreed() && null == this.mFirebaseAnalytics)
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
