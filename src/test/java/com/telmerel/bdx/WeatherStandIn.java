package com.telmerel.bdx;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the current-weather service WeatherHttpClient reads (system properties
 * bdx.weather.url and bdx.weather.check.host): a loopback HTTP server answering
 * GET ...weather?lat=..&lon=.. in the JSON JSONWeatherParser reads, with the conditions set here
 * (temperature in kelvin, pressure in hPa, wind in m/s, as the service sends them).
 */
public class WeatherStandIn implements AutoCloseable {
    public volatile double kelvin = 288.15, windSpeed = 3, windDeg = 90;
    public volatile int pressure = 1013, humidity = 50, requests;
    private final HttpServer server;

    public WeatherStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            requests++;
            byte[] reply = String.format(Locale.US, "{\"coord\":{\"lat\":%s,\"lon\":%s},\"sys\":{\"country\":\"XX\","
                    + "\"sunrise\":0,\"sunset\":0},\"name\":\"Loopback\",\"weather\":[{\"main\":\"Clear\",\"icon\":\"01d\"}],"
                    + "\"main\":{\"temp\":%.2f,\"pressure\":%d,\"humidity\":%d},\"wind\":{\"speed\":%.1f,\"deg\":%.0f}}",
                    q.getOrDefault("lat", "0"), q.getOrDefault("lon", "0"), kelvin, pressure, humidity, windSpeed, windDeg)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty("bdx.weather.url", "http://localhost:" + server.getAddress().getPort() + "/data/2.5/weather?");
        System.setProperty("bdx.weather.check.host", "localhost");
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("bdx.weather.url");
        System.clearProperty("bdx.weather.check.host");
    }
}
