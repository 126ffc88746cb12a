/*
 * Fetches weather data as text over HTTPS. getWeatherData first checks that a host name resolves,
 * then sends a GET to the base URL with the caller's location string appended, and returns the
 * whole body or null on any failure. The check host and the base URL can each be overridden by a
 * system property.
 */
package com.telmerel.bdx;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class WeatherHttpClient {

	private static final String TAG = "WeatherHttpClient";
	private static final String BASE_URL = "https://pro.openweathermap.org/data/2.5/weather?";

	/**
	 * Only a DNS lookup is made, with no connection opened; the result is false when the lookup
	 * throws, e.g. with no network.
	 */
	public boolean isInternetAvailable() {
		try {
			InetAddress ipAddr = InetAddress.getByName(System.getProperty("bdx.weather.check.host", "www.google.com"));
			return !ipAddr.equals("");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * location is appended as is, so the caller supplies the query parameters already encoded.
	 */
	public String getWeatherData(String location) {

		if (isInternetAvailable() == false) return null;

	    HttpURLConnection con = null;
	    InputStream is = null;

	    try {
	        con = (HttpURLConnection) ( new URL(System.getProperty("bdx.weather.url", BASE_URL) + location)).openConnection();
	        con.setRequestMethod("GET");
	        con.setDoInput(true);
	        con.setDoOutput(false);
	        con.connect();

	        // Let's read the response
	        StringBuffer buffer = new StringBuffer();
	        is = con.getInputStream();
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        String line = null;
	        // Each line gets "\r\n" appended, so the result always ends with a line break and line
	        // endings become uniform.
	        while ((line = br.readLine()) != null )
	            buffer.append(line + "\r\n");

	        is.close();
	        con.disconnect();

	        return buffer.toString();
	    }
	    catch (Exception e) {
	    	Log.e(TAG, e);
	        return null;
	    } 
	    finally {
	        try {is.close();} catch (Exception e) {Log.e(TAG, e);}
	        try {con.disconnect();} catch (Exception e) {Log.e(TAG, e);}
	    }
	}

}
