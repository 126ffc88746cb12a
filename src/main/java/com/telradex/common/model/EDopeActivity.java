/*
 * Sends the current range card rows to an EDope display when one is presented through a new
 * intent. onCreate initialises EDopeDisplay, and onResume and onPause enable and disable its
 * foreground dispatch only if initialisation returned 0. onNewIntent formats
 * exportSettings.solutionList into text lines and sends them under edProfileName. edIsBusy blocks
 * new transfers until onSuccess or onError clears it.
 */
package com.telradex.common.model;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.telradex.common.rangecard.RangecardExport;
import com.telradex.common.units.FieldFormatter;
import com.jalsazo.edopesdk.EDopeDisplay;
import com.jalsazo.edopesdk.EDopeListener;

import java.util.ArrayList;

public abstract class EDopeActivity extends BluetoothBaseActivity implements EDopeListener {

    private EDopeDisplay edEDope;
    private int edStatus;
    private boolean edIsBusy;

    private ProgressBar edProgressBar;

    private ArrayList<String> mListTargets = new ArrayList<>();

    /**
     * Static, so the profile name set by one activity is shared by all of them.
     */
    public static String edProfileName;
    /**
     * Must be set before a display is tagged, because formatStrings reads its solutionList.
     */
    public RangecardExport exportSettings;

    public EDopeActivity() {}

    public EDopeActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        edEDope = new EDopeDisplay(this, this);
        edStatus = edEDope.initialize();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any status other than 0 leaves both onResume and onPause doing nothing for the display.
        if (edStatus == 0) edEDope.enableForegroundDispatch(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (edStatus == 0) edEDope.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignores new intents while a transfer is in progress.
        if (edIsBusy) return;
        edEDope.setTarget(intent);

        if (!edEDope.isEdopeDisplay()) {
            showExternalToast("No EDope Display detected");
            return;
        }

        // Format range list into strings accepted by EDope display
        if (formatStrings()) {
            // Busy is set only when rows were sent, so an empty list lets the next tag try again.
            edEDope.sendStrings(EDopeActivity.edProfileName, mListTargets, false);
            edIsBusy = true;
        } else {
            showExternalToast("Generate Holds before tagging EDope");
        }
    }

    @Override
    public void onInit() {
        showExternalToast("Connected to EDope Card");
    }

    // Progress is not displayed
    @Override
    public void onStartProgress(int maxVal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onProgress(int value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onError(String msg) {
        // Cleared before the toast so that another tag can retry at once.
        edIsBusy = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showExternalToast("Error: " + msg);

            }
        });
    }

    // Reset the busy flag for the next transfer
    @Override
    public void onSuccess() {
        edIsBusy = false;
        showExternalToast("EDope Transfer Complete");
    }

    private boolean formatStrings() {
        // Rebuilds the list on each call. The loop stops at the first solution whose range formats
        // as empty or "0", or whose elevation formats as empty or "---", and drops all later rows.
        // It returns true only if at least one row was added.
        mListTargets.clear();
        boolean hasTargets = false;
        for (Solution s: exportSettings.solutionList) {
            String col1 = FieldFormatter.Format(s.range, 7);
            if (col1.isEmpty() || col1.contentEquals("0")) break;

            String col2 = FieldFormatter.Format(s.elevation, 14);
            if (col2.isEmpty() || col2.contentEquals("---")) break;

            String col3 = FieldFormatter.Format(s.windage, 15);
            String col4 = FieldFormatter.Format(s.windage2, 15);
            // Each row holds range, elevation, "<" for windage >= 0 or ">" for negative windage,
            // then both windage values. %-4s pads to four characters and never truncates. For
            // example, "300", "2.1", 0.4 and "0.5" give "300  2.1  <0.4 0.5".
            String formattedString = String.format("%-4s %-4s %-1s%-3s %-3s", col1, col2, (s.windage >= 0) ? "<" : ">" , col3, col4 );
            mListTargets.add(formattedString);
            hasTargets = true;
        }
        return hasTargets;
    }
}
