/*
 * Lists the videos on the Echo6 sight's HTTP server and shares the one the user taps. The list is
 * fetched on a worker thread, parsed by Gson into filesResponse, and redrawn on the UI thread as
 * one row per file. While tryConnectWifi is set, onResume polls the list every 2 s. The first
 * successful answer clears the flag and closes the connect dialog, which stops the polling. A
 * tapped row downloads the file to the external cache and opens the share chooser, or shows a
 * failure dialog.
 */
package com.telmerel.bdx.Echo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.telradex.common.Log;
import com.telradex.common.ui.DialogService;
import com.telmerel.bdx.Echo.Model.EchoFile;
import com.telmerel.bdx.Echo.Model.EchoFilesResponse;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Echo6 sight's recorded videos, as Echo6PictureActivity lists its pictures: the list comes
 * from CHFS (GET /chfs/files?filepath=video), and a tapped video is downloaded and handed to the
 * share sheet through the FileProvider.
 */
public class Echo6VideoActivity extends WifiConnectivityActivity {

    private static final String TAG = "Echo6VideoActivity";

    private AlertDialog downloadingDialog = null;
    private final Handler pollHandler = new Handler();
    private EchoFilesResponse filesResponse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the pictures screen layout; its ll_photoList container holds the video rows.
        setContentView(R.layout.activity_echo6_pictures);

        View echoView = findViewById(R.id.echo_picture_view);
        Typeface faceHn = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) echoView, faceHn);

        findViewById(R.id.iv_logo).setOnClickListener(view -> finish());
        findViewById(R.id.btn_refresh).setOnClickListener(view -> {
            // Refresh does nothing unless the phone has finished joining the sight's own network.
            if (WifiUtils.isConnectedToWifi(this, WifiUtils.getTargetSSID())) {
                refreshVideoList();
            }
        });
        findViewById(R.id.iv_help).setOnClickListener(view -> Utilities.showHelpDialog(this, "BDX Review Videos"));
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.ActivityNumber = Global.ECHO6_VIDEO_ACTIVITY;

        // Polls the list every 2 s until the sight answers.
        if (tryConnectWifi) {
            // The first run is immediate. The flag is checked right after refreshVideoList starts
            // its thread, so a run or two more may go out before a success clears it.
            pollHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshVideoList();
                    if (tryConnectWifi) {
                        pollHandler.postDelayed(this, 2000);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending poll, so none runs while the screen is hidden.
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onConnectedWifi() {
        super.onConnectedWifi();
        refreshVideoList();
    }

    /**
     * Rebuilds the rows from filesResponse; runs on the UI thread.
     */
    void refreshDisplay() {
        LinearLayout container = findViewById(R.id.ll_photoList);
        // Clears the old rows first, so a second answer does not add the files twice.
        container.removeAllViews();
        if (filesResponse == null || filesResponse.files == null) return;

        for (final EchoFile file : filesResponse.files) {
            View fileRow = getLayoutInflater().inflate(R.layout.list_file_row, container, false);
            ((TextView) fileRow.findViewById(R.id.tv_file_name)).setText(file.name);
            TextView tvFileDate = fileRow.findViewById(R.id.tv_file_date);
            tvFileDate.setText(file.modified);
            // The date is filled in but kept hidden.
            tvFileDate.setVisibility(View.GONE);
            fileRow.setOnClickListener(view -> {
                // Each tap replaces the dialog field, so only the dialog of the latest tap is
                // dismissed when a download ends.
                downloadingDialog = DialogService.showDismissDialog(this, "Downloading video", "Please wait... Downloading file.", i -> { });
                downloadVideo(file.name);
            });
            container.addView(fileRow);
        }
    }

    protected void refreshVideoList() {
        new Thread(() -> {
            Request request = new Request.Builder()
                    .url("http://" + EchoSocketClient.ECHO6_HTTP_HOST + "/chfs/files?filepath=video")
                    .get()
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (response.isSuccessful()) {
                    // Success, not connection alone, ends the polling and the connect dialog.
                    tryConnectWifi = false;
                    if (connectDialog != null) {
                        connectDialog.dismiss();
                    }
                    filesResponse = new Gson().fromJson(response.body().string(), EchoFilesResponse.class);
                    // The rows are views, so they are rebuilt on the UI thread.
                    Utilities.UIHandler.post(this::refreshDisplay);
                } else {
                    Log.d(TAG, "Error response " + response.body().string());
                }
            } catch (Exception e) {
                // A failed request (no route, timeout or unreadable JSON) is only logged; while
                // polling, the next run tries again.
                Log.d(TAG, "Exception: " + e.getLocalizedMessage());
            }
        }).start();
    }

    /**
     * Saves the video to the external cache (one file, overwritten by each share) and opens the
     * share sheet.
     */
    protected void downloadVideo(String videoName) {
        new Thread(() -> {
            Request request = new Request.Builder()
                    .url("http://" + EchoSocketClient.ECHO6_HTTP_HOST + "/chfs/shared/video/" + videoName)
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Error response " + response.body().string());
                    downloadFailed();
                    return;
                }
                File cachePath = new File(getExternalCacheDir(), "shared_videos");
                cachePath.mkdirs();
                // Every download writes to this same name, so each share replaces the previous
                // file.
                File file = new File(cachePath, "Echo 6 Video.mp4");
                // The streams are closed before the URI is built, so the shared file is complete.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }

                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws and the download is reported as failed.
                Uri videoUri = FileProvider.getUriForFile(this, "com.telmerel.bdx.provider", file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                // Lets the app chosen in the share sheet read the file through the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> {
                    if (downloadingDialog != null) {
                        downloadingDialog.dismiss();
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share video via"));
                });
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getLocalizedMessage());
                downloadFailed();
            }
        }).start();
    }

    private void downloadFailed() {
        runOnUiThread(() -> {
            // Skips the dialog when the screen is already closing, since a dialog cannot be shown
            // on a finishing activity.
            if (isFinishing() || isDestroyed()) return;
            if (downloadingDialog != null) {
                downloadingDialog.dismiss();
            }
            DialogService.showDismissDialog(this, "Download failed", "The video could not be downloaded.", i -> { });
        });
    }
}
