/*
 * Fetches provisioning data for the current device by POSTing to a licensing endpoint and
 * returning the response body as text. The host comes from the "licensing.server" system property,
 * with a fixed default, and DeviceData.deviceID is appended as the last query value. Any failure
 * yields null instead of an exception.
 */
package com.telradex.common.bluetooth;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProvisioningHttpClient {

    private static final String BASE_URL = System.getProperty("licensing.server", "https://licensing.vendor.example") + "/RemoteGetCurrentLicenseKeyAndLevel.php?A!9R=API_KEY_PLACEHOLDER&c22Z=API_SECRET_PLACEHOLDER&deviceID=";
    public String getProvisioningData() {
        HttpURLConnection httpConnection = null;
        InputStream is = null;
        String v_out = null;

        try {
            // the request URL carries access keys, so only the device id is logged
            Log.d("PROVISIONING", "URL deviceID: " + DeviceData.deviceID);
            httpConnection = (HttpURLConnection) new URL(BASE_URL + DeviceData.deviceID).openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            httpConnection.connect();
            StringBuilder sb = new StringBuilder();

            is = httpConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                // Every line, including the last, gets a CRLF appended, so a one-line body "OK"
                // comes back as "OK\r\n" and an empty body as "".
                sb.append(line).append("\r\n");
            }

            is.close();
            httpConnection.disconnect();

            v_out = sb.toString();

        } catch (Throwable t) {
            t.printStackTrace();
            v_out = null;
        } finally {
            // On success these repeat the earlier close and disconnect. If openConnection threw,
            // is and httpConnection are still null, and the empty catches absorb the resulting
            // exceptions.
            try { is.close(); } catch (Throwable t) {}
            try { httpConnection.disconnect(); } catch (Throwable t) {}
        }

        return v_out;
    }
}
