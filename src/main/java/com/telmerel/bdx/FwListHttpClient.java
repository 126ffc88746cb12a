/*
 * Fetches a plain-text list over HTTP GET and returns the whole body as one string, or null if
 * anything fails. The address is read from the system property bdx.fwlist.url on every call,
 * falling back to the built-in default when the property is unset.
 */
package com.telmerel.bdx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FwListHttpClient {
	private static String fwListUrl = "http://lab.example/fw/fw-list";

    public FwListHttpClient() {
		super();
	}

	public String getFwList() {
        URL url;
        StringBuffer buffer = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(System.getProperty("bdx.fwlist.url", FwListHttpClient.fwListUrl));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();
            buffer = new StringBuffer();
            is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = rd.readLine()) != null) {
                // Every line is re-terminated with CRLF whatever the server sent, so a body of
                // "a\nb" becomes "a\r\nb\r\n", with a trailing CRLF after the last line.
                buffer.append(line + "\r\n");
            }
            is.close();
            connection.disconnect();
            return buffer.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // The second close and disconnect after a success, or when either is still null, are
            // harmless because their exceptions are swallowed.
            try { is.close(); } catch (Throwable t) { }
            try { connection.disconnect(); } catch (Throwable t) { }
        }
        return null;
    }
}
