package com.lanrelia.geoobjectmap;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a view to the given scale while it is pressed. It returns false, so the click still
 * happens.
 */
public class ScaleOnTouchListener implements View.OnTouchListener {

	private final float scale;

	public ScaleOnTouchListener(float scale) {
		this.scale = scale;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				v.setScaleX(scale);
				v.setScaleY(scale);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				break;
			default:
				break;
		}
		return false;
	}
}
