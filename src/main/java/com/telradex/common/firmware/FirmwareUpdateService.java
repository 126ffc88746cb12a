/*
 * Configures the Nordic DFU base service by naming the activity its notification opens and by
 * keeping debug mode on.
 */
package com.telradex.common.firmware;

import android.app.Activity;

import androidx.annotation.NonNull;

import no.nordicsemi.android.dfu.DfuBaseService;

public class FirmwareUpdateService extends DfuBaseService {

    @NonNull
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened from the DFU notification
        return FirmwareNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        // Constant true, so debug mode is never switched off.
        return true;
    }
}
