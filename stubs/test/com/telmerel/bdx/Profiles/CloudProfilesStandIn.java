package com.telmerel.bdx.Profiles;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the cloud profile service ProfileManager talks to (system property
 * common.profiles.url): a loopback HTTP server keeping Gun profiles, as the JSON the app sends, by
 * GunProfileID. GET ?withTags=a,b lists the profiles not deleted that carry one of the tags (all
 * for an empty filter); POST stores a new one under a new id; PUT ?overwrite=1 replaces one by id;
 * DELETE ?gunProfileId=N sets its deleted flag. Replies {IsSuccess, IsNew, Data, Message, RequestTime}.
 */
public class CloudProfilesStandIn implements AutoCloseable {
    public final Map<Integer, JsonObject> profiles = new LinkedHashMap<>();
    public volatile int requests;
    /** Runs as a GET comes in, before the list is made: what happens on the phone meanwhile. */
    public volatile Runnable beforeList = () -> { };
    private int nextId = 1;
    private final HttpServer server;

    public CloudProfilesStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/GunProfile/", this::handle);
        server.start();
        System.setProperty("common.profiles.url", "http://localhost:" + server.getAddress().getPort() + "/api/GunProfile/");
    }

    /** Stores a profile as another device would have uploaded it; returns its id. */
    public synchronized int add(JsonObject gun) {
        gun.addProperty("GunProfileID", nextId);
        profiles.put(nextId, gun);
        return nextId++;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        String value = query.contains("=") ? URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8") : "";
        JsonElement data = null;
        boolean isNew = false;
        switch (exchange.getRequestMethod()) {
            case "GET":
                beforeList.run();
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject gun : profiles.values()) {
                    List<String> tags = Arrays.asList(gun.has("tags") && !gun.get("tags").isJsonNull() ? gun.get("tags").getAsString().split(",") : new String[0]);
                    boolean tagged = value.isEmpty() || Arrays.stream(value.split(",")).anyMatch(tags::contains);
                    if (!(gun.has("deleted") && gun.get("deleted").getAsBoolean()) && tagged) list.add(gun);
                }
                data = new Gson().toJsonTree(list);
                break;
            case "POST":
                JsonObject created = body(exchange);
                add(created);
                data = created;
                isNew = true;
                break;
            case "PUT":
                JsonObject updated = body(exchange);
                int id = updated.get("GunProfileID").getAsInt();
                if (profiles.containsKey(id)) {
                    profiles.put(id, updated);
                    data = updated;
                }
                break;
            case "DELETE":
                JsonObject gone = profiles.get(Integer.parseInt(value));
                if (gone != null) gone.addProperty("deleted", true);
                data = new Gson().toJsonTree(gone != null);
                break;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("IsSuccess", data != null);
        reply.addProperty("IsNew", isNew);
        reply.add("Data", data);
        reply.addProperty("Message", data != null ? "" : "No such profile");
        reply.addProperty("RequestTime", java.time.Instant.now().toString());
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("common.profiles.url");
    }
}
