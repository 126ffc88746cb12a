package com.telmerel.bdx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the current-weather service WeatherHttpClient reads (system properties
 * bdx.weather.url and bdx.weather.check.host): a loopback HTTP server answering
 * GET ...weather?lat=..&lon=.. in the JSON JSONWeatherParser reads, with the conditions set here
 * (temperature in kelvin, pressure in hPa, wind in m/s, as the service sends them). NanoHTTPD, as
 * it takes the raw '<' and '>' of the app's key placeholder that the JVM's client sends unencoded.
 */
public class WeatherStandIn implements AutoCloseable {
    public volatile double kelvin = 288.15, windSpeed = 3, windDeg = 90;
    public volatile int pressure = 1013, humidity = 50, requests;
    private final NanoHTTPD server;

    public WeatherStandIn() throws IOException {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> q = new HashMap<>();
                String query = session.getQueryParameterString();
                for (String pair : (query == null ? "" : query).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                requests++;
                String reply = String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"XX\","
                        + "\"sunrise\":0,\"sunset\":0},\"name\":\"Loopback\",\"weather\":[{\"main\":\"Clear\",\"icon\":\"01d\"}],"
                        + "\"main\":{\"temp\":%.2f,\"pressure\":%d,\"humidity\":%d},\"wind\":{\"speed\":%.1f,\"deg\":%.0f}}",
                        q.getOrDefault("lat", "0"), q.getOrDefault("lon", "0"), kelvin, pressure, humidity, windSpeed, windDeg);
                return newFixedLengthResponse(Response.Status.OK, "application/json", reply);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        System.setProperty("bdx.weather.url", "http://localhost:" + server.getListeningPort() + "/data/2.5/weather?");
        System.setProperty("bdx.weather.check.host", "localhost");
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty("bdx.weather.url");
        System.clearProperty("bdx.weather.check.host");
    }
}
