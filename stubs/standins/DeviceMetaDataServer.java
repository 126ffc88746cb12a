package standins;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device metadata service of com.telradex.common.bluetooth.MetaDataManager,
 * which is not here: a loopback HTTP server that keeps key/value fields per device (the devID
 * query value). GET answers the device's stored fields as a JSON array of {key, value}; POST
 * stores the posted array (a key posted again takes the new value) and answers the stored fields
 * the same way. It points the library at itself with the system property common.metadata.url
 * while it runs.
 */
public class DeviceMetaDataServer implements AutoCloseable {
    /** devID to its fields, key to value, in the order first stored. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DeviceMetaDataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/DeviceMetaData.php", exchange -> {
            String devID = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("devID=")) devID = pair.substring(6);
            }
            Map<String, String> fields = devices.computeIfAbsent(devID, id -> new LinkedHashMap<>());
            String reply;
            synchronized (fields) {
                if (exchange.getRequestMethod().equals("POST")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    List<Map<String, String>> posted = new GsonBuilder().create()
                            .fromJson(body, new TypeToken<List<Map<String, String>>>() {}.getType());
                    for (Map<String, String> f : posted) fields.put(f.get("key"), f.get("value"));
                }
                List<Map<String, String>> stored = new ArrayList<>();
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    Map<String, String> f = new LinkedHashMap<>();
                    f.put("key", e.getKey());
                    f.put("value", e.getValue());
                    stored.add(f);
                }
                reply = new GsonBuilder().serializeNulls().create().toJson(stored);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("common.metadata.url",
                "http://localhost:" + server.getAddress().getPort() + "/DeviceMetaData.php?devID=");
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("common.metadata.url");
    }
}
