/*
 * Looks up help strings by key in a JSON object stored as a raw resource. getHelpText builds a new
 * instance on each call, so the resource is read and parsed every time. A key not in the JSON, or
 * a resource that fails to read or parse, yields the fallback text.
 */
package com.telmerel.bdx.Boilerplate;

import android.content.Context;

import com.telmerel.bdx.Log;
import com.telmerel.bdx.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpText {
    private static final String TAG = "HelpText";
    private static final String DEFAULT_TEXT = "Unknown";
    private static final int HELP_TEXT_JSON = R.raw.help_text;

    private final Map<String, String> helpTextMap = new HashMap<>();
    private final Context context;

    public static String getHelpText(Context context, String key) {
        return new HelpText(context).getText(key);
    }

    private HelpText(Context context) {
        this.context = context;
        initFromResource();
    }

    public String getText(String key) {
        String text = helpTextMap.get(key);
        return text != null ? text : DEFAULT_TEXT;
    }

    private void initFromResource() {
        // Decoded with the platform default charset. The empty array returned on a read error
        // gives an empty string, which JSONObject rejects, so the map stays empty.
        String data = new String(readHelpTextJsonBytes());
        try {
            mapJson(new JSONObject(data));
        } catch (JSONException e) {
            Log.e(TAG, e);
        }
    }

    private byte[] readHelpTextJsonBytes() {
        InputStream inputStream = context.getResources().openRawResource(HELP_TEXT_JSON);
        try {
            // The length from available() is used as the whole resource size, and one read fills
            // the buffer.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            return b;
        } catch (Exception e) {
            Log.e(TAG, e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        }
        return new byte[0];
    }

    private void mapJson(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string JSON values are stored in their string form.
            String value = json.optString(key, DEFAULT_TEXT);
            helpTextMap.put(key, value);
        }
    }
}
