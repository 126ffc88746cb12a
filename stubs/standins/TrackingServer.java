/*
 * Stand-in for the app's tracking service (not available here): a small HTTP server on this
 * machine's loopback that keeps every event posted to it. Point the app at it with the system
 * property bdx.tracking.url (default http://localhost:8090/track). Run alone: java standins.TrackingServer [port]
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    /** The bodies received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on the given port (0: any free one) of the loopback address. */
    public TrackingServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/track", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                received.add(body.toString("UTF-8"));
            }
            byte[] answer = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/track";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer s = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("tracking stand-in at " + s.url());
    }
}
