/*
 * Requests provisioning data for this device from a licensing server and returns the response
 * text, or null when any step throws. The base address comes from the licensing.server system
 * property or a built-in default. K-series devices use the second URL with a license type filled
 * in, and DeviceData.deviceID is appended to whichever URL is chosen.
 */
package com.telmerel.bdx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProvisioningHttpClient {
    private static String TELRADEX_BASE_URL = System.getProperty("licensing.server", "https://licensing.vendor.example") + "/RemoteLicenseCreate.php?A!9R=YOUR_ACCESS_KEY&c22Z=YOUR_ACCESS_SECRET&cName=ExampleCorp&cNumber=EXAMPLE001&pName=BDX&devID=";
    static private String LICENSING_BASE_URL = System.getProperty("licensing.server", "https://licensing.vendor.example") + "/RemoteLicenseTypeCreate.php?A!9R=YOUR_ACCESS_KEY&c22Z=YOUR_ACCESS_SECRET&cName=ExampleCorp&cNumber=EXAMPLE001&pName=KILOX&licenseType=%s&devID=";
    private static final String TAG = "ProvisioningHttpClient";

    public String getProvisioningData() {
        String urlStr = TELRADEX_BASE_URL;
        if(Global.isKSeries()) {
            String licenseType = Global.isElite() ? "Elite" : "UltraLite";
            // Fills the %s placeholder with "Elite" or "UltraLite"; the first URL has no
            // placeholder and is used as it stands.
            urlStr = String.format(LICENSING_BASE_URL, licenseType);
        }

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        // Any exception is logged and null is returned.
        try {
            urlConnection = (HttpURLConnection) (new URL(urlStr + DeviceData.deviceID )).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            StringBuffer buffer = new StringBuffer();
            inputStream = urlConnection.getInputStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Every line gets "\r\n", the last one included, so a body "a\nb" comes back as
                // "a\r\nb\r\n".
                buffer.append(line + "\r\n");
            }
            inputStream.close();
            urlConnection.disconnect();
            return buffer.toString();
        } catch (Exception e) {
            Log.e(TAG, e);
            return null;
        } finally {
            // This block also runs after the returns above, closing a second time. If opening
            // failed before a stream existed, inputStream is null, and the resulting exception is
            // caught and logged.
            try {
                inputStream.close();
            } catch (Exception e) {Log.e(TAG, e);}
            try {
                urlConnection.disconnect();
            } catch (Exception e) {Log.e(TAG, e);}
        }
    }
}
