/*
 * The first test starts the web page screen with a URL extra and calls its WebViewClient's
 * callbacks by hand to check the progress image and the error toast. The second starts the local
 * backend and opens the picture pager at index 1, then waits for the second picture to arrive as a
 * bitmap of the backend's size.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 6 and 7 of the accounts area: the web page screen and the picture pager. */
@RunWith(RobolectricTestRunner.class)
public class WebPageAndPicturePagerTest {

    @Test
    public void webPageScreenOpensTheGivenPageAndReportsALoadError() {
        // No server runs in this test; only the recorded URL and the client callbacks are checked.
        String url = "http://127.0.0.1:8765/coupon";
        SimpleWebViewActivity screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
                new Intent().putExtra("web_page_url", url)).setup().get();
        // The shadow records the last URL given to loadUrl.
        assertEquals(url, shadowOf(screen.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // Calling the client's callbacks directly plays the events a real page load would send.
        client.onPageStarted(screen.webView, url, null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.progressImageView.getVisibility());
        // A host lookup failure must be reported by a toast.
        client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
        ShadowLooper.idleMainLooper();
        assertEquals("The page could not be loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picturePagerShowsTheBackendsPicturesAtTheGivenIndex() throws Exception {
        HttpServer server = backend.Server.startWhenFree(8765);
        try {
            ArrayList<ImageItem> pictures = new ArrayList<>();
            for (String file : new String[] {"1.png", "2.png"}) {
                ImageItem item = new ImageItem();
                // Only the file name is set; the pager's views are tagged with the cache directory
                // plus this name.
                item.thumbnailUrl = file;
                pictures.add(item);
            }
            NetworkPictureViewActivity screen = Robolectric.buildActivity(NetworkPictureViewActivity.class,
                    new Intent().putExtra("picture_list", pictures).putExtra("picture_index", 1)).setup().get();
            ViewPager pager = screen.findViewById(ViewIds.PICTURE_PAGER);
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals(1, pager.getCurrentItem());

            // findViewWithTag matches the tag by equals, so the path must match exactly.
            CacheImageView second = pager.findViewWithTag(StoragePaths.getCachePath(screen) + "/2.png");
            // Polls until the downloaded picture replaces the placeholder.
            AccountScreensTest.await(() -> second.getDrawable() instanceof BitmapDrawable);
            // The backend draws its pictures 240 x 180; the failure placeholder is 32 x 32.
            assertEquals(240, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }
}
