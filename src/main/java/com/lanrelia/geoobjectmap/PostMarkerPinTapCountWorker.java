/*
 * Runs as a WorkManager job that sends stored map-marker pin tap data to the server. doWork reads
 * the string from the "map" preferences and uploads it through uploadTapData as a multipart
 * request. The stored value is cleared once the request completes without error. When nothing is
 * stored, the job reports success without sending anything. On a failure, the job reports failure
 * and keeps the data, except for the server error code "time_is_too_different", which discards it.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PostMarkerPinTapCountWorker extends Worker {
    private String dataPath;
    
    public PostMarkerPinTapCountWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        
        // dataPath is the target that MultipartUploader.upload sends to.
        dataPath = StoragePaths.getDataPath(context);
    }
    
    protected void uploadTapData(String tapData) throws PostFailures.GeoObjectException, IOException, InterruptedException, XmlPullParserException {
        HttpURLConnection conn = null;
        InputStream is = null;
        
        try {
            final Map parameters = new HashMap();
            parameters.put("cmd", "increase_tap_count_of_map_marker_pin");
            parameters.put("map_marker_pin_tap_data", tapData);
            // Sends the time in whole seconds, so 1234567 ms becomes "1234".
            parameters.put("device_current_time", String.valueOf(System.currentTimeMillis() / 1000));
            
            // app_api_key is built by reading EncodedKeyHolder's bytes as UTF-8 text.
            parameters.put("app_api_key", new String(EncodedKeyHolder.encodedKeyBytes, "UTF-8"));
            
            MultipartUploader requester = new MultipartUploader();
            conn = requester.upload(dataPath, parameters);
            is = conn.getInputStream();
            
            // A non-null error code in the XML reply becomes a GeoObjectException, so doWork can
            // branch on the code.
            String errorCode = XmlResponseParser.parseErrorCode(is);
            if (errorCode != null) {
                throw new PostFailures.GeoObjectException(errorCode);
            }
        }
        finally {
            // The stream and connection are closed even when the upload throws. Errors while
            // closing are ignored, so they cannot replace the original exception.
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception e2) {};
            }
            
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch (Exception e2) {};
            }
        }
    }

    @Override
    public Result doWork() {
        final String key = "map_marker_pin_tap_data";

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("map", Context.MODE_PRIVATE);
        
        // The "" default makes a missing key count as empty.
        String tapData = preferences.getString(key, "");
        if (TextUtils.isEmpty(tapData)) {
            return (Result.success());
        }
        
        // The result starts as failure, so every exception path returns failure.
        Result result = Result.failure();
        
        try {
            uploadTapData(tapData);
            // The data is removed only after uploadTapData returns normally; commit writes
            // synchronously.
            preferences.edit().remove(key).commit();

            result = Result.success();
        }
        catch (PostFailures.GeoObjectException e) {
            // Only this server code drops the stored data on failure; any other error keeps it in
            // preferences.
            if ("time_is_too_different".equals(e.errorCode)) {
                preferences.edit().remove(key).commit();
            }
        }
        catch (Exception e) {};
        
        return (result);
    }
}
