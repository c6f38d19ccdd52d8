/*
 * Holds a map item's descriptive fields, its LatLng position, five counters and the Marker drawn
 * for it, plus a nested Serializable snapshot built from it. Subclasses implement toSerializable.
 * The snapshot constructor copies every field except the Marker and splits the position into
 * latitude and longitude doubles. The snapshot also adds helpers for the largest counter, the
 * total and the last photo's thumbnail URL.
 */
package com.lanrelia.geoobjectmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;
import java.util.List;

public abstract class MapItemData {
    public String name;
    public String description;
    public LatLng position;
    public int primaryCount, secondaryCount, tertiaryCount, quaternaryCount, quinaryCount;
    public String category;
    public String subcategory;
    public String phoneNumber;
    public String websiteUrl;
    public List photos;
    public Marker mapMarker;
    public int sortOrder = -1;
    public int pinTapCount = 0;
    public double altitude;

    public abstract SerializableMapItemData toSerializable();

    /**
     * This is a plain int sum, so it wraps around if the five counters together exceed
     * Integer.MAX_VALUE.
     */
    public int getTotalCount() {
        return primaryCount + secondaryCount + tertiaryCount + quaternaryCount + quinaryCount;
    }

    public static abstract class SerializableMapItemData implements Serializable {
        private static final long serialVersionUID = 6923790451555989965L;
        public String name;
        public String description;
        public double latitude, longitude;
        public int primaryCount, secondaryCount, tertiaryCount, quaternaryCount, quinaryCount;
        public String category;
        public String subcategory;
        public String phoneNumber;
        public String websiteUrl;
        public List photos;
        public int sortOrder = -1;
        public int pinTapCount = 0;
        public double altitude;
        /**
         * 1 marks a pin-style object (GeoInfoActivity's tip gate). No reply sets it, so it stays 0.
         */
        public int objectType;

        /**
         * item.position must be non-null, or reading its latitude throws NullPointerException.
         * photos receives the same list object rather than a copy, and objectType is left unset.
         */
        public SerializableMapItemData(MapItemData item) {
            name = item.name;
            description = item.description;
            LatLng position = item.position;
            latitude = position.latitude;
            longitude = position.longitude;
            altitude = item.altitude;
            primaryCount = item.primaryCount;
            secondaryCount = item.secondaryCount;
            tertiaryCount = item.tertiaryCount;
            quaternaryCount = item.quaternaryCount;
            quinaryCount = item.quinaryCount;
            category = item.category;
            subcategory = item.subcategory;
            phoneNumber = item.phoneNumber;
            websiteUrl = item.websiteUrl;
            photos = item.photos;
            sortOrder = item.sortOrder;
            pinTapCount = item.pinTapCount;
        }

        /**
         * Starting from 0 means that all-negative counters give 0. For example, counts 3, 7, 2, 0,
         * 5 give 7.
         */
        public int getMaxCount() {
            int max = 0;
            int[] counts = new int[]{primaryCount, secondaryCount, tertiaryCount, quaternaryCount, quinaryCount};
            for(int count : counts) {
                if(max < count) {
                    max = count;
                }
            }
            return max;
        }

        public int getTotalCount() {
            return primaryCount + secondaryCount + tertiaryCount + quaternaryCount + quinaryCount;
        }

        /**
         * Returns null when photos is null or empty. Otherwise the last element must be an
         * ImageItem, because it is cast before thumbnailUrl is read.
         */
        public String getLastPhotoUrl() {
            String photoUrl = null;
            if(photos != null && photos.size() > 0) {
                photoUrl = ((ImageItem)photos.get(photos.size() - 1)).thumbnailUrl;
            }
            return photoUrl;
        }
    }
}
