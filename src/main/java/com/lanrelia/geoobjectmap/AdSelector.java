/*
 * Chooses the ad network and the interstitial trigger and interval: fetchAdInfo runs on a single
 * background thread, posts a get_ad_info command, parses the XML reply and hands the outcome to
 * the listener on that thread. A parsed reply with an ad name is saved to private preferences, one
 * without an ad name reuses the last saved values, and a failure keeps the built-in defaults. A
 * resource check can replace the ad name at the end. release stops the thread and drops the
 * preferences, listener and context.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdSelector {

	protected Context context;
	protected String serverUrl;
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected SharedPreferences preferences;
	protected AdSelectListener listener;

	public static final String PREF_AD_SELECTOR = "ascto";
	public static final String PREF_LAST_AD_NAME = "ad_selector_last_ad_name";
	public static final String PREF_LAST_TRIGGER_COUNT = "ad_selector_last_interstitial_trigger";
	public static final String PREF_LAST_INTERSTITIAL_INTERVAL = "ad_selector_last_interstitial_interval";

	public interface AdSelectListener {
		void onAdSelected(AdInfo adInfo);
	}

	/**
	 * The defaults, admob with trigger 0 and interval 4, match the fallbacks in loadLastAdInfo and
	 * remain wherever fetching or parsing fails.
	 */
	public static class AdInfo {
		public String adName = "admob";
		public int interstitialTrigger = 0;
		public int interstitialInterval = 4;

		@Override
		public String toString() {
			return "AdName=" + adName + " / InterTrigger=" + interstitialTrigger + " / InterInterval=" + interstitialInterval;
		}
	}

	public AdSelector(Context context, AdSelectListener listener) {
		this.context = context;
		this.serverUrl = StoragePaths.getDataPath(context);
		this.preferences = context.getSharedPreferences(PREF_AD_SELECTOR, Context.MODE_PRIVATE);
		this.listener = listener;
	}

	protected AdInfo parseAdInfo(InputStream stream) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		int eventType = parser.getEventType();
		// Scans start tags until the first ad_info or error element; a document with neither
		// returns null.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				final String tag = parser.getName();
				if ("ad_info".equals(tag)) {
					AdInfo adInfo = new AdInfo();
					// Null when the attribute is missing, which makes fetchAdInfo fall back to the
					// saved values.
					adInfo.adName = parser.getAttributeValue(null, "ad_name");
					// A missing or non-integer number makes parseInt throw, and any field not yet
					// set keeps its default: trigger "3" with no interval gives 3 and 4.
					try {
						adInfo.interstitialTrigger = Integer.parseInt(parser.getAttributeValue(null, "interstitial_ad_trigger"));
						adInfo.interstitialInterval = Integer.parseInt(parser.getAttributeValue(null, "interstitial_ad_interval"));
					} catch (Exception ignored) {}
					return adInfo;
				} else if ("error".equals(tag)) {
					parser.getAttributeValue(null, "error_code");
					// An error reply becomes an IOException, which fetchAdInfo swallows, leaving
					// the default values.
					throw new IOException();
				}
			}
			eventType = parser.next();
		}
		return null;
	}

	public void release() {
		executor.shutdown();
		executor.shutdownNow();
		preferences = null;
		listener = null;
		context = null;
	}

	public AdInfo loadLastAdInfo() {
		AdInfo adInfo = new AdInfo();
		try {
			adInfo.adName = preferences.getString(PREF_LAST_AD_NAME, "admob");
			adInfo.interstitialTrigger = preferences.getInt(PREF_LAST_TRIGGER_COUNT, 0);
			adInfo.interstitialInterval = preferences.getInt(PREF_LAST_INTERSTITIAL_INTERVAL, 4);
		} catch (Exception ignored) {}
		return adInfo;
	}

	public void saveAdInfo(AdInfo adInfo) {
		try {
			// equalsIgnoreCase against a null stored name is false, so the first save writes it;
			// each changed field is committed on its own.
			if (!adInfo.adName.equalsIgnoreCase(preferences.getString(PREF_LAST_AD_NAME, null))) {
				preferences.edit().putString(PREF_LAST_AD_NAME, adInfo.adName).commit();
			}
			// A missing key reads as -1, so any other value is written.
			if (adInfo.interstitialTrigger != preferences.getInt(PREF_LAST_TRIGGER_COUNT, -1)) {
				preferences.edit().putInt(PREF_LAST_TRIGGER_COUNT, adInfo.interstitialTrigger).commit();
			}
			if (adInfo.interstitialInterval != preferences.getInt(PREF_LAST_INTERSTITIAL_INTERVAL, -1)) {
				preferences.edit().putInt(PREF_LAST_INTERSTITIAL_INTERVAL, adInfo.interstitialInterval).commit();
			}
		} catch (Exception ignored) {}
	}

	public void fetchAdInfo() {
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					// Starts as the defaults so the listener still gets a value when the request
					// or parsing throws.
					AdInfo adInfo = new AdInfo();
					InputStream httpInputStream = null;
					HttpURLConnection urlConnection = null;
					try {
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						Map<String, String> params = new HashMap<>();
						params.put("cmd", "get_ad_info");
						urlConnection = new MultipartUploader().upload(serverUrl, params);
						httpInputStream = urlConnection.getInputStream();
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						adInfo = parseAdInfo(httpInputStream);
						if (adInfo == null || adInfo.adName == null) {
							adInfo = loadLastAdInfo();
						} else {
							saveAdInfo(adInfo); // stores adInfo for next time
						}
					} catch (Exception ignored) {
					} finally {
						// Any value other than the placeholder forces adgeneration
						if (!context.getString(AppResourceIds.adSelectionCheck).equals("xxxxxx")) {
							adInfo.adName = "adgeneration";
						}
						if (httpInputStream != null) {
							try { httpInputStream.close(); } catch (Exception ignored) {}
						}
						if (urlConnection != null) {
							try { urlConnection.disconnect(); } catch (Exception ignored) {}
						}
						// Read once into a local so the null check and the call use the same
						// listener.
						AdSelectListener currentListener = listener;
						if (currentListener != null) {
							currentListener.onAdSelected(adInfo);
						}
					}
				}
			});
		} catch (RejectedExecutionException e) {}
	}
}
