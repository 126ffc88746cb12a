package com.telmerel.bdx.Service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the range-card mail service that EmailTask posts to (system property
 * bdx.mailer.url; the library's EmailExport/EmailGPSExport read common.mailer.url): a loopback
 * HTTP server that keeps each message it receives (email, subject, body form fields, decoded where
 * form-encoded) and sends nothing on.
 */
public class MailerStandIn implements AutoCloseable {
    public final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String urlProperty;

    public MailerStandIn() throws IOException {
        this("bdx.mailer.url");
    }

    /** urlProperty: the setting the app reads the mailer's URL from. */
    public MailerStandIn(String urlProperty) throws IOException {
        this.urlProperty = urlProperty;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mail.php", exchange -> {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
            messages.add(fields);
            byte[] reply = "sent".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty(urlProperty, "http://localhost:" + server.getAddress().getPort() + "/mail.php");
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(urlProperty);
    }

    /** A value that is not form-encoded (EmailTask posts its fields as they are) stays as sent. */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
