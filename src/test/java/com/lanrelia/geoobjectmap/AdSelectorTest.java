/*
 * Checks that AdSelector hands the ad settings fetched from the backend to its callback and stores
 * them, and that it hands over default settings when the request cannot connect. The callback adds
 * to a blocking queue, so the test waits up to 10 seconds for each asynchronous answer.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdSelectorTest {

    @Test
    public void theServersChoiceIsHandedOnAndAFailedRequestFallsBackToTheDefaults() throws Exception {
        final BlockingQueue<AdSelector.AdInfo> selected = new ArrayBlockingQueue<>(2);
        AdSelector selector = new AdSelector(RuntimeEnvironment.getApplication(), selected::add);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = backend.Server.start(0);
        try {
            selector.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sento_onsen_map/data/api";
            selector.fetchAdInfo();
            AdSelector.AdInfo answered = selected.poll(10, TimeUnit.SECONDS);
            assertEquals("admob/3/4", answered.adName + "/" + answered.interstitialTrigger + "/" + answered.interstitialInterval);
            // loadLastAdInfo must return the stored answer, so the trigger of 3 must have been
            // saved as well as handed on.
            assertEquals(3, selector.loadLastAdInfo().interstitialTrigger);
        } finally {
            server.stop(0);
        }
        // Nothing is expected to listen on port 1 of localhost, so the request fails and the
        // fallback is used.
        selector.serverUrl = "http://127.0.0.1:1/sento_onsen_map/data/api";
        selector.fetchAdInfo();
        AdSelector.AdInfo fallback = selected.poll(10, TimeUnit.SECONDS);
        // The defaults keep an interval of 4 but set the trigger to 0, where the server's answer
        // had 3.
        assertEquals("admob/0/4", fallback.adName + "/" + fallback.interstitialTrigger + "/" + fallback.interstitialInterval);
        // release is called only after both answers have been received.
        selector.release();
    }
}
