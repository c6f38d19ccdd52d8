/*
 * Runs the hot-spring map screen on top of GeoMapActivity by filling in its hooks: which item
 * class, marker pins, info window, detail fragment and related screens to use, plus how to parse
 * the geo-object XML. Before each geo-object request, getPostListOfGetGeoObjects starts from the
 * base parameters and appends the filters from six search fragments, and optionally the ids of
 * saved favorites. Separately, the coupon menu item starts or cancels a background request for a
 * coupon page URL on a single-thread executor. A shared progress flag, set and cleared on the UI
 * thread, makes the menu show either a spinner or the coupon icon. onCreate must run before any
 * fetch or menu use, since it looks up the fragments and creates the executor.
 */
package com.lannotro.sento_onsen_map;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrelia.geoobjectmap.CardLikeDetailFragment;
import com.lanrelia.geoobjectmap.CreditCardSearchFragment;
import com.lanrelia.geoobjectmap.EncodedKeyHolder;
import com.lanrelia.geoobjectmap.GeoInfoWindowAdapter;
import com.lanrelia.geoobjectmap.GeoMapActivity;
import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.LaunchDialogLoader;
import com.lanrelia.geoobjectmap.MapBounds;
import com.lanrelia.geoobjectmap.MultipartUploader;
import com.lanrelia.geoobjectmap.SimpleWebViewActivity;
import com.lanrelia.geoobjectmap.TimePickDialogFragment;

import com.lanrelia.geoobjectmap.PostFailures.GeoObjectException;
import com.lanrelia.geoobjectmap.PostFailures.GeoObjectParseException;
import com.lanrelia.geoobjectmap.PostFailures.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SentoMapActivity extends GeoMapActivity implements TimePickDialogFragment.TimePickListener {

	/**
	 * Favorite filter toggle: its checked state survives instance-state save and restore, and
	 * while checked the query also carries the favorite ids.
	 */
	private CheckBox checkBoxFavoriteGeoObjects;

	
	/**
	 * Filter fragments looked up from the layout in onCreate; each appends its own POST parameters
	 * when geo objects are requested, so all must be present in the layout.
	 */
	private SentoBusinessHourSearchFragment bhSearchFragment;
	private SentoPriceRangeSearchFragment priceRangeFragment;
	private CreditCardSearchFragment creditCardFragment;
	private SentoUnfoldablePlaceTwoStateANDSearchFragment unfoldablePlaceFragment;
	private SentoPlaceTwoStateANDSearchFragment placeFragment;
	private SpringTypeANDSearchFragment springTypeFragment;
	

	private final static String STATE_KEY_IS_FAVORITE_SEARCH_CHECKBOX_CHECKED = "is_favorite_search_checkbox_checked";

	
	/**
	 * Handle to the latest coupon task, replaced on every start; cancelDownloadingCouponPageURL
	 * uses it to interrupt a pending or running task.
	 */
	private Future<?> couponURLDownloadFuture;
	/**
	 * Single-thread executor, so coupon tasks run one after another; created in onCreate and shut
	 * down in onDestroy.
	 */
	private ExecutorService couponExecutor;
	/**
	 * True while a coupon task is between its start and finally blocks; onPrepareOptionsMenu reads
	 * it to choose between spinner and icon.
	 */
	private volatile boolean isDownloadingCouponPageURLProgress = false;
	
	private synchronized boolean isDownloadingCouponPageURLProgress() {
		return isDownloadingCouponPageURLProgress;
	}

	private synchronized void setProgressStateOfDownloadingCouponPageURL(boolean doing) {
		isDownloadingCouponPageURLProgress = doing;
	}
	
	/**
	 * XMLからクーポン配布ウェブページのURLを取り出す。該当する要素が無ければnullを返す。
	 * エラー要素があった場合はエラーコードを含むIOExceptionが投げられる。
	 */
	public String analyzeCouponPageURLXML(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser _parser = Xml.newPullParser();
		
        _parser.setInput(in, "UTF-8");
        
		// Scans events until END_DOCUMENT, and the first coupon_page_url or error start tag ends
		// the scan, so later elements are never read. A coupon_page_url tag without the
		// coupon_web_page_url attribute yields null, which the caller treats as a failure.
		for (int type = _parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = _parser.next() ) {
			switch (type) {
				case XmlPullParser.START_TAG:
					final String name = _parser.getName();
					if ("coupon_page_url".equals(name)) {
						return _parser.getAttributeValue(null, "coupon_web_page_url");
					} else if ("error".equals(name)) {
						final String errorCode =_parser.getAttributeValue(null, "error_code");
						throw new IOException(errorCode);
					}
					
				default:
					break;
			}
		}
		
    	return null;
	}

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Changing the favorite filter changes the query, so the map data is flagged for
        // re-download.
        checkBoxFavoriteGeoObjects = (CheckBox) findViewById(R.id.view_mapSubMenu_checkBox_favorite);
        checkBoxFavoriteGeoObjects.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setIsNeedToReDownload(true);
			}
		});
        
        
        final FragmentManager fragmentMan = getSupportFragmentManager();
        bhSearchFragment = (SentoBusinessHourSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_businessHourSearch);
        priceRangeFragment = (SentoPriceRangeSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_priceRangeSearch);
        creditCardFragment = (CreditCardSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_creditCardSearch);
        unfoldablePlaceFragment = (SentoUnfoldablePlaceTwoStateANDSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_unfoldablePlaceTwoState);
        placeFragment = (SentoPlaceTwoStateANDSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_placeTwoState);
        springTypeFragment = (SpringTypeANDSearchFragment) fragmentMan.findFragmentById(R.id.view_mapSubMenu_fragment_springTypeTwowoState);
        
        
        // Executor is created here, so the coupon menu must not be used before onCreate has run.
        couponExecutor = Executors.newSingleThreadExecutor();
    }
    
    
    @Override
    protected boolean isMarkerClusteringEnabled() {
    	return true;
    }

    @Override
    protected Integer getClusteringIconColor() {
    	// Android parses this string as ARGB, with the alpha byte first.
    	return Color.parseColor("#C0f08100");
    }
    
    @Override
	protected MapItemData createNewGeoObject() {
    	return new SentoInfo();
	}
    

    @Override
    protected LaunchDialogLoader onCreateLaunchDialogLoader() {
    	return new LaunchDialogLoader(this, this);
    }
    
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null) {
            return;
        }
        
        if (null != checkBoxFavoriteGeoObjects) {
        	// Defaults to unchecked when the key is absent, which matches the state key written in
        	// onSaveInstanceState.
        	final boolean isFavoriteSearchChecked = savedInstanceState.getBoolean(STATE_KEY_IS_FAVORITE_SEARCH_CHECKBOX_CHECKED, false);
        	checkBoxFavoriteGeoObjects.setChecked( isFavoriteSearchChecked );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (null == outState) {
            return;
        }
        
        if (null != checkBoxFavoriteGeoObjects) {
            outState.putBoolean(STATE_KEY_IS_FAVORITE_SEARCH_CHECKBOX_CHECKED, checkBoxFavoriteGeoObjects.isChecked());
        }
    }
    
    
    
    
    @Override
    protected Intent getIntentToShowMyStampListActivity() {
    	return new Intent(this, MySentoStampListActivity.class);
    }
    
    @Override
    protected Intent getIntentToShowTimelineActivity() {
    	return new Intent(this, SentoTimelineActivity.class);
    }
    
    @Override
    public CardLikeDetailFragment createCardLikeDetailFragment() {
    	return new SentoDetailFragment();
    }
    
    @Override
    protected Intent getIntentToShowInfoActivity() {
    	return new Intent(this, SentoInfoActivity.class);
    }
    
    @Override
    protected Intent getIntentToShowEditGeoObjectActivity() {
    	return new Intent(this, EditSentoActivity.class);
    }
    
    @Override
    protected Intent getIntentToShowRankingActivity() {
    	return new Intent(this, SentoRankingActivity.class);
    }
    
    
    @Override
    protected List<MapItemData> analyzeGeoObjectsXML(InputStream inputStream)
    		throws XmlPullParserException, InterruptedException, GeoObjectParseException, GeoObjectException {
    	return GeoObjectXmlParser.parseGeoObjects(inputStream);
    }
    
    
    @Override
	protected void buildMarkerOptions(MapItemData geoObject, MarkerOptions markerOptions) {
		super.buildMarkerOptions(geoObject, markerOptions);
		
		// The default pin is set first, and the block below may replace it. With sauna 1 and
		// accommodations 1 the result is pin_sauna, with only accommodations 1 it is
		// pin_accommodations, and with neither it stays pin_default.
		setMarkerPinImageWithNumOfStarsLabel(markerOptions, R.drawable.pin_default, 0.951515f, geoObject);
		
		{
			// サウナ付き、宿泊施設付きの場合はピン画像を差し替える
			SentoInfo sentoInfo = (SentoInfo) geoObject;
			if (sentoInfo.sauna == 1) {
				setMarkerPinImageWithNumOfStarsLabel(markerOptions, R.drawable.pin_sauna, 0.958997f, geoObject);
			} else if (sentoInfo.accommodations == 1) {
				setMarkerPinImageWithNumOfStarsLabel(markerOptions, R.drawable.pin_accommodations, 0.951515f, geoObject);
			}
		}
	}
    
    
    @Override
    protected GeoInfoWindowAdapter getInfoWindowAdapter() {
    	return new SentoInfoWindowAdapter(SentoMapActivity.this, SentoMapActivity.this);
    }
	
    
    
    

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
    }
    
	
	// ----------------------------------------
	
	
    @Override
	protected List<BasicNameValuePair> getPostListOfGetGeoObjects(final MapBounds bounds) throws InvalidInputException {
    	// Appends to the base-class list for the visible bounds, with each filter fragment adding
    	// its own pairs in this fixed order.
    	final List<BasicNameValuePair> getPostList = super.getPostListOfGetGeoObjects(bounds);

    	
    	bhSearchFragment.addPostParameters(getPostList);
    	priceRangeFragment.addPostParameters(getPostList);
    	creditCardFragment.addPostParameters(getPostList);
    	unfoldablePlaceFragment.addPostParameters(getPostList);
    	placeFragment.addPostParameters(getPostList);
    	springTypeFragment.addPostParameters(getPostList);
    	
    	
    	if ( checkBoxFavoriteGeoObjects.isChecked() ) {
    		// お気に入りを含める場合は、お気に入りの id リストを送る
    		{
    			StringBuilder idListBuilder = new StringBuilder();
    			
    			
    			// Builds a comma-joined list of coordinate_id values: favorites with ids 12 and 7
    			// give "12,7", and an empty table gives "-1", so the parameter is never blank.
    			final Cursor favoriteCursor = FavoriteDatabaseHelper.getInstance(getApplicationContext()).queryAll();
    			if (favoriteCursor.getCount() > 0 && favoriteCursor.moveToFirst()) {
    				do {
    					if (idListBuilder.length() > 0) {
    						idListBuilder.append(",");
    					}
    					idListBuilder.append(favoriteCursor.getString(favoriteCursor.getColumnIndex("coordinate_id")));
    				
    				} while(favoriteCursor.moveToNext());
    				
    			} else {
        			// お気に入りが無い場合は -1 をセット
        			idListBuilder = new StringBuilder("-1");
    			}
    			
    			// The cursor is closed before the parameter is added, whichever branch ran.
    			if (!favoriteCursor.isClosed()) favoriteCursor.close();
    			
    			getPostList.add(new BasicNameValuePair("coordinate_ids_to_search_02", idListBuilder.toString()));
    		}
    	}
    	
    	
    	return getPostList;
    }
    
    
    @Override
    protected String getPlaceNameSearchTitleText() {
    	return getString(R.string.chimei_and_spot_name_search);
    }


    // ----------------------------------
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean ret = super.onCreateOptionsMenu(menu);

		// The inherited reload item is hidden and disabled so it cannot be triggered on this
		// screen.
		MenuItem item = menu.findItem(R.id.menu_map_reload);
		if (null != item) {
			item.setVisible(false);
			item.setEnabled(false);
		}
    	
		MenuItem couponItem = menu.findItem(R.id.menu_map_coupon);
		if (null != couponItem) {
			couponItem.setEnabled(true);
			couponItem.setVisible(true);
		}
		
		MenuItem timelineItem = menu.findItem(R.id.menu_map_show_timeline);
		if (null != timelineItem) {
			timelineItem.setEnabled(true);
			timelineItem.setVisible(true);
		}
    	
		// The favorite list item is always shown in the action bar, and its title is replaced by
		// the string resource on the next line.
		final MenuItem favorite = menu.add(Menu.NONE, R.id.menu_favorite, Menu.NONE, "aaa");
		favorite.setIcon(R.drawable.ic_menu_favorites);
		favorite.setTitle(R.string.my_favorite_list);
		favorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
		// The marker pin explanation item goes to the overflow menu only.
		final MenuItem stampBook = menu.add(Menu.NONE, R.id.menu_original_about_marker_pins, Menu.NONE, "aaa");
		stampBook.setTitle(R.string.types_of_marker_pins);
		stampBook.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

    	return ret;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	final boolean ret = super.onPrepareOptionsMenu(menu);
    	
		final MenuItem item = menu.findItem(R.id.menu_map_coupon);
		if (null != item) {
			// The worker calls invalidateOptionsMenu at its start and end, which reruns this
			// method. While the flag is set, a clickable spinner replaces the icon, and tapping it
			// cancels the task.
			if (isDownloadingCouponPageURLProgress()) {
				// ダウンロード中はプログレスバーを表示し、タップで中断できるようにする
				final ProgressBar indiCator = new ProgressBar(this);
				indiCator.setClickable(true);
				indiCator.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelDownloadingCouponPageURL();
					}
				});
				item.setActionView(indiCator);
				
			} else {
				// Clearing the action view is needed to bring the coupon icon back after a
				// download ends.
				item.setActionView(null);
				item.setIcon(R.drawable.ic_menu_coupon);
			}
		}

    	return ret;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.menu_map_coupon) {
    		// The same item toggles: tapping during a download cancels it, and otherwise it starts
    		// one.
    		if (isDownloadingCouponPageURLProgress()) {
        		cancelDownloadingCouponPageURL();
    			
    		} else {
        		startDownloadingCouponPageURL();
    		}
    		
    		return true;

    	} else if (item.getItemId() == R.id.menu_favorite) {
			Intent intent = new Intent(this, FavoriteGeoObjectListActivity.class);
			// Passes the ad settings kept by the base class on to the favorite list, and launches
			// it for a result with request code 103.
			intent.putExtra("is_disable_ads_option_enabled", isAdsDisableMode);
			intent.putExtra("ad_name", currentAdName);
			intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
			intent.putExtra("interstitial_interval", currentInterstitialInterval);
			
			startActivityForResult(intent, 103);
			return true;

    	} else if (item.getItemId() == R.id.menu_original_about_marker_pins) {
    		// Opens a fixed explanation page about the marker pin types in SimpleWebViewActivity.
    		Intent intent = new Intent(this, SimpleWebViewActivity.class);
    		intent.putExtra("web_page_url", "https://app-blog.example/blog/sento-onsen/%e3%80%8c%e6%b8%a9%e6%b3%89%e6%83%85%e5%a0%b1%e5%85%b1%e6%9c%89%e3%83%9e%e3%83%83%e3%83%97%e3%81%8f%e3%82%93%e3%80%8d%e3%81%ae%e7%b4%b9%e4%bb%8b/");

			startActivity(intent);
			return true;
    	}
    	
		return super.onOptionsItemSelected(item);
    }
    
    
    public void startDownloadingCouponPageURL() {
    	// Cancelling first keeps at most one coupon task pending or running, and a running one is
    	// interrupted.
    	cancelDownloadingCouponPageURL();

    	try {
			couponURLDownloadFuture = couponExecutor.submit( new Runnable() {
				@Override
				public void run() {
					InputStream in = null;
					HttpURLConnection connection = null;
					
					try {
			    		// The flag is set through the UI thread, so right after submit there is a
			    		// short window in which it still reads false.
			    		runOnUiThread(new Runnable() {
			    			public void run() {
			    				setProgressStateOfDownloadingCouponPageURL(true);
			    				invalidateOptionsMenu();
			    			}
			    		});
			    		
			    		// cancel(true) interrupts this thread. The checks before and after the
			    		// network call turn that interrupt into InterruptedException, which shows
			    		// the cancellation toast. Thread.interrupted also clears the flag.
			    		if (Thread.interrupted()) {
			        		throw new InterruptedException();
			        	}
			    		
			            final Map<String, Object> postMap = new HashMap<String, Object>();
			            postMap.put("cmd",              "get_coupon_web_page_url");
			            postMap.put("app_api_key",      new String( EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
			            postMap.put("operating_system", "android");
			            
			            final MultipartUploader uploader = new MultipartUploader();
			            connection = uploader.upload(SERVER_URL, postMap);

			            in = connection.getInputStream();

			    		if (Thread.interrupted()) {
			        		throw new InterruptedException();
			        	}
			    		
			    		// An error element's IOException and the null case below both reach the
			    		// generic catch, which shows the unknown-error toast.
			    		final String couponURL = analyzeCouponPageURLXML(in);
			    		
			    		if (couponURL != null) {
				    		runOnUiThread( new Runnable() {
				    			final String couponPageUrl = couponURL;
				    			
				                @Override
				                public void run() {
				        			// An empty URL shows a centered toast instead of opening a
				        			// page, and any other value is opened in
				        			// SimpleWebViewActivity.
				        			if ( "".equals(couponPageUrl) ) {
				        				final Toast toast = Toast.makeText(SentoMapActivity.this, R.string.no_notifications_being_deleverd, Toast.LENGTH_SHORT);
				        				toast.setGravity(Gravity.CENTER, 0, 0);
				        				toast.show();
				        				
				        			} else {
				        				final Intent intent = new Intent(SentoMapActivity.this, SimpleWebViewActivity.class);
				        				intent.putExtra("web_page_url", couponPageUrl);
				        				startActivity(intent);
				        			}
				                }
				            } );
			    		
			    		} else {
			    			throw new IOException("Coupon Page URL is NULL");
			    		}
			    		
					} catch (InterruptedException exc) {
						uiToast.showToast(R.string.has_been_canceld, Toast.LENGTH_SHORT);

					} catch (MultipartUploader.UploadException exc) {
						// Upload failures from MultipartUploader are reported as communication
						// errors, apart from the other exceptions.
						uiToast.showToast(R.string.communication_error, Toast.LENGTH_SHORT);

					} catch (Exception exception) {
						uiToast.showToast(R.string.unknown_error_occurred_please_check_update, Toast.LENGTH_SHORT);
						
					} finally {
			            // Close failures are ignored so the progress reset below still runs.
			            if (in != null) {
			                try {
			                    in.close();
			                	
			                } catch (Exception exception) { }
			            }
			            
			            if (connection != null) {
			                try {
			                    connection.disconnect();
			                	
			                } catch (Exception exception) { }
			            }
			    		
			    		// Runs after success, cancellation and failure alike, so the spinner is
			    		// always replaced by the icon again.
			    		runOnUiThread(new Runnable() {
			    			public void run() {
			    				setProgressStateOfDownloadingCouponPageURL(false);
			    				invalidateOptionsMenu();
			    			}
			    		});
					}
				}
			});
    	} catch (Exception exception) {
    		
    	}
    }
    
    /**
     * Returns true only when this call cancelled a task. It returns false when no task exists or
     * the task is already done or cancelled.
     */
    public boolean cancelDownloadingCouponPageURL() {
    	if (null != couponURLDownloadFuture) {
    		if (!couponURLDownloadFuture.isCancelled() && !couponURLDownloadFuture.isDone()) {
    			return couponURLDownloadFuture.cancel(true);
    		}
    	}
    	return false;
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Cancels the coupon task first, and shutdownNow then stops the executor from taking any
    	// further work.
    	cancelDownloadingCouponPageURL();

    	couponExecutor.shutdownNow();
    }

    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Forwards window focus changes to these filter fragments.
		bhSearchFragment.onHostWindowFocusChanged(hasFocus);
		priceRangeFragment.onHostWindowFocusChanged(hasFocus);
		creditCardFragment.onHostWindowFocusChanged(hasFocus);
		placeFragment.onHostWindowFocusChanged(hasFocus);
		springTypeFragment.onHostWindowFocusChanged(hasFocus);
	}
	
	@Override
    public void onTimeSet(String tag, TimePicker view, int hour, int minutes) {
		// The time chosen in the picker dialog goes to the business-hour filter, and because the
		// filter changed, the data is flagged for re-download.
		bhSearchFragment.onTimeSet(tag, view, hour, minutes);

		setIsNeedToReDownload(true);
    }


}
