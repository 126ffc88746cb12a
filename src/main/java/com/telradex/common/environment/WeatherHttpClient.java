/*
 * Fetches current weather with one HTTP GET and returns the response body as text, or null on any
 * failure. The base URL can be replaced through the system property common.weather.url, and
 * location is appended to it as the query string without encoding.
 */
package com.telradex.common.environment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherHttpClient {

    private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?";

    public String getWeatherData(String location) {
        HttpURLConnection con = null ;
        InputStream is = null;

        try {
            con = (HttpURLConnection) new URL(System.getProperty("common.weather.url", BASE_URL) + location).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.connect();

            // Let's read the response
            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = br.readLine()) != null )
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();
            return buffer.toString();
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
        finally {
            // Closes again after the normal path has already closed; a null stream or connection
            // throws here, and the error is swallowed.
            try { is.close(); } catch(Throwable t) {}
            try { con.disconnect(); } catch(Throwable t) {}
        }

        return null;

    }

}
