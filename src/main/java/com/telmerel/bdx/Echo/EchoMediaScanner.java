package com.telmerel.bdx.Echo;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.telmerel.bdx.Log;

import java.io.File;

/**
 * Hands a file saved from the sight to the media scanner, so galleries and players list it.
 */
class EchoMediaScanner implements MediaScannerConnection.OnScanCompletedListener {

    private static final String TAG = "EchoMediaScanner";

    EchoMediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, this);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i(TAG, "Scanned " + path + ": " + uri);
    }
}
