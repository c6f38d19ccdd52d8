// Stand-in for Google Maps' GoogleMap (outside code that cannot be had here): keeps camera, markers and listeners and
// calls back as a map would (camera idle after each camera change, info-window adapter and close listener as windows
// open and close); draws nothing. Tests click through performMarkerClick and performInfoWindowClick.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	public interface OnCameraIdleListener
	{
		void onCameraIdle();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	public interface OnInfoWindowCloseListener
	{
		void onInfoWindowClose(Marker marker);
	}

	public interface OnMyLocationChangeListener
	{
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback
	{
		void onFinish();
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
	private int nextMarkerId;
	private Marker infoWindowMarker;
	private boolean cameraIdlePending;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean indoorEnabled = true;
	private boolean myLocationEnabled;

	private OnCameraIdleListener cameraIdleListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnInfoWindowCloseListener infoWindowCloseListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap()
	{
	}

	public void setMapType(int type)
	{
		mapType = type;
	}

	public void setIndoorEnabled(boolean enabled)
	{
		indoorEnabled = enabled;
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	/** Kept; no location is ever known here, so the listener is never called. */
	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
		myLocationChangeListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener)
	{
		cameraIdleListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener)
	{
		infoWindowCloseListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	// ---- camera

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public float getMaxZoomLevel()
	{
		return MAX_ZOOM;
	}

	public float getMinZoomLevel()
	{
		return MIN_ZOOM;
	}

	public Projection getProjection()
	{
		return new Projection(camera);
	}

	/** The camera jumps at once; the idle listener is called from the main looper afterwards. */
	public void moveCamera(CameraUpdate update)
	{
		CameraPosition current = camera;
		if (update.position != null) {
			camera = new CameraPosition(update.position.target, clampZoom(update.position.zoom), update.position.tilt, update.position.bearing);
		} else {
			LatLng target = (update.target != null) ? update.target : current.target;
			float zoom = Float.isNaN(update.zoom) ? current.zoom : clampZoom(update.zoom);
			camera = new CameraPosition(target, zoom, current.tilt, current.bearing);
		}
		postCameraIdle();
	}

	/** No animation: the camera jumps as in moveCamera. */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run()
				{
					callback.onFinish();
				}
			});
		}
	}

	private static float clampZoom(float zoom)
	{
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	/** Several camera changes before the looper runs give one idle call. */
	void postCameraIdle()
	{
		synchronized (this) {
			if (cameraIdlePending) {
				return;
			}
			cameraIdlePending = true;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run()
			{
				synchronized (GoogleMap.this) {
					cameraIdlePending = false;
				}
				if (cameraIdleListener != null) {
					cameraIdleListener.onCameraIdle();
				}
			}
		});
	}

	// ---- shapes

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options)
	{
		return new Polygon(options);
	}

	// ---- called by Marker

	/**
	 * Closes any other window first, then asks the adapter for a window (getInfoWindow, else getInfoContents).
	 * A marker with no title and no window from the adapter shows nothing, as on a real map.
	 */
	public void showInfoWindowOf(Marker marker)
	{
		if (!markers.contains(marker)) {
			return;
		}
		if (infoWindowMarker != null && infoWindowMarker != marker) {
			hideInfoWindowOf(infoWindowMarker);
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null && marker.getTitle() == null) {
			return;
		}
		infoWindowMarker = marker;
	}

	public void hideInfoWindowOf(Marker marker)
	{
		if (infoWindowMarker != null && infoWindowMarker == marker) {
			infoWindowMarker = null;
			if (infoWindowCloseListener != null) {
				infoWindowCloseListener.onInfoWindowClose(marker);
			}
		}
	}

	public boolean isInfoWindowShownOf(Marker marker)
	{
		return infoWindowMarker != null && infoWindowMarker == marker;
	}

	public void removeMarker(Marker marker)
	{
		hideInfoWindowOf(marker);
		markers.remove(marker);
	}

	// ---- for tests: what a user's tap would do

	/** The markers now on the map, oldest first. */
	public List<Marker> getMarkers()
	{
		return new ArrayList<>(markers);
	}

	/** A tap on a marker: the listener first; unless it returns true, the marker's info window opens. */
	public void performMarkerClick(Marker marker)
	{
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!consumed) {
			showInfoWindowOf(marker);
		}
	}

	/** A tap on the open info window of the marker; nothing happens if its window is not open. */
	public void performInfoWindowClick(Marker marker)
	{
		if (isInfoWindowShownOf(marker) && infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}
}
