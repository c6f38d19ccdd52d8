// Stand-in for the Maps utility's ClusterItem (outside code that cannot be had here): a thing to put on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem
{
	LatLng getPosition();

	String getTitle();

	String getSnippet();
}
