/*
 * Animates a view's layout height with one reused ValueAnimator. collapse and expandTo cancel any
 * run in progress, then animate from the current layoutParams height to the target. Each frame
 * writes the value back through the parent.
 */
package com.lanrelia.geoobjectmap;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class HeightAnimator implements ValueAnimator.AnimatorUpdateListener {
	
	private View view;
	private ViewGroup.LayoutParams layoutParams;
	private ViewGroup parent;
	private ValueAnimator animator;
	
	public HeightAnimator(View view, ViewGroup parent, int duration) {
		this.view = view;
		layoutParams = view.getLayoutParams();
		this.parent = parent;
		// setIntValues replaces this 0..0 range before every start.
		animator = ValueAnimator.ofInt(0, 0);
		animator.setDuration(duration);
		animator.addUpdateListener(this);
	}
	
	public void collapse() {
		animator.cancel();
		animator.setIntValues(layoutParams.height, 0);
		animator.start();
	}
	
	public void expandTo(int height) {
		animator.cancel();
		animator.setIntValues(layoutParams.height, height);
		animator.start();
	}
	
	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		layoutParams.height = (Integer)animator.getAnimatedValue();
		parent.updateViewLayout(view, layoutParams);
		parent.invalidate();
	}
	
}
