/*
 * Shows the Echo6 sight's live video with two background threads that share only the pause flag
 * and lock-free queues. One thread reads UDP datagrams and, while streaming, passes their bytes to
 * EchoWifiData, which queues whole frames in downloadedFrames. The other decodes those frames into
 * bitmaps in processedFrames and posts a refresh to the UI thread for each one. onConnectedWifi
 * starts the threads, onPause stops them, and the synchronized rearm/release pairs keep at most
 * one thread of each kind alive.
 */
package com.telmerel.bdx.Echo;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.AndroidUtil;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Live view of an Echo6 sight over its Wi-Fi network. As on the Echo3 stream page, the sight's
 * H.264 frames arrive as UDP datagrams in EchoWifiData's STREAM framing, are decoded with jcodec
 * and shown one by one; Pause/Resume stops and restarts showing them.
 */
public class Echo6StreamActivity extends WifiConnectivityActivity {
    private static final String TAG = "Echo6StreamActivity";

    Thread socketUdpThread = null;
    Thread imageProcessingThread = null;
    volatile boolean isRunThreads = false;
    volatile boolean isStreaming = true;

    TextView tv_pauseResume;
    ImageView iv_echo_stream;
    /**
     * Side of the square the frames are scaled to: the screen width less 10 pixels, so 1080 gives
     * 1070.
     */
    int imageSize;

    /**
     * Every decode writes into this one buffer, so only the image-processing thread decodes.
     */
    final Picture pictureFrame = Picture.create(448, 448, ColorSpace.YUV420J);
    final H264Decoder decoder = new H264Decoder();
    final Queue<Bitmap> processedFrames = new ConcurrentLinkedQueue<>();
    EchoWifiData echoWifiData;
    EchoSocketUdpClient socketUdpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo_stream);

        echoWifiData = new EchoWifiData(this);
        socketUdpClient = new EchoSocketUdpClient(this);
        // Needs the display metrics, so it is set here and not in a field initializer.
        imageSize = getResources().getDisplayMetrics().widthPixels - 10;

        View rootView = findViewById(R.id.echo_stream_view);
        tv_pauseResume = findViewById(R.id.tv_pause_resume);
        iv_echo_stream = findViewById(R.id.iv_echo_stream);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) rootView, myTypeface);

        tv_pauseResume.setText("Loading...");
        // The tap toggles the pause flag only while the UDP client is connected; it is ignored
        // during "Loading...".
        tv_pauseResume.setOnClickListener(v -> {
            if (socketUdpClient.isConnected()) {
                isStreaming = !isStreaming;
                refreshDisplay();
            }
        });

        ImageView iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(v -> finish());
        ImageView iv_help = findViewById(R.id.iv_help);
        iv_help.setOnClickListener(v -> Utilities.showHelpDialog(this, "BDX Stream"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other code can read this global to tell which screen is in front.
        Global.ActivityNumber = Global.ECHO6_STREAM_ACTIVITY;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The threads stop at their next loop check.
        isRunThreads = false;
        socketUdpClient.stopConnection();
    }

    @Override
    protected void onConnectedWifi() {
        super.onConnectedWifi();
        // Set before either thread is built, so a thread that is still finishing from an earlier
        // connection sees the flag and keeps running instead of releasing.
        isRunThreads = true;

        // Receives datagrams and, while streaming, hands them to EchoWifiData, which queues
        // whole frames.
        if (rearmSocketUdpThread()) {
            socketUdpThread = new Thread(() -> {
                Looper.prepare();
                Queue<DatagramPacket> packetQueue = socketUdpClient.getPacketQueue();
                // The loop ends only once the flag is false and releaseSocketUdpThread clears the
                // thread field under the lock; if onConnectedWifi has rearmed in between, release
                // returns false and this same thread carries on.
                while (isRunThreads || !releaseSocketUdpThread()) {
                    // Until the socket is up, it retries startConnection every 50 ms.
                    if (!socketUdpClient.isConnected()) {
                        socketUdpClient.startConnection();
                        Global.sleep(50);
                        continue;
                    }
                    socketUdpClient.read();
                    // While paused, datagrams are still drained and thrown away, so the packet
                    // queue does not grow.
                    while (!packetQueue.isEmpty()) {
                        DatagramPacket p = packetQueue.remove();
                        if (isStreaming) {
                            echoWifiData.handleBytes(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getLength()));
                        }
                    }
                }
            });
            socketUdpThread.start();
        }

        // Decodes queued frames to bitmaps; a frame that fails to decode is dropped.
        if (rearmImageProcessingThread()) {
            imageProcessingThread = new Thread(() -> {
                // Decoding stays on this one thread because every call writes into pictureFrame's
                // planes; the 10 ms sleep keeps the empty loop from spinning.
                while (isRunThreads || !releaseImageProcessingThread()) {
                    while (!echoWifiData.downloadedFrames.isEmpty()) {
                        byte[] data = echoWifiData.downloadedFrames.remove();
                        try {
                            Picture rgbFrame = decoder.decodeFrame(ByteBuffer.wrap(data), pictureFrame.getData());
                            processedFrames.add(AndroidUtil.toBitmap(rgbFrame));
                            // Each decoded bitmap gets its own refresh post, and each refresh
                            // takes at most one bitmap, so frames are shown in order.
                            Utilities.UIHandler.post(this::refreshDisplay);
                        } catch (Exception e) {
                            Log.i(TAG, "Bad frame: " + e);
                        }
                    }
                    Global.sleep(10);
                }
            });
            imageProcessingThread.start();
        }
        // Shows the Pause text at once, before any frame arrives.
        Utilities.UIHandler.post(this::refreshDisplay);
    }

    /**
     * Returns true only when no socket thread exists. If the old thread is still inside its loop,
     * it sees isRunThreads set to true again and is reused instead of a second one being started.
     */
    private synchronized boolean rearmSocketUdpThread() {
        isRunThreads = true;
        return socketUdpThread == null;
    }

    /**
     * Runs in the same lock as rearm, so clearing the field and a concurrent rearm cannot
     * interleave.
     */
    private synchronized boolean releaseSocketUdpThread() {
        if (isRunThreads)
            return false;
        socketUdpThread = null;
        return true;
    }

    private synchronized boolean rearmImageProcessingThread() {
        isRunThreads = true;
        return imageProcessingThread == null;
    }

    private synchronized boolean releaseImageProcessingThread() {
        if (isRunThreads)
            return false;
        imageProcessingThread = null;
        return true;
    }

    // Pause/Resume text and the next decoded frame
    void refreshDisplay() {
        tv_pauseResume.setText(isStreaming ? "Pause" : "Resume");
        // Takes the oldest bitmap, if any. A Pause/Resume tap also calls this method, so it can
        // move the picture on by one frame.
        Bitmap frame = processedFrames.poll();
        if (frame != null) {
            iv_echo_stream.setImageBitmap(Bitmap.createScaledBitmap(frame, imageSize, imageSize, true));
        }
    }
}
