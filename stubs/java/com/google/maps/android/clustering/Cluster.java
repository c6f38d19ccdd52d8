// Stand-in for the Maps utility's Cluster (outside code that cannot be had here): items grouped by ClusterManager.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Cluster
{
	private final LatLng position;
	private final List<ClusterItem> items;

	Cluster(LatLng position, List<ClusterItem> items)
	{
		this.position = position;
		this.items = items;
	}

	/** The mean position of the items. */
	public LatLng getPosition()
	{
		return position;
	}

	public List<ClusterItem> getItems()
	{
		return Collections.unmodifiableList(items);
	}

	public int getSize()
	{
		return items.size();
	}
}
