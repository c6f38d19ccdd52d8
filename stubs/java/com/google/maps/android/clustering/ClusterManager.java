// Stand-in for the Maps utility's ClusterManager (outside code that cannot be had here): keeps the items, groups them
// on a grid whose cells halve per zoom level, and hands the groups to its renderer at once (no background thread).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener
{
	private final GoogleMap map;
	private final MarkerManager markerManager;
	private final MarkerManager.Collection itemMarkers;
	private final List<ClusterItem> items = new ArrayList<>();
	private DefaultClusterRenderer renderer;
	private float clusteredZoom = Float.NaN;

	public ClusterManager(Context context, GoogleMap map)
	{
		this.map = map;
		markerManager = new MarkerManager(map);
		itemMarkers = markerManager.newCollection();
	}

	/** Adds an item; it shows after the next cluster(). */
	public void addItem(ClusterItem item)
	{
		items.add(item);
	}

	/** Removes every item; the markers go at the next cluster(). */
	public void clearItems()
	{
		items.clear();
	}

	/**
	 * Groups the items at the current zoom and has the renderer replace its markers. A cell is an eighth of the
	 * visible width (see Projection): 45 / 2^zoom degrees.
	 */
	public void cluster()
	{
		float zoom = map.getCameraPosition().zoom;
		clusteredZoom = zoom;
		double cell = 45.0 / Math.pow(2.0, zoom);
		Map<String, List<ClusterItem>> cells = new LinkedHashMap<>();
		for (ClusterItem item : items) {
			LatLng position = item.getPosition();
			String key = Math.floor(position.latitude / cell) + "," + Math.floor(position.longitude / cell);
			List<ClusterItem> group = cells.get(key);
			if (group == null) {
				group = new ArrayList<>();
				cells.put(key, group);
			}
			group.add(item);
		}
		List<Cluster> clusters = new ArrayList<>();
		for (List<ClusterItem> group : cells.values()) {
			double latitude = 0.0;
			double longitude = 0.0;
			for (ClusterItem item : group) {
				latitude += item.getPosition().latitude;
				longitude += item.getPosition().longitude;
			}
			clusters.add(new Cluster(new LatLng(latitude / group.size(), longitude / group.size()), group));
		}
		if (renderer != null) {
			renderer.render(clusters);
		}
	}

	/** The collection holding the item markers. */
	public MarkerManager.Collection getMarkerCollection()
	{
		return itemMarkers;
	}

	/** The marker manager; as the map's info-window adapter it asks the adapter of the marker's collection. */
	public MarkerManager getMarkerManager()
	{
		return markerManager;
	}

	public DefaultClusterRenderer getRenderer()
	{
		return renderer;
	}

	public void setRenderer(DefaultClusterRenderer renderer)
	{
		this.renderer = renderer;
	}

	/** Groups again when the zoom changed since the last grouping. */
	@Override
	public void onCameraIdle()
	{
		if (map.getCameraPosition().zoom != clusteredZoom) {
			cluster();
		}
	}

	/** No cluster click listeners here: the map's default (open the info window) goes ahead. */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		return false;
	}

	/** No item info-window listeners here. */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
	}
}
