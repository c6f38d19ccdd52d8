/*
 * Holds one image's label, URLs, local path, caption and selection flag as a serializable value.
 * It also offers a helper that shows a drawable resource in an ImageView and starts it when it is
 * a frame animation.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageItem extends SerializableBase
{
    private static final long serialVersionUID = -7781678751644455524L;
    public String label;
    public String imageUrl;
    public String imagePath;
    public String thumbnailUrl;
    public String caption;
    public boolean selected;

    public static void setAnimatedDrawable(final ImageView imageView, final Context context, int resourceId)
    {
        // The drawable is loaded on the calling thread, while setting and starting it are posted
        // to the view's message queue, so the animation starts only after the view holds it.
        final Drawable drawable = context.getResources().getDrawable(resourceId);
        imageView.post(new Runnable()
        {
            @Override
            public void run()
            {
                imageView.setImageDrawable(drawable);
                if(drawable instanceof AnimationDrawable){
                    ((AnimationDrawable) drawable).start();
                }
            }
        });
    }
}
