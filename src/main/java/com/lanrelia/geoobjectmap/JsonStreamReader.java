/*
 * Reads a whole UTF-8 stream into one string and parses it as a single JSON object, passing read
 * and parse errors to the caller.
 */
package com.lanrelia.geoobjectmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonStreamReader
{
    public static JSONObject readJsonObject(InputStream stream) throws IOException, JSONException
    {
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null){
                // Line breaks are dropped, which leaves valid JSON unchanged because raw newlines
                // can appear only as whitespace between tokens.
                sb.append(line);
            }
            return new JSONObject(sb.toString());
        }
        finally{
            // Closing the reader also closes the passed stream. Close errors are ignored, so the
            // parse result or the original exception is what reaches the caller.
            if (reader != null){
                try {reader.close();} catch (Exception e){}
            }
        }
    }
}
