/*
 * Checks GeoObjectXmlParser against replies from a local HTTP backend that each test starts on a
 * free port. A wrapped Context points the storage_root_path string at that server, so StoragePaths
 * builds the data path from it. request() posts multipart fields with MultipartUploader and parses
 * the response stream, and getObjects() fills in the bounding-box fields. One test reads the
 * parsed fields and the serialized copy, and the other provokes error replies and checks which
 * PostFailures types are thrown.
 */
package com.lannotro.sento_onsen_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.lanrelia.geoobjectmap.AppStrings;
import com.lanrelia.geoobjectmap.EncodedKeyHolder;
import com.lanrelia.geoobjectmap.ImageItem;
import com.lanrelia.geoobjectmap.MultipartUploader;
import com.lanrelia.geoobjectmap.PostFailures;
import com.lanrelia.geoobjectmap.StoragePaths;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replies of the backend stand-in, requested the way the map screen does (multipart POST to the
 * data path), parsed by GeoObjectXmlParser.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoObjectXmlParserTest {

    private HttpServer server;
    /**
     * A wrapped application context that differs only in its Resources; it is passed to
     * StoragePaths instead of the application.
     */
    private Context context;

    /** A free port, and the app's URL setting (storage_root_path) pointed at it. */
    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = backend.Server.start(0);
        final String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Context app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        // Built from the application's assets, metrics and configuration so that every other
        // string still resolves; only AppStrings.storageRootPath returns the local root.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == AppStrings.storageRootPath ? root : super.getString(id);
            }
        };
        context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    private List request(Map<String, String> fields) throws Exception {
        // Every request carries the key from EncodedKeyHolder, read as UTF-8.
        fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
        HttpURLConnection conn = new MultipartUploader().upload(StoragePaths.getDataPath(context), fields);
        try (InputStream stream = conn.getInputStream()) {
            return GeoObjectXmlParser.parseGeoObjects(stream);
        } finally {
            // The connection is closed even when parsing throws, as it does for the error replies
            // below.
            conn.disconnect();
        }
    }

    /**
     * south and north go into lat_from and lat_to, west and east into lng_from and lng_to.
     */
    private List getObjects(double south, double north, double west, double east) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("cmd", "get_objects");
        fields.put("lat_from", String.valueOf(south));
        fields.put("lat_to", String.valueOf(north));
        fields.put("lng_from", String.valueOf(west));
        fields.put("lng_to", String.valueOf(east));
        return request(fields);
    }

    /**
     * Matches on description, where the parser stores the display name; throws AssertionError
     * naming the place when it is absent.
     */
    private static SentoInfo find(List objects, String displayName) {
        for (Object o : objects) {
            if (displayName.equals(((SentoInfo) o).description)) return (SentoInfo) o;
        }
        throw new AssertionError(displayName + " not in reply");
    }

    @Test
    public void getObjectsReplyFillsTheFieldsTheScreensRead() throws Exception {
        // This box holds five places.
        List objects = getObjects(35.5, 35.8, 139.6, 139.9);
        assertEquals(5, objects.size());

        SentoInfo midori = find(objects, "みどり温泉");
        assertEquals("5", midori.name);
        assertEquals(35.5620, midori.position.latitude, 1e-9);
        assertEquals(139.7160, midori.position.longitude, 1e-9);
        assertEquals("東京都大田区蒲田", midori.name3);
        assertEquals("03-0000-0005", midori.name2);
        assertEquals("10:00", midori.openFrom1);
        assertEquals("13:00", midori.openTo1);
        assertEquals("15:00", midori.openFrom2);
        // A second opening period that ends at midnight is kept as 24:00.
        assertEquals("24:00", midori.openTo2);
        assertFalse(midori.open24Hours);
        assertEquals("第3水曜日", midori.address);
        assertEquals("520", midori.priceAdult);
        assertEquals("200", midori.priceChild);
        assertEquals("JCB", midori.website);
        // Three-state fields hold 1 for yes and -1 for no.
        assertEquals(1, midori.naturalSpring);
        assertEquals(-1, midori.sauna);
        assertEquals(1, midori.typeTansansuiso);
        assertEquals(0, midori.bathCount);
        assertEquals(17, midori.sortOrder);
        assertEquals(1, midori.photos.size());
        // Pictures come back as ImageItem objects with a non-empty thumbnail URL.
        ImageItem photo = (ImageItem) midori.photos.get(0);
        assertTrue(photo.thumbnailUrl.length() > 0);

        // The copy handed to the detail and edit screens keeps memo and latest comment apart.
        SentoInfo ume = find(objects, "梅の湯");
        // toSerializable returns the Builder, which carries the memo in websiteUrl and the latest
        // comment in phoneNumber.
        SentoInfo.Builder copy = ume.toSerializable();
        assertEquals("Old wooden sento with a Mt. Fuji mural.", copy.websiteUrl);
        assertEquals("The sauna is free!", copy.phoneNumber);
        assertEquals("NO_CARDS", copy.website);
        assertEquals(1, copy.quaternaryCount);
        assertEquals(1, copy.quinaryCount);
        assertEquals(4.5, copy.altitude, 1e-9);

        SentoInfo kotobuki = find(objects, "新宿スパ寿");
        // open24Hours is true for this place, while it was false for midori above.
        assertTrue(kotobuki.open24Hours);
        assertEquals("https://kotobuki-spa.example/", kotobuki.accessInfo);
        assertEquals(1, kotobuki.bathCount);
    }

    @Test
    public void errorRepliesRaiseTheExceptionsTheMapHandles() throws Exception {
        // More than the reply limit (100) in one box: too_many_geo_objects.
        for (int i = 0; i < 101; i++) {
            Map<String, String> fields = new HashMap<>();
            fields.put("cmd", "post_object");
            fields.put("geo_object_name", "Bath " + i);
            // Latitude steps by 0.0001 from 34.60 to 34.61 at a longitude of 135.50, so every
            // place falls inside the box queried below.
            fields.put("lat", String.valueOf(34.60 + i * 0.0001));
            fields.put("lng", "135.50");
            // The replies to these posts are parsed and then ignored.
            request(fields);
        }
        try {
            getObjects(34.5, 34.7, 135.4, 135.6);
            fail();
        } catch (PostFailures.GeoObjectsNotFoundException e) {
            // The caught exception is also a GeoObjectParseException, so a handler written for
            // either type receives it.
            assertTrue(e instanceof PostFailures.GeoObjectParseException);
        }

        Map<String, String> fields = new HashMap<>();
        fields.put("cmd", "get_just_one_object");
        // The reply for id 9999 is an error with errorCode geo_object_not_found; it is raised as a
        // ServerErrorException that is also a GeoObjectException.
        fields.put("coodinate_id", "9999");
        try {
            request(fields);
            fail();
        } catch (PostFailures.ServerErrorException e) {
            assertTrue(e instanceof PostFailures.GeoObjectException);
            assertEquals("geo_object_not_found", e.errorCode);
        }
    }
}
