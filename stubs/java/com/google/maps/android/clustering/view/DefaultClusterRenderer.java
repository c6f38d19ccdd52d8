// Stand-in for the Maps utility's DefaultClusterRenderer (outside code that cannot be had here): on each grouping it
// replaces its markers, one per cluster or one per item; draws nothing.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

public class DefaultClusterRenderer
{
	private final MarkerManager.Collection itemMarkers;
	private final MarkerManager.Collection clusterMarkers;
	private int minClusterSize = 4;

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager)
	{
		itemMarkers = clusterManager.getMarkerCollection();
		clusterMarkers = clusterManager.getMarkerManager().newCollection();
	}

	/** Groups smaller than this show their items one by one. */
	public void setMinClusterSize(int minClusterSize)
	{
		this.minClusterSize = minClusterSize;
	}

	/** Before an item's marker is added: the item's title and snippet go on it. */
	protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions)
	{
		markerOptions.title(item.getTitle());
		markerOptions.snippet(item.getSnippet());
	}

	/** After an item's marker was added. */
	protected void onClusterItemRendered(ClusterItem item, Marker marker)
	{
	}

	protected boolean shouldRenderAsCluster(Cluster cluster)
	{
		return cluster.getSize() >= minClusterSize;
	}

	/** Colour of a cluster's icon: blue, then green from 10, red from 50. */
	protected int getColor(int clusterSize)
	{
		if (clusterSize < 10) {
			return 0xff0099cc;
		}
		return clusterSize < 50 ? 0xff669900 : 0xffcc0000;
	}

	/** Called by ClusterManager.cluster(): removes the old markers and adds the new ones. */
	public void render(List<Cluster> clusters)
	{
		itemMarkers.clear();
		clusterMarkers.clear();
		for (Cluster cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				// The colour the icon would be painted with; no icon is painted here.
				getColor(cluster.getSize());
				clusterMarkers.addMarker(new MarkerOptions().position(cluster.getPosition()));
			} else {
				for (ClusterItem item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					Marker marker = itemMarkers.addMarker(options);
					onClusterItemRendered(item, marker);
				}
			}
		}
	}
}
