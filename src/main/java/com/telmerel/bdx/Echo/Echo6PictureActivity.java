/*
 * Lists the pictures stored on the device and lets the user share one. refreshPhotoList fetches
 * the file list from the device's HTTP file server and parses the JSON into filesResponse.
 * refreshDisplay then rebuilds one row per file on the UI thread. While tryConnectWifi is set,
 * onResume repeats that request every 2 seconds until one succeeds. Tapping a row shows a
 * downloading dialog and calls downloadPhoto, which decodes the image and hands it to shareImage
 * to write a PNG and open the system share chooser.
 */
package com.telmerel.bdx.Echo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Echo6PictureActivity extends WifiConnectivityActivity {

    private static final String TAG = "Echo6StreamActivity";

    /**
     * Set when a row is tapped; downloadPhoto shares the image only while this is non-null and
     * dismisses it when done.
     */
    private AlertDialog downloadingDialog = null;
    /**
     * Runs the list polling started in onResume; onPause clears it.
     */
    private final Handler pollHandler = new Handler();
    /**
     * Latest parsed file list, written on a network thread and read by refreshDisplay on the UI
     * thread. It stays null until a request succeeds, which leaves the list empty.
     */
    private EchoFilesResponse filesResponse = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo6_pictures);


        View echoView = findViewById(R.id.echo_picture_view);
        Typeface faceHn = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) echoView, faceHn);

        ImageView logo = (ImageView) findViewById(R.id.iv_logo);
        logo.setOnClickListener(view -> finish());
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The refresh button fetches the list only when the phone is on the target
                // network; otherwise the tap does nothing.
                if (!WifiUtils.isConnectedToWifi(Echo6PictureActivity.this, WifiUtils.getTargetSSID())) {
                    // We should not have been able to get to this screen, so we should get to toe welcome activity.
                } else {
                    refreshPhotoList();
                }
            }
        });

        ImageView help = (ImageView) findViewById(R.id.iv_help);
        help.setOnClickListener(view -> {
            Utilities.showHelpDialog(this, "BDX Review Images");
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Global.ActivityNumber = Global.ECHO6_PICTURE_ACTIVITY;

        if (tryConnectWifi) {
            // Repeats the list request every 2 seconds. The check below runs right after a request
            // starts, not after it ends, so further requests may be sent before a success clears
            // tryConnectWifi and the polling stops.
            pollHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPhotoList();
                    if (tryConnectWifi) {
                        pollHandler.postDelayed(this, 2000);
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
        // Removes every pending poll, so no list requests are scheduled while the activity is not
        // in the foreground.
        pollHandler.removeCallbacksAndMessages(null);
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
     * Posts refreshDisplay to the UI handler so network threads can request a redraw.
     */
    void refreshDisplayExternal() {
        Utilities.UIHandler.post(this::refreshDisplay);
    }


    /**
     * Rebuilds the list from scratch each time, so repeated refreshes never add duplicate rows.
     */
    void refreshDisplay() {

        LinearLayout container = findViewById(R.id.ll_photoList);
        container.removeAllViews();

        if (filesResponse != null) {
            for (int i = 0; i < filesResponse.files.size(); i++) {
                final EchoFile file = filesResponse.files.get(i);
                View fileRow = (View) getLayoutInflater().inflate(R.layout.list_file_row, container, false);

                TextView tvFileName = ((TextView) fileRow.findViewById(R.id.tv_file_name));
                tvFileName.setText(file.name);

                TextView tvFileDate = ((TextView) fileRow.findViewById(R.id.tv_file_date));
                tvFileDate.setText(file.modified);
                // The date is filled in, but its view is hidden.
                tvFileDate.setVisibility(View.GONE);
                fileRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The dialog is stored before the download starts, because downloadPhoto
                        // checks it to decide whether to share the result.
                        downloadingDialog = DialogService.showDismissDialog(Echo6PictureActivity.this, "Downloading image", "Please wait... Downloading file.", new DialogService.DialogResultInterface() {
                            @Override
                            public void onResult(int i) {
                                // nothing
                            }
                        });
                        downloadPhoto(file.name);
                    }
                });
                container.addView(fileRow);
            }
        }
    }

    @Override
    protected void onConnectedWifi() {
        super.onConnectedWifi();
        // Fetches the list as soon as Wi-Fi comes up, without waiting for the next poll.
        refreshPhotoList();
    }

    /**
     * Makes the HTTP request to CHFS to refresh an image list.
     */
    protected void refreshPhotoList() {
        Handler mainHandler = new Handler();
        // Runs on a new thread because execute blocks. On success it stops the polling, dismisses
        // the connect dialog, stores the parsed list and requests a redraw. Error codes and
        // exceptions are only logged, so polling continues.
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

    protected void downloadPhoto(String photoName) {
        Handler mainHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient.Builder().build();  // Use OkHttpClient directly

                // The photo name is appended to the shared picture path as given; for a file named
                // a.jpg the URL ends in /chfs/shared/picture/a.jpg.
                String url = "http://" + EchoSocketClient.ECHO6_HTTP_HOST + "/chfs/shared/picture/" + photoName;
                Log.d("API Download", url);
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Call call = client.newCall(request);
                try (Response response = call.execute()) {
                    if (response.isSuccessful()) {

                        // decodeStream returns null for data it cannot decode. In that case
                        // nothing is shared and the failure is reported.
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        if (bitmap != null) {
                            // With no downloading dialog the decoded image is dropped, with no
                            // share and no message.
                            if (downloadingDialog == null) {
                                return;
                            }
                            // Send the image to the user to share.
                            // Save the bitmap to a file
                            shareImage(bitmap);

                            // Dismiss the download dialog
                            runOnUiThread(new Runnable() {
                                // Dismissal is posted to the UI thread, since dialogs must be
                                // touched there.
                                @Override
                                public void run() {
                                    if (downloadingDialog != null) {
                                        downloadingDialog.dismiss();
                                    }
                                }
                            });

                        } else {
                            reportDownloadFailure();
                        }
                    } else {
                        // Handle errors
                        final String errorData = response.body().string();
                        Log.d("API Response", "Error response " + errorData);
                        reportDownloadFailure();
                    }
                } catch (Exception e) {
                    Log.d("API Response", "Exception: " + e.getLocalizedMessage());
                    reportDownloadFailure();
                }
            }
        }).start();
    }

    /**
     * Writes the bitmap as a PNG under a fixed name in the app's external cache and opens a share
     * chooser for it, using a FileProvider content URI with read permission granted. The fixed
     * name means each share overwrites the previous file. The authority string must match a
     * FileProvider declared for the app. An IOException shows a toast on the UI thread.
     */
    private void shareImage(Bitmap bitmap) {
        try {
            // Create a temporary file to store the bitmap
            File cachePath = new File(getExternalCacheDir(), "shared_images");
            // mkdirs returns false when the folder already exists, so its result is not checked.
            cachePath.mkdirs(); // don't forget to make the directory
            File file = new File(cachePath, "Echo 6 Image.png");

            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            // Get the URI of the file using FileProvider
            Uri imageUri = FileProvider.getUriForFile(this, "com.telmerel.bdx.provider", file);

            // Create a share intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // Without this flag the app chosen to receive the share could not read the content
            // URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Start the activity to share the image
            startActivity(Intent.createChooser(shareIntent, "Share image via"));

        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> Toast.makeText(this, "Could not share image.", Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Can be called from worker threads: dismissing the dialog and showing the toast are posted to
     * the UI thread.
     */
    private void reportDownloadFailure() {
        runOnUiThread(() -> {
            if (downloadingDialog != null) {
                downloadingDialog.dismiss();
            }
            Toast.makeText(this, "Image download failed.", Toast.LENGTH_LONG).show();
        });
    }
}
