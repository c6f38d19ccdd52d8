package com.lanrelia.geoobjectmap;

import android.text.TextUtils;

import java.util.List;

/**
 * Snapshot of a thread's title, category and last thumbnail URL, used to compare against a
 * GeoInfo.
 */
public class ThreadKeyMatcher {

    public long id;
    public String title;
    public String category;
    public String lastImageUrl;
    public long timestamp;


    public ThreadKeyMatcher(long id, String title, String category, String lastImageUrl, long timestamp) {
        this.id = id;
        this.title = title;
        this.category = category;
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
        boolean isSameTitle = TextUtils.equals(this.title, info.name);
        boolean isSameCategory = TextUtils.equals(this.category, info.description);
        boolean isSameUrl = TextUtils.equals(this.lastImageUrl, url);
        // Matches only when the title, the description and the last photo are all the same.
        return isSameTitle && isSameCategory && isSameUrl;
    }

}
