package com.lanrelia.geoobjectmap;

import android.text.TextUtils;

import java.util.List;

/**
 * A stamp: the place's coordinate id, name and last thumbnail URL, used to compare against a
 * GeoInfo.
 */
public class ThreadKeyMatcher {

    public long id;
    public String coordinateId;
    public String name;
    public String lastImageUrl;
    public long timestamp;


    public ThreadKeyMatcher(long id, String coordinateId, String name, String lastImageUrl, long timestamp) {
        this.id = id;
        this.coordinateId = coordinateId;
        this.name = name;
        this.lastImageUrl = lastImageUrl;
        this.timestamp = timestamp;
    }

    public boolean matches(MapItemData.SerializableMapItemData info) {
        if (info == null) return false;
        // Only the last photo counts. With no photos the URL is null, which matches only a null
        // lastImageUrl.
        String url = (info.photos != null && info.photos.size() > 0)
                ? ((ImageItem) info.photos.get(info.photos.size() - 1)).thumbnailUrl : null;
        // TextUtils.equals treats two nulls as equal.
        boolean isSameCoordinateId = TextUtils.equals(this.coordinateId, info.name);
        boolean isSameName = TextUtils.equals(this.name, info.description);
        boolean isSameUrl = TextUtils.equals(this.lastImageUrl, url);
        // Matches only when the coordinate id, the name and the last photo are all the same.
        return isSameCoordinateId && isSameName && isSameUrl;
    }

}
