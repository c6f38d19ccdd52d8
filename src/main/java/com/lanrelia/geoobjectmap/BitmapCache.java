package com.lanrelia.geoobjectmap;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps keyed by URL, bounded by their total size in bytes.
 */
public class BitmapCache extends LruCache<String, Bitmap>
{
    public BitmapCache(int maxBytes)
    {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
        return bitmap.getByteCount();
    }
}
