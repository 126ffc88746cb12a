/*
 * Builds tracking events as JSON objects and posts them to an HTTP endpoint. newEvent adds the
 * shared fields (device, paired names and time), and callers add their own before calling send.
 * send serializes the event at once on the caller's thread, then queues the post on a
 * single-thread executor, so posts go out one at a time in call order. Failures are logged and the
 * event is dropped; nothing is retried.
 */
package com.telmerel.bdx.Tracking;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Profiles.GunProfile;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking events, one after another off the calling thread, as JSON posts to the tracking
 * service. Its address is the system property bdx.tracking.url (stubs/standins/TrackingServer).
 */
public class TrackingWeaponTaskRunner {
    private static final String TAG = "Tracking";
    /**
     * Used only when the bdx.tracking.url system property is not set.
     */
    private static final String TRACKING_URL = "http://localhost:8090/track";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void trackWeaponProfile(GunProfile profile) {
        try {
            // JSONObject.put throws for a NaN or infinite double, and then the whole event is
            // logged and dropped.
            JSONObject event = newEvent("weapon_profile")
                    .put("profile", profile.pro)
                    .put("ammo", profile.pro_ammo)
                    .put("ammo_id", profile.ammoId)
                    .put("bd", profile.bd).put("bl", profile.bl).put("bw", profile.bw)
                    .put("dc", profile.dc).put("bc", profile.bc)
                    .put("mv", profile.mv).put("zr", profile.zr).put("bt", profile.bt);
            send(event);
        } catch (Exception e) {
            Log.e(TAG, e);
        }
    }

    static JSONObject newEvent(String type) throws Exception {
        return new JSONObject()
                .put("event", type)
                .put("device_id", Global.androidId)
                .put("rangefinder", String.valueOf(Global.BDX_RANGEFINDER_NAME))
                .put("sight", String.valueOf(Global.BDX_SIGHT_NAME))
                .put("time", System.currentTimeMillis());
    }

    static void send(JSONObject event) {
        // Serialized before queuing, so later changes to the event object do not change what is
        // sent.
        final byte[] body = event.toString().getBytes(StandardCharsets.UTF_8);
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(System.getProperty("bdx.tracking.url", TRACKING_URL)).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                // Reading the code completes the request. Any 2xx passes (204 / 100 = 2), while
                // 404 gives 4 and is logged.
                int code = connection.getResponseCode();
                if (code / 100 != 2) Log.e(TAG, "tracking answered " + code);
                connection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, e);
            }
        });
    }
}
