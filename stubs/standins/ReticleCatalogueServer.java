package standins;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the reticle catalogue server, which is not here: an HTTP server on loopback that
 * publishes the reticles added to it as one release (GET /api/reticlerelease/hasUpdate,
 * /api/reticlerelease, and the release's image zip). ReticleManager is pointed at it with the
 * system property common.reticles.url (http://127.0.0.1:PORT/, PORT from getListeningPort()).
 */
public class ReticleCatalogueServer extends NanoHTTPD {

    private final List<Map<String, Object>> reticles = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    public int fileVersion = 1;

    public ReticleCatalogueServer() {
        super("127.0.0.1", 0);
    }

    /** Adds a reticle (zooms like "3", drop data like "0,1.5,3") and its image to the release. */
    public synchronized void add(int id, String brand, String scope, String name, String minZoom, String maxZoom, String dropData, byte[] image) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("brand", brand);
        r.put("scope", scope);
        r.put("name", name);
        r.put("reticle", name);
        r.put("min_zoom", minZoom);
        r.put("max_zoom", maxZoom);
        r.put("base_zoom", maxZoom);
        r.put("dropData", dropData);
        r.put("centerx", "0");
        r.put("centery", "0");
        r.put("ppm", "1");
        reticles.add(r);
        images.put(String.format("reticle_%d.png", id), image);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", 1);
        reply.put("FileVersion", fileVersion);
        if (uri.equals("/api/reticlerelease/hasUpdate")) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(reply));
        }
        if (uri.equals("/api/reticlerelease")) {
            reply.put("ZIP", "files/reticles_" + fileVersion + ".zip");
            reply.put("reticles", reticles);
            return newFixedLengthResponse(Response.Status.OK, "application/json", new Gson().toJson(reply));
        }
        if (uri.equals("/files/reticles_" + fileVersion + ".zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> e : images.entrySet()) {
                    zip.putNextEntry(new ZipEntry(e.getKey()));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
            byte[] data = bytes.toByteArray();
            return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(data), data.length);
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }
}
