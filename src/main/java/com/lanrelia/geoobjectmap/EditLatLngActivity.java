/*
 * onCreate reads the place from the intent and starts one worker thread. onMapReady centres the
 * camera on the old position and marks it. A tap on the send button reads the camera centre on the
 * UI thread and gives the post to the worker. The worker shows a toast for every outcome, and on
 * success it sets the result and closes the screen.
 */
package com.lanrelia.geoobjectmap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The screen that moves a place on the map (started by GeoInfoActivity with the extras geo_info,
 * ad_name, interstitial_trigger and interstitial_interval). The old position keeps its marker; the
 * new one is the map's centre, under the cross. Sending posts update_object_latlng; on success the
 * result carries is_geo_edited=true, so the info screen reloads the place.
 */
public class EditLatLngActivity extends FragmentActivity implements OnMapReadyCallback, View.OnClickListener {
    /**
     * Read from the geo_info extra; its name is sent as the coordinate id and its position draws
     * the old marker.
     */
    protected MapItemData.SerializableMapItemData geoInfo;
    /**
     * Null until onMapReady, so taps before then do nothing.
     */
    protected GoogleMap map;
    protected ToastHelper uiToast;
    /**
     * A single thread, so repeated taps queue their posts and send them one at a time in tap
     * order.
     */
    protected ExecutorService httpExecutor;

    protected MarkerOptions createMarkerOptionsForOldMarker(MapItemData.SerializableMapItemData geoInfo) {
        return new MarkerOptions().position(new LatLng(geoInfo.latitude, geoInfo.longitude)).title(geoInfo.description);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lat_lng);
        setTitle(R.string.title_edit_lat_lng);
        uiToast = new ToastHelper(getApplicationContext());
        // Created before the geo_info check, so onDestroy can shut it down even when onCreate
        // finishes early.
        httpExecutor = Executors.newSingleThreadExecutor();
        geoInfo = (MapItemData.SerializableMapItemData) getIntent().getSerializableExtra("geo_info");
        // Without a place there is nothing to move: the screen shows a toast and closes before any
        // listener is set.
        if (geoInfo == null) {
            uiToast.showToast(AppResourceIds.errorGeneric, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        findViewById(R.id.edit_lat_lng_submit_button).setOnClickListener(this);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.edit_lat_lng_map)).getMapAsync(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running post; postNewLatLng then catches InterruptedException
        // and shows nothing.
        httpExecutor.shutdownNow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        LatLng old = new LatLng(geoInfo.latitude, geoInfo.longitude);
        // Zoom 18 shows the place closely enough to place it precisely.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(old, 18f));
        map.addMarker(createMarkerOptionsForOldMarker(geoInfo));
    }

    @Override
    public void onClick(View v) {
        if (map == null) {
            return;
        }
        // GoogleMap must be used on the main thread, so the centre under the cross is read here,
        // before the work moves to the worker thread.
        final LatLng target = map.getCameraPosition().target;
        httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                postNewLatLng(target);
            }
        });
    }

    /**
     * Runs on the worker thread. Known error codes get their own text; any other failure the
     * generic post failure.
     */
    protected void postNewLatLng(LatLng target) {
        HttpURLConnection connection = null;
        try {
            Map<String, String> fields = new HashMap<>();
            fields.put("cmd", "update_object_latlng");
            fields.put("coodinate_id", geoInfo.name);
            fields.put("lat", String.valueOf(target.latitude));
            fields.put("lng", String.valueOf(target.longitude));
            fields.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
            // The returned connection is kept so that the finally block can disconnect it on every
            // path.
            connection = new MultipartUploader().upload(StoragePaths.getDataPath(this), fields);
            String errorCode;
            try (InputStream in = connection.getInputStream()) {
                errorCode = XmlResponseParser.parseErrorCode(in);
            }
            // A null error code means the move was saved.
            if (errorCode == null) {
                // The result is set before finish() runs, so the info screen receives
                // is_geo_edited and reloads the place.
                setResult(RESULT_OK, new Intent().putExtra("is_geo_edited", true));
                uiToast.showToast(R.string.move_succeeded, Toast.LENGTH_SHORT);
                // finish() is posted to the UI thread because this code runs on the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
            else if ("uneditable_geo_object".equals(errorCode)) {
                uiToast.showToast(AppResourceIds.errorUneditableGeoObject, Toast.LENGTH_SHORT);
            }
            else if ("system_maintenance".equals(errorCode)) {
                uiToast.showToast(AppResourceIds.errorSystemMaintenance, Toast.LENGTH_SHORT);
            }
            else {
                // Any error code not matched above gets the generic post-failure text.
                uiToast.showToast(AppResourceIds.errorPostFailed, Toast.LENGTH_SHORT);
            }
        }
        catch (InterruptedException e) {
            // The screen is closing.
        }
        catch (MultipartUploader.UploadException e) {
            uiToast.showToast(AppResourceIds.errorUpload, Toast.LENGTH_SHORT);
        }
        catch (Exception e) {
            uiToast.showToast(AppResourceIds.errorPostFailed, Toast.LENGTH_SHORT);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
