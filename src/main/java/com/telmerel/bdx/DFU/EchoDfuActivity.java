/*
 * Updates the ECHO3 sight over WiFi. onCreate starts EchoWebServer, and each onResume starts one
 * background thread that polls shared state once per pass. The thread waits for Bluetooth, then
 * for the ECHO3 WiFi, sends the WiFi DFU command over BLE, and then waits for the acknowledgement,
 * the sight's file request, and the completion or failure flags in Global. Each timeout sets
 * isUpdateFailed and posts an alert whose OK button finishes the activity. The loop stops when
 * isRunBleCommandThread is cleared, either by onPause or by the loop's own end states.
 */
package com.telmerel.bdx.DFU;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Echo.EchoWifiActivity;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Tracking.TrackUpgradeTask;
import com.telmerel.bdx.Utilities;

import java.io.IOException;

/**
 * Activity that updates the ECHO3 sight over WiFi, serving the update file from a local web server.
 * Hitting the back button while the progress dialog is showing finishes the activity.
 */
public class EchoDfuActivity extends EchoWifiActivity {
    private static final String TAG = "EchoDfuActivity";

    ProgressDialog updateDialog;
    private EchoWebServer server;
    /**
     * Set only after start() returns; onResume derives the starting failure state from it.
     */
    private boolean isServerStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //
        // Build the update dialog and start the local file server.
        //
        updateDialog = buildProgressDialogWifiUpdate();
        // Serves the update file from the app's assets on port 8070.
        server = new EchoWebServer(EchoDfuActivity.this);
        try {
            server.start();
            isServerStarted = true;
        } catch (IOException e) {
            Log.w(TAG, "The server could not start.");
            isUpdateFailed = true;
            Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed("The update server did not start.").show());
        }
    }

    Thread bleCommandThread = null;
    /**
     * Volatile because the UI thread clears it in onPause while the worker thread reads it.
     */
    volatile boolean isRunBleCommandThread = true;
    boolean isWifiDfuSent = false;
    /**
     * Pass counters used as timeouts. Only wifiWait and bluetoothWait are reset, and only while
     * the ECHO3 WiFi is connected; the others keep counting from earlier resumes.
     */
    int updateCommandWait = 0, bluetoothWait = 0, wifiWait = 0, requestReceivedWait = 0, dfuWait = 0;
    /**
     * Overwritten in each onResume from isServerStarted.
     */
    boolean isUpdateFailed = true;

    @Override
    public void onResume() {
        super.onResume();

        // Mark this activity as the current one
        Global.ActivityNumber = Global.ECHO_DFU_ACTIVITY;

        // Set the wifi update global to not started
        Global.wifiUpdateComplete = false;
        Global.wifiUpdateFailed = false;
        // If the server did not start, the thread's first pass takes the failure branch and exits.
        isUpdateFailed = !isServerStarted;

        // Start a thread that sends Wifi DFU update command
        isRunBleCommandThread = true;
        // A new thread starts only when the previous one has cleared its reference. If an old
        // thread is still looping after a quick pause and resume, the flag set to true just keeps
        // it running, so two threads never run at once.
        if (isBleCommandThreadToStart()) {
            bleCommandThread = new Thread(() -> {
                Looper.prepare();
                while (isBleCommandThreadToRun()) {
                    // While the Wifi Update is running
                    if (Global.wifiUpdateComplete || Global.wifiUpdateFailed) { // If the update is complete...
                        isRunBleCommandThread = false;              // ... exit the bleCommandThread ...
                        isRunWifiConnectionThread = false;          // ... exit the wifi connection thread ...
                        Global.sleep(250);
                        // ... and close any progress dialogs that might be open when the update completes
                        if (updateDialog.isShowing())
                            updateDialog.dismiss();
                        if (wifiConnectionProgressDialog.isShowing())
                            wifiConnectionProgressDialog.dismiss();
                        if (Global.wifiUpdateComplete) {
                            Utilities.UIHandler.post(() -> buildAlertWifiUpdateComplete().show());
                            if (BulletLibrary.getInstance().hasInternet(EchoDfuActivity.this))
                                TrackUpgradeTask.run(true, "WiFi Device Upgrade Complete");
                        }
                        else {
                            Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed(null).show());
                            if (BulletLibrary.getInstance().hasInternet(EchoDfuActivity.this))
                                TrackUpgradeTask.run(false, "WiFi Device Upgrade Error");
                        }
                        // Re-evaluates the loop condition, which is now false and clears
                        // bleCommandThread.
                        continue;

                    } else if (isUpdateFailed) {    // If the update has failed...
                        isRunBleCommandThread = false;   // ... exit the bleCommandThread ...
                        isRunWifiConnectionThread = false; // ... exit the wifi connection thread ...
                        Global.sleep(500);
                        // ... and close progress dialog
                        if (updateDialog.isShowing())
                            updateDialog.dismiss();

                    } else if (!Global.btConnected) {
                        // Fails on the 21st pass without Bluetooth, after 20 sleeps of 250 ms,
                        // about 5 s.
                        if (bluetoothWait++ >= 20) {
                            isUpdateFailed = true;
                            Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed("Could not connect to Bluetooth.").show());
                        }
                        else
                            Global.sleep(250);
                    } else if (isConnectedToEcho3Wifi()) {
                        // Resetting these gives a later dropout the full wait again.
                        wifiWait = 0;
                        bluetoothWait = 0;

                        // The command has been acknowledged, but the sight has not yet fetched the
                        // file from EchoWebServer.
                        if (isWifiDfuSent && server.getRequestsReceived()==0) {
                            // The first pass only posts the message. The counter reaches 11 on the
                            // eleventh pass, so with the 1 s sleep the sight has about 11 s to
                            // request the file.
                            if (requestReceivedWait++  == 0) {
                                Utilities.UIHandler.post(() -> setBuildProgressDialogWifiMessage(updateDialog,"Waiting for update request from ECHO3."));
                            } else if (requestReceivedWait > 10) {
                                isUpdateFailed = true;
                                Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed("Did not receive file request from ECHO3.").show());
                            }
                        } else if (isWifiDfuSent) {
                            // the file has been requested; wait for the sight to install it
                            if (dfuWait++  == 0) {
                                // Fails when dfuWait reaches 181, about 3 minutes of 1 s passes.
                                // This branch never succeeds by itself; success comes only from
                                // Global.wifiUpdateComplete.
                                Utilities.UIHandler.post(() -> setBuildProgressDialogWifiMessage(updateDialog,"ECHO3 installing update."));
                            } else if (dfuWait > 180) {
                                isUpdateFailed = true;
                                Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed("Failed to install update on ECHO3.").show());
                            } else {
                                Log.d(TAG, "Wifi Update in Progress");
                            }
                        } else {
                            // The command is sent only on the first pass; later passes just poll
                            // for the acknowledgement. Without one, the fourth pass sees 4 > 3 and
                            // fails, about 3 s after sending.
                            if (updateCommandWait++ == 0)
                                Global.mBluetoothLeService.send_wifi_dfu_command();
                            if (DeviceData.ack_received) {
                                Utilities.UIHandler.post(() -> setBuildProgressDialogWifiMessage(updateDialog,"ECHO3 update started."));
                                isWifiDfuSent = true;
                            } else {
                                if (updateCommandWait > 3) {
                                    isUpdateFailed = true;
                                    Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed(null).show());
                                }
                            }
                        }
                        // Every pass spent on the ECHO3 WiFi sleeps 1 s, so the request, install
                        // and command counters measure roughly seconds.
                        Global.sleep(1000);
                    } else {
                        // Fails on the 61st pass off the ECHO3 WiFi, after 60 sleeps of 250 ms,
                        // about 15 s.
                        if (wifiWait++ >= 60) {
                            isUpdateFailed = true;
                            Utilities.UIHandler.post(() -> buildAlertWifiUpdateFailed("Could not connect to WiFi.").show());
                        }
                        else
                            Global.sleep(250);
                    }
                }
                // isBleCommandThreadToRun() cleared bleCommandThread, so the next resume starts a new thread
            });
            bleCommandThread.start();
        }
        // Start displaying the appropriate progress popup
        Utilities.UIHandler.post(() -> updateDialog.show());
    }

    /**
     * Synchronized with isBleCommandThreadToRun, so checking and clearing the thread reference
     * cannot interleave. Either the old thread sees the flag set back to true and keeps running,
     * or it has already cleared the field and a new thread is started.
     */
    private synchronized boolean isBleCommandThreadToStart() {
        isRunBleCommandThread = true;
        return bleCommandThread == null;
    }

    private synchronized boolean isBleCommandThreadToRun() {
        if (!isRunBleCommandThread)
            bleCommandThread = null;
        return isRunBleCommandThread;
    }

    /**
     * Called when the Activity loses focus; stops the command thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The worker exits at its next loop check, which can be up to one sleep later.
        isRunBleCommandThread = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared results so that a later update run does not start out complete or
        // failed.
        Global.wifiUpdateComplete = false;
        Global.wifiUpdateFailed = false;
        if (server != null) {
            server.stop();
        }
    }


    /* ====================================================================================================================
    ==== Update Dialog Handling ===========================================================================================
    ==================================================================================================================== */

    /**
     * Prepare a dialog for the wifi update
     */
    private ProgressDialog buildProgressDialogWifiUpdate() {
        final ProgressDialog dialogWifiUpdate = new ProgressDialog(this);
        dialogWifiUpdate.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setBuildProgressDialogWifiMessage(dialogWifiUpdate,null);
        dialogWifiUpdate.setIndeterminate(true);
        dialogWifiUpdate.setCanceledOnTouchOutside(false);
        // Consumes every back key event that is not canceled. It finishes the activity only while
        // the dialog is showing, so back cannot simply dismiss the dialog.
        dialogWifiUpdate.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
                if (dialogWifiUpdate.isShowing())
                    finish();
                return true;
            }
            else
                return false;
        });
        return dialogWifiUpdate;
    }
    private void setBuildProgressDialogWifiMessage(ProgressDialog dialog, String detail) {
        // For example, with detail "ECHO3 update started." the message is the fixed opening, a
        // blank line, that detail, another blank line, the time estimate, and "Please wait...". A
        // null detail omits the middle part.
        dialog.setMessage(
                "The ECHO3 Sight is updating." +
                (detail != null ? "\n\n" + detail : "") +
                "\n\nThis process should complete in approximately 2-3 minutes." +
                "\nPlease wait..."
        );
    }

    private AlertDialog buildAlertWifiUpdateComplete() {
        return buildAlert("ECHO3 Sight Update Complete.");
    }

    private AlertDialog buildAlertWifiUpdateFailed(String detail) {
        return buildAlert(
                "ECHO3 Sight Update Failed."
                + "\nPlease Try again." + (detail != null ? "\n\n" + detail : "")
        );
    }

    /**
     * Every alert's OK button finishes the activity, so each end state leaves the screen, and
     * onDestroy then stops the server.
     */
    private AlertDialog buildAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EchoDfuActivity.this);
        builder.setTitle("SIG SAUER BDX");
        builder.setMessage(message);
        builder.setPositiveButton("OK", (dialog, which) -> finish());
        return builder.create();
    }
}
