/*
 * Fetches the start-up announcement on a single background thread and passes the result to the
 * listener on that thread, not the UI thread. The id of the last announcement shown is stored in
 * the "map" preferences by markDisplayed. A fetched announcement with that same id is reported as
 * null. release clears the listener and interrupts the thread, so a late result is not delivered.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the announcement to show at start (cmd=get_launch_dialog) on a background thread. One
 * already marked displayed is not handed on again; the listener then gets null, as on failure.
 */
public class LaunchDialogLoader {

	public static class LaunchDialogData {
		public String id;
		public String title;
		public String message;
		public String imageUrl;
		public String coordinateId;
	}

	public interface LaunchDialogLoaderListener {
		void onLaunchDialogLoaded(LaunchDialogLoader loader, LaunchDialogData launchDialog);
	}

	/**
	 * Only one id is stored, so marking a new announcement lets an older one show again if the
	 * server sends it.
	 */
	private static final String PREF_LAST_DISPLAYED_ID = "last_displayed_launch_dialog_id";

	private final String serverUrl;
	private final SharedPreferences preferences;
	/**
	 * One thread runs the loads one at a time, in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Volatile, because release writes this field on the caller's thread while the worker reads
	 * it.
	 */
	private volatile LaunchDialogLoaderListener listener;

	public LaunchDialogLoader(Context context, LaunchDialogLoaderListener listener) {
		this.serverUrl = StoragePaths.getDataPath(context);
		this.preferences = context.getSharedPreferences("map", Context.MODE_PRIVATE);
		this.listener = listener;
	}

	/**
	 * After release the executor refuses new work; load then does nothing and the listener is
	 * never called.
	 */
	public void load() {
		try {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					LaunchDialogData data = null;
					HttpURLConnection connection = null;
					try {
						Map<String, String> params = new HashMap<>();
						params.put("cmd", "get_launch_dialog");
						params.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
						connection = new MultipartUploader().upload(serverUrl, params);
						InputStream stream = connection.getInputStream();
						try {
							data = parse(stream);
						} finally {
							stream.close();
						}
						// For example, if "a1" was stored by markDisplayed and the server sends
						// "a1" again, the listener gets null; an announcement without an id is
						// never filtered out.
						if (data != null && data.id != null && data.id.equals(preferences.getString(PREF_LAST_DISPLAYED_ID, null))) {
							data = null;
						}
					} catch (Exception ignored) {
						// Network, parse and decode failures all end the same way as "nothing to
						// show".
						data = null;
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
					// Copied to a local first, so a release between the check and the call cannot
					// leave a null to call.
					LaunchDialogLoaderListener current = listener;
					// shutdownNow interrupts this thread, and this check keeps the callback from
					// reaching a released owner.
					if (current != null && !Thread.currentThread().isInterrupted()) {
						current.onLaunchDialogLoaded(LaunchDialogLoader.this, data);
					}
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
	}

	/**
	 * Only the first launch_dialog element counts; its missing attributes stay null. A document
	 * without one yields null.
	 */
	private static LaunchDialogData parse(InputStream stream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && "launch_dialog".equals(parser.getName())) {
				LaunchDialogData data = new LaunchDialogData();
				data.id = parser.getAttributeValue(null, "dialog_id");
				data.title = parser.getAttributeValue(null, "title");
				data.message = parser.getAttributeValue(null, "message");
				data.imageUrl = parser.getAttributeValue(null, "image_url");
				data.coordinateId = parser.getAttributeValue(null, "coordinate_id");
				return data;
			}
		}
		return null;
	}

	/** The announcement with this id is not shown again. */
	public void markDisplayed(String id) {
		// commit writes the preference at once and blocks the caller until the write is done.
		preferences.edit().putString(PREF_LAST_DISPLAYED_ID, id).commit();
	}

	/**
	 * The listener is cleared before the shutdown, so a task already running finds no one to
	 * report to.
	 */
	public void release() {
		listener = null;
		executor.shutdownNow();
	}
}
