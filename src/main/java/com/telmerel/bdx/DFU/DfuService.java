package com.telmerel.bdx.DFU;

import android.app.Activity;

import com.telmerel.bdx.Global;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that DfuActivity starts with the firmware zip; its notification opens
 * DfuActivity again.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return Global.DEV;
    }
}
