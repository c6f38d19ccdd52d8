/*
 * Loads images from URLs into pager ImageViews on a four-thread pool, with an in-memory bitmap
 * cache in front. loadImage tags the view with the URL. It then shows a cached bitmap, or shows
 * the placeholder and submits a BitmapLoadTask. The task decodes off the UI thread and posts the
 * result back, applying it only while the view's tag still equals its URL. release stops the pool
 * and drops the cache.
 */
package com.lanrelia.geoobjectmap;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public abstract class AsyncImagePagerAdapter extends PagerAdapter {

	private BitmapCache bitmapCache;
	private Context context;
	/**
	 * At most four downloads run at once; further submissions wait in the pool's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(4);
	private int placeholderResId;
	private ImageView.ScaleType loadedScaleType = ImageView.ScaleType.FIT_CENTER;
	private ImageView.ScaleType placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
	
	private class BitmapLoadTask implements Runnable {
		String url;
		ImageView imageView;
		BitmapLoadTask(String url, ImageView iv) {
			this.url = url;
			imageView = iv;
		}
		@Override
		public void run() {
			InputStream is = null;
			try {
				is = new URL(url).openStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(is);
				// shutdownNow in release interrupts workers; an interrupt seen here jumps to the
				// catch below, which posts the placeholder instead.
				if (Thread.interrupted()) throw new InterruptedException();

				imageView.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The tag holds the URL last requested for this view, so a late result
							// for a reused view is dropped; a null tag throws and is swallowed.
							if (url.equals(imageView.getTag().toString())) {
								imageView.setScaleType(loadedScaleType);
								imageView.setImageBitmap(bitmap);
								AsyncImagePagerAdapter.this.notifyDataSetChanged();
							}
						} catch (NullPointerException e) {
							// Tag might be null in the edge case.
							// In that case, just cancel the loading operation.
						}
					}
				});
				bitmapCache.put(url, bitmap);
				
			} catch (final Exception e) {

				try {
					imageView.post(new Runnable() {
						@Override
						public void run() {
							try {
								if (url.equals(imageView.getTag().toString())) {
									Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),
											DrawableIds.placeholder);
									imageView.setScaleType(loadedScaleType);
									imageView.setImageBitmap(bitmap);
									imageView.invalidate();
									bitmapCache.put(url, bitmap);
									AsyncImagePagerAdapter.this.notifyDataSetChanged();
								}
							} catch (NullPointerException ex) {
								// Tag might be null in the edge case.
								// In that case, just cancel the loading operation.
							}
						}
					});
				} catch (Exception e2) {
					// Ignore
				}

			} finally {
				try {
					is.close();
				} catch (Exception e) {
					// Ignore
				}
			}

		}
	}


	public AsyncImagePagerAdapter(Context context, int placeholderResId) {
		super();
		this.context = context;
		this.placeholderResId = placeholderResId;
		initCache(context);
	}

	private void initCache(Context context) {

		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass is in megabytes, so this is one eighth of the app's heap class in bytes;
		// 256 gives 256 × 1048576 / 8 = 33554432.
		long maxValue = am.getMemoryClass() * 1024L * 1024L / 8L;
		int size = (maxValue > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)maxValue;
		bitmapCache = new BitmapCache(size);
	}
	
	private void showPlaceholder(ImageView iv) {
		Drawable d = getContext().getResources().getDrawable(placeholderResId);
		iv.setImageDrawable(d);
		if (d instanceof AnimationDrawable) {
			final AnimationDrawable animation = (AnimationDrawable)d;
			iv.post(new Runnable() {
				@Override
				public void run() {
					animation.start();
				}
			});
		}
	}
	
	/**
	 * Properly release these resources.
	 */
	public void release() {
		// After release the cache is null, so a later loadImage throws NullPointerException on the
		// lookup and its catch leaves the view blank.
		executor.shutdownNow();
		bitmapCache.evictAll();
		bitmapCache = null;
	}
	
	protected void loadImage(String url, ImageView iv) {
		
		try {
			// Cleared first so a reused view never keeps the previous image and a pending task for
			// the old URL no longer matches the tag.
			iv.setImageDrawable(null);
			iv.setTag(null);
	
			// An empty URL leaves the view blank with a null tag; a null URL throws and is
			// swallowed by the outer catch.
			if (url.length() == 0) {
				// Leave the ImageView empty
			} 
			else {
				iv.setTag(url);
				
				Bitmap bitmap = bitmapCache.get(url);
				if (bitmap == null || bitmap.isRecycled()) {
					iv.setScaleType(placeholderScaleType);
					showPlaceholder(iv);
					try {
						executor.submit(new BitmapLoadTask(url, iv));
					} 
					catch (RejectedExecutionException e) {
						// Ignore
					}
				}
				else {
					iv.setScaleType(loadedScaleType);
					iv.setImageBitmap(bitmap);
				}
			}
		}
		catch (NullPointerException e) {
			// Ignore.
		}
	}


	public Context getContext() {
		return context;
	}

	
}
