/*
 * Downloads and decodes one image URL on whatever thread runs it. It then posts the bitmap to an
 * ImageView, but only if the view's tag still equals the URL, so the caller must set that tag. Any
 * failure, including a non-image response or interruption, posts the placeholder instead.
 */
package com.lanrelia.geoobjectmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class UrlImageLoader implements Runnable {
	
	private String url;
	private ImageView imageView;
	private ImageView.ScaleType scaleType;
	private long delay;
	
	public UrlImageLoader(String url, ImageView iv, ImageView.ScaleType scaleType) {
		super();
		this.url = url;
		imageView = iv;
		this.scaleType = scaleType;
	}
	public void setDelay(long ms) {
		delay = ms;
	}
	
	@Override
	public void run() {
		InputStream is = null;
		try {
			// Checked before and after the network call so a cancelled task skips work; the
			// exception leads to the placeholder path.
			if (Thread.interrupted()) throw new InterruptedException();
			is = new URL(url).openStream();
			final Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) throw new java.io.IOException("not an image");
			if (Thread.interrupted()) throw new InterruptedException();
			if (delay > 0) {
				// Interrupting this sleep also throws InterruptedException, so the placeholder is
				// posted.
				Thread.sleep(delay);
			}

			imageView.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (url.equals(imageView.getTag().toString())) {
							imageView.setScaleType(scaleType);
							imageView.setImageBitmap(bitmap);
							imageView.invalidate();
						}
					} catch (NullPointerException e) {
						// Tag might be null in the edge case.
						// In that case, just cancel the loading operation.
					}
				}
			});
			
		} catch (final Exception e) {
			
			try {
				imageView.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (url.equals(imageView.getTag().toString())) {
								// The placeholder always uses CENTER_INSIDE, whatever scaleType
								// was given.
								imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								imageView.setImageResource(DrawableIds.placeholder);
								imageView.invalidate();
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
