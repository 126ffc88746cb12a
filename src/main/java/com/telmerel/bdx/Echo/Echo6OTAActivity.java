/*
 * Runs a two-stage firmware update of the device over Wi-Fi. When the Wi-Fi connection comes up,
 * onConnectedWifi starts a background thread that sends the first asset image through
 * startFWUpdate. It then asks the user to power the device on, waits for the Wi-Fi connection to
 * return and sends the second image. startFWUpdate drives a text command exchange over the shared
 * tcpClient: handshake, program init with length and checksum, file transfer, commit and shutdown.
 * Progress arrives as ECHO6_FW_CHANGED broadcasts that the receiver shows as a percentage label
 * and progress bar, and every other view change is posted to the UI thread.
 */
package com.telmerel.bdx.Echo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telradex.common.Log;
import com.telradex.common.ui.DialogService;
import com.telmerel.bdx.Echo.Model.EchoFilesResponse;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Echo6OTAActivity extends WifiConnectivityActivity {

    private static final String TAG = "Echo6DFUActivity";

    private AlertDialog downloadingDialog = null;
    private EchoFilesResponse filesResponse = null;

    /**
     * Gates stage one in onConnectedWifi; when it is false the worker thread only sets the label
     * and ends.
     */
    private boolean isFwPart1 = true;

    private boolean fwUploading = false;

    /**
     * Set when the update thread is launched, so any later onConnectedWifi call does not start
     * stage one again.
     */
    private boolean fwStarted = false;

    /**
     * Lets the polling loop start stage two at most once; it is read and set on that polling
     * thread.
     */
    boolean fw2Started = false;

    /**
     * Socket client used by startFWUpdate; it is closed and replaced with a new instance between
     * the two stages.
     */
    private Echo6SocketTcpClient tcpClient = new Echo6SocketTcpClient(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo6_ota);


        View echoView = findViewById(R.id.echo_picture_view);
        Typeface faceHn = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) echoView, faceHn);

        ImageView logo = (ImageView) findViewById(R.id.iv_logo);
        logo.setOnClickListener(view -> finish());
        // Registered here and unregistered in onDestroy, so progress updates reach the views for
        // the activity's whole lifetime, including while it is paused.
        registerReceiver(receiver, new IntentFilter("ECHO6_FW_CHANGED"), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.mBluetoothLeService.disconnect();
        Global.ActivityNumber = Global.ECHO6_PICTURE_ACTIVITY;

        if (tryConnectWifi) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hasConnected) {

                    }

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Must stay paired with the registerReceiver call in onCreate, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    /**
     * Lets worker threads request a redraw by posting refreshDisplay to the UI handler.
     */
    void refreshDisplayExternal() {
        Utilities.UIHandler.post(this::refreshDisplay);
    }


    void refreshDisplay() {


    }

    @Override
    protected void onConnectedWifi() {
        super.onConnectedWifi();

        // Guards against starting stage one twice if the connection callback fires again.
        if (fwStarted) {

        } else {
            fwStarted = true;
            // Update the firmware.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Views may only be changed on the UI thread, so the label update is
                        // posted there from the worker thread.
                        Utilities.UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv = findViewById(R.id.tv_ota);
                                tv.setText("Uploading file 1 of 2...");
                            }
                        });

                        if (isFwPart1) {
                            // Stage one sends the image_data.bin asset as image number 1.
                            // startFWUpdate blocks for seconds or minutes, which is why it runs on
                            // this worker thread.
                            if (startFWUpdate("echo6/image_data.bin", 1)) {
                                Utilities.UIHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Closes the stage-one socket and creates a new client, so
                                        // stage two starts on a new socket rather than the one
                                        // used for stage one.
                                        tcpClient.stopConnection();
                                        tcpClient = new Echo6SocketTcpClient(Echo6OTAActivity.this);

                                        TextView tv = findViewById(R.id.tv_ota);
                                        tv.setText("Uploading file 2 of 2...");

                                        ProgressBar pb = findViewById(R.id.pb_ota);
                                        pb.setProgress(0);

                                        // Stage two waits for the user: a new thread starts
                                        // reconnecting and polling only after this dialog's OK
                                        // callback runs.
                                        DialogService.showOkDialog(Echo6OTAActivity.this, "Restart Device", "Step 1 of 2 complete. Please power the device on and then press OK.", new DialogService.DialogResultInterface() {
                                            @Override
                                            public void onResult(int i) {
                                                Log.i(TAG, "On Result called");
                                                new Thread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        // Resetting hasConnected before scanning makes the
                                                        // loop below wait for the new connection rather than
                                                        // react to the old one.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                tryConnectWifi = true;
                                                                hasConnected = false;
                                                                connectDialog = WifiUtils.showWifiConnectDialog(Echo6OTAActivity.this, WifiUtils.getTargetSSID());
                                                                scanWifi(WifiUtils.getTargetSSID(), "12345678");

                                                                ProgressBar pb = findViewById(R.id.pb_ota);
                                                                pb.setProgress(0);
                                                            }
                                                        });

                                                        Log.i(TAG, "Run called");
                                                        int i = 0;
                                                        // Checks once a second for up to 60 checks, about a
                                                        // minute. If no connection arrives in that time, the
                                                        // thread ends without starting stage two or showing
                                                        // any dialog.
                                                        while (i < 60) {
                                                            if (hasConnected && !fw2Started) {
                                                                // Start the FW Update.
                                                                fw2Started = true;
                                                                try {
                                                                    // Waits 5 seconds after the connection is reported
                                                                    // before talking to the device.
                                                                    Thread.sleep(5000);
                                                                } catch (Exception e) {

                                                                }
                                                                Utilities.UIHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (connectDialog != null) {
                                                                            connectDialog.dismiss();
                                                                        }
                                                                    }
                                                                });
                                                                // Stage two sends the Sight_Firmware.bit asset as
                                                                // image number 0; on success the completion dialog's
                                                                // button closes the activity.
                                                                if (startFWUpdate("echo6/Sight_Firmware.bit", 0)) {
                                                                    Utilities.UIHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DialogService.showOkDialog(Echo6OTAActivity.this, "Firmware Update Complete", "Update completed successfully. Power on the device to continue using it.", new DialogService.DialogResultInterface() {
                                                                                @Override
                                                                                public void onResult(int i) {
                                                                                    finish();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                } else {
                                                                    // On failure the Update Failed dialog is posted, and
                                                                    // its button closes the activity.
                                                                    showFailedUpdate();
                                                                }
                                                                break;
                                                            } else {
                                                                i++;
                                                                try {
                                                                    Thread.sleep(1000);
                                                                } catch (InterruptedException e) {
                                                                    // An interrupt while waiting ends this polling
                                                                    // thread with a RuntimeException.
                                                                    throw new RuntimeException(e);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }).start();
                                            }
                                        });
                                    }
                                });
                            } else {
                                showFailedUpdate();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    /**
     * Reads the stream in 1024-byte blocks until read returns -1 and returns all bytes as one
     * array; an empty stream gives a zero-length array. The stream is left open for the caller to
     * close.
     */
    public byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        byte[] data = new byte[1024];

        while ((read = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, read);
        }

        buffer.flush();
        return buffer.toByteArray();
    }


    /**
     * Sends one asset image to the device over tcpClient and returns whether the device accepted
     * it. It blocks on sleeps and network waits, so it must be called off the UI thread. Each
     * failure after the handshake sends :SIGSHUTDOWN and closes the connection before returning
     * false. An exception closes the connection and also posts an error dialog that finishes the
     * activity.
     */
    protected boolean startFWUpdate(String fileName, int imageNumber) {
        try {
            byte[] imageData;
            // The whole image is loaded into memory, and try-with-resources closes the asset
            // stream.
            try (InputStream file = getAssets().open(fileName)) {
                imageData = convertInputStreamToByteArray(file);
            }
            int imageLen = imageData.length;
            // Checksum over all imageLen bytes, which is sent to the device in the init command
            // below.
            int readback = tcpClient.crc16(imageData, imageLen, 0);
            String cmdStr = "";

            Thread.sleep(200);
            try {
                // Connection errors are ignored here; the handshake loop below decides whether the
                // device is reachable.
                tcpClient.connectSocket(connectivityManager);
            } catch (Exception e) {
            }
            Thread.sleep(200);

            String response = "";
            // Retries the :SIGAT handshake up to 60 times, 2 seconds apart (about two minutes),
            // and stops at the first reply containing :AK. An exception from a send counts as a
            // failed attempt.
            for (int i = 0; i < 60; i++) {
                try {
                    // See if we can negotiate.
                    response = tcpClient.sendAndReceive(":SIGAT\r");
                    if (response.contains(":AK")) {
                        break;
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
                Thread.sleep(2000);
            }

            if (response.contains(":AK")) {
            } else {
                tcpClient.stopConnection();
                return false;
            }
            int baseAddr = 0;
            int binDataStart = 5000;
            int chunkLen = 3 * 1024;
            // For a 10000-byte image with imageNumber 1, this builds
            // :SIGPROGINIT,10000,<checksum>,0,1,5000,3072,1 followed by a carriage return;
            // chunkLen is 3 * 1024 = 3072.
            cmdStr = String.format(":SIGPROGINIT,%d,%d,%d,%d,%d,%d,%d\r", imageLen, readback, baseAddr, imageNumber, binDataStart, chunkLen, 1);
            Log.i(TAG, cmdStr);
            response = tcpClient.sendAndReceive(cmdStr);

            // Any reply containing :AK or :SIGPROGINIT,ACK counts as acceptance; the third test is
            // already covered by the second.
            if (response.contains(":AK") || response.contains(":SIGPROGINIT,ACK") || response.contains(":SIGPROGINIT,ACK:AK\r")) {

            } else {
                tcpClient.sendAndReceive(":SIGSHUTDOWN\r");
                tcpClient.stopConnection();
                return false;
            }

            Thread.sleep(200);
            // A second handshake checks that the device still responds after init, before any data
            // is sent.
            cmdStr = ":SIGAT\r";
            String res = tcpClient.sendAndReceive(cmdStr);
            if (res.contains(":AK")) {

            } else {
                tcpClient.sendAndReceive(":SIGSHUTDOWN\r");
                tcpClient.stopConnection();
                return false;
            }
            Thread.sleep(400);
            // echoSendFile sends the whole image, with 2048 as its second argument.
            if (tcpClient.echoSendFile(imageData, 2048)) {
                // On success, commit the transfer and shut down.
                Thread.sleep(800);
                Log.i(TAG, ":SIGTRANSFER\r");
                // The commit uses the sendAndReceive overload with an extra argument of 4; the
                // stage succeeds only if the reply contains :AK.
                res = tcpClient.sendAndReceive(":SIGTRANSFER\r", 4);

                if (res.contains(":AK")) {
                    tcpClient.sendAndReceive(":SIGSHUTDOWN\r");
                    // shut down.
                    tcpClient.stopConnection();
                    return true;
                } else {
                    tcpClient.sendAndReceive(":SIGSHUTDOWN\r");
                    tcpClient.stopConnection();
                    return false;
                }
            } else {
                tcpClient.sendAndReceive(":SIGSHUTDOWN\r");
                tcpClient.stopConnection();
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            tcpClient.stopConnection();
        }
        // Reached only after an exception was caught above, because every other path returns
        // earlier.
        Utilities.UIHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogService.showDismissDialog(Echo6OTAActivity.this, "Error", "An error occurred starting the OTA update. Please try again.", new DialogService.DialogResultInterface() {
                    @Override
                    public void onResult(int i) {
                        finish();
                    }
                });
            }
        });
        return false;
    }

    /**
     * Can be called from any thread: the dialog is posted to the UI handler, and its button closes
     * the activity.
     */
    protected void showFailedUpdate() {
        Utilities.UIHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogService.showDismissDialog(Echo6OTAActivity.this, "Update Failed", "An error occurred starting the OTA update. Please try again.", new DialogService.DialogResultInterface() {
                    @Override
                    public void onResult(int i) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Makes the HTTP request to CHFS to refresh an image list.
     */
    protected void refreshPhotoList() {
        Handler mainHandler = new Handler();
        // Lists the files in the device's picture folder over HTTP on a new thread, since execute
        // blocks. On success it clears tryConnectWifi, dismisses the connect dialog, stores the
        // parsed list in filesResponse and requests a redraw. Error codes and exceptions are only
        // logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().build();  // Use OkHttpClient directly

                Request request = new Request.Builder()
                        .url("http://" + EchoSocketClient.ECHO6_HTTP_HOST + "/chfs/files?filepath=picture")
                        .get()
                        .build();

                Call call = client.newCall(request);
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {
                        tryConnectWifi = false;
                        if (connectDialog != null) {
                            connectDialog.dismiss();
                        }
                        // Handle successful response
                        final String responseData = response.body().string();
                        Log.d("API Response", responseData);

                        Gson gson = new Gson();
                        filesResponse = gson.fromJson(responseData, EchoFilesResponse.class);

                        refreshDisplayExternal();
                    } else {
                        // Handle errors
                        final String errorData = response.body().string();
                        Log.d("API Resposne", "Error response " + errorData);
                    }
                } catch (Exception e) {
                    Log.d("API Response", "Exception: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Handles ECHO6_FW_CHANGED broadcasts: the percent extra (0 when absent) is shown as, for
     * example, 42% and set on the progress bar. It runs on the main thread, so it can touch views
     * directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "ECHO6_FW_CHANGED".equals(intent.getAction())) {
                int perc = intent.getIntExtra("percent", 0);
                TextView perText = findViewById(R.id.tv_ota_progress);
                perText.setText(String.format("%d%%", perc));

                ProgressBar pb = findViewById(R.id.pb_ota);
                pb.setProgress(perc);
            }
        }
    };
}
