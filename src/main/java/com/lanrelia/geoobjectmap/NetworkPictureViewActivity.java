/*
 * Shows the pictures from the launch intent full screen in a swipeable pager. The picture_list
 * extra becomes an ImagePagerAdapter with a loading drawable, and the pager opens at
 * picture_index, or 0 when that is absent. If building the adapter fails, an error toast appears
 * and the screen stays open. Screen views are logged only when the EULA was agreed before
 * onCreate.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class NetworkPictureViewActivity extends Activity {
	ViewPager viewPager;

	protected FirebaseAnalytics mFirebaseAnalytics = null;

	@Override public void onConfigurationChanged(Configuration updatedConfig) {
		super.onConfigurationChanged(updatedConfig);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both window settings come before setContentView; requestWindowFeature must be called
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.PICTURE_VIEW);

		viewPager = (ViewPager) findViewById(ViewIds.PICTURE_PAGER);

		int imageIndex = getIntent().getIntExtra("picture_index", 0);
		try {
			List photos = (List) getIntent().getSerializableExtra("picture_list");
			viewPager.setAdapter(new ImagePagerAdapter(NetworkPictureViewActivity.this, DrawableIds.LOADING, photos));
			viewPager.setCurrentItem(imageIndex);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), AppResourceIds.unexpectedError, Toast.LENGTH_SHORT).show();
		}
		startFirebaseAnalyticsOnThisActivity();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Errors are swallowed here, for example the NullPointerException raised when onCreate
		// failed before setting an adapter.
		try {
			((ImagePagerAdapter)viewPager.getAdapter()).release();
		} catch (Exception ex) {
		}
	}

	@Override public void onPause() {
		super.onPause();
	}

	@Override public void onResume() {
		super.onResume();

		if (((BaseMapApplication) getApplication()).isEulaAgreed()) {
			if(mFirebaseAnalytics!=null) {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Large_Photo_Screen");
				bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
			}
		}
	}


	protected void startFirebaseAnalyticsOnThisActivity() {
		if(((BaseMapApplication)this.getApplication()).isEulaAgreed()) {
			if(mFirebaseAnalytics==null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
		}
	}

}
