/*
 * Abstract base for card-style detail fragments: it passes taps on its root view to the host
 * activity and shows a single thumbnail loaded off the UI thread. onCreate must run before
 * loadThumbnail, because it creates the single-thread executor and the cache directory.
 * loadThumbnail tags the ImageView with the file path, shows a loading animation and submits an
 * ImageLoadTask. That task decodes the stream and posts either the bitmap or an error image back
 * to the view, but only if the view's tag still equals its path. Subclasses supply the MapItemData
 * accessors.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class CardLikeDetailFragment extends Fragment {

	/**
	 * Thumbnail cache directory, set in onCreate; loadThumbnail puts it in front of each thumbnail
	 * name.
	 */
	protected String cacheDir;
	protected Handler handler = new Handler();
	
	protected ExecutorService executor;
	/**
	 * The most recently submitted load; it is cancelled with interruption before the next one is
	 * submitted.
	 */
	protected Future task;
	
	/**
	 * The host activity, when it implements the listener interface; set on attach, cleared on
	 * detach, and taps are dropped while it is null.
	 */
	protected CardLikeDetailFragmentListener listener;
	
	public static interface CardLikeDetailFragmentListener{
		public void onClickCardLikeDetailFragment(CardLikeDetailFragment sender);
	}
	
	public abstract MapItemData getGeoObject();
	public abstract void setGeoObject(MapItemData geoobject);
	
	/**
	 * Runs on the executor thread; results reach the view only through View.post, so the ImageView
	 * is touched on the UI thread.
	 */
	private class ImageLoadTask implements Runnable{
		String url;
		ImageView imageView;
		
		ImageLoadTask(String url, ImageView image){
			this.url = url;
			this.imageView = image;
		}
		
		@Override
		public void run(){
			
			InputStream rawInStream = null;
			try{
				rawInStream = new URL(url).openStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(rawInStream);
				
				// Checked after decoding, so a cancel(true) during the download goes to the catch
				// below; if loadThumbnail has since retagged the view, the tag check there
				// discards it too.
				if(Thread.interrupted()) throw new InterruptedException();
				
				this.imageView.post(new Runnable(){
					@Override
					public void run() {
						try{
							// A tag mismatch means the view now shows another path; a null tag
							// (cleared by loadThumbnail) throws here and is ignored by the catch.
							if(url.equals(imageView.getTag().toString())){
								imageView.setImageBitmap(bitmap);
								imageView.invalidate();
							}
						}
						catch(NullPointerException e){
                            // ignore
                        }
					}
				});
			}
			catch(Exception e){
				try{
					this.imageView.post(new Runnable(){
						@Override
						public void run() {
							try{
								if(url.equals(imageView.getTag().toString())){
									// getContext() returns null once the fragment is detached, and
									// the resulting NullPointerException is caught below.
									Bitmap defaultBitmap = BitmapFactory.decodeResource(getContext().getResources(), DrawableIds.imageLoadError);
									imageView.setImageBitmap(defaultBitmap);
									imageView.invalidate();
								}
							}
							catch(NullPointerException e){
                                // ignore
                            }
						}
					});
				}
				catch(Exception e1){
				}
			}
			finally{
				try{
					// rawInStream is still null when opening the stream failed; that exception is
					// swallowed here.
					rawInStream.close();
				}catch(Exception e){
				}
			}
		}
	}
	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		
		FragmentActivity activity = this.getActivity();
		// Both onAttach overloads look for the listener, so it is picked up whichever one the
		// platform calls.
		if(activity!=null && activity instanceof CardLikeDetailFragmentListener){
			listener = (CardLikeDetailFragmentListener)activity;
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		if(activity!=null && activity instanceof CardLikeDetailFragmentListener){
			listener = (CardLikeDetailFragmentListener)activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// With one worker thread, queued loads run strictly one after another.
		this.executor = Executors.newSingleThreadExecutor();
        this.cacheDir = StoragePaths.getThumbnailCachePath(this.getContext());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		this.executor.shutdown();
		// shutdownNow interrupts a running load and drops queued ones.
		this.executor.shutdownNow();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener!=null) listener.onClickCardLikeDetailFragment(CardLikeDetailFragment.this);
			}
		});
	}
	
	/**
	 * Only the last ImageItem is shown: for a list of three, the third item's thumbnailUrl is
	 * appended to cacheDir + "/". A null or empty list hides the view and clears its tag, so a
	 * late result for it is ignored.
	 */
	protected void loadThumbnail(List imageItemList, ImageView view){
		if(this.task != null){
			this.task.cancel(true);
		}
		
		String url = null;
		
		if(imageItemList != null && imageItemList.size()> 0){
			ImageItem ii = (ImageItem)imageItemList.get(imageItemList.size()-1);
			url = this.cacheDir + "/" + ii.thumbnailUrl;
		}
		
		if(url == null){
			view.setImageDrawable(null);
			view.setVisibility(View.GONE);
			view.setTag(null);
		}
		else{
			view.setImageDrawable(null);
			view.setVisibility(View.VISIBLE);
			// The tag must be set before submitting, because the task compares its path against
			// it.
			view.setTag(url);
			ImageItem.setAnimatedDrawable(view, this.getContext(), DrawableIds.imageLoading);
			try{
				this.task = this.executor.submit(new ImageLoadTask(url, view));
			}catch(Exception e){
			}
		}
	}
}
