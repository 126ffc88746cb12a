package com.telmerel.bdx.Echo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Wi-Fi side of an Echo6 sight, on loopback. Its web server (CHFS) lists a
 * directory under root as JSON (GET /chfs/files?filepath=DIR, newest first) and serves its files
 * (GET /chfs/shared/DIR/NAME). Its update port takes the :SIG commands of the firmware update:
 * :SIGPROGINIT announces an image (size, CRC-16 from 0), the :SIGAT after it opens the raw data,
 * which is acknowledged and kept by image number when size and CRC match; :SIGTRANSFER answers
 * :AK once the image is kept; :SIGSHUTDOWN closes. While open it streams the frames under
 * stream/ to the app's UDP port as the Echo3 stand-in does. Echo3SightStandIn.loopback() points
 * the app at it. Once replies runs out it still hears but answers nothing, as a sight that went off.
 */
public class Echo6SightStandIn implements AutoCloseable {
    public final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
    public volatile int replies = Integer.MAX_VALUE;
    private final File root;
    private final HttpServer http;
    private final ServerSocket server;
    private volatile boolean open = true;

    public Echo6SightStandIn(File root) throws IOException {
        this.root = root;
        Echo3SightStandIn.loopback();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("echo6.http.port")), 0);
        http.createContext("/chfs/files", this::list);
        http.createContext("/chfs/shared/", exchange ->
                reply(exchange, Files.readAllBytes(new File(root, exchange.getRequestURI().getPath().substring(13)).toPath())));
        http.start();
        server = new ServerSocket(Echo3SightStandIn.port("echo6.tcp.port"), 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> update(socket)).start();
                }
            } catch (IOException closed) {
                // close() ends the stand-in
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        if (new File(root, "stream").isDirectory()) Echo3SightStandIn.stream(new File(root, "stream"), () -> open);
    }

    private void list(HttpExchange exchange) throws IOException {
        File dir = new File(root, exchange.getRequestURI().getQuery().replace("filepath=", ""));
        File[] files = dir.listFiles();
        List<Map<String, Object>> entries = new ArrayList<>();
        if (files != null) {
            java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", file.getName());
                entry.put("size", file.length());
                entry.put("modified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
                entry.put("dir", file.isDirectory());
                entries.add(entry);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("files", entries);
        reply(exchange, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void update(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] init = null;
            boolean kept = false;
            for (String line; (line = readLine(in)) != null; ) {
                String[] f = line.split(",");
                String reply = ":AK\r";
                if (f[0].equals(":SIGPROGINIT")) {
                    init = f;
                    kept = false;
                } else if (f[0].equals(":SIGAT") && init != null && !kept) {
                    answer(out, reply);
                    byte[] image = in.readNBytes(Integer.parseInt(init[1]));
                    kept = image.length == Integer.parseInt(init[1])
                            && Echo3SightStandIn.crc16(image, 0) == Integer.parseInt(init[2]);
                    if (kept) images.put(Integer.parseInt(init[4]), image);
                    reply = kept ? ":AK\r" : ":NAK\r";
                } else if (f[0].equals(":SIGTRANSFER")) {
                    reply = kept ? ":AK\r" : ":NAK\r";
                }
                answer(out, reply);
                if (f[0].equals(":SIGSHUTDOWN")) return;
            }
        } catch (IOException | RuntimeException e) {
            // the app closed the connection
        }
    }

    private void answer(OutputStream out, String reply) throws IOException {
        if (replies-- > 0) out.write(reply.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\r') return line.toString("US-ASCII");
            line.write(b);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        open = false;
        http.stop(0);
        server.close();
    }
}
