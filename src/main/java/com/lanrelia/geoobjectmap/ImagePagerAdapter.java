/*
 * Pages through a list of ImageItem thumbnails, one CacheImageView per page, each filled through
 * the parent's loadImage.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class ImagePagerAdapter extends AsyncImagePagerAdapter {

	private List items;
	private String cacheDir;


	public ImagePagerAdapter(Context context, int placeholderResId, List items) {
		super(context, placeholderResId);
		cacheDir = StoragePaths.getCachePath(context);
		this.items = items;
	}

	@Override
	public void destroyItem(ViewGroup viewGroup, int position, Object object) {
		View view = (View)object;
		viewGroup.removeView(view);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup viewGroup, int position) {

		ImageItem item = (ImageItem)items.get(position);
		CacheImageView iv = new CacheImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The cache directory plus the item's thumbnailUrl forms the string loaded, which also
		// becomes the view's tag.
		loadImage(cacheDir + "/" + item.thumbnailUrl, iv);
		viewGroup.addView(iv);

		return iv;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity check is enough.
		return view == object;
	}

}
