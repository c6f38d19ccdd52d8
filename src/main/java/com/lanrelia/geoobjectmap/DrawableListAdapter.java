/*
 * Shows drawable resource names as images. Each item is a String that getView looks up as a
 * drawable in the app's own package, then shows in the row view, which the row layout must make an
 * ImageView for the cast to succeed.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class DrawableListAdapter extends ArrayAdapter {

	private LayoutInflater inflater;
	private String packageName;
	private Resources resources;
	
	public DrawableListAdapter(Context context, List drawables) {
		super(context, 0, drawables);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = context.getResources();
		this.packageName = getContext().getPackageName();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds2.drawableItem, null);
		}
		String drawableName = (String)getItem(position);
		// getIdentifier returns 0 when this package has no drawable of that name.
		int resId = resources.getIdentifier(drawableName, "drawable", packageName);
		ImageView drawableImg = (ImageView)convertView;
		// The image is cleared when the name is not found because convertView may be recycled and
		// still show the previous row's drawable.
		if (resId == 0) {
			drawableImg.setImageDrawable(null);
		}
		else {
			drawableImg.setImageResource(resId);
		}
		return convertView;
	}
	
}
