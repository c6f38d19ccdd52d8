/*
 * Shows one web page in a WebView, taking the starting URL from the "web_page_url" extra or
 * restoring the saved browsing state when the activity is recreated. The inner client shows an
 * animated progress image while a page loads, hides it when loading finishes, and shows a centred
 * toast on load errors. Back steps through the WebView history before leaving the activity. Pause,
 * resume and state saving are passed on to the WebView, and screen-view analytics run only when
 * the application reports the EULA as agreed.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SimpleWebViewActivity extends Activity {

    /**
     * Kept because it is also sent with the analytics event logged on each resume, not only used
     * for the first load.
     */
    public String initialWebPageUrl = null;
    /**
     * Created only in onCreate, and only when the EULA is already agreed. If agreement comes later
     * while this instance lives, the field stays null and nothing is logged.
     */
    protected FirebaseAnalytics mFirebaseAnalytics = null;


    public ImageView progressImageView;
    public WebView webView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.simpleWebViewLayout);

        // Runs before any view work so the analytics instance exists by the first onResume.
        this.startFirebaseAnalyticsOnThisActivity();

        Intent intent = this.getIntent();
        if (intent != null)
            this.initialWebPageUrl = intent.getStringExtra("web_page_url");


        this.progressImageView = this.findViewById(ViewIds.progressImageView);
        this.progressImageView.setVisibility(View.GONE);
        // The image's drawable must be an AnimationDrawable or this cast throws. Starting it while
        // the view is GONE means it is already animating whenever onPageStarted makes it visible.
        AnimationDrawable frameAnimation = (AnimationDrawable)this.progressImageView.getDrawable();
        frameAnimation.start();


        this.webView = this.findViewById(ViewIds.webView);
        this.webView.setWebViewClient(new ProgressWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        // After recreation the saved back/forward list is restored and no fresh load is issued.
        // onRestoreInstanceState later restores it again from the same bundle.
        if (savedInstanceState != null)
            this.webView.restoreState(savedInstanceState);
        else {
            this.webView.loadUrl(this.initialWebPageUrl);
        }
    }


    @Override
    protected void onDestroy() {

        // Destroy the WebView, detach it from its parent and drop the reference.

        super.onDestroy();
        // Removal from the parent happens only when the parent is a ViewGroup that still lists the
        // WebView as a child. Once the field is null, onKeyDown, onPause, onResume and both state
        // methods skip it.
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            ViewParent parentViewGroup = this.webView.getParent();
            if (parentViewGroup != null && parentViewGroup instanceof ViewGroup) {
                ViewGroup hostViewGroup = (ViewGroup)parentViewGroup;
                int indexOfChild = hostViewGroup.indexOfChild(this.webView);
                if (indexOfChild != -1)
                    hostViewGroup.removeView(this.webView);
            }
            this.webView = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
            // Consuming the event keeps the activity open while there is page history.
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (this.webView != null)
            this.webView.onPause();
    }


    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (this.webView != null)
            this.webView.restoreState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The screen-view event is logged on every resume and carries the starting URL, or an
        // empty string when none was given.
        boolean isEulaAgreed = ((BaseMapApplication)this.getApplication()).isEulaAgreed();

        if (isEulaAgreed && this.mFirebaseAnalytics != null) {
            Bundle firebaseAnalyticsBundle = new Bundle();
            firebaseAnalyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Web_View_Screen");
            firebaseAnalyticsBundle.putString("Initial_Web_Page_URL", this.initialWebPageUrl != null ? this.initialWebPageUrl : "");
            firebaseAnalyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());

            this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, firebaseAnalyticsBundle);
        }


        if (this.webView != null)
            this.webView.onResume();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the WebView history in the same bundle the framework later passes to onCreate and
        // onRestoreInstanceState.
        if (this.webView != null)
            this.webView.saveState(outState);
    }


    protected void startFirebaseAnalyticsOnThisActivity() {
        boolean isEulaAgreed = ((BaseMapApplication)this.getApplication()).isEulaAgreed();

        if (isEulaAgreed && this.mFirebaseAnalytics == null) {
            // Obtain the FirebaseAnalytics instance.
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }



    /**
     * Each callback posts its view change with runOnUiThread. The progress image only toggles
     * visibility, so its animation keeps running between loads.
     */
    class ProgressWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (SimpleWebViewActivity.this.progressImageView != null)
                                SimpleWebViewActivity.this.progressImageView.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (SimpleWebViewActivity.this.progressImageView != null)
                                SimpleWebViewActivity.this.progressImageView.setVisibility(View.GONE);
                        }
                    }
            );
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Shows the generic load error message in the middle of the screen for
                            // any error this callback reports.
                            Toast toast = Toast.makeText(SimpleWebViewActivity.this, StringIds.webPageLoadErrorMessage, Toast.LENGTH_SHORT);
                            toast.setGravity(
                                    Gravity.CENTER,
                                    0,
                                    0
                            );
                            toast.show();
                        }
                    }
            );
        }
    }
}
