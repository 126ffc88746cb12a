package com.telmerel.bdx.Echo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Wi-Fi side of an Echo3 sight, on loopback: it serves the files under root
 * (image/, video/, recoil/; video previews as .preview/video/NAME.jpg) on its TCP port in
 * EchoWifiData's framing (":ACK,CMD,name,size,crc16," padded to 96 bytes, then the payload) and
 * streams the frames under stream/ (name order; a name with ".sps" is the parameter set) as UDP
 * datagrams of at most 1024 bytes. The sight takes its commands over BLE, so the BLE side hands
 * each ":WFICMD,..." line to command(). loopback() points the app at both stand-ins.
 * ":WFICMD,UPDATE" makes it fetch the update image from the app's web server (port 8070, here on
 * loopback), keep it in update, and report ":WFIUPD,C" through its BLE side (ble).
 * With badCrc set, a download's last byte is flipped after its CRC is taken, as a bad link does.
 */
public class Echo3SightStandIn implements AutoCloseable {
    private final File root;
    private final ServerSocket server;
    private volatile Socket client;
    /** The TCP connections the app has made. */
    public volatile int connections;
    private volatile boolean streaming;
    public volatile byte[] update;
    public volatile boolean badCrc;
    public java.util.function.Consumer<String> ble = line -> { };

    public Echo3SightStandIn(File root) throws IOException {
        this.root = root;
        loopback();
        server = new ServerSocket(port("echo3.tcp.port"), 1, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    client = server.accept();
                    connections++;
                }
            } catch (IOException closed) {
                // close() ends the stand-in
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Points both sights' addresses at loopback. The app reads them once, so all are set before
     * either stand-in starts.
     */
    static void loopback() throws IOException {
        System.setProperty("echo3.ip", "127.0.0.1");
        System.setProperty("echo6.ip", "127.0.0.1");
        System.setProperty("echo6.http", "127.0.0.1:" + port("echo6.http.port"));
        for (String property : new String[] {"echo3.tcp.port", "echo3.udp.port", "echo6.tcp.port"}) port(property);
    }

    /** The port in the property, first set to a free one. */
    static int port(String property) throws IOException {
        if (Integer.getInteger(property) == null) {
            try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
                System.setProperty(property, String.valueOf(d.getLocalPort()));
            }
        }
        return Integer.getInteger(property);
    }

    /**
     * Acts on one BLE command line as the sight does, e.g. ":WFICMD,GET,image/a.jpg" (the
     * link's ",CS" checksum may follow).
     */
    public void command(String line) throws IOException {
        String[] f = line.trim().replaceFirst(",[0-9A-F]{2}$", "").split(",", 3);
        String arg = f.length > 2 ? f[2] : "";
        switch (f.length > 1 ? f[1] : "") {
            case "DIR": send(frame("DIR", "", listing())); break;
            case "GET":
                byte[] download = frame("DWN", arg, Files.readAllBytes(new File(root, arg).toPath()));
                if (badCrc) download[download.length - 1] ^= 1;
                send(download);
                break;
            case "PREVIEW":
                String preview = "/mnt/.preview/" + arg.replace(".mp4", ".jpg");
                send(frame("PRE", preview, Files.readAllBytes(new File(root, preview.substring(5)).toPath())));
                break;
            case "DEL": new File(root, arg).delete(); break;
            case "STREAM": if (!streaming) stream(); break;
            case "STOP": streaming = false; break;
            case "UPDATE": new Thread(this::fetchUpdate).start(); break;
            default: break; // HB, ABORT: nothing to do here
        }
    }

    /** "\rDIR,count" then one "\rFILE,index,path,size,modified" line per file. */
    private byte[] listing() {
        List<String> paths = new ArrayList<>();
        for (String type : new String[] {"image", "video", "recoil"}) {
            String[] names = new File(root, type).list();
            if (names == null) continue;
            Arrays.sort(names);
            for (String name : names) paths.add(type + "/" + name);
        }
        StringBuilder text = new StringBuilder("\rDIR," + paths.size());
        for (int i = 0; i < paths.size(); i++) {
            File file = new File(root, paths.get(i));
            text.append("\rFILE,").append(i).append(',').append(paths.get(i)).append(',')
                    .append(file.length()).append(',').append(file.lastModified() / 1000);
        }
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void fetchUpdate() {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:8070/echo3_esp32.bin").openStream()) {
            update = in.readAllBytes();
            ble.accept(":WFIUPD,C");
        } catch (IOException e) {
            ble.accept(":WFIUPD,F");
        }
    }

    private void stream() {
        streaming = true;
        stream(new File(root, "stream"), () -> streaming);
    }

    /** Sends the frames in dir to the app's UDP port, over and over while on says so. */
    static void stream(File dir, BooleanSupplier on) {
        Thread sender = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress app = InetAddress.getLoopbackAddress();
                int port = Integer.getInteger("echo3.udp.port");
                while (on.getAsBoolean()) {
                    String[] names = dir.list();
                    Arrays.sort(names);
                    for (String name : names) {
                        byte[] packet = frame("STREAM", name, Files.readAllBytes(new File(dir, name).toPath()));
                        for (int off = 0; off < packet.length; off += 1024) {
                            socket.send(new DatagramPacket(packet, off, Math.min(1024, packet.length - off), app, port));
                        }
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the stream ends
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    static byte[] frame(String command, String name, byte[] payload) {
        String header = ":ACK," + command + "," + name + "," + payload.length + "," + crc16(payload, 0xFFFF) + ",";
        byte[] packet = Arrays.copyOf(header.getBytes(StandardCharsets.ISO_8859_1), 96 + payload.length);
        System.arraycopy(payload, 0, packet, 96, payload.length);
        return packet;
    }

    /** CRC-16 with the CCITT polynomial, from the given start value. */
    static int crc16(byte[] data, int crc) {
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private void send(byte[] bytes) throws IOException {
        if (client == null) return; // the app has not connected yet
        OutputStream out = client.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /** Ends the TCP link from the sight's side, as when it powers off. */
    public void hangUp() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        streaming = false;
        server.close();
        if (client != null) client.close();
    }
}
