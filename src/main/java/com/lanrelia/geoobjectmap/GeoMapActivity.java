/*
 * Runs the base map screen: it downloads geo objects for an area around the camera, shows them as
 * plain markers or as cluster items, outlines the loaded area, and handles searches, info windows,
 * a detail card, first centering, EULA gating and ad display. Loading starts when the camera goes
 * idle: if the visible area is not inside curObjectArea, that area is widened and downloadRunnable
 * runs on the single-thread httpExecutor. There, setMarkers calls downloadGeoObjects, which posts
 * to SERVER_URL and parses the reply with the subclass's analyzeGeoObjectsXML, then swaps the
 * markers on the UI thread. curObjectList, curObjectArea, lastClickMarker and
 * coordinateIdOfLastOpened are shared between background tasks and UI callbacks. initMap must
 * succeed before onMapReady wires the listeners, and EULA acceptance unlocks analytics, ads and
 * launch-dialog loading.
 */
package com.lanrelia.geoobjectmap;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.sbstrm.appirater.Appirater;
import com.sbstrm.appirater.AppiraterSNSShare;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses must supply the response parser, the intents for the info and edit screens, the
 * new-object factory and the info window adapter. The activity implements the map listener
 * interfaces itself because, without clustering, it is registered directly on the map.
 */
public abstract class GeoMapActivity extends FragmentActivity
														 implements GoogleMap.OnInfoWindowClickListener,
														 GoogleMap.OnInfoWindowCloseListener,
														 GeoInfoWindowAdapter.GeoObjectFinder,
														 ProgressDialogFragment.OnProgressCancelListener,
														 DrawerLayout.DrawerListener, GoogleMap.OnMarkerClickListener,
														 AdSelector.AdSelectListener,
														 LaunchDialogLoader.LaunchDialogLoaderListener,
														 LaunchDialogFragment.LaunchDialogFragmentListener,
														 GoogleMap.OnMyLocationChangeListener,
														 EULADialogFragment.EULADialogListener,
														 OnMapReadyCallback,
														 GoogleMap.OnCameraIdleListener,
														 YesNoDialogFragment.YesNoDialogListener,
														 SimpleDialogFragment.SimpleDialogFragmentInterface,
														 CardLikeDetailFragment.CardLikeDetailFragmentListener
{

	/**
	 * Top share of the zoom range in which clustering is turned off. Example: min zoom 2 and max
	 * zoom 21 give a range of 19, and 19 × 0.15 = 2.85, so any zoom of 18.15 or more draws every
	 * item on its own.
	 */
	public static final float MAX_CLUSTERING_MAP_ZOOM_PERCENT = 0.15f;

	/**
	 * Created in onCreate only when isProVersion is true and left null otherwise, so onStart and
	 * onDestroy check it for null before use.
	 */
	public TipForGeoObjectManager tipForGeoObjectManager;
	
	/**
	 * Set in onCreate from StoragePaths.getDataPath. Every download method in this class posts its
	 * request to this URL.
	 */
	protected String SERVER_URL;
	/**
	 * Cleared in onCreate and in onDestroy. onStart sets it once GoogleApiAvailability reports
	 * success, and after that the availability check is skipped.
	 */
	protected boolean isGooglePlayServicesAvailable = false;
	/**
	 * Guards initMap, so the repeated calls from onCreate, onStart and onRequestPermissionsResult
	 * start getMapAsync at most once.
	 */
	protected boolean isMapInitialized = false;
	/**
	 * Set once the permission request is answered, whether granted or not, so onStart may
	 * initialize the map even without location permission.
	 */
	protected boolean isRuntimePermissionsDecided = false;
	/**
	 * Stays null until startFirebaseAnalyticsOnThisActivity runs after EULA agreement, so each
	 * logEvent on it is guarded by a null check.
	 */
	protected FirebaseAnalytics mFirebaseAnalytics = null;
	
	/**
	 * Null until onMapReady. Many methods check it, and setMapCenter and jumpTo catch the
	 * NullPointerException instead.
	 */
	protected GoogleMap map;
	private SupportMapFragment mapFragment;
	private GeoInfoWindowAdapter infoWindowAdapter;
	/**
	 * Created in onMapReady only when isMarkerClusteringEnabled returns true; in plain marker mode
	 * it stays null.
	 */
	private GeoClusterManager geoClusterManager;
	protected DrawerLayout drawerLayout;
	protected View subMenu;
    /**
     * Unchecking or checking only marks a pending re-download. The new filter is sent when the sub
     * menu drawer closes.
     */
    protected CheckBox checkboxStampedOnly;
    protected ViewGroup cardLikeDetailViewParent;
    protected ImageButton fabPostNewButton;

    /**
     * Objects currently shown on the map. setMarkers replaces its contents on the UI thread, and
     * both findGeoObject overloads search it linearly.
     */
    protected List<MapItemData> curObjectList = new ArrayList<MapItemData>();
	/**
	 * Outline of the area loaded last. setMarkers removes the old outline before adding a new one,
	 * so at most one is kept.
	 */
	private Polygon polygon;

    private SharedPreferences mypref;
	private RelativeLayout footerBannerAdViewParent;
	private RelativeLayout drawerBottomRectangleAdParent;

	private ADG adGeneBannerView;
	private ADGInterstitial adGeneInterstitial;
	private InterstitialAd adMobInterstitial;

	/**
	 * Created in onCreate but shown only from onMapReady while the first my-location fix is
	 * awaited. It is dismissed by onMyLocationChange or cancelled through onProgressCancel.
	 */
	private ProgressDialogFragment firstCenteringProgress;

	/**
	 * These tags name the progress dialogs so onProgressCancel can tell which background job or
	 * wait to stop.
	 */
	private static final String PROGRESS_TAG_WORD_JUMP = "word_jump";
	private static final String PROGRESS_TAG_FIRST_CENTERING = "first_centering";
	private static final String PROGRESS_TAG_SEARCH_GEO_OBJECT = "search_geo_object";

	/**
	 * Keys under which onSaveInstanceState stores the camera, its save time and two flags, read
	 * back in onCreate and onRestoreInstanceState.
	 */
	protected static final String STATE_KEY_LAST_LAT = "last_lat";
	protected static final String STATE_KEY_LAST_LNG = "last_lng";
	protected static final String STATE_KEY_LAST_ZOOM = "last_zoom";
	protected static final String STATE_KEY_LAST_ZOOM_TIME = "last_zoom_time";
	protected static final String STATE_KEY_IS_NEED_FIRST_CENTERING = "is_need_first_centering";
	protected static final String STATE_KEY_IS_STAMPED_ONLY_CHECKED = "is_stamped_only_checked";
	
	/**
	 * Area whose objects were last requested. Volatile because downloadRunnable reads and resets
	 * it on the executor thread while onCameraIdle widens it on the UI thread. After a failure,
	 * reset makes the next camera idle treat the view as not loaded, so the download is retried.
	 */
	protected volatile MapBounds curObjectArea = new MapBounds();
	/**
	 * Replaced in onCreate by density × 5, so a density of 3 gives a 15 pixel outline.
	 */
	private float squarePolygonStrokeWidth = 5.0f;
	/**
	 * Reused on every camera idle to hold the current viewport before it is compared with
	 * curObjectArea.
	 */
	private MapBounds visibleArea = new MapBounds();
	private BitmapDescriptor pinIcon;
	
	private View progressView;
	private AnimationDrawable progressFrameAnimation;
	private View messageBar;
	private TextView textMessageBar;
	private View postGeoObjectView;

	/**
	 * All three futures come from the same single-thread executor, so jobs run one after another.
	 * cancel(true) interrupts the running one, and the jobs check Thread.interrupted between
	 * steps.
	 */
	private Future<?> wordJumpFuture;
	private Future<?> getGeoObjectFuture;
	private Future<?> geoObjectSearchFuture;
	/**
	 * Written on the main thread by updateClusteringAvailabilityOfCurrentMapZoom and read by
	 * GeoClusterRenderer.shouldRenderAsCluster, hence volatile.
	 */
	private volatile boolean isCurrentMapZoomAvailableForClustering = true;

	/**
	 * True until the first location fix or a cancel. It is kept in the saved state so a recreated
	 * activity does not center again.
	 */
	private boolean isNeedFirstCentering = true;

	/**
	 * -1 means no ad has been selected yet, so the disable-ads receiver's five-minute check always
	 * passes the first time and triggers a fetch.
	 */
	private volatile long lastAdSelectingTime = -1l;

	/**
	 * Marker whose info window was opened last. hideInfoWindow, the back key and setMarkers rely
	 * on it, and it is cleared when markers are rebuilt.
	 */
	protected Marker lastClickMarker;
	/**
	 * Coordinate id whose info window should reopen after the next marker refresh. It is set by
	 * jumpTo or captured in setMarkers and consumed there.
	 */
	protected String coordinateIdOfLastOpened;
	
	private SpBannerAdConfig adViewSetter = new SpBannerAdConfig();
	protected LaunchDialogLoader launchDialogLoader;
    /**
     * Starts true, so no banner, rectangle or interstitial is shown until a disable-ads broadcast
     * reports the option as off.
     */
    protected volatile boolean isAdsDisableMode = true;

    protected DisableAdsOptionStateManager disableAdsOptionStateManager;

	private AdSelector adSelector;
	protected String currentAdName;
	/**
	 * Both values come from onAdSelected and are forwarded to child screens. A trigger of 1 makes
	 * onActivityResult show an interstitial when the info screen (request 101) returns.
	 */
	protected int currentInterstitialTrigger;
	protected int currentInterstitialInterval;
    /**
     * Starts at 0, so the first startLoadingLaunchDialogDataIfNeeded call passes the five-minute
     * throttle. It is stamped in onLaunchDialogLoaded, when loading ends rather than when it
     * starts.
     */
    protected long lastLoadingLaunchDialogDataTime;
	protected ToastPresenter uiToast;
    protected Handler uiThreadHandler = null;
    /**
     * One worker thread serializes downloads and searches. onDestroy calls shutdownNow, after
     * which submit throws RejectedExecutionException, which startDownloadGeoObject and the search
     * button catch and turn into a toast.
     */
    private ExecutorService httpExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Edge the sub menu drawer opens from. The back key handler and the menu toggle both use it.
	 */
	protected int subMenuGravity = Gravity.RIGHT;
	/**
	 * Set when the stamped-only filter changes. onDrawerClosed consumes it, restarting the
	 * download once.
	 */
	protected boolean isNeedToReDownload = false;
	/**
	 * Computed in onCreate from saved state or preferences and applied by moveCamera in
	 * onMapReady.
	 */
	protected CameraPosition initialCameraPosition = null;
	/**
	 * Inflated once and reused by the synchronized pin renderer. Volatile so a view inflated by
	 * one thread is seen by the next caller.
	 */
	protected volatile View markerBitmapView = null;
	
	/**
	 * Posts the get_objects request for the given bounds as a multipart form, parses the reply
	 * with the subclass parser and pairs the requested bounds with the result. It checks for
	 * interruption before connecting and again after the response opens, so a cancelled download
	 * stops before parsing. Parser and transport exceptions pass up to downloadRunnable, which
	 * maps each kind to a message.
	 */
	protected ItemGroup downloadGeoObjects(MapBounds bounds) 
			throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.GeoObjectsNotFoundException, PostFailures.InvalidInputException, PostFailures.ServerErrorException
	{
		List<MapItemData> objList = new ArrayList<MapItemData>();

		HttpURLConnection conn = null;
		InputStream stream = null;
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		try
        {
            // The pairs are copied into a map because MultipartUploader takes a map. A repeated
            // name would keep only its last value, which does not happen with the fixed names
            // built here.
            Map<String, String> nameValues = new HashMap<>();
            List<BasicNameValuePair> postList = getPostListOfGetGeoObjects(bounds);
            for (BasicNameValuePair pair : postList)
            {
                nameValues.put(pair.getName(), pair.getValue());
            }
            MultipartUploader uploader = new MultipartUploader();
			conn = uploader.upload(SERVER_URL, nameValues);
			stream = conn.getInputStream();
			if (Thread.interrupted())
				throw new InterruptedException();
			// The parser may throw GeoObjectsNotFoundException for an empty result, which
			// downloadRunnable handles by clearing the map rather than keeping stale markers.
			objList = analyzeGeoObjectsXML(stream);
		} finally
        {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignore) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
		}

		return new ItemGroup(bounds, objList);
	}

	/**
	 * Builds the form fields for an area query: lat_from is the south edge, lat_to the north edge,
	 * lng_from the west edge and lng_to the east edge. Example: bounds with south 10.0, north
	 * 10.5, west 20.0 and east 20.8 send lat_from=10.0, lat_to=10.5, lng_from=20.0 and
	 * lng_to=20.8.
	 */
	protected List<BasicNameValuePair> getPostListOfGetGeoObjects(MapBounds bounds) throws PostFailures.InvalidInputException
	{
		List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>();
		postList.add(new BasicNameValuePair("cmd", "get_objects"));
		postList.add(new BasicNameValuePair("lat_from", String.valueOf(bounds.south)));
		postList.add(new BasicNameValuePair("lat_to", String.valueOf(bounds.north)));
		postList.add(new BasicNameValuePair("lng_from", String.valueOf(bounds.west)));
		postList.add(new BasicNameValuePair("lng_to", String.valueOf(bounds.east)));
		try {
			// The key bytes are decoded as UTF-8. Every Java platform supports UTF-8, so the empty
			// catch is not reached in practice.
			postList.add(new BasicNameValuePair("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
		}
		// The relaxed-limit flag is sent only when clustering is on, which in this class needs a
		// subclass override of isMarkerClusteringEnabled.
		if(isMarkerClusteringEnabled()) {
			postList.add(new BasicNameValuePair("relax_limit_number_of_geo_objects", "1"));
		}
		// When stamped-only is checked, every stamp row's coordinate_id is joined with commas, so
		// stamps 12 and 40 are sent as "12,40" and the server filters to those objects.
		if(checkboxStampedOnly.isChecked()) {
			StringBuilder coordinateIds = new StringBuilder();
			Cursor cursor = GeoDatabaseHelper.getInstance(getApplicationContext()).getAllStamps();
			// Both getCount and moveToFirst are checked, so an empty cursor falls into the "-1"
			// branch and the loop body never reads an invalid row.
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					if(coordinateIds.length() > 0) {
						coordinateIds.append(",");
					}
					coordinateIds.append(cursor.getString(cursor.getColumnIndex("coordinate_id")));
				} while(cursor.moveToNext());
			} else {
				// no stamped objects: ask for an id that never matches
				coordinateIds = new StringBuilder("-1");
			}
			// The cursor is closed here after use. An exception while reading rows would skip this
			// close.
			if(!cursor.isClosed()) {
				cursor.close();
			}
			postList.add(new BasicNameValuePair("coordinate_ids_to_search_01", coordinateIds.toString()));
		}
		return postList;
	}

	/**
	 * Asks the server for objects whose names match the given text, using the same multipart
	 * transport and parser as the area download. Unlike downloadGeoObjects it returns a bare list
	 * with no bounds attached. The two interrupt checks let cancelWordJump stop it before
	 * connecting or before parsing.
	 */
	protected List<MapItemData> searchGeoObjectsByName(String names)
			throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.GeoObjectsNotFoundException, PostFailures.InvalidInputException, PostFailures.ServerErrorException
	{
		List<MapItemData> objList = new ArrayList<MapItemData>();

		HttpURLConnection conn = null;
		InputStream stream = null;
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		try
        {
            Map<String, String> nameValues = new HashMap<>();
            // The capacity of 2 is only a sizing hint. The list grows to three entries once the
            // key is added.
            List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>(2);
            postList.add(new BasicNameValuePair("cmd", "get_objects_by_names"));
            postList.add(new BasicNameValuePair("names_to_search", names));
            try {
                postList.add(new BasicNameValuePair("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
            }
            for (BasicNameValuePair pair : postList)
            {
                nameValues.put(pair.getName(), pair.getValue());
            }
            MultipartUploader uploader = new MultipartUploader();
			conn = uploader.upload(SERVER_URL, nameValues);
			stream = conn.getInputStream();
			if (Thread.interrupted())
				throw new InterruptedException();
			objList = analyzeGeoObjectsXML(stream);
		} finally
        {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignore) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
		}
		return objList;
	}

	/**
	 * Contract for subclasses: read the whole response and return the objects. It runs on the
	 * executor thread and may throw GeoObjectsNotFoundException or ServerErrorException, which the
	 * callers turn into messages.
	 */
	protected  abstract List<MapItemData> analyzeGeoObjectsXML(InputStream responseStream) 
			throws XmlPullParserException, InterruptedException, PostFailures.GeoObjectsNotFoundException, PostFailures.ServerErrorException;
	/**
	 * showInfoActivity and showEditGeoObjectActivity call putExtra on the returned intent
	 * directly, so these two must not return null.
	 */
	protected abstract Intent getIntentToShowInfoActivity();
	protected abstract Intent getIntentToShowEditGeoObjectActivity();
	/**
	 * The post button overwrites the returned object's position with the camera target before
	 * opening the editor, so the object must not be null.
	 */
	protected abstract MapItemData createNewGeoObject();
	/**
	 * Called once per onMapReady. The adapter is attached to the map or to the cluster marker
	 * collection, and onDestroy releases it.
	 */
	protected abstract GeoInfoWindowAdapter getInfoWindowAdapter();
	/**
	 * Persists the camera target and zoom to the "map" preferences, with the save time. Latitude
	 * and longitude are stored as strings because SharedPreferences has no double type. commit
	 * writes synchronously and returns whether it succeeded. onDestroy calls it so the next cold
	 * start reopens at the same place.
	 */
	protected boolean saveLastMapCamera(GoogleMap map)
	{
		double lat = map.getCameraPosition().target.latitude;
		double lng = map.getCameraPosition().target.longitude;
		float zoom = map.getCameraPosition().zoom;
		
		SharedPreferences.Editor edit = mypref.edit();
		edit.putString("last_map_camera_lat", String.valueOf(lat));
		edit.putString("last_map_camera_lng", String.valueOf(lng));
		edit.putFloat("last_map_camera_zoom", zoom);
		edit.putLong("last_map_camera_time", System.currentTimeMillis());
		return edit.commit();
	}
	
	/**
	 * Rebuilds the camera saved by saveLastMapCamera, falling back to fixed default coordinates
	 * and zoom 19 when nothing was saved. Tilt and bearing are always 0.
	 */
	protected CameraPosition getLastMapCamera()
	{
		double lat = Double.parseDouble(mypref.getString("last_map_camera_lat", String.valueOf(35.689434)));
		double lng = Double.parseDouble(mypref.getString("last_map_camera_lng", String.valueOf(139.69164)));
		LatLng position = new LatLng(lat, lng);
		float zoom = mypref.getFloat("last_map_camera_zoom", 19);
		long lastSavedTime = mypref.getLong("last_map_camera_time", 0L);
		return new CameraPosition(position, zoom, 0 ,0);
	}
	
	/**
	 * 300,000 ms. The same limit governs zoom reset for old saved state, ad refetching in the
	 * disable-ads receiver and the launch dialog reload throttle.
	 */
	private static final long FIVE_MINUTE_MILLIS = 1000l * 60 * 5;
	
	/**
	 * Queues the shared downloadRunnable. Because the executor has one thread, a new download
	 * waits behind any running job, which is why callers cancel the previous download first.
	 */
	protected void startDownloadGeoObject() {
		try {
			getGeoObjectFuture = httpExecutor.submit(downloadRunnable);
		} catch(RejectedExecutionException e) {
			if(uiToast != null) {
				uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Interrupts the running or queued download. downloadRunnable swallows the resulting
	 * InterruptedException, so the markers already shown stay.
	 */
	protected void cancelDownloadGeoObject() {
		if(getGeoObjectFuture != null) {
			getGeoObjectFuture.cancel(true);
		}
	}
	
	/**
	 * Runs a place search on the executor: optional object-name search, then up to 10 geocoder
	 * addresses, then one list dialog on the UI thread with both result sets. The area download is
	 * cancelled first so the search is not queued behind it. The progress dialog is dismissed in
	 * the finally block whatever the outcome, allowing state loss because that may happen after
	 * the activity saved its state.
	 */
	protected void startWordJump(final String keyword) {
		cancelDownloadGeoObject();
		final ProgressDialogFragment progress = ProgressDialogFragment.createWithMessage(this, getString( AppResourceIds.searchingPlace));
		progress.show(getSupportFragmentManager(), PROGRESS_TAG_WORD_JUMP);
		Runnable wordJumpRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					List<MapItemData> searchResults = new ArrayList<>();
                    BaseMapApplication geoApp = (BaseMapApplication)getApplication();
                    // Object search by name runs only when isGeoObjectNameSearchEnabled returns true.
                    // Otherwise only geocoder results are listed.
                    if(geoApp.isGeoObjectNameSearchEnabled()) {
                        searchResults = searchGeoObjectsByName(keyword);
                    }
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}
					// A blocking geocoder lookup, capped at 10 addresses. An empty list still
					// reaches the dialog, which then shows only object results.
					List<Address> addrList = new Geocoder(GeoMapActivity.this, Locale.getDefault()).getFromLocationName(keyword, 10);
					if(Thread.interrupted()) {
						throw new InterruptedException();
					}
					
					final List<MapItemData> searchResultsF = searchResults;
					final List<Address> addressResultsF = addrList;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LocationListDialog.newInstance(searchResultsF, addressResultsF).show(getSupportFragmentManager(), "");
						}
					});
                    // The search term is logged only after EULA agreement and only once the
                    // analytics instance exists.
                    if(((BaseMapApplication)getApplication()).isEulaAgreed())
                    {
						if(mFirebaseAnalytics != null) {
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, keyword);
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
						}
                    }
				} catch (InterruptedException ie) {
					uiToast.showToast(AppResourceIds.messageCanceled, Toast.LENGTH_SHORT);
				} catch (MultipartUploader.UploadException ue) {
					uiToast.showToast(AppResourceIds.errorServerConnection, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
				} finally {
					progress.dismissAllowingStateLoss();
				}
			}
		};
		wordJumpFuture = httpExecutor.submit(wordJumpRunnable);
	}
	
	protected void cancelWordJump() {
		if(wordJumpFuture != null) {
			wordJumpFuture.cancel(true);
		}
	}
	
	/**
	 * Builds the get_just_one_object request for one coordinate id and starts it. launchedByBanner
	 * is passed through to the search task unchanged.
	 */
	protected void startSearchGeoObjectByID(String coordinateID, boolean launchedByBanner)
	{
		List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>(2);
		postList.add(new BasicNameValuePair("cmd", "get_just_one_object"));
		postList.add(new BasicNameValuePair("coodinate_id", coordinateID));
		try {
			postList.add(new BasicNameValuePair("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
		}
		startSearchJustOneGeoObject(postList, launchedByBanner);
	}
	
	/**
	 * Only the latest single-object search is kept: the previous one is cancelled before a new
	 * task is queued. The task receives the progress dialog so it can close it when finished.
	 */
	public void startSearchJustOneGeoObject(List<BasicNameValuePair> postList, boolean launchedByBanner)
	{
		cancelGeoObjectSearch();
		ProgressDialogFragment progress = ProgressDialogFragment.createWithMessage(this, getString( AppResourceIds.searchingGeoObject));
		progress.show(getSupportFragmentManager(), PROGRESS_TAG_SEARCH_GEO_OBJECT);
		JustOneGeoObjectSearchTask searchTask = new JustOneGeoObjectSearchTask(this, postList, launchedByBanner, progress);
		geoObjectSearchFuture = httpExecutor.submit(searchTask);
	}
	
	protected void cancelGeoObjectSearch()
	{
		if(geoObjectSearchFuture != null) {
			geoObjectSearchFuture.cancel(true);
		}
	}
	
	/**
	 * Runs on the executor thread. It downloads the area, lets onFilterAtSetMarkers edit the list,
	 * then posts one UI runnable that swaps all markers at once. Interrupt checks between the
	 * steps let a newer camera move abandon this pass before the map is touched. If either
	 * argument is null, nothing happens.
	 */
	public void setMarkers(final GoogleMap googleMap, final MapBounds mapBounds) throws InterruptedException, ClientProtocolException, IOException, IllegalStateException, XmlPullParserException, PostFailures.GeoObjectsNotFoundException, PostFailures.InvalidInputException, PostFailures.ServerErrorException {
		if (googleMap != null && mapBounds != null) {
			final ItemGroup group = downloadGeoObjects(mapBounds);
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}
			onFilterAtSetMarkers(group.children);
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The open window's id is captured before clearAllGeoObjects hides it, unless
					// jumpTo already set a target. That way the same object's window reopens on
					// the rebuilt marker.
					if (coordinateIdOfLastOpened == null) {
						coordinateIdOfLastOpened = getCoordinateIdOfShownInfoWindow();
					}
					clearAllGeoObjects();
					// The marker this pointed to was just removed, so keeping it would make
					// isInfoWindowShown and hideInfoWindow act on a dead marker.
					lastClickMarker = null;
					boolean markerClusteringEnabled = isMarkerClusteringEnabled();
					// Each object becomes either a cluster item, drawn later by the renderer, or
					// an immediate marker whose reference is kept in mapMarker for id lookups.
					for (MapItemData obj : (List<MapItemData>) group.children) {
						if (markerClusteringEnabled) {
							GeoObjectClusterItem clusterItem = new GeoObjectClusterItem(obj);
							geoClusterManager.addItem(clusterItem);
						} else {
							MarkerOptions markerOption = createMarkerOptions(obj);
							Marker marker = googleMap.addMarker(markerOption);
							obj.mapMarker = marker;
						}
					}
					curObjectList.addAll(group.children);
					if (coordinateIdOfLastOpened != null) {
						// With clustering, the marker may not exist until the renderer draws it,
						// so the id is also handed to the renderer, which opens the window in
						// onClusterItemRendered. showInfoWindow below covers a marker that already
						// exists.
						if (markerClusteringEnabled) {
							GeoClusterRenderer renderer = (GeoClusterRenderer)geoClusterManager.getRenderer();
							renderer.pendingCoordinateId = coordinateIdOfLastOpened;
						}
						showInfoWindow(coordinateIdOfLastOpened);
						coordinateIdOfLastOpened = null;
					}
					if (markerClusteringEnabled) {
						// cluster() makes the renderer redraw with the new items. Without it, the
						// added items would not appear.
						geoClusterManager.cluster();
					}
					// Draws a gray rectangle through the north-west, north-east, south-east and
					// south-west corners of curObjectArea. That is the widened area that was
					// requested, not only the visible screen.
					if (googleMap != null && curObjectArea != null) {
						if(polygon != null) {
							polygon.remove();
							polygon = null;
						}
						PolygonOptions rectOption = new PolygonOptions();
						rectOption.add(new LatLng(curObjectArea.north, curObjectArea.west), new LatLng(curObjectArea.north, curObjectArea.east), new LatLng(curObjectArea.south, curObjectArea.east), new LatLng(curObjectArea.south, curObjectArea.west));
						polygon = googleMap.addPolygon(rectOption);
						polygon.setStrokeWidth(squarePolygonStrokeWidth);
						polygon.setStrokeColor(Color.GRAY);
					}
				}
			});
		}
	}
	
	/**
	 * Shared download job. Cancellation leaves the map as it is. An invalid-input reply resets the
	 * area and toasts the server's message. A not-found reply clears markers, the area and the
	 * outline on the UI thread and shows a message. Upload and other failures reset the area and
	 * show a message bar. Each reset makes the next camera idle request the area again.
	 */
	private Runnable downloadRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				showProgressBar();
				if(Thread.interrupted()) {
					throw new InterruptedException();
				}
				setMarkers(map, curObjectArea);
				// Reached only after a successful download, so an earlier error message stays
				// until data loads.
				hideMessageBar();
			} catch (InterruptedException e) {
			} catch (PostFailures.InvalidInputException e) {
				curObjectArea.reset();
				uiToast.showToastText(e.message, Toast.LENGTH_SHORT);
			} catch (PostFailures.GeoObjectsNotFoundException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						clearAllGeoObjects();
						curObjectArea.reset();
						if (polygon != null)
							polygon.remove();
						showMessageBar(getString( AppResourceIds.messageGeoObjectsNotFound));
					}
				});
			} catch (MultipartUploader.UploadException e) {
				curObjectArea.reset();
				showMessageBar(getString( AppResourceIds.errorServerConnection));
			} catch (Exception e) {
				curObjectArea.reset();
				showMessageBar(getString( AppResourceIds.errorDownloadGeoObjects));
			} finally {
				hideProgressBar();
			}
		}//run()
	};//downloadRunnable
	
	/**
	 * Both helpers post to the UI thread, so downloadRunnable can call them from the executor
	 * thread.
	 */
	protected void showProgressBar() {
		runOnUiThread(showProgressRunnable);
	}
	protected void hideProgressBar() {
		runOnUiThread(hideProgressRunnable);
	}
	/**
	 * The null checks cover calls made before onCreate has looked the indicator up.
	 */
	private Runnable showProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	};
	private Runnable hideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressView != null) {
				progressView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Shows the given text in the bar at the top. The bar stays visible until the next successful
	 * download calls hideMessageBar.
	 */
	protected void showMessageBar(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textMessageBar.setText(message);
				messageBar.setVisibility(View.VISIBLE);
			}
		});
	}
	protected void hideMessageBar() {
		runOnUiThread(hideMessageBarRun);
	}
	private Runnable hideMessageBarRun = new Runnable() {
		@Override
		public void run() {
			if (messageBar != null)
				messageBar.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Like the progress helpers, these post to the UI thread. The panel's visibility is what
	 * isShownPostNewGeoObjectView reports.
	 */
	protected void showPostNewGeoObjectView() {
		runOnUiThread(showPostNewGeoObjectRun);
	}
	protected void hidePostNewGeoObjectView() {
		runOnUiThread(hidePostNewGeoObjectRun);
	}
	private Runnable showPostNewGeoObjectRun = new Runnable() {
		@Override
		public void run() {
			if (postGeoObjectView != null)
				postGeoObjectView.setVisibility(View.VISIBLE);
            // While the post panel is open, the floating post button is hidden when
            // isFloatingPostButtonEnabled is true, and the hide runnable restores it.
            if(((BaseMapApplication)getApplication()).isFloatingPostButtonEnabled()) {
                if(fabPostNewButton != null) {
                    fabPostNewButton.setVisibility(View.INVISIBLE);
                }
            }
		}
	};
	private Runnable hidePostNewGeoObjectRun = new Runnable() {
		@Override
		public void run() {
			if (postGeoObjectView != null)
				postGeoObjectView.setVisibility(View.GONE);
            if(((BaseMapApplication)getApplication()).isFloatingPostButtonEnabled()) {
                if(fabPostNewButton != null) {
                    fabPostNewButton.setVisibility(View.VISIBLE);
                }
            }
		}
	};
	
	/**
	 * Consumes the back key on release, in priority order: close the sub menu drawer, else hide
	 * the post panel, else hide an open info window. Only when none of these applies does the key
	 * go to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			if (drawerLayout.isDrawerOpen(subMenuGravity)) {
				drawerLayout.closeDrawer(subMenuGravity);
				return true;
			} else if (isShownPostNewGeoObjectView()) {
				hidePostNewGeoObjectView();
				return true;
			} else if (hideInfoWindow()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/*
	 * 逆引き
	 */
	@Override
	public MapItemData findGeoObject(final Marker marker) {
		// Maps a tapped marker back to its object. With clustering, the renderer creates the
		// markers, so the match is the marker snippet against the object name, which
		// applyItemOptions sets. Otherwise the marker id is compared with each stored mapMarker.
		// The result is null when nothing matches.
		MapItemData foundObject = null;
		if (isMarkerClusteringEnabled()) {
			final String snippet = marker.getSnippet();
			if (curObjectList != null && snippet != null) {
				for (MapItemData curObject : curObjectList) {
					if (snippet.equals(curObject.name)) {
						foundObject = curObject;
						break;
					}
				}
			}
		} else if (curObjectList != null) {
			final String markerId = marker.getId();
			for (MapItemData cursor : curObjectList) {
				Marker objMarker = cursor.mapMarker;
				if (objMarker != null && objMarker.getId().equals(markerId)) {
					foundObject = cursor;
					break;
				}
			}
		}
		return foundObject;
	}

	/**
	 * Opens the info screen for the tapped window's object. showInfoActivity ignores a null
	 * object, so a marker that no longer maps to an object does nothing.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		showInfoActivity(findGeoObject(marker));
	}
	
	public static final String TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION = "yes_no_dialog_recommending_disable_ads_option";
	/**
	 * Only the disable-ads recommendation dialog is handled. Yes opens the purchase screen, and
	 * dialogs with other tags are ignored.
	 */
	@Override
	public void onYesNoDialogYes(YesNoDialogFragment fragment, String tag) {
		if(TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION.equals(tag)) {
			showDisableAdsActivity();
		}
	}
	@Override
	public void onYesNoDialogNo(YesNoDialogFragment fragment, String tag) {
	}

	private void showDisableAdsActivity() {
		Intent intent = new Intent(this, DisableAdsActivity.class);
		startActivity(intent);
	}

	/**
	 * Closing an info window also hides the detail card and clears its object, so the card never
	 * shows an object whose window is closed.
	 */
	@Override
	public void onInfoWindowClose(Marker marker) {
		hideCardLikeDetailView();
		CardLikeDetailFragment detailFragment = findCardLikeDetailFragment();
		if(detailFragment != null) {
			detailFragment.setGeoObject(null);
		}
	}

    /**
     * Fills and shows the card only when a detail fragment exists, which needs a subclass to
     * create one, and the marker maps to a known object.
     */
    public void onInfoWindowOpen(Marker marker, boolean isByCluster) {
        CardLikeDetailFragment detailFragment = findCardLikeDetailFragment();
        if(detailFragment != null) {
            MapItemData geoObject = findGeoObject(marker);
            if(geoObject != null) {
                detailFragment.setGeoObject(geoObject);
                showCardLikeDetailView();
            }
        }
    }

    @Override
    public void onDismissSimpleDialogFragment(String tag) {
    }
	
	/**
	 * Sends the given fields to SERVER_URL with the same transport and parser as the other
	 * downloads. It returns the first parsed object, or null when the reply parses to an empty
	 * list.
	 */
	protected MapItemData downloadJustOneGeoObject(List<BasicNameValuePair> postList) throws InterruptedException, IOException, IllegalStateException, XmlPullParserException, PostFailures.GeoObjectsNotFoundException, PostFailures.ServerErrorException
	{
		MapItemData foundObject = null;
		
		HttpURLConnection conn = null;
		InputStream stream = null;
		try {
            Map<String, String> nameValues = new HashMap<>();
            for (BasicNameValuePair pair : postList)
            {
                nameValues.put(pair.getName(), pair.getValue());
            }
            MultipartUploader uploader = new MultipartUploader();
			conn = uploader.upload(SERVER_URL, nameValues);
			stream = conn.getInputStream();
			List<MapItemData> result = analyzeGeoObjectsXML(stream);
			if(result.size() > 0) {
				foundObject = result.get(0);
			}
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (Exception ignore) {
				}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
		}
		
		return foundObject;
	}
	
	/**
	 * Linear search for the object whose name equals the coordinate id. Any exception during the
	 * scan, such as a null name, is swallowed and yields null.
	 */
	protected MapItemData findGeoObject(final String coordinateId) {
		MapItemData resultObject = null;
		try {
			for (MapItemData curObject : curObjectList) {
				if (curObject.name.equals(coordinateId)) {
					resultObject = curObject;
					break;
				}
			}
		} catch (Exception e) {
		}
		return resultObject;
	}
	
	/**
	 * Knows only about lastClickMarker, so a window opened some other way is not seen. Exceptions
	 * from a marker already removed from the map count as not shown.
	 */
	protected boolean isInfoWindowShown() {
		boolean result = false;
		try {
			if(lastClickMarker != null && lastClickMarker.isInfoWindowShown()) {
				result = true;
			}
		} catch(Exception e) {
		}
		return result;
	}
	
	/**
	 * Returns true only when a window was actually closed. The back key uses that to decide
	 * whether it consumed the event.
	 */
	protected boolean hideInfoWindow() {
		boolean hideSucceeded = false;
		try {
			if(isInfoWindowShown()) {
				lastClickMarker.hideInfoWindow();
				lastClickMarker = null;
				hideSucceeded = true;
			}
		} catch (Exception e) {
		}
		return hideSucceeded;
	}
	
	/**
	 * Opens the window for a coordinate id, updates the detail card and records the marker so back
	 * can close it. If no marker is found, or the marker throws, nothing happens.
	 */
	protected void showInfoWindow(String coordinateId) {
		try {
			Marker markerToOpen = findMarker(coordinateId);
			if(markerToOpen != null) {
				markerToOpen.showInfoWindow();
				onInfoWindowOpen(markerToOpen, true);
				lastClickMarker = markerToOpen;
			}
		} catch(Exception e) {
		}
	}

    protected boolean isShownPostNewGeoObjectView() {
        return postGeoObjectView != null && postGeoObjectView.getVisibility() == View.VISIBLE;
    }

	/**
	 * Finds the on-map marker for a coordinate id. With clustering, it scans the rendered markers
	 * by title, which applyItemOptions sets to the name, so an item folded into a drawn cluster
	 * has no marker and yields null. Otherwise it goes through findGeoObject and the stored
	 * mapMarker.
	 */
	protected Marker findMarker(String coordinateId) {
		Marker resultMarker = null;
		try {
		    if(coordinateId != null) {
                if(isMarkerClusteringEnabled()) {
                    for(Marker cursor : geoClusterManager.getMarkerCollection().getMarkers()) {
                        if(cursor.getTitle().equals(coordinateId)) {
                            resultMarker = cursor;
                            break;
                        }
                    }
                } else {
                    MapItemData info = findGeoObject(coordinateId);
                    if(info != null && info.name.equals(coordinateId)) {
                        resultMarker = info.mapMarker;
                    }
                }
            }
		} catch(Exception e) {
		}
		return resultMarker;
	}
	
	/**
	 * If the open window's marker no longer maps to an object, reading info.name throws, the
	 * exception is caught, and the result is null.
	 */
	protected String getCoordinateIdOfShownInfoWindow() {
		String coordinateId = null;
		try {
			if(isInfoWindowShown()) {
				MapItemData info = findGeoObject(lastClickMarker);
				coordinateId = info.name;
			}
		} catch(Exception e) {
		}
		return coordinateId;
	}
	
	/**
	 * Any answer to the permission prompt marks permissions as decided. Missing permissions
	 * produce only a centered toast, and the map is still initialized, with the location layer
	 * turned on only if permission exists. The EULA dialog follows for users who have not agreed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		isRuntimePermissionsDecided = true;
		if(!PermissionChecks.hasAllPermissions(this)) {
			Toast noticeToast = Toast.makeText(getApplicationContext(), AppResourceIds.messagePermissionsRequired, Toast.LENGTH_LONG);
	        noticeToast.setGravity(Gravity.CENTER, 0, 0);
	        noticeToast.show();
		}
		initMap();
		if (!isEulaAgreed()) {
			showEULADialog(false);
		}
	}
	
	/**
	 * Saves the camera and the save time so onCreate can reset the zoom when the state is older
	 * than five minutes, plus the centering flag and the stamped-only checkbox.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(map != null && outState != null) {
			double curLat = map.getCameraPosition().target.latitude;
			double curLng = map.getCameraPosition().target.longitude;
			float curZoom = map.getCameraPosition().zoom;
			outState.putDouble(STATE_KEY_LAST_LAT, curLat);
			outState.putDouble(STATE_KEY_LAST_LNG, curLng);
			outState.putFloat(STATE_KEY_LAST_ZOOM, curZoom);
			outState.putLong(STATE_KEY_LAST_ZOOM_TIME, System.currentTimeMillis());
		}
		outState.putBoolean(STATE_KEY_IS_NEED_FIRST_CENTERING, isNeedFirstCentering);
		if(checkboxStampedOnly != null) {
			outState.putBoolean(STATE_KEY_IS_STAMPED_ONLY_CHECKED, checkboxStampedOnly.isChecked());
		}
	}

	/**
	 * Runs after onCreate has set up the checkbox. If the restored value differs, the change
	 * listener fires and marks a re-download.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(checkboxStampedOnly != null) {
			checkboxStampedOnly.setChecked(savedInstanceState.getBoolean(STATE_KEY_IS_STAMPED_ONLY_CHECKED, false));
		}
	}

	/**
	 * The order matters: preferences and the handler come first because getLastMapCamera reads
	 * mypref, views are bound before listeners use them, and the receiver is registered before any
	 * state broadcast. Permission handling then decides whether initMap runs now or after the
	 * prompt.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.activityMap);

        if (((BaseMapApplication) getApplication()).isProVersion()) {
            tipForGeoObjectManager = new TipForGeoObjectManager((BaseMapApplication)getApplication());
        }

        // The "map" preferences file holds the camera, EULA, interstitial and pin-tap data.
        // showRecommendingDisableAdsDialog opens the same file by name.
        mypref = getSharedPreferences("map", MODE_PRIVATE);
        uiThreadHandler = new Handler(getMainLooper());
        isGooglePlayServicesAvailable = false;
		isMapInitialized = false;
		isRuntimePermissionsDecided = false;
		// On a cold start, the camera from the last onDestroy is used. When isZoomResetOnStartEnabled is
		// true, zoom is forced to 19 and the saved target is kept.
		if(savedInstanceState == null) {
			initialCameraPosition = getLastMapCamera();
			if(((BaseMapApplication)getApplication()).isZoomResetOnStartEnabled()) {
				initialCameraPosition = new CameraPosition(initialCameraPosition.target, 19.0f, 0.0f, 0.0f);
			}
		} else {
			// The restored zoom is replaced by 19 only if zoom reset is enabled and the state is
			// over five minutes old. Example: a zoom of 12 saved 10 minutes ago gives 600,000 >
			// 300,000, so the zoom becomes 19. Saved 2 minutes ago, the 12 is kept.
			double lat = savedInstanceState.getDouble(STATE_KEY_LAST_LAT, 35.689434);
			double lng = savedInstanceState.getDouble(STATE_KEY_LAST_LNG, 139.69164);
			LatLng position = new LatLng(lat, lng);
			float zoom = savedInstanceState.getFloat(STATE_KEY_LAST_ZOOM, 19.0f);
			long lastZoomTime = savedInstanceState.getLong(STATE_KEY_LAST_ZOOM_TIME, 0);
			if(((BaseMapApplication)getApplication()).isZoomResetOnStartEnabled()
					&& ((System.currentTimeMillis() - lastZoomTime) > FIVE_MINUTE_MILLIS)) 
			{
				zoom = 19.0f;
			}
			initialCameraPosition = new CameraPosition(position, zoom, 0, 0);
		}
		// On a fresh start the field keeps its default of true, so the map centers on the user
		// once.
		if(savedInstanceState != null) {
			isNeedFirstCentering = savedInstanceState.getBoolean(STATE_KEY_IS_NEED_FIRST_CENTERING, true);
		}
		
		if(((BaseMapApplication)getApplication()).isStampRallyEnabled()) {
			setTitle("");
		}
		SERVER_URL = StoragePaths.getDataPath(this);
		uiToast = new ToastPresenter(getApplicationContext());
		squarePolygonStrokeWidth = getResources().getDisplayMetrics().density * 5.0f;
        
        // The card container starts hidden. A detail fragment is added only if the subclass
        // creates one and none is already registered under the class-name tag. After recreation,
        // the fragment manager restores the old one, and adding again would duplicate it.
        cardLikeDetailViewParent = (ViewGroup)findViewById(ViewIds.cardLikeDetailContainer);
        hideCardLikeDetailView();
        CardLikeDetailFragment detail = createCardLikeDetailFragment();
        if(detail != null) {
            CardLikeDetailFragment loadedDetail = findCardLikeDetailFragment();
            if(loadedDetail == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                trans.add(cardLikeDetailViewParent.getId(), detail, CardLikeDetailFragment.class.getName());
                trans.commitAllowingStateLoss();
            }
        }

        firstCenteringProgress = ProgressDialogFragment.createWithTitleAndMessage(this, getString(AppResourceIds.firstCenteringTitle), getString(AppResourceIds.firstCenteringMessage));
		progressView = findViewById(ViewIds.progressIndicator);
		// Tapping the spinning indicator cancels the running download.
		progressView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelDownloadGeoObject();
			}
		});

        // Looks up the same view as progressView. Its drawable is kept as an AnimationDrawable and
        // started in onWindowFocusChanged.
        ImageView progressImageView = (ImageView) findViewById(ViewIds.progressIndicator);
        Drawable drawable = getResources().getDrawable(DrawableIds.progressFrame);
        progressImageView.setImageDrawable(drawable);
        progressFrameAnimation = (AnimationDrawable)drawable;
        messageBar = findViewById(ViewIds.messageBar);
        textMessageBar = (TextView)findViewById(ViewIds.messageBarText);

		postGeoObjectView = findViewById(ViewIds.postGeoObjectFrame);
        final Button postViewButton = (Button)postGeoObjectView.findViewById(ViewIds.postGeoObjectButton);
		final Button postCancelButton = (Button)postGeoObjectView.findViewById(ViewIds.postGeoObjectCancelButton);
		// The post button creates an object at the current camera center and opens the editor with
		// request 100. When the editor returns, onActivityResult hides the panel and reloads.
		// Cancel only hides the panel.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
                int viewId = v.getId();
				if (viewId == ViewIds.postGeoObjectButton)
				{
					if (map != null)
					{
						MapItemData newObject = createNewGeoObject();
						newObject.position = map.getCameraPosition().target;
                        showEditGeoObjectActivity(newObject);
			        }
				} else if(viewId == ViewIds.postGeoObjectCancelButton) {
					hidePostNewGeoObjectView();
				}
			}
		};
		postViewButton.setOnClickListener(listener);
		postCancelButton.setOnClickListener(listener);

        drawerLayout = (DrawerLayout)findViewById(ViewIds.drawerLayout);
		// The drawer listener lets onDrawerClosed apply a filter change made in the sub menu.
		drawerLayout.setDrawerListener(this);
		//subMenuの内容
		subMenu = findViewById(ViewIds.subMenu);
		final EditText searchEdit = (EditText)findViewById(ViewIds.searchEdit);
		searchEdit.setSelectAllOnFocus(true);
		// When the field loses focus, for example after the search button clears it, the soft
		// keyboard is hidden.
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		Button searchButton = (Button)findViewById(ViewIds.searchButton);
		// Chooses a search by prefix. "id:" takes the first run of digits, so "id: 4521x" searches
		// 4521 and "id:abc" shows a not-found toast. Input starting with "test_command:" goes to
		// executeTestCommand, and anything else is a place search. The catch covers submits after
		// the executor has shut down.
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				searchEdit.clearFocus();
				try {
					String inputText = searchEdit.getText().toString();
					if(inputText.startsWith("id:")) {
						// The pattern scans the whole input, but the "id:" prefix holds no digits,
						// so the first match always comes after it.
						Pattern pattern = Pattern.compile("[\\d]+");
						Matcher matched = pattern.matcher(inputText);
						
						if(matched.find()) {
							startSearchGeoObjectByID(matched.group(), false);
						} else {
							uiToast.showToast(AppResourceIds.messageIdNotFound, Toast.LENGTH_SHORT);
						}
					} else if(inputText.startsWith("test_command:")) {
						executeTestCommand(inputText);
					} else {
						startWordJump(inputText);
					}
				} catch(RejectedExecutionException e) {
					uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
				}
			}
		});
		String placeNameSearchTitle = getPlaceNameSearchTitleText();
		if(placeNameSearchTitle != null) {
			TextView searchTitle = (TextView)findViewById(ViewIds.searchTitle);
			searchTitle.setText(placeNameSearchTitle);
		}
		
		final ScrollView scrollView = (ScrollView)findViewById(ViewIds.subMenuScroll);
		ImageButton scrollUpButton = (ImageButton)findViewById(ViewIds.subMenuScrollUp);
		ImageButton scrollDownButton = (ImageButton)findViewById(ViewIds.subMenuScrollDown);
		// The density is truncated to an int before multiplying: a density of 2.625 becomes 2,
		// giving a 400 pixel step for each scroll button tap.
		final int scrollStep = (int)getResources().getDisplayMetrics().density * 200;
		View.OnClickListener scrollButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				if(ViewIds.subMenuScrollUp == viewId) {
					scrollView.smoothScrollTo(scrollView.getScrollX(), scrollView.getScrollY() - scrollStep);
				} else if(ViewIds.subMenuScrollDown == viewId) {
					scrollView.smoothScrollTo(scrollView.getScrollX(), scrollView.getScrollY() + scrollStep);
				}
			}
		};
		scrollUpButton.setOnClickListener(scrollButtonListener);
		scrollDownButton.setOnClickListener(scrollButtonListener);

		checkboxStampedOnly = (CheckBox)findViewById(ViewIds.checkboxStampedOnly);
        // The stamped-only filter is offered only with stamp rally enabled. Otherwise it is hidden
        // and forced unchecked, so getPostListOfGetGeoObjects never adds the stamp id list.
        if(((BaseMapApplication)getApplication()).isStampRallyEnabled()) {
            checkboxStampedOnly.setVisibility(View.VISIBLE);
            checkboxStampedOnly.setEnabled(true);
			if(((BaseMapApplication)getApplication()).isStampRallyMaskedAsFavorites()) {
				checkboxStampedOnly.setText(AppResourceIds.checkboxStampedOnlyAltLabel);
			}
        } else {
            checkboxStampedOnly.setVisibility(View.GONE);
            checkboxStampedOnly.setEnabled(false);
            checkboxStampedOnly.setChecked(false);
        }
		// The change only raises the flag. The download itself waits until the drawer closes, so
		// toggling several times causes one reload.
		checkboxStampedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		  @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    setIsNeedToReDownload(true);
		  }
		});

		footerBannerAdViewParent = (RelativeLayout)findViewById(ViewIds.footerBannerAdParent);
		drawerBottomRectangleAdParent = (RelativeLayout)findViewById(ViewIds.drawerBottomRectangleAdParent);

		fabPostNewButton = (ImageButton) findViewById(ViewIds.fabPostNew);
        // With the floating button enabled, it toggles the post panel, and onCreateOptionsMenu
        // hides the matching menu item. Otherwise the button is hidden but keeps its layout space.
        if(((BaseMapApplication)getApplication()).isFloatingPostButtonEnabled()) {
            fabPostNewButton.setVisibility(View.VISIBLE);
            fabPostNewButton.setOnTouchListener(new ScaleOnTouchListener(0.95f));
            fabPostNewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isShownPostNewGeoObjectView()) {
                        hidePostNewGeoObjectView();
                    } else {
                        showPostNewGeoObjectView();
                    }
                }
            });
        } else {
            fabPostNewButton.setVisibility(View.INVISIBLE);
        }
		
		// The base loader factory returns null, in which case launch dialog loading is skipped
		// everywhere.
		launchDialogLoader = onCreateLaunchDialogLoader();
		
		adSelector = onCreateAdSelector();

        disableAdsOptionStateManager = new DisableAdsOptionStateManager(this);
        // The receiver is registered before the state manager starts checks, so broadcasts it
        // sends are not missed. The free trial check is skipped once a preference records that the
        // trial is not available.
        LocalBroadcastManager.getInstance(this).registerReceiver(disableAdsOptionStateReceiver, new IntentFilter("disable_ads_option_state_announce"));
        if(!mypref.getBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false)) {
            disableAdsOptionStateManager.startFreeTrialCheck();
        }
		if(!isGpsEnabledInSettings()) {
			uiToast.showToast(AppResourceIds.messageGpsDisabled, Toast.LENGTH_SHORT);
		}
		// The pin description dialog appears automatically once, when the feature is on and the
		// dialog reports it has not been shown before.
		if(((BaseMapApplication)getApplication()).isMarkerPinDescriptionEnabled()
				&& !createAboutMarkerPinDialogFragment().isShownBefore(getApplicationContext())) {
			showMarkerPinDescriptionDialog();
		}
		
		Appirater.appLaunched(this);
		AppiraterSNSShare.appLaunched(this);

        // With all permissions, the map starts now. Otherwise the prompt is shown, and
        // onRequestPermissionsResult continues the same steps.
        if(PermissionChecks.hasAllPermissions(this)) {
            initMap();
            if (!isEulaAgreed()) {
                showEULADialog(false);
            }
        } else {
            ActivityCompat.requestPermissions(this, PermissionChecks.permissions, 0);
        }
		// An intent carrying dialog_title or dialog_message, such as one opened from a
		// notification, shows that content at launch.
		showDialogByIntentExtra(getIntent());

		BaseMapApplication geoApp = (BaseMapApplication) getApplication();
		// Periodic pin-tap posting is scheduled when enabled. When it is disabled but work is
		// still scheduled, that work is cancelled.
		if(geoApp.isPeriodicPostingEnabled()) {
			geoApp.schedulePinTapWork();
        }
        else if(geoApp.isPostMarkerWorkScheduled()) {
			geoApp.cancelPeriodicPinTapWork();
		}

		startFirebaseAnalyticsOnThisActivity();
	}

	/**
	 * Checks Play services on each start until available. When available, the map starts only if
	 * location permission exists or the prompt was answered; otherwise the platform error dialog
	 * is shown. Ad-state broadcasting and launch dialog loading are also retried here, both gated
	 * on the EULA.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(!isGooglePlayServicesAvailable) {
			int googleAvailability;
			GoogleApiAvailability apiInstance = GoogleApiAvailability.getInstance();
			if( (googleAvailability = apiInstance.isGooglePlayServicesAvailable(this)) == ConnectionResult.SUCCESS )
			{
				isGooglePlayServicesAvailable = true;
				if( PermissionChecks.hasLocationPermissions(this) || isRuntimePermissionsDecided ) {
					initMap();
				}
			} else {
				apiInstance.showErrorDialogFragment(this, googleAvailability, 0);
			}
		}

		startCheckAndBroadcastDisableAdsOptionState();
		startLoadingLaunchDialogDataIfNeeded();
		
		if(tipForGeoObjectManager != null) {
		    tipForGeoObjectManager.resume();
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Unregisters the receiver first, so a late broadcast cannot use the managers released below.
	 * shutdownNow interrupts any running download or search. The camera is saved for the next cold
	 * start before the flags are cleared.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);

		adSelector.release();
		
		if(launchDialogLoader != null) {
			launchDialogLoader.release();
			launchDialogLoader = null;
		}
		
		if(adGeneBannerView != null) {
			adGeneBannerView.stop();
			adGeneBannerView = null; 
		}
		httpExecutor.shutdownNow();
		
		if(map != null) {
			saveLastMapCamera(map);
		}
		if(infoWindowAdapter != null) {
			infoWindowAdapter.release();
		}

        disableAdsOptionStateManager.release();
		disableAdsOptionStateManager = null;
		isGooglePlayServicesAvailable = false;
		isMapInitialized = false;
		isRuntimePermissionsDecided = false;

        if(tipForGeoObjectManager != null)
        {
            tipForGeoObjectManager.release();
        }
        tipForGeoObjectManager = null;
	}

    /**
     * Reacts to ad-option state announcements. Intents without the expected action or flag are
     * ignored, and a missing flag value counts as enabled. When enabled, ads are removed, and an
     * invalid purchase signature shows an error dialog. When disabled, ads are refetched if more
     * than five minutes passed since the last selection; otherwise an Ad Generation banner is
     * restored when its ids are set. The hook fires only on a real change.
     */
    private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            if(!"disable_ads_option_state_announce".equals(intent.getAction())) {
                return;
            }
            if(!intent.hasExtra("is_disable_ads_option_enabled")) {
                return;
            }

            boolean beforeValue = isAdsDisableMode;
            boolean isDisableAdsOptionEnabled = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
            isAdsDisableMode = isDisableAdsOptionEnabled;

            DisableAdsOptionStateManager.SignatureVerificationState signatureVerificationState = DisableAdsOptionStateManager.SignatureVerificationState.NotYet;
            Serializable stateForView = intent.getSerializableExtra("verification_state_of_purchase_signature");
            // instanceof is false for null, so this check alone keeps NotYet when the extra is
            // missing or of another type.
            if(stateForView != null && stateForView instanceof DisableAdsOptionStateManager.SignatureVerificationState) {
                signatureVerificationState = (DisableAdsOptionStateManager.SignatureVerificationState)stateForView;
            }

            if(isDisableAdsOptionEnabled) {
                long now = System.currentTimeMillis();
                clearBannerAd();
                clearRectangleAd();
                if(signatureVerificationState == DisableAdsOptionStateManager.SignatureVerificationState.Invalid){
                    try {
                        SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleAndMessage(getString(AppResourceIds.errorGeneric), getString(AppResourceIds.messageInvalidSignature));
                        getSupportFragmentManager().beginTransaction().add(dialog, "Invalid_Signature_Dialog").commitAllowingStateLoss();
                    } catch(Exception e){}
                }
            } else {
                long now = System.currentTimeMillis();
                // With lastAdSelectingTime still -1, now minus -1 is far over five minutes, so the
                // first disabled announcement always fetches ad info.
                if (now - lastAdSelectingTime > FIVE_MINUTE_MILLIS) {
                    adSelector.fetchAdInfo();
                } else if ("adgeneration".equals(currentAdName)) {
                    String adGenePublicherId = getString(AppResourceIds.adGenerationPublisherId);
                    String adGeneSpotId = getString(AppResourceIds.adGenerationSpotId);
                    if (!TextUtils.isEmpty(adGenePublicherId) && !TextUtils.isEmpty(adGeneSpotId)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBannerAd(currentAdName);
                            }
                        });
                    }
                }
            }

            if(beforeValue != isAdsDisableMode) {
                onIsDisableAdsModeFieldValueChanged(isAdsDisableMode, signatureVerificationState);
            }
        }
    };

    /**
     * Hook for subclasses, called only when the ad-free flag actually flips, with the signature
     * state carried by the broadcast.
     */
    public void onIsDisableAdsModeFieldValueChanged(boolean newState, DisableAdsOptionStateManager.SignatureVerificationState verificationState){
        //nop for overridden
    }

	/**
	 * Leaves isMapInitialized false when Play services are unavailable, so a later call from
	 * onStart or the permission result can try again.
	 */
	protected void initMap()
	{
		if(isMapInitialized) {
			return;
		}
		int googleAvail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if(googleAvail != ConnectionResult.SUCCESS) {
			return;
		}
		
		isMapInitialized = true;
		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(ViewIds.mapFragment);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Sets up the map and its listeners. With clustering, the cluster manager receives camera
	 * idle, marker clicks and window clicks, and its marker manager serves info windows through
	 * the collection's adapter; GeoClusterManager forwards those events back to the activity.
	 * Without clustering, the activity listens directly. The window close listener is always the
	 * activity.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map = googleMap;
		
		infoWindowAdapter = getInfoWindowAdapter();
		pinIcon = BitmapDescriptorFactory.fromResource(DrawableIds.pinIcon);
		
		/** マップの外見を設定 */
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setIndoorEnabled(false);
		UiSettings mapSettings = map.getUiSettings();
		mapSettings.setMapToolbarEnabled(false);
		// ズームボタンの表示
		mapSettings.setZoomControlsEnabled(true);

		/** マップのイベントを設定 */
		if (isMarkerClusteringEnabled()) {
			
			geoClusterManager = new GeoClusterManager(this, map);
			Integer clusteringIconColor = getClusteringIconColor();
			GeoClusterRenderer renderer = new GeoClusterRenderer(this, map, geoClusterManager, clusteringIconColor);
			geoClusterManager.setRenderer(renderer);
			geoClusterManager.getMarkerCollection().setInfoWindowAdapter(infoWindowAdapter);
			map.setOnCameraIdleListener(geoClusterManager);
			map.setOnMarkerClickListener(geoClusterManager);
			map.setInfoWindowAdapter(geoClusterManager.getMarkerManager());
			map.setOnInfoWindowClickListener(geoClusterManager);
			map.setOnInfoWindowCloseListener(this);
			// Evaluates the clustering threshold for the initial zoom before the first camera
			// idle, so the first render uses the right mode.
			updateClusteringAvailabilityOfCurrentMapZoom();
		} else {
			map.setOnCameraIdleListener(this);
			map.setOnMarkerClickListener(this);
			map.setInfoWindowAdapter(infoWindowAdapter);
			map.setOnInfoWindowClickListener(this);
			map.setOnInfoWindowCloseListener(this);
		}

		// The camera is moved without animation to the position worked out in onCreate.
		if(initialCameraPosition != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(initialCameraPosition);
			map.moveCamera(cameraUpdate);
		}

		boolean hasLocationPermission = PermissionChecks.hasLocationPermissions(this);
		if( hasLocationPermission )
		{
			// The location layer needs permission, which was just checked through
			// PermissionChecks.
			map.setMyLocationEnabled(true);
		}

		// A search requested by URI or extra takes precedence over first centering, so the camera
		// is not pulled away from the searched object. Centering waits for the first location fix
		// and needs permission plus an enabled GPS or network provider.
		boolean isUriSearchEnabled = startSearchGeoObjectByUri(getIntent());
		if(!isUriSearchEnabled) {
			if(isNeedFirstCentering && hasLocationPermission && (isGpsEnabledInSettings() || isNetworkLocationEnabledInSettings()) ) {
				firstCenteringProgress.show(getSupportFragmentManager(), PROGRESS_TAG_FIRST_CENTERING);
				map.setOnMyLocationChangeListener(this);
			}
		}
	}

    /**
     * Runs only after EULA agreement. The state manager's answer comes back as a broadcast to
     * disableAdsOptionStateReceiver, and the return value says whether a check was started.
     */
    public boolean startCheckAndBroadcastDisableAdsOptionState() {
        boolean isStarted = false;
        if(isEulaAgreed()) {
            disableAdsOptionStateManager.broadcastState();
            isStarted = true;
        }
        return isStarted;
    }

    public void setIsNeedToReDownload(boolean isNeedToReDownload) {
        this.isNeedToReDownload = isNeedToReDownload;
    }

    /**
     * Moves the camera instantly. Before the map is ready, the NullPointerException is caught and
     * the call does nothing.
     */
    protected void setMapCenter(LatLng position, float zoom) {
        try {
	        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, zoom);
	        map.moveCamera(update);
	    } catch (NullPointerException e) {
	    }
    }

	/**
	 * Flies the camera to a position at a fixed share of the zoom range. Example: min 2 and max 21
	 * give a width of 19, so a jump with an id to reopen lands at 2 + 19 × 0.85 = 18.15 and a
	 * plain place jump at 2 + 19 × 0.6 = 13.4. The sub menu drawer is closed first.
	 */
	protected void jumpTo(final LatLng position, final String lastOpenedId) {
		try {
			if (drawerLayout.isDrawerOpen(subMenuGravity)) {
				drawerLayout.closeDrawer(subMenuGravity);
			}

			// Resetting the loaded area makes the next camera idle download again, and setMarkers
			// then reopens the info window for lastOpenedId.
			if (lastOpenedId != null) {
				coordinateIdOfLastOpened = lastOpenedId;
				curObjectArea.reset();
			}
			
			float maxZoomLevel = map.getMaxZoomLevel();
			float minZoomLevel = map.getMinZoomLevel();
			float widthOfZoom = maxZoomLevel - minZoomLevel;
			CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom(position, minZoomLevel + widthOfZoom * (lastOpenedId != null ? 0.85f : 0.6f));
			map.animateCamera(updateCamera);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Centers the camera once, on the first location fix, with a one-second animation. The
	 * listener is removed after that first callback even if centering had already been cancelled.
	 */
	@Override
	public void onMyLocationChange(Location position) {
		if(map != null) {
			if(isNeedFirstCentering) {
				if(firstCenteringProgress.isResumed()) {
					firstCenteringProgress.dismissAllowingStateLoss();
				}
				isNeedFirstCentering = false;
				LatLng target = new LatLng(position.getLatitude(), position.getLongitude());
				CameraUpdate targetUpdate = CameraUpdateFactory.newLatLng(target);
				map.animateCamera(targetUpdate, 1000, null);
			}
			map.setOnMyLocationChangeListener(null);
		}
	}
	
	/**
	 * 地名検索欄の上に表示するタイトル。null ならレイアウトのテキストのまま
	 */
	protected String getPlaceNameSearchTitleText() {
		return null;
	}
	
	/**
	 * Removes every object from the map and empties curObjectList. The info window is hidden first
	 * because lastClickMarker belongs to the markers being removed. With clustering, clearItems is
	 * followed by cluster() so the renderer redraws an empty set. In plain mode, each marker is
	 * removed, and objects that never got a marker are skipped through the caught
	 * NullPointerException.
	 */
	protected void clearAllGeoObjects() {
		hideInfoWindow();
		if(isMarkerClusteringEnabled()) {
			if(geoClusterManager != null) {
				geoClusterManager.clearItems();
				geoClusterManager.cluster();
			}
		} else {
			for (MapItemData curObj : curObjectList) {
				try {
					Marker markerToRemove = curObj.mapMarker;
					markerToRemove.remove();
				} catch(NullPointerException npe) {
				}
			}
		}
		curObjectList.clear();
	}

	/**
	 * The base class always uses plain markers. A subclass that overrides this must keep the
	 * answer fixed, because onMapReady picks the listener wiring once and geoClusterManager exists
	 * only in clustering mode.
	 */
	protected boolean isMarkerClusteringEnabled() {
		return false;
	}

	/**
	 * Any failure getting the location service or reading the provider state counts as disabled.
	 */
	protected boolean isGpsEnabledInSettings() {
		boolean isEnabled = false;
		try {
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
			isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception e) {
		}
		return isEnabled;
	}
	protected boolean isNetworkLocationEnabledInSettings() {
		boolean isEnabled = false;
		try {
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
			isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception e) {
		}
		return isEnabled;
	}
	
	/**
	 * The indicator's frame animation is started when the window gains focus, and only if it is
	 * not already running.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && !progressFrameAnimation.isRunning()) {
			progressFrameAnimation.start();
		}
	}

	/**
	 * Records the marker for back handling, fills the detail card and logs the tap. Returning
	 * false lets the map do its default marker behavior, which moves the camera and opens the info
	 * window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		lastClickMarker = marker;
		onInfoWindowOpen(marker, false);
        saveMarkerClickDataIfNeeded(marker);
        return false;
	}
	
	/**
	 * Null until onMapReady loads the pin resource. buildMarkerOptions uses it for every plain
	 * pin.
	 */
	protected BitmapDescriptor getDefaultPinIcon() {
		return pinIcon;
	}

	/**
	 * Draws the shared pin layout into a bitmap icon: the label frame is colored by star tier, the
	 * label shows the abbreviated count, and the pin image is set. Only the pin's bounds are
	 * decoded. Height = 4 × density + pin height + 48 × density, and width = pin height. Example:
	 * density 2 and a 100 px pin give 8 + 100 + 96 = 204 by 100. Synchronized because the inflated
	 * view is shared between calls.
	 */
	protected synchronized MarkerOptions setMarkerPinImageWithNumOfStarsLabel(final MarkerOptions markerOption, final int pinResId, final float markerBottomRatioToView, final MapItemData objToUse) {
		final float density = getResources().getDisplayMetrics().density;
		final BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), pinResId, option);
		final float pinOriginalPixelHeight = option.outHeight;
		
		final int totalViewHeight = Math.round(2 * density * 2.0f + pinOriginalPixelHeight + 24 * density * 2.0f);
		final int totalViewWidth = Math.round(pinOriginalPixelHeight * 1.0f);
		
		if(markerBitmapView == null)
	        markerBitmapView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds2.markerPinInfo, null);
        View markerPin = markerBitmapView;
        ViewGroup markerPinTextFrame = (ViewGroup)markerPin.findViewById(ViewIds.markerPinLabelFrame);
        ImageView markerPinImageView = (ImageView)markerPin.findViewById(ViewIds.markerPinImage);
        TextView markerPinTextView = (TextView)markerPin.findViewById(ViewIds.markerPinLabelText);
		
        int numOfStars = getNumOfStars(objToUse);
        int backgroundColor = generateBackgroundColorOfMarkerPinLabel(numOfStars);
        markerPinTextFrame.setBackgroundColor(backgroundColor);
        String starsText = generateNumOfStarsTextForMarkerPin(numOfStars);
        markerPinTextView.setText(starsText);
        markerPinImageView.setImageResource(pinResId);
        
		markerPin.setLayoutParams(new ViewGroup.LayoutParams(totalViewWidth, totalViewHeight));
		markerPin.measure(totalViewWidth, totalViewHeight);
		markerPin.layout(0, 0, markerPin.getMeasuredWidth(), markerPin.getMeasuredHeight());
		
		Bitmap bitmap = Bitmap.createBitmap(markerPin.getMeasuredWidth(), markerPin.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        markerPin.draw(new Canvas(bitmap));
        
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		
		bitmap.recycle();
		// The vertical anchor uses integer halving of the height. With a height of 204 and a 100
		// px pin, (102 + 50) / 204 ≈ 0.745. A markerBottomRatioToView of 0.9 subtracts 0.1 × 100 /
		// 204 ≈ 0.049, giving ≈ 0.696.
		return markerOption.anchor(0.5f, (totalViewHeight / 2 + pinOriginalPixelHeight / 2.0f) / totalViewHeight - (1.0f - markerBottomRatioToView) * (pinOriginalPixelHeight / totalViewHeight));
	}
	
	/**
	 * Shortens a count for the pin label. Below 1000 it prints the number. Under ten thousands or
	 * millions it floors to one decimal: 1999 gives "1.9K" and 2,345,678 gives "2.3M". From ten
	 * upward it truncates: 12,345 gives "12K" and 10,000 gives "10K".
	 */
	protected String generateNumOfStarsTextForMarkerPin(int numOfStars) {
		String resText = "";
		float fNumOfStars = numOfStars;
		final float MILLION = 1000000f; 
		if(numOfStars >= MILLION) {
			fNumOfStars /= MILLION;
			if(fNumOfStars < 10.0f) {
				resText = String.valueOf(new BigDecimal(fNumOfStars).setScale(1, RoundingMode.FLOOR).floatValue());
			} else {
				resText = String.valueOf((int)fNumOfStars);
			}
			resText += "M";
		} else if(numOfStars >= 1000) {
			fNumOfStars /= 1000f;
			if(fNumOfStars < 10.0f) {
				resText = String.valueOf(new BigDecimal(fNumOfStars).setScale(1, RoundingMode.FLOOR).floatValue());
			} else {
				resText = String.valueOf((int)fNumOfStars);
			}
			resText += "K";
		} else {
			resText = String.valueOf(numOfStars);
		}
		
		return resText;
	}
	
	/**
	 * Three tiers: below 100 stars, 100 to 999, and 1000 or more. The boundaries match the points
	 * where the label text switches to the K form.
	 */
	protected int generateBackgroundColorOfMarkerPinLabel(int numOfStars) {
		int backgroundColorLt100 = Color.parseColor("#C47222");
		int backgroundColorLt1K = Color.parseColor("#bec1c3");
		int backgroundColorGE1K = Color.parseColor("#dab300");
		return numOfStars >= 1000 ? backgroundColorGE1K
					: numOfStars >= 100 ? backgroundColorLt1K : backgroundColorLt100;
	}
	
	/**
	 * Weighted score: the five counts are weighted 1 to 5, a positive sortOrder adds 5 per unit,
	 * and each photo adds 5. Example: primary 3, secondary 1 and quinary 2 give 3 + 2 + 10 = 15; a
	 * sortOrder of 2 adds 10, and four photos add 20, for 45.
	 */
	protected int getNumOfStars(MapItemData objToUse) {
		int numOfStars = objToUse.primaryCount
				+ objToUse.secondaryCount * 2
				+ objToUse.tertiaryCount * 3
				+ objToUse.quaternaryCount * 4
				+ objToUse.quinaryCount * 5;
		int sortOrder = objToUse.sortOrder;
		if(sortOrder > 0) {
			numOfStars += sortOrder * 5;
		}
		List<?> photos = objToUse.photos;
		if(photos != null) {
			numOfStars += photos.size() * 5;
		}
		return numOfStars;
	}
	
	/**
	 * Read from the "map" preferences. The key is written only by onClickEULADialogButton when the
	 * dialog is accepted outside view mode.
	 */
	public boolean isEulaAgreed() {
		return mypref.getBoolean("is_eula_2.0_agreed", false);
	}

	/**
	 * show can throw when state has already been saved. In that case the same dialog is added one
	 * second later with state loss allowed.
	 */
	protected void showEULADialog(boolean isViewMode) {
		final EULADialogFragment dialog = new EULADialogFragment(isViewMode, this);
		try {
			dialog.show(getSupportFragmentManager(), "");
		} catch(Exception e) {
			Handler handler = new Handler(getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSupportFragmentManager().beginTransaction().add(dialog, "").show(dialog).commitAllowingStateLoss();
				}
			}, 1000);
		}
	}

	/**
	 * Only acceptance, not the read-only view, counts. It stores agreement, takes Adjust out of
	 * offline mode, starts ads, and then runs the EULA-gated steps that onCreate and onStart
	 * skipped: the ad-state check, launch dialog loading and analytics.
	 */
	@Override
	public void onClickEULADialogButton(boolean isViewMode,
			String eulaVersionName) {
		if(!isViewMode) {
			SharedPreferences.Editor edit = mypref.edit();
			edit.putBoolean("is_eula_2.0_agreed", true);
			edit.commit();
			
			Adjust.setOfflineMode(false);
			((BaseMapApplication)getApplication()).initAds();

            startCheckAndBroadcastDisableAdsOptionState();
            startLoadingLaunchDialogDataIfNeeded();
            ((BaseMapApplication)getApplication()).enableAnalyticsIfAgreed();
			startFirebaseAnalyticsOnThisActivity();
		}
	}
	
	/**
	 * Creates the analytics instance once, and only after agreement. Until then, every logging
	 * site sees null and logs nothing.
	 */
	protected void startFirebaseAnalyticsOnThisActivity() {
		if(isEulaAgreed()) {
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
		}
	}
	
	/**
	 * Uses the same delayed-add fallback as showEULADialog when show throws.
	 */
	protected void showLicenseText() {
		final AssetTextDialogFragment dialog = new AssetTextDialogFragment();
		
		try {
			dialog.show(getSupportFragmentManager(), "");
		} catch(Exception e) {
			Handler handler = new Handler(getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getSupportFragmentManager().beginTransaction().add(dialog, "").show(dialog).commitAllowingStateLoss();
				}
			}, 1000);
		}
	}
	
	/**
	 * Opens the policy page in a browser. With no app able to handle the view intent, a toast is
	 * shown instead.
	 */
	protected void showPrivacyPolicy() {
		try {
			String policyUrl = getString(AppResourceIds.privacyPolicyUrl);
			Uri webPage = Uri.parse(policyUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
			startActivity(intent);
		} catch(ActivityNotFoundException e) {
			uiToast.showToast(AppResourceIds.messageNoBrowser, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Subclasses may return another selector. The activity is passed as both context and selection
	 * listener.
	 */
	public AdSelector onCreateAdSelector() {
	    return new AdSelector(this, this);
    }

	/**
	 * Applies the chosen ad network. For AdMob, the calling thread polls every 300 ms for up to
	 * about 3.5 s for the ad SDK to finish initializing, then continues anyway. The interstitial
	 * trigger is forced to 1. On the UI thread, a new network replaces the banner, rectangle and
	 * interstitial, while the same network only refreshes an Ad Generation banner.
	 */
	@Override
	public void onAdSelected(final AdSelector.AdInfo adInfo) {
		if(adInfo != null && adInfo.adName != null) {
			if("admob".equalsIgnoreCase(adInfo.adName)) {
				BaseMapApplication app = (BaseMapApplication)getApplication();
				final long beginTime = System.currentTimeMillis();
				try {
					final long initializationWaitLimitMillis = 3500;
					final long initializationWaitCheckIntervalMillis = 300;
					while(!app.isAdsInitialized() && (System.currentTimeMillis() - beginTime) <= initializationWaitLimitMillis) {
                        Thread.sleep(initializationWaitCheckIntervalMillis);
                    }
				} catch(Exception e) {
				}
			}
			adInfo.interstitialTrigger = 1;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lastAdSelectingTime = System.currentTimeMillis();
					if(!adInfo.adName.equalsIgnoreCase(currentAdName)) {
						// currentAdName is updated inside the call's argument, before setBannerAd
						// runs, so the next selection compares against the new network.
						setBannerAd(currentAdName = adInfo.adName);
						setRectangleAd(adInfo.adName);
						startLoadingInterstitialAd(adInfo.adName);
					} else {
						if("adgeneration".equals(currentAdName)) {
							String adGenePublicherId = getString(AppResourceIds.adGenerationPublisherId);
							String adGeneSpotId = getString(AppResourceIds.adGenerationSpotId);
							if(!TextUtils.isEmpty(adGenePublicherId) && !TextUtils.isEmpty(adGeneSpotId)) {
								setBannerAd(currentAdName);
							}
						}
					}
					currentInterstitialTrigger = adInfo.interstitialTrigger;
					currentInterstitialInterval = adInfo.interstitialInterval;
				}
			});
		}
	}

	/**
	 * Preloads one interstitial for the network. For Ad Generation, a new ad object is made on
	 * each call, failures retry the preload except for no-ad, limit and no-connection codes, and
	 * closing the ad prompts the disable-ads recommendation and loads the next one. For AdMob, the
	 * loaded ad is stored, or cleared on failure. The other names load nothing.
	 */
	public void startLoadingInterstitialAd(final String adName) {
		if("adgeneration".equalsIgnoreCase(adName)) {
			final String locationId = getString(AppResourceIds.adGenerationInterstitialLocationId);
			adGeneInterstitial = new ADGInterstitial(this);
			adGeneInterstitial.setLocationId(locationId);
			adGeneInterstitial.setAdListener(new ADGInterstitialListener() {
				@Override
				public void onReceiveAd() {
				}
				@Override
				public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
					super.onFailedToReceiveAd(code);
					switch(code) {
						case NO_AD:
						case EXCEED_LIMIT:
						case NEED_CONNECTION:
							break;
						default:
							if(adGeneInterstitial != null) {
								adGeneInterstitial.preload();
							}
							break;
					}
				}

				@Override
				public void onClickAd() {
					super.onClickAd();
					if(isEulaAgreed()) {
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "Ad_Generation");
						params.putString(FirebaseAnalytics.Param.AD_FORMAT, "Interstitial");
						params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, "Map_Screen_Interstitial_" + locationId);
						FirebaseAnalytics.getInstance(GeoMapActivity.this).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
					}
				}

				@Override
				public void onCloseInterstitial() {
					onTimeToConsiderRecommendingDisableAdsOption();
					startLoadingInterstitialAd(adName);
				}
			});
			adGeneInterstitial.preload();
		} else if("nend".equalsIgnoreCase(adName)) {
			// nend interstitials are not preloaded
		} else if("i-mobile".equalsIgnoreCase(adName)) {
			String publisherId = getString(AppResourceIds.imobilePublisherId);
			String mediaId = getString(AppResourceIds.imobileMediaId);
			String spotId = getString(AppResourceIds.imobileSpotId);
		} else if("admob".equalsIgnoreCase(adName)) {
			final String adUnitId = getString(AppResourceIds.admobInterstitialUnitId);
			InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(InterstitialAd interstitialAd) {
					super.onAdLoaded(interstitialAd);
					adMobInterstitial = interstitialAd;
					adMobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdClicked() {
							super.onAdClicked();
							if(isEulaAgreed()) {
								Bundle params = new Bundle();
								params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "AdMob");
								params.putString(FirebaseAnalytics.Param.AD_FORMAT, "Interstitial");
								params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, "ID:" + adUnitId);
								FirebaseAnalytics.getInstance(GeoMapActivity.this).logEvent("ad_impression_custom", params);
							}
						}

						@Override
						public void onAdDismissedFullScreenContent() {
							super.onAdDismissedFullScreenContent();
							onTimeToConsiderRecommendingDisableAdsOption();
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
     * Decides whether to show the disable-ads recommendation after an interstitial closes. It is
     * skipped when no product id is set or ads are already off. Counters live on the application
     * object. The first call only increments the retry count, the second shows the dialog and
     * stamps the time, and later calls show it again only once 30 days (2,592,000,000 ms) have
     * passed since that stamp.
     */
    public void onTimeToConsiderRecommendingDisableAdsOption() {
        if(TextUtils.isEmpty(getString(AppResourceIds.disableAdsProductId))) {
            //not implemented yet
            return;
        }
        if(isAdsDisableMode) {
            //already purchased
            return;
        }

        BaseMapApplication geoApp = (BaseMapApplication) getApplication();
        int recommendingRetryCount = geoApp.retryCount;
        Long recommendingPendingSinceTimestamp = geoApp.pendingTimestamp;
        final long RECOMMENDING_INTERVAL = 1000l * 60 * 60 * 24 * 30;
        if( ((recommendingPendingSinceTimestamp == null) && recommendingRetryCount >= 1) ||
                recommendingPendingSinceTimestamp != null && (System.currentTimeMillis() - recommendingPendingSinceTimestamp) >= RECOMMENDING_INTERVAL)
        {
            showRecommendingDisableAdsDialog();
            geoApp.pendingTimestamp = System.currentTimeMillis();
        } else {
            geoApp.retryCount++;
        }
    }

    /**
     * When a free trial may apply and nothing is purchased, it queries the subscription's details
     * and appends formatted trial text to the message if the product reports a trial period.
     * Otherwise, or when no trial text results, the plain dialog is shown. The billing callback
     * switches to the UI thread before touching fragments.
     */
    public void showRecommendingDisableAdsDialog() {
        SharedPreferences preferences = getSharedPreferences("map", MODE_PRIVATE);
        boolean isFreeTrialNotAvailable = preferences.getBoolean("is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false);
        final String productId = getString(AppResourceIds.disableAdsProductId);
        final DisableAdsOptionStateManager disableAdsManager = disableAdsOptionStateManager;
        if(!isFreeTrialNotAvailable && disableAdsManager != null && !disableAdsManager.hasActivePurchase()) {
            disableAdsManager.querySkuDetails("subs", productId, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    SkuDetails foundPurchase = null;
                    if(list != null) {
                        for(SkuDetails details : list) {
                            if(productId.equals(details.getSku())) {
                                foundPurchase = details;
                                break;
                            }
                        }
                    }
                    String descriptionForDialog = "";
                    if(foundPurchase != null) {
                        try {
                            String priceText = foundPurchase.getFreeTrialPeriod();
                            if (!TextUtils.isEmpty(priceText)) {
                                priceText = PriceFormatter.format(GeoMapActivity.this, priceText);
                                descriptionForDialog = "\n\n" + getString(AppResourceIds.freeTrialDescriptionFormat, priceText);
                            }
                        }
                        catch(Exception e) {
                            //nop
                        }
                    }
                    if(!TextUtils.isEmpty(descriptionForDialog)) {
                        final String finalPriceText = descriptionForDialog;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String dialogTitle = getString(AppResourceIds.recommendDisableAdsTitle);
                                final String dialogMessage = getString(AppResourceIds.recommendDisableAdsMessage) + finalPriceText;
                                YesNoDialogFragment dialog = new YesNoDialogFragment(dialogTitle, dialogMessage, GeoMapActivity.this);
                                getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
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
        } else {
            showRecommendingDisableAdsDialogWithoutFreeTrialDescription();
        }
    }

    /**
     * Shows the recommendation without trial text. Its tag routes the Yes answer to
     * onYesNoDialogYes.
     */
    public void showRecommendingDisableAdsDialogWithoutFreeTrialDescription() {
        String dialogTitle = getString(AppResourceIds.recommendDisableAdsTitle);
        String dialogMessage = getString(AppResourceIds.recommendDisableAdsMessage);
        YesNoDialogFragment dialog = new YesNoDialogFragment(dialogTitle, dialogMessage, GeoMapActivity.this);
        getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
    }

    /**
     * Always clears the old banner first, so switching networks never stacks two. In ad-free mode
     * it stops there. The Ad Generation view is kept so onPause, onResume and clearBannerAd can
     * stop or start it. Names not matched fall back to the standard banner.
     */
    public void setBannerAd(String useAdName) {
		clearBannerAd();
        if(isAdsDisableMode) {
            return;
        }
		if("adgeneration".equalsIgnoreCase(useAdName)) {
			String adGenePublicherId = getString(AppResourceIds.adGenerationPublisherId);
			String adGeneSpotId = getString(AppResourceIds.adGenerationSpotId);
			adGeneBannerView = adViewSetter.showAdGenerationBanner(this, footerBannerAdViewParent);
			adGeneBannerView.start();
		} else if("nend".equalsIgnoreCase(useAdName)) {
			adViewSetter.showStandardBanner(this, footerBannerAdViewParent);
		} else if("i-mobile".equalsIgnoreCase(useAdName)) {
			adViewSetter.showIMobileBanner(this, footerBannerAdViewParent);
		} else if("admob".equalsIgnoreCase(useAdName)) {
			adViewSetter.showStandardBanner(this, footerBannerAdViewParent);
		} else {
			adViewSetter.showStandardBanner(this, footerBannerAdViewParent);
		}
	}
	
	/**
	 * The container is emptied and any Ad Generation banner stopped and dropped.
	 */
	public void clearBannerAd() {
		footerBannerAdViewParent.removeAllViews();
		if(adGeneBannerView != null) {
			adGeneBannerView.stop();
			adGeneBannerView = null;
		}
	}
	
	/**
	 * Only AdMob and unmatched names get a rectangle in the drawer. The three other named networks
	 * leave it empty after the clear.
	 */
	public void setRectangleAd(String useAdName) {
		clearRectangleAd();
        if(isAdsDisableMode) {
            return;
        }

		RectangleAdConfig adConfig = new NoTextRectangleAdConfig();
		if("adgeneration".equalsIgnoreCase(useAdName)) {
			//nop
		} else if("nend".equalsIgnoreCase(useAdName)) {
			//nop
		} else if("i-mobile".equalsIgnoreCase(useAdName)) {
			//nop
		} else if("admob".equalsIgnoreCase(useAdName)) {
			adConfig.showStandardBanner(this, drawerBottomRectangleAdParent);
		} else {
			adConfig.showStandardBanner(this, drawerBottomRectangleAdParent);
		}
	}
	
	public void clearRectangleAd() {
		if(drawerBottomRectangleAdParent != null) {
			drawerBottomRectangleAdParent.removeAllViews();
		}
	}

	/**
	 * The Ad Generation banner is stopped while the activity is paused and restarted in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(adGeneBannerView != null)
			adGeneBannerView.stop();
	}

	/**
	 * Logs a map screen view on each resume once analytics exists, then restarts any Ad Generation
	 * banner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(isEulaAgreed()) {
		    //GA画面情報の送信
			if(mFirebaseAnalytics != null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Map_Screen");
				bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
			}
        }
        
		if(adGeneBannerView != null)
			adGeneBannerView.start();
	}
	
	
	@Override
	public void onDrawerOpened(View drawerView) {
	}

	/**
	 * A filter change is applied only when the sub menu drawer closes, so one download covers all
	 * changes made while it was open.
	 */
	@Override
	public void onDrawerClosed(View view) {
		if(view.getId() == subMenu.getId() && isNeedToReDownload)
		{
			isNeedToReDownload = false;
			cancelDownloadGeoObject();
			startDownloadGeoObject();
		}
	}
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}
	@Override
	public void onDrawerStateChanged(int newState) {
	}
	
	/**
	 * Maps each progress dialog's cancel to its job: a word search is interrupted, first centering
	 * is abandoned by removing the location listener, and a single-object search is cancelled.
	 */
	@Override
	public void onProgressCancel(String tag) {
		if(PROGRESS_TAG_WORD_JUMP.equals(tag)) {
			cancelWordJump();
		} else if(PROGRESS_TAG_FIRST_CENTERING.equals(tag)) {
			isNeedFirstCentering = false;
			
			if(map != null) {
				map.setOnMyLocationChangeListener(null);
			}
		} else if(PROGRESS_TAG_SEARCH_GEO_OBJECT.equals(tag)) {
			cancelGeoObjectSearch();
		}
	}
	
	/**
	 * Shows or hides items by feature: disable ads needs a product id, the stamp list needs stamp
	 * rally, the pin description and ranking follow their flags, and the post item is hidden when
	 * the floating button replaces it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		/** メニューを生成 */
		getMenuInflater().inflate(MenuIds.mainMenu, menu);

		MenuItem disableAdsMenuItem = menu.findItem(ViewIds.menuDisableAds);
		if(disableAdsMenuItem != null) {
			boolean isDisableAdsMenuEnabled = !TextUtils.isEmpty(getString(AppResourceIds.disableAdsProductId));
			disableAdsMenuItem.setEnabled(isDisableAdsMenuEnabled);
			disableAdsMenuItem.setVisible(isDisableAdsMenuEnabled);
		}
		MenuItem myStampListMenuItem = menu.findItem(ViewIds.menuMyStampList);
		if(myStampListMenuItem != null) {
		    boolean isStampRallyEnabled = ((BaseMapApplication)getApplication()).isStampRallyEnabled();
		    myStampListMenuItem.setEnabled(isStampRallyEnabled);
		    myStampListMenuItem.setVisible(isStampRallyEnabled);
		    if(((BaseMapApplication)getApplication()).isStampRallyMaskedAsFavorites()) {
		    	myStampListMenuItem.setIcon(DrawableIds.stampIcon);
		    	myStampListMenuItem.setTitle(AppResourceIds.myStampListAltTitle);
			}
        }
        if(!((BaseMapApplication)getApplication()).isMarkerPinDescriptionEnabled()) {
            MenuItem pinDescriptionMenuItem = menu.findItem(ViewIds.menuMarkerPinDescription);
            if(pinDescriptionMenuItem != null) {
                pinDescriptionMenuItem.setEnabled(false);
                pinDescriptionMenuItem.setVisible(false);
            }
        }
        if(((BaseMapApplication)getApplication()).isFloatingPostButtonEnabled()) {
            MenuItem postNewMenuItem = menu.findItem(ViewIds.menuPostNew);
            if(postNewMenuItem != null) {
                postNewMenuItem.setVisible(false);
                postNewMenuItem.setEnabled(false);
            }
        }
        MenuItem rankingMenuItem = menu.findItem(ViewIds.menuRanking);
        if(rankingMenuItem != null) {
        	if(((BaseMapApplication)getApplication()).isRankingEnabled()) {
        		rankingMenuItem.setVisible(true);
        		rankingMenuItem.setEnabled(true);
			} else {
        		rankingMenuItem.setVisible(false);
        		rankingMenuItem.setEnabled(false);
			}
		}
		
		return true;
	}

	/**
	 * Runs each time the menu opens, so the login and account items follow the current session.
	 * With accounts disabled, both are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem accountInformationMenuItem = menu.findItem(ViewIds.menuAccountInformation);
		MenuItem loginMenuItem = menu.findItem(ViewIds.menuLogin);
		if(((BaseMapApplication)getApplication()).isAccountEnabled()) {
			if(SessionStore.loadUserIdAndAccessToken(this) != null) {
				accountInformationMenuItem.setEnabled(true);
				accountInformationMenuItem.setVisible(true);
				loginMenuItem.setEnabled(false);
				loginMenuItem.setVisible(false);
			} else {
				accountInformationMenuItem.setEnabled(false);
				accountInformationMenuItem.setVisible(false);
				loginMenuItem.setEnabled(true);
				loginMenuItem.setVisible(true);
			}
		} else {
			accountInformationMenuItem.setEnabled(false);
			accountInformationMenuItem.setVisible(false);
			loginMenuItem.setEnabled(false);
			loginMenuItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reload widens the area around the current view and downloads even when the view is already
	 * covered. Every branch still falls through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == ViewIds.menuMyStampList) {
			showMyStampListActivity();
		} else if(itemId == ViewIds.menuRanking) {
			showRankingActivity();
		} else if(itemId == ViewIds.menuTimeline) {
			showTimelineActivity();
		} else if(itemId == ViewIds.menuDisableAds) {
			showDisableAdsActivity();
		} else if(itemId == ViewIds.menuMarkerPinDescription) {
			showMarkerPinDescriptionDialog();
		} else if(itemId == ViewIds.menuEula) {
			showEULADialog(true);
			((BaseMapApplication)getApplication()).enqueueOneTimePinTapWork();
		} else if(itemId == ViewIds.menuLicense) {
			showLicenseText();
		} else if(itemId == ViewIds.menuPrivacyPolicy) {
			showPrivacyPolicy();
		} else if(itemId == ViewIds.menuReload) {
			if(map != null) {
				cancelDownloadGeoObject();
				curObjectArea.expandBy(map, 0.25);
				startDownloadGeoObject();
			}
		} else if(itemId == ViewIds.menuSubMenu) {
			if(drawerLayout.isDrawerOpen(subMenuGravity)) {
				drawerLayout.closeDrawer(subMenuGravity);
			} else {
				drawerLayout.openDrawer(subMenuGravity);
			}
		} else if(itemId == ViewIds.menuPostNew) {
			if(isShownPostNewGeoObjectView()) {
				hidePostNewGeoObjectView();
			} else {
				showPostNewGeoObjectView();
			}
		} else if(itemId == ViewIds.menuAccountInformation) {
			showAccountInformationActivity();
		} else if(itemId == ViewIds.menuLogin) {
			showLoginActivity();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Request 100, the editor, hides the post panel and reloads, then returns without the default
	 * handling. Request 101, the info screen, shows an interstitial when the trigger is 1. Any
	 * result flagged is_geo_edited reloads, so an edited object from the info screen gets both the
	 * ad and the reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 100) {
			hidePostNewGeoObjectView();
			cancelDownloadGeoObject();
			startDownloadGeoObject();
			return;
		}
		if(requestCode == 101 && currentInterstitialTrigger == 1) {
			showInterstitialAd(currentAdName);
		}
		if(data != null && data.getBooleanExtra("is_geo_edited", false)) {
			cancelDownloadGeoObject();
			startDownloadGeoObject();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The editor receives the new object and the current ad settings. Request 100 brings control
	 * back to onActivityResult.
	 */
	private void showEditGeoObjectActivity(MapItemData info)
	{
		Intent intent = getIntentToShowEditGeoObjectActivity();
		intent.putExtra("geo_info", info.toSerializable());
	    intent.putExtra("ad_name", currentAdName);
	    intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
	    intent.putExtra("interstitial_interval", currentInterstitialInterval);
	    startActivityForResult(intent, 100);
	}

	/**
	 * The stamp list, ranking and timeline screens use requests 103, 105 and 104. Each base intent
	 * factory returns null, so nothing opens until a subclass supplies an intent.
	 */
	private void showMyStampListActivity()
	{
		Intent intent = getIntentToShowMyStampListActivity();
		if(intent != null) {
			intent.putExtra("is_disable_ads_option_enabled", isAdsDisableMode);
			intent.putExtra("ad_name", currentAdName);
			intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
			intent.putExtra("interstitial_interval", currentInterstitialInterval);
			startActivityForResult(intent, 103);
		}
	}

	public void showRankingActivity()
	{
		Intent intent = getIntentToShowRankingActivity();
		if(intent != null) {
			intent.putExtra("is_disable_ads_option_enabled", isAdsDisableMode);
			intent.putExtra("ad_name", currentAdName);
			intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
			intent.putExtra("interstitial_interval", currentInterstitialInterval);
			startActivityForResult(intent, 105);
		}
	}

	protected void showTimelineActivity()
	{
		Intent intent = getIntentToShowTimelineActivity();
		if(intent != null) {
			intent.putExtra("is_disable_ads_option_enabled", isAdsDisableMode);
			intent.putExtra("ad_name", currentAdName);
			intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
			intent.putExtra("interstitial_interval", currentInterstitialInterval);
			startActivityForResult(intent, 104);
		}
	}

	protected Intent getIntentToShowMyStampListActivity() {
		return null;
	}

	protected Intent getIntentToShowRankingActivity() {
		return null;
	}

	protected Intent getIntentToShowTimelineActivity() {
		return null;
	}

	/**
	 * Shows a dialog when the intent has a title or a message. A missing title uses the default
	 * title, and a failure to add the dialog leaves the result false.
	 */
	public boolean showDialogByIntentExtra(Intent intent)
	{
		boolean shown = false;
		if(intent != null) {
			String message = intent.getStringExtra("dialog_message");
			String title = intent.getStringExtra("dialog_title");
			if(message != null || title != null) {
				try {
					SimpleDialogFragment dialog = SimpleDialogFragment.createWithTitleMessageAndButton(
							title == null ? getString(AppResourceIds.defaultDialogTitle) : title,
							message,
							getString(AppResourceIds.dialogOk));
					getSupportFragmentManager().beginTransaction().add(dialog, "Push_Notification_Content_Dialog").commitAllowingStateLoss();
					shown = true;
				} catch(Exception ignore) {
				}
			}
		}
		return shown;
	}
	
	protected void showAccountInformationActivity() {
		Intent accountInformationIntent = new Intent(this, AccountInformationActivity.class);
		startActivity(accountInformationIntent);
	}
	protected void showLoginActivity() {
		Intent loginIntent = new Intent(this, AccountLoginActivity.class);
		startActivity(loginIntent);
	}
	
	public void showMarkerPinDescriptionDialog() {
		try {
			InfoDialogFragment dialog = createAboutMarkerPinDialogFragment();
			if(dialog != null) {
				getSupportFragmentManager().beginTransaction().add(dialog, dialog.getClass().getSimpleName()).commitAllowingStateLoss();
			}
		} catch(Exception ignore) {
		}
	}
	
	public InfoDialogFragment createAboutMarkerPinDialogFragment() {
		return null;
	}

	/**
	 * A new intent on the running activity can start an id search and show a content dialog, as at
	 * launch.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		startSearchGeoObjectByUri(intent);
		showDialogByIntentExtra(intent);
	}
	
	/**
	 * Starts a single-object search from the intent. A data URI whose host is "open" and whose
	 * coordinateid query is 123 searches 123. Otherwise a "coordinate_id" extra is used.
	 * onMapReady uses the return value to skip first centering.
	 */
	public boolean startSearchGeoObjectByUri(Intent intent) {
		boolean isSearchStarted = false;
		if(intent == null) {
			return isSearchStarted;
		}
		
		Uri data = intent.getData();
		if(data != null) {
            String host = data.getHost();
            String coordinateId = data.getQueryParameter("coordinateid");
            if(host != null && coordinateId != null && host.equals("open")) {
                startSearchGeoObjectByID(coordinateId, false);
                return true;
            }
		}
		
		String coordinateId;
		if( (coordinateId = intent.getStringExtra("coordinate_id")) != null) {
			startSearchGeoObjectByID(coordinateId, false);
			isSearchStarted = true;
		}
		
		return isSearchStarted;
	}

	/**
	 * Loads launch dialog data at most once per five minutes, counted from the last completed
	 * load, and only after EULA agreement with a loader present.
	 */
	protected boolean startLoadingLaunchDialogDataIfNeeded() {
		boolean isStarted = false;
		if(launchDialogLoader != null && isEulaAgreed()) {
		    long nowMil = System.currentTimeMillis();
			if( (nowMil - lastLoadingLaunchDialogDataTime) >= FIVE_MINUTE_MILLIS)
            {
                launchDialogLoader.load();
                isStarted = true;
            }
		}
		return isStarted;
	}
	
	protected LaunchDialogLoader onCreateLaunchDialogLoader() {
		return null;
	}
	
	/**
	 * A jump from the launch dialog stops pending first centering, so the camera stays on the
	 * searched object.
	 */
	@Override
	public void onJumpRequestedByLaunchDialog(LaunchDialogFragment dialog, String coordinateId) {
		if(firstCenteringProgress.isResumed()) {
			firstCenteringProgress.dismissAllowingStateLoss();
			onProgressCancel(PROGRESS_TAG_FIRST_CENTERING);
		}
		startSearchGeoObjectByID(coordinateId, true);
	}

	/**
	 * Stamps the load time even for an empty result, restarting the five-minute throttle. The
	 * dialog is added 1.2 s later, and the entry is marked displayed only after the add succeeds.
	 */
	@Override
	public void onLaunchDialogLoaded(final LaunchDialogLoader loader, final LaunchDialogLoader.LaunchDialogData launchDialog) {
		lastLoadingLaunchDialogDataTime = System.currentTimeMillis();
		if(launchDialog == null) {
			return;
		}
		final LaunchDialogFragment dialog = LaunchDialogFragment.create(launchDialog.title, launchDialog.message, launchDialog.imageUrl, launchDialog.coordinateId, this);
		Handler handler = new Handler(getMainLooper());
		final long DELAY_MILLIS = 1200;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					getSupportFragmentManager().beginTransaction().add(dialog, "").show(dialog).commitAllowingStateLoss();
					loader.markDisplayed(launchDialog.id);
				} catch(Exception ignore) {
				}
			}
		}, DELAY_MILLIS);
	}
	
	/**
	 * Limits interstitials with a stored skip counter. An ad is due when the stored count is at
	 * least the interval, or when none was shown today. Each call stores the count plus one, or 0
	 * after showing. Example: interval 3 after today's ad stores 1, 2, 3 on the next calls, and
	 * the fourth call shows the ad. If nothing was shown when due, a reload is started.
	 */
	public void showInterstitialAd(String useAdName) {
		if(isAdsDisableMode) {
			return;
		}
		boolean isAdShown = false;
		
		int interstitialAdSkipNumber = mypref.getInt("interstitial_ad_skip_number", 0);
		int increasedInterstitialAdSkipNumber = interstitialAdSkipNumber + 1;
		long lastPlayTime = mypref.getLong("interstitial_ad_last_shown_time", 0);
		boolean wasShownToday = DateUtils.isToday(lastPlayTime);
		if(!wasShownToday) {
			interstitialAdSkipNumber = Integer.MAX_VALUE;
		}
		
		if(interstitialAdSkipNumber >= currentInterstitialInterval) {
			if("adgeneration".equalsIgnoreCase(useAdName)) {
				if(adGeneInterstitial != null && adGeneInterstitial.isReady()) {
					if(!adGeneInterstitial.isShow()) {
						adGeneInterstitial.show();
						isAdShown = true;
						SharedPreferences.Editor edit = mypref.edit();
						edit.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis());
						edit.commit();
						increasedInterstitialAdSkipNumber = 0;
					}
				}
			} else if("nend".equalsIgnoreCase(useAdName)) {
				isAdShown = true;
				SharedPreferences.Editor edit = mypref.edit();
				edit.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis());
				edit.commit();
				increasedInterstitialAdSkipNumber = 0;
			} else if("i-mobile".equalsIgnoreCase(useAdName)) {
				isAdShown = true;
				SharedPreferences.Editor edit = mypref.edit();
				edit.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis());
				edit.commit();
				increasedInterstitialAdSkipNumber = 0;
			} else if("admob".equalsIgnoreCase(useAdName)) {
				if(adMobInterstitial != null) {
					adMobInterstitial.show(this);
					startLoadingInterstitialAd("admob");
					isAdShown = true;
					SharedPreferences.Editor edit = mypref.edit();
					edit.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis());
					edit.commit();
					increasedInterstitialAdSkipNumber = 0;
				}
			}
			if(!isAdShown) {
                startLoadingInterstitialAd(currentAdName);
			}
		}
		
		SharedPreferences.Editor edit = mypref.edit();
		edit.putInt("interstitial_ad_skip_number", increasedInterstitialAdSkipNumber);
		edit.commit();
	}

	/**
	 * Only two exact commands act: subscribing to and unsubscribing from the developer_test
	 * messaging topic, each reporting the result in a toast. Other test_command input is ignored.
	 */
	protected void executeTestCommand(String inputText)
	{
        if("test_command:subscribe_fcm_topic__developer_test".equals(inputText)) {
            FirebaseMessaging.getInstance().subscribeToTopic("developer_test")
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            Log.d("■■■", "FCMにおける「developer_test」トピックに登録成功");
							uiToast.showToastText("FCMにおける「developer_test」トピックに登録しました", Toast.LENGTH_LONG);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.d("■■■", "FCMにおける「developer_test」トピックに登録失敗");
                            uiToast.showToastText("FCMにおける「developer_test」トピックの登録に失敗しました", Toast.LENGTH_LONG);
                        }
                    });
        }
        else if("test_command:unsubscribe_fcm_topic__developer_test".equals(inputText)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("developer_test")
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            Log.d("■■■", "FCMにおける「developer_test」トピックの解除成功");
                            uiToast.showToastText("FCMにおける「developer_test」トピックの登録を解除しました", Toast.LENGTH_LONG);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.d("■■■", "FCMにおける「developer_test」トピックの解除失敗");
                            uiToast.showToastText("FCMにおける「developer_test」トピックの登録解除に失敗しました", Toast.LENGTH_LONG);
                        }
                    });
        }
	}

    /**
     * Tapping the card opens the same info screen as tapping the info window.
     */
    @Override
    public void onClickCardLikeDetailFragment(CardLikeDetailFragment fragment) {
        MapItemData geoObject = fragment.getGeoObject();
        if(geoObject != null) {
            showInfoActivity(geoObject);
        }
    }
    /**
     * Opens the info screen with request 101 and passes false for the view-on-map button.
     * Returning from it can trigger an interstitial in onActivityResult.
     */
    final void showInfoActivity(MapItemData geoObject) {
        if(geoObject != null) {
            Intent intent = getIntentToShowInfoActivity();
            intent.putExtra("geo_info", geoObject.toSerializable());
            intent.putExtra("ad_name", currentAdName);
            intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
            intent.putExtra("interstitial_interval", currentInterstitialInterval);
            intent.putExtra("is_show_view_on_map_button", false);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * The card container's visibility is driven by info window open and close events.
     */
    public void showCardLikeDetailView() {
        cardLikeDetailViewParent.setVisibility(View.VISIBLE);
    }
    public void hideCardLikeDetailView() {
        cardLikeDetailViewParent.setVisibility(View.GONE);
    }
    public CardLikeDetailFragment findCardLikeDetailFragment() {
        FragmentManager manager = getSupportFragmentManager();
        return (CardLikeDetailFragment)manager.findFragmentByTag(CardLikeDetailFragment.class.getName());
    }

    /**
     * The base class returns null, which leaves the card feature off.
     */
    public CardLikeDetailFragment createCardLikeDetailFragment() {
        return null;
    }
	
	/**
	 * Main loading trigger. When the visible area is not fully inside the loaded area, the running
	 * download is cancelled, the area is widened with expandBy at 0.25, and a new download starts.
	 * Panning inside the loaded area therefore downloads nothing.
	 */
	@Override
	public void onCameraIdle() {
		if(map == null)
			return;
		visibleArea.updateFromMap(map);
		if(!curObjectArea.contains(visibleArea)) {
			cancelDownloadGeoObject();
			curObjectArea.expandBy(map, 0.25);
			startDownloadGeoObject();
		}
	}
	
	/**
	 * Reads the map only on the main thread; other callers leave the flag unchanged. Example:
	 * range 2 to 21 gives a threshold of 18.15, so zoom 17 allows clustering and zoom 19 does not.
	 */
	protected void updateClusteringAvailabilityOfCurrentMapZoom() {
		if(Thread.currentThread().equals(getMainLooper().getThread())) {
			if(map != null) {
				float maxZoom = map.getMaxZoomLevel();
				float minZoom = map.getMinZoomLevel();
				float visibleZoomBottom = maxZoom - (maxZoom - minZoom) * MAX_CLUSTERING_MAP_ZOOM_PERCENT;
				isCurrentMapZoomAvailableForClustering = map.getCameraPosition().zoom < visibleZoomBottom;
			}
		}
	}

	/**
	 * Null keeps the renderer's default cluster color for each size.
	 */
	protected Integer getClusteringIconColor() {
		return null;
	}

	/**
	 * Runs on the executor thread before the UI update. Subclasses may remove or change entries in
	 * place.
	 */
	protected void onFilterAtSetMarkers(List<MapItemData> downloadedList) {
		//nop
	}

    /**
     * With periodic posting on, each tap appends the tapped id and the tap time in Unix seconds to
     * one comma string, for example "12,s1" and then "12,s1,40,s2". Once the string exceeds 300
     * characters, one-time posting work is queued.
     */
    public void saveMarkerClickDataIfNeeded(Marker marker) {
        BaseMapApplication geoApp = (BaseMapApplication) getApplication();
        if(!geoApp.isPeriodicPostingEnabled()) {
            return;
        }
        MapItemData info = findGeoObject(marker);
        if(info != null) {
            String coordinateId = info.name;
            long unixTime = System.currentTimeMillis() / 1000l;
            String saveString = coordinateId + "," + String.valueOf(unixTime);
            String dataString = mypref.getString("map_marker_pin_tap_data", "");
            if(!TextUtils.isEmpty(dataString)) {
                saveString = dataString + "," + saveString;
            }
            mypref.edit().putString("map_marker_pin_tap_data", saveString).commit();
            int calculatedPostLimit = 30 * 10;
            if(saveString.length() > calculatedPostLimit) {
                geoApp.enqueueOneTimePinTapWork();
            }
        }
    }

    /**
     * Forwards cluster events to the activity. On camera idle, the clustering flag is refreshed
     * before the default re-clustering so the renderer sees the current zoom, and the download
     * check runs last. For marker clicks, the cluster manager's own answer is returned.
     */
    protected class GeoClusterManager extends ClusterManager
	{

		public GeoClusterManager(Context context, GoogleMap map) {
			super(context, map);
		}

        @Override
        public void onCameraIdle() {
            updateClusteringAvailabilityOfCurrentMapZoom();
            super.onCameraIdle();
            GeoMapActivity.this.onCameraIdle();
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            super.onInfoWindowClick(marker);
            GeoMapActivity.this.onInfoWindowClick(marker);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            GeoMapActivity.this.onMarkerClick(marker);
            return super.onMarkerClick(marker);
        }
	}

    /**
     * Both the title and the snippet return the object's name, which findGeoObject and findMarker
     * match against in clustering mode.
     */
    public static class GeoObjectClusterItem implements ClusterItem	{

        private MapItemData geoObject;

        public GeoObjectClusterItem(MapItemData obj) {
            geoObject = obj;
        }

        @Override
        public LatLng getPosition() {
            return geoObject.position;
        }

        @Override
        public String getSnippet() {
            return geoObject.name;
        }

        @Override
        public String getTitle() {
            return geoObject.name;
        }
    }

	/**
	 * Draws cluster items with the app's pins. Groups of fewer than 4 items are drawn as single
	 * markers.
	 */
	public class GeoClusterRenderer extends DefaultClusterRenderer
	{
		/**
		 * Set by setMarkers when a window should reopen. It is cleared once the matching marker is
		 * drawn and opened.
		 */
		protected String pendingCoordinateId = null;
		protected final Integer iconColor;

		public GeoClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager, Integer clusteringIconColor) {
			super(context, map, clusterManager);
			iconColor = clusteringIconColor;
			setMinClusterSize(4);
		}

		/**
		 * The options are filled before each item marker is created, so the marker appears with
		 * the app's icon and name.
		 */
		@Override
		protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
			applyItemOptions((GeoObjectClusterItem)item, markerOptions);
		}

		@Override
		protected void onClusterItemRendered(ClusterItem item, Marker marker) {
			showPendingInfoWindow((GeoObjectClusterItem)item, marker);
		}

		/**
		 * Above the zoom threshold every item is drawn on its own, whatever the group size.
		 */
		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster) {
			if(!isCurrentMapZoomAvailableForClustering) {
				return false;
			}
			return super.shouldRenderAsCluster(cluster);
		}

		/**
		 * buildMarkerOptions sets the title to the description and the snippet to coordinates.
		 * Both are then overwritten with the name, which the name-based lookups need, so this
		 * order must stay.
		 */
		protected void applyItemOptions(GeoObjectClusterItem item, MarkerOptions markerOptions) {
			if(item == null || item.geoObject == null || markerOptions == null) {
				return;
			}
			buildMarkerOptions(item.geoObject, markerOptions);
			markerOptions.title(item.getTitle());
			markerOptions.snippet(item.getSnippet());
		}

		/**
		 * Runs the default rendering first, then opens the pending window when the drawn marker's
		 * title equals the pending id, and clears the id so it opens only once.
		 */
		protected void showPendingInfoWindow(GeoObjectClusterItem item, Marker marker) {
			super.onClusterItemRendered(item, marker);
			if(pendingCoordinateId != null && pendingCoordinateId.equals(marker.getTitle())) {
				marker.showInfoWindow();
				onInfoWindowOpen(marker, true);
				pendingCoordinateId = null;
			}
		}

		/**
		 * A fixed color from getClusteringIconColor overrides the size-based default.
		 */
		@Override
		protected int getColor(int clusterSize) {
			return iconColor == null ? super.getColor(clusterSize) : iconColor;
		}
	}

	private MarkerOptions createMarkerOptions(MapItemData item) {
		MarkerOptions options = new MarkerOptions();
		buildMarkerOptions(item, options);
		return options;
	}

	/**
	 * Shared marker setup for both modes. The 0.5, 0.95 anchor places the pin tip just above the
	 * bottom center. The title is the description, or "" when null, and the snippet is "lat, lng",
	 * such as "12.5, 45.25". Plain-mode lookup uses marker ids, so these texts serve display only.
	 */
	protected void buildMarkerOptions(final MapItemData item, final MarkerOptions markerOptions) {
		markerOptions.draggable(false);
		markerOptions.anchor(0.5f, 0.95f);
		markerOptions.position(item.position);
		String description = item.description;
		if(description == null) {
			description = "";
		}
		markerOptions.title(description);
		String latLngText = item.position.latitude + ", " + item.position.longitude;
		markerOptions.snippet(latLngText);
		markerOptions.icon(getDefaultPinIcon());
	}
}
