/*
 * Loads list-row images from URLs: loadImage tags each ImageView with its URL, shows a cached
 * bitmap at once, and otherwise shows a loading animation and queues an ImageLoadTask on a
 * four-thread pool. The task decodes the stream off the UI thread and posts the bitmap back to the
 * view, which takes it only if its tag still names that URL; on failure it posts and caches a
 * not-found placeholder instead. release shuts the pool and drops the cache.
 */
package com.lanrelia.geoobjectmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncImageAdapter extends ArrayAdapter<Object> {
    ExecutorService executor = Executors.newFixedThreadPool(4);
    BitmapCache cache;
    Handler handler = new Handler();

    public AsyncImageAdapter(Context context, int textViewResourceId,
            List objects) {
        super(context, textViewResourceId, objects);
        initCache(context);
    }

    public AsyncImageAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        initCache(context);
    }

    private void initCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // One eighth of the memory class, which ActivityManager reports in megabytes, converted to
        // bytes: a 64 MB class gives 8,388,608. The long arithmetic and the clamp keep the value
        // in int range before the cast.
        long maxSize = am.getMemoryClass() * 1024L * 1024L / 8L;

        if(maxSize > Integer.MAX_VALUE) {
            maxSize = Integer.MAX_VALUE;
        }

        cache = new BitmapCache((int)maxSize);
    }

    public void release() {
        // shutdownNow interrupts running tasks, and later submits are rejected and ignored in
        // loadImage; with cache set to null, loadImage ends in its swallowed NullPointerException.
        executor.shutdownNow();
        cache.evictAll();
        cache = null;
    }

    private class ImageLoadTask implements Runnable {
        String url;
        ImageView target;

        ImageLoadTask(String url, ImageView imageOut) {
            this.url = url;
            this.target = imageOut;
        }

        @Override
        public void run() {
            InputStream is = null;

            try {
                is = new URL(url).openStream();
                final Bitmap bitmap = BitmapFactory.decodeStream(is);

                // An interrupted task skips the success path; the thrown exception lands in the
                // catch below, which posts the placeholder instead.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                target.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The view may have been recycled for another row during the download,
                            // so a mismatched tag drops the result; a null tag throws the
                            // NullPointerException swallowed here.
                            if(url.equals(target.getTag().toString())) {
                                target.setImageBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        } catch(NullPointerException nre) {
                        }
                    }
                });

                // Cached even if no view takes it, so the next loadImage for this URL needs no
                // download.
                cache.put(url, bitmap);
            } catch (Exception e) {
                try {
                    target.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(url.equals(target.getTag().toString())) {
                                    Bitmap placeHolder = BitmapFactory.decodeResource(AsyncImageAdapter.this.getContext()
                                            .getResources(), R.drawable.image_not_found);
                                    target.setImageBitmap(placeHolder);
                                    target.invalidate();
                                    // Caching the placeholder means a failed URL is not fetched
                                    // again while this entry stays in the cache.
                                    cache.put(url, placeHolder);
                                    notifyDataSetChanged();
                                }
                            } catch(NullPointerException nre) {
                            }
                        }
                    });
                } catch(Exception e1) {
                }
            }
            finally {
                try {
                    is.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    protected void loadImage(String url, ImageView imageOut) {
        try {
            // temporarily set the image to null
            imageOut.setImageDrawable(null);
            // Clearing the tag first makes any task still running for the view's previous URL find
            // no match.
            imageOut.setTag(null);

            // no need to download anything
            if (url.length() == 0) {
                return;
            }

            // set the tag to avoid image bouncing when recycling views
            imageOut.setTag(url);

            Bitmap bitmap = cache.get(url);

            // A recycled bitmap can no longer be drawn, so it is handled like a cache miss.
            if (bitmap != null && !bitmap.isRecycled()) {
                imageOut.setImageBitmap(bitmap);
            } else {
                ImageItem.setAnimatedDrawable(imageOut, getContext(), R.drawable.image_loading);
                try {
                    executor.submit(new ImageLoadTask(url, imageOut));
                } catch(RejectedExecutionException ree) {
                }
            }
        }
        catch(NullPointerException e) {
        }
    }
}
