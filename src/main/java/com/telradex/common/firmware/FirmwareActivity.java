package com.telradex.common.firmware;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.ui.LoadingDialog;

public class FirmwareActivity extends AppCompatActivity {

    private boolean ddLoading = false;
    private LoadingDialog loadingDialog = null;

    /**
     * The layout id goes to AppCompatActivity, which inflates it as the content view on creation.
     */
    public FirmwareActivity(int layout) {
        super(layout);

    }

    /**
     * Run code external to this class
     * @param runnable Runnable type
     */
    public void runExternal(Runnable runnable) {

        // The runnable runs later on Utilities.UIHandler's looper, not within this call.
        Utilities.UIHandler.post(() -> runnable.run());
    }

    /**
     * Sets the status of the device to updating / loading mode
     */
    private void showDDWarning() {
        // Set our flags
        ddLoading = true;

        // Display activity indicator
        showLoadingActivity(getString(R.string.firmware_loading), this::finish);
    }

    /**
     * Shows loading mode with a message to be displayed
     * @param message the message to be displayed
     * @param canceled run when the dialog is cancelled
     */
    protected void showLoadingActivity(String message, Runnable canceled) {
        // Any previous dialog is dismissed first so only one is showing. Cancelling the new one
        // runs canceled if it is not null.
        hideLoadingActivity();
        loadingDialog = new LoadingDialog(this, message);
        loadingDialog.setOnCancelListener(dialog -> {
            if (canceled != null) canceled.run();
        });
        loadingDialog.show();
    }

    /**
     * Hides the loading mode
     */
    protected void hideLoadingActivity() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
