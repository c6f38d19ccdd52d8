/*
 * Holds one favorite row in memory and compares it with an item loaded for the map, so a caller
 * can tell whether the stored favorite still agrees with the current data.
 */
package com.lannotro.sento_onsen_map;

import android.text.TextUtils;

import com.lanrelia.geoobjectmap.ImageItem;
import com.lanrelia.geoobjectmap.MapItemData;

import java.util.List;

public class FavoriteGeoObject{

    public long rowId;
    public String coordinateId;
    public String name;
    public String topPictureFileName;
    public long addTime;

    public FavoriteGeoObject(long rowId, String coordinateId, String name, String topPictureFileName, long addTime) {
        this.rowId = rowId;
        this.coordinateId = coordinateId;
        this.name = name;
        this.topPictureFileName = topPictureFileName;
        this.addTime = addTime;
    }

    // True when id, name and last picture file name all equal the given info
    public boolean matches(MapItemData.SerializableMapItemData geoInfo) {
        if(geoInfo != null) {
            String thumbnailFileName;
            List photos = geoInfo.photos;
            if (photos != null && photos.size() > 0) {
                thumbnailFileName = ((ImageItem) geoInfo.photos.get(geoInfo.photos.size() - 1 )).thumbnailUrl;
            } else {
                thumbnailFileName = null;
            }
            // coordinateId is compared with geoInfo.name and name with geoInfo.description, the
            // fields GeoObjectXmlParser fills from the coordinate_id and name attributes.
            // TextUtils.equals counts two nulls as equal, so a favorite without a picture matches
            // an item without photos.
            boolean sameCoordinateId = TextUtils.equals(coordinateId, geoInfo.name);
            boolean sameName = TextUtils.equals(name, geoInfo.description);
            boolean samePhoto = TextUtils.equals(topPictureFileName, thumbnailFileName);

            return sameCoordinateId && sameName && samePhoto;
        }
        return false;
    }
}
