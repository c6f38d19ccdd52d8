package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view the picture pager and the comment list load network pictures into.
 */
public class CacheImageView extends ImageView
{
    public CacheImageView(Context context)
    {
        super(context);
    }
}
