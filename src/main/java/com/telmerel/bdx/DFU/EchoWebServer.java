/*
 * Small NanoHTTPD server that answers a GET of /echo3_esp32.bin with the same-named asset and
 * returns 404 for every other request. It counts the file requests it has served, and
 * EchoDfuActivity polls that count to learn that the sight has started downloading. If the asset
 * cannot be opened, it returns a 500 and does not count the request.
 */
package com.telmerel.bdx.DFU;

import android.app.Activity;

import com.telmerel.bdx.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;

public class EchoWebServer extends NanoHTTPD {
    private static final String ECHO_WEB_SERVER = "EchoWebServer";
    private static final String ESP_32_URI = "/echo3_esp32.bin";
    private static final String ESP_32_BIN_FILE_NAME = "echo3_esp32.bin";
    private final Activity activity;

    /**
     * Volatile so the polling thread sees increments made on the server's request threads.
     */
    private volatile int requestsReceived = 0;

    EchoWebServer(Activity activity) {
        super(8070);
        this.activity = activity;
    }


    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        NanoHTTPD.Method method = session.getMethod();
        String uri = session.getUri();
        Log.i(ECHO_WEB_SERVER, method + " '" + uri + "' ");

        if (ESP_32_URI.equals(uri) && Method.GET.equals(method)) {
            InputStream inputStream;
            int contentLength;
            try {
                inputStream = activity.getAssets().open(ESP_32_BIN_FILE_NAME);
                // The stream's available() value is sent as the response's fixed content length.
                contentLength = inputStream.available();
            } catch (IOException e) {
                Log.e(ECHO_WEB_SERVER,e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Internal Server Error");
            }
            String mimeType = getMimeTypeForFile(ESP_32_BIN_FILE_NAME);
            // The increment is locked because ++ is not atomic and requests can be served on
            // separate threads.
            synchronized (this) {
                // Counted once the asset is opened, before any bytes are sent, so a nonzero count
                // means the file was requested, not that it arrived.
                requestsReceived++;
            }
            return newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, contentLength);
        }

        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Page Not Found");
    }

    public int getRequestsReceived() {
        return requestsReceived;
    }
}
