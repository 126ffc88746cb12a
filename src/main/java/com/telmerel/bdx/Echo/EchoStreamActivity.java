/*
 * Runs a live image stream from an ECHO device. Bluetooth commands ask the device to start or stop
 * streaming over WiFi, and UDP packets are read from a socket and passed to the shared
 * Global.mEchoWifiData for reassembly. Complete frames are decoded from H.264 into bitmaps and
 * shown in an ImageView. onResume starts four background loops for Bluetooth commands, the UDP
 * reader, the packet drainer and the decoder; they coordinate through boolean flags on this
 * activity and through queues. onPause clears each loop's run flag, and synchronized rearm/release
 * pairs make sure a loop is restarted only after its previous thread has released its field.
 */
package com.telmerel.bdx.Echo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.AndroidUtil;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

// Views and Controller for the ECHO stream page
public class EchoStreamActivity extends EchoWifiActivity  {
    private static final String TAG = "EchoStreamActivity";

    // Threads
    Thread bleCommandThread = null;
    /**
     * Each run flag is volatile because the UI thread writes it in onResume and onPause while the
     * matching loop thread reads it in its loop condition.
     */
    volatile boolean isRunBleCommandThread = true;
    Thread socketUdpThread = null;
    volatile boolean isRunSocketUdpThread = true;
    Thread imageProcessingThread = null;
    volatile boolean isRunImageProcessingThread = true;
    Thread udpPacketQueueThread = null;
    volatile boolean isRunUdpPacketQueueThread = true;


    // ProgressDialogs
    ProgressDialog socketConnectionProgressDialog = null;
    TextView tv_pauseResume;
    ImageView iv_echo_stream;

    /**
     * One 448x448 YUV420J picture whose planes are reused as the decode target for every frame, so
     * each decoded frame is turned into a Bitmap before the next decode overwrites it.
     */
    final Picture pictureFrame = Picture.create(448, 448, ColorSpace.YUV420J);
    H264Decoder decoder;
    Queue<Thread> imageProcessingThreads;
    /**
     * Decoded bitmaps waiting to be shown: the decode thread adds them and refreshDisplay removes
     * them on the UI thread, so initializeState creates it as a ConcurrentLinkedQueue.
     */
    Queue<Bitmap> processedFrames;
    /**
     * Both counters are only written to the log.
     */
    int badFrames = 0;
    int goodFrames = 0;

    EchoSocketClient socketTcpClient;
    EchoSocketUdpClient socketUdpClient;
    /**
     * Counts idle passes of the Bluetooth loop; at 100 ms per pass a heartbeat goes out on the
     * 101st pass, roughly every 10 seconds.
     */
    int heartbeatCount;
    /**
     * isStartStreaming stays true until the first start is acknowledged, isSendBluetoothCommand
     * triggers the unlock code once, and the two Command flags are one-shot requests consumed by
     * the Bluetooth loop.
     */
    boolean isStartStreaming, isSendBluetoothCommand, isStopStreamingCommand, isStartStreamingCommand, isStreaming;

    // Setup page when it is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_echo_stream);

        socketTcpClient = new EchoSocketTcpClient(this);
        socketUdpClient = new EchoSocketUdpClient(this);
        socketConnectionProgressDialog = buildProgressDialogSocketConnection();

        // Find Views
        View rootView = findViewById(R.id.echo_stream_view);
        tv_pauseResume = findViewById(R.id.tv_pause_resume);
        iv_echo_stream = findViewById(R.id.iv_echo_stream);

        // Set custom font to all views
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) rootView, myTypeface);

        tv_pauseResume.setText("Loading...");

        // The toggle does something only when Bluetooth and the UDP socket are both connected; it
        // flips isStreaming at once and queues the matching command for the Bluetooth loop's next
        // pass.
        tv_pauseResume.setOnClickListener(vv-> {
            if(Global.btConnected && socketUdpClient.isConnected()){
                if(isStreaming){
                    isStreaming = false;
                    isStopStreamingCommand = true;
                }
                else{
                    isStreaming = true;
                    isStartStreamingCommand = true;
                }

                refreshDisplayExternal();
            }
        });

        ImageView iv_logo = findViewById(R.id.iv_logo);
        iv_logo.setOnClickListener(vv-> finish());
        ImageView iv_help = findViewById(R.id.iv_help);
        iv_help.setOnClickListener(vv-> Utilities.showHelpDialog(this, "BDX Stream"));
    }

    // Called after onCreate or when Activity resumes
    @Override
    public void onResume() {
        Global.ActivityNumber = Global.ECHO_STREAM_ACTIVITY;

        // Initialize default states
        initializeState();

        // The flags are set before the rearm checks, so a previous thread that has not yet
        // released sees its flag true again and keeps running instead of a second thread being
        // started.
        isRunBleCommandThread = true;
        isRunSocketUdpThread = true;
        isRunImageProcessingThread = true;
        isRunUdpPacketQueueThread = true;

        heartbeatCount = 0;

        // Start thread for Bluetooth commands
        if (rearmBleCommandThread()) {
            // The order of the checks sets the priority: unlock first, then wait for WiFi, then
            // stop before start, then retry the initial start, then heartbeat.
            bleCommandThread = new Thread(() -> {
                Looper.prepare();
                // After the run flag drops, releaseBleCommandThread clears the field and ends the
                // loop, unless onResume rearmed the flag first, in which case the same thread
                // carries on.
                while (isRunBleCommandThread || !releaseBleCommandThread()) {
                    if (!Global.btConnected){
                        Log.d(TAG, "Waiting for Bluetooth connection");
                        // While Bluetooth is down, the state is reset every 250 ms so that a
                        // reconnect replays the unlock and the initial start.
                        initializeState();
                        Global.sleep(250);
                        continue;
                    }

                    if(isSendBluetoothCommand){
                        isSendBluetoothCommand = false;
                        Global.mBluetoothLeService.send_unlock_code_sight();
                        continue;
                    }
                    else if(!isConnectedWifi){
                        Log.d(TAG, "Waiting for WiFi connection");
                        Global.sleep(250);
                        continue;
                    }

                    // Bluetooth messages
                    else if(isStopStreamingCommand){
                        isStopStreamingCommand = false;
                        Global.mBluetoothLeService.wifi_stop_stream();
                        continue;
                    }
                    else if(isStartStreamingCommand){
                        isStartStreamingCommand = false;
                        // The reassembly buffer is cleared before a new start so leftover bytes
                        // from the earlier stream are not joined to new frames.
                        Global.mEchoWifiData.resetBuffer();
                        Global.mBluetoothLeService.wifi_start_stream(getFrameSpeed());
                        continue;
                    }
                    else if(isStartStreaming){
                        // The initial start is resent once a second until an acknowledgement
                        // arrives; isStreaming is set at once so the packet drainer begins passing
                        // bytes on.
                        Global.sleep(1000);
                        Global.mBluetoothLeService.wifi_start_stream(getFrameSpeed());

                        isStreaming = true;

                        if(Global.mEchoWifiData.isAckReceived()){
                            missedWifiAcks = 0;
                            isStartStreaming = false;
                            refreshDisplayExternal();
                            continue;
                        }
                        missedWifiAcks++;

                        // After four unacknowledged tries, about four seconds, the dialog is shown
                        // once, guarded by isShowWifiUnresponsive, and posted because this is not
                        // the UI thread.
                        if(missedWifiAcks >= 4 && isShowWifiUnresponsive) {
                            isShowWifiUnresponsive = false;
                            AlertDialog.Builder dialog = buildWifiUnresponsiveDialog();
                            Log.w(TAG, "Showing unresponsive dialog");
                            Utilities.UIHandler.post(dialog::show);
                        }
                        continue;
                    }
                    else if(!isStreaming){
                        heartbeatCount++;
                        if(heartbeatCount > 100) {
                            Global.mBluetoothLeService.send_wifi_heartbeat();
                            heartbeatCount = 0;
                        }
                    }

                    Global.sleep(100);
                }
                // The thread clears its own reference in releaseBleCommandThread on exit so a
                // later onResume can start a fresh one.
            });
            // Minimum priority leaves CPU time for the decode thread, which runs at maximum
            // priority.
            bleCommandThread.setPriority(Thread.MIN_PRIORITY);
            bleCommandThread.start();
        }

        // Start thread for UDP client communication
        if (rearmSocketUdpThread()) {
            socketUdpThread = new Thread(() -> {
                Looper.prepare();
                // The loop retries the connection every 50 ms until it succeeds, then keeps
                // calling read; the drainer below empties the client's packet queue.
                while (isRunSocketUdpThread || !releaseSocketUdpThread()) {
                    if (!socketUdpClient.isConnected()) {
                        socketUdpClient.startConnection();
                        Global.sleep(50);
                    }
                    else {
                        socketUdpClient.read();
                    }
                }
            });
            socketUdpThread.start();
        }

        // Start thread for processing Datagram packets
        if(rearmUdpPacketQueueThread()){
            udpPacketQueueThread = new Thread(() -> {
                Looper.prepare();

                // The loop removes no packets while isStreaming is false, so packets that arrive
                // while paused stay queued until streaming resumes.
                Queue<DatagramPacket> packetQueue = socketUdpClient.getPacketQueue();

                while(isRunUdpPacketQueueThread || !releaseUdpPacketQueueThread()){
                    if(isStreaming){
                        // The loop drains the whole queue without sleeping and sleeps only when
                        // not streaming.
                        while(!packetQueue.isEmpty()){
                            DatagramPacket p = packetQueue.remove();
                            // handleBytes receives a copy of the received bytes rather than the
                            // packet's own array.
                            byte[] dataByte = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getLength());

                            Global.mEchoWifiData.handleBytes(dataByte);
                        }
                    }
                    else{
                        Global.sleep(100);
                    }
                }
            });
            udpPacketQueueThread.start();
        }

        // Start thread for processing byte[] to bitmap
        if(rearmImageProcessingThread()) {
            imageProcessingThread = new Thread(() -> {
                Looper.prepare();
                while(isRunImageProcessingThread || !releaseImageProcessingThread()) {
                    // Every reassembled frame waiting in downloadedFrames is decoded before the 10
                    // ms sleep.
                    while(Global.mEchoWifiData.downloadedFrames.size() > 0){
                        Log.i(TAG, "Frames to process: " + Global.mEchoWifiData.downloadedFrames.size());
                        byte[] data = Global.mEchoWifiData.downloadedFrames.remove();

                        long start = System.currentTimeMillis();
                        try{
                            // Each successful decode queues one bitmap and asks for one refresh,
                            // which shows one queued bitmap.
                            Picture rgbFrame = decoder.decodeFrame(ByteBuffer.wrap(data), pictureFrame.getData());
                            Bitmap frame = AndroidUtil.toBitmap(rgbFrame);
                            processedFrames.add(frame);
                            refreshDisplayExternal();
                            goodFrames++;
                            Log.i(TAG, "Good Frames: " + goodFrames + ", Successful decode event duration: " + (System.currentTimeMillis() - start));
                        }
                        catch (Exception e){
                            badFrames++;
                            Log.i(TAG, "Bad Frames: " + badFrames + ", Failed decode event duration: " + (System.currentTimeMillis() - start));
                        }
                    }

                    Global.sleep(10);
                }
            });
            imageProcessingThread.setPriority(Thread.MAX_PRIORITY);
            imageProcessingThread.start();
        }

        // Pre-requisite init all superclass functionality
        super.onResume();
    }

    // Called when Activity is paused in some way (just before moving to the background or closing)
    @Override
    public void onPause() {
        super.onPause();

        // Stop all Threads
        isRunBleCommandThread = false;
        // Clearing the flags only asks the loops to stop; each one exits at its next condition
        // check through its release method.
        isRunSocketUdpThread = false;
        isRunImageProcessingThread = false;
        isRunUdpPacketQueueThread = false;

        // Stop streaming and close sockets on pause
        if(Global.btConnected)
            Global.mBluetoothLeService.wifi_stop_stream();
        isStreaming = false;
        socketTcpClient.stopConnection();
        socketUdpClient.stopConnection();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Under the monitor, this sets the run flag and returns true only when no thread is recorded,
     * telling onResume to create one; the lock keeps it from interleaving with release.
     */
    private synchronized boolean rearmBleCommandThread() {
        isRunBleCommandThread = true;
        return bleCommandThread == null;
    }

    /**
     * Called from the loop condition once the run flag is false, it returns false if a rearm got
     * in first; otherwise it clears the field so the next onResume starts a new thread.
     */
    private synchronized boolean releaseBleCommandThread() {
        if (isRunBleCommandThread)
            return false;
        bleCommandThread = null;
        return true;
    }

    private synchronized boolean rearmSocketUdpThread() {
        isRunSocketUdpThread = true;
        return socketUdpThread == null;
    }

    /**
     * Follows the same rule as releaseBleCommandThread for the UDP reader.
     */
    private synchronized boolean releaseSocketUdpThread() {
        if (isRunSocketUdpThread)
            return false;
        socketUdpThread = null;
        return true;
    }

    private synchronized boolean rearmUdpPacketQueueThread() {
        isRunUdpPacketQueueThread = true;
        return udpPacketQueueThread == null;
    }

    /**
     * Follows the same rule as releaseBleCommandThread for the packet drainer.
     */
    private synchronized boolean releaseUdpPacketQueueThread() {
        if (isRunUdpPacketQueueThread)
            return false;
        udpPacketQueueThread = null;
        return true;
    }

    private synchronized boolean rearmImageProcessingThread() {
        isRunImageProcessingThread = true;
        return imageProcessingThread == null;
    }

    /**
     * Follows the same rule as releaseBleCommandThread for the decode thread.
     */
    private synchronized boolean releaseImageProcessingThread() {
        if (isRunImageProcessingThread)
            return false;
        imageProcessingThread = null;
        return true;
    }

    /**
     * Called from onResume and repeatedly from the Bluetooth loop while disconnected; it replaces
     * the bitmap queue and the decoder so the next stream starts with no decoder state.
     */
    private void initializeState(){
        processedFrames = new ConcurrentLinkedQueue<>();
        imageProcessingThreads = new LinkedList<>();
        isStartStreaming = true;
        isSendBluetoothCommand = true;
        isStreaming = false;
        Global.mEchoWifiData.resetBuffer();
        decoder = new H264Decoder();
        lastUpdate = new Date().getTime();
    }

    /**
     * Maps DeviceData.echo3_palette to the value passed to wifi_start_stream: for example, 2 gives
     * 4, 3 or 5 gives 2, 0 or 1 gives 1, and 4 or any other value gives 3.
     */
    private int getFrameSpeed(){
        switch(DeviceData.echo3_palette){
            case 0 :
                return 1;
            case 1:
                return 1;
            case 2 :
                return 4;
            case 3:
                return 2;
            case 5:
                return 2;
            default :
                return 3;
        }
    }

    /**
     * Background threads use this to run refreshDisplay on the UI handler.
     */
    void refreshDisplayExternal(){
        Utilities.UIHandler.post(this::refreshDisplay);
    }

    // Refresh text labels and the displayed frame
    void refreshDisplay() {
        // Change the Pause/Resume text when the buttons is toggled.
        if(!isStartStreaming){
            // The label changes only after the initial start has been acknowledged; showing Resume
            // also resets the frame counters.
            if(isStreaming)
                tv_pauseResume.setText("Pause");
            else {
                tv_pauseResume.setText("Resume");
                Global.mEchoWifiData.frameCount = 0;
                Global.mEchoWifiData.skippedFrames = 0;
            }
        }

        // Each call shows at most one bitmap, so extra queued bitmaps wait for later refreshes.
        if(processedFrames.isEmpty()){
            return;
        }
        else
            Log.i(TAG, "Refresh display frames to process: " + processedFrames.size());

        Bitmap frame;
        // The catch covers the queue emptying between the isEmpty check and remove.
        try {
            frame = processedFrames.remove();
        }
        catch (NoSuchElementException e)
        {
            Log.w(TAG, "Attempted to get frame from empty list");
            return;
        }

        // The frame is scaled to a square imageSize on each side before display.
        Bitmap frameScaled = Bitmap.createScaledBitmap(frame, imageSize, imageSize, true);

        Utilities.UIHandler.post(() -> iv_echo_stream.setImageBitmap(frameScaled));
    }

    // Progress dialog shown while connecting to the data stream
    protected ProgressDialog buildProgressDialogSocketConnection(){
        ProgressDialog pd = buildProgressDialog("Establishing a connection to ECHO Data Stream.");

        // Trap the back button
        pd.setOnKeyListener((dialog, keyCode, event) -> {
            // Pressing back while the dialog shows closes the activity; the key is reported as
            // handled unless the event was canceled.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Default is that back hasn't been handled yet
                boolean isBackCanceled = false;

                // If back hasn't been canceled, handle it
                if (!event.isCanceled()) {
                    // Close the activity if the dialog is showing
                    if(pd.isShowing()) {
                        finish();
                    }

                    // Set the back button to handled
                    isBackCanceled = true;
                }
                // Return the state of the back button to the Dialog
                return isBackCanceled;
            } else
                return false;
        });
        return pd;
    }
}
