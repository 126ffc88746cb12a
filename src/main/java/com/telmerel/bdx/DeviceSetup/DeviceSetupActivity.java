/*
 * First setup screen, offering sight, rangefinder and combo rows that are enabled from the scan
 * flags the base class refreshes every 2500 ms. Each enabled row opens the sight or rangefinder
 * setup screen with the Type extra naming the chosen flow. The combo row needs both kinds of
 * device in range and no scanned sight that Global.isEchoCVorSV accepts. The skip link saves
 * isSkipDeviceSetup as 1, finishes this screen and opens PairingActivity.
 */
package com.telmerel.bdx.DeviceSetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.PairingActivity;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;

public class DeviceSetupActivity extends DeviceSetupAbstractActivity
{
    private LinearLayout ll_device_combo;
    private LinearLayout ll_device_sight;
    private LinearLayout ll_device_rangefinder;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        ll_device_combo = findViewById(R.id.ll_device_combo);
        ll_device_sight = findViewById(R.id.ll_device_sight);
        ll_device_rangefinder = findViewById(R.id.ll_device_rangefinder);

        TextView tv_skip_setup = findViewById(R.id.tv_skip_setup);
        tv_skip_setup.setOnClickListener((View.OnClickListener) view ->
        {
            // The setting is saved before leaving, so the choice to skip setup persists.
            Preferences.isSkipDeviceSetup = 1;
            Preferences.saveSettings();

            finish();

            Intent myIntent = new Intent();
            myIntent.setClass(this, PairingActivity.class);
            emptyResultLauncher.launch(myIntent);
        });
    }

    @Override
    protected void refreshDisplay()
    {
        // Runs after every prune, so the listeners are rebuilt each cycle and a row goes dim as
        // soon as its device type ages out of the scan.
        if (hasSightTurnedOn)
        {
            View.OnClickListener listener = v ->
            {
                Intent myIntent = new Intent();
                myIntent.putExtra(INTENT_EXTRA_TYPE_KEY, INTENT_EXTRA_TYPE_SIGHT_VALUE);
                myIntent.setClass(this, DeviceSetupSightActivity.class);

                emptyResultLauncher.launch(myIntent);
            };

            enableWidget(ll_device_sight, listener);
        }
        else
        {
            disableWidget(ll_device_sight);
        }

        if (hasRangefinderTurnedOn)
        {
            View.OnClickListener listener = v ->
            {
                Intent myIntent = new Intent();
                myIntent.putExtra(INTENT_EXTRA_TYPE_KEY, INTENT_EXTRA_TYPE_RANGEFINDER_VALUE);
                myIntent.setClass(this, DeviceSetupRangefinderActivity.class);

                emptyResultLauncher.launch(myIntent);
            };

            enableWidget(ll_device_rangefinder, listener);
        }
        else
        {
            disableWidget(ll_device_rangefinder);
        }

        if (hasSightTurnedOn && hasRangefinderTurnedOn)
        {
            // One-element array so that the forEach lambda can set it; a plain local would have to
            // be effectively final.
            final boolean[] hasEchoCvOrSv = {false};

            // Checks every scanned sight. One Echo CV or SV is enough to disable combo, for
            // example sights {S1, an Echo SV} gives a disabled combo row even though S1 alone
            // would allow it.
            sights.forEach((scanRecord, sight) ->
            {
                if (Global.isEchoCVorSV(sight.getName()))
                {
                    hasEchoCvOrSv[0] = true;
                }
            });

            if (!hasEchoCvOrSv[0])
            {
                View.OnClickListener listener = v ->
                {
                    Intent myIntent = new Intent();
                    myIntent.putExtra(INTENT_EXTRA_TYPE_KEY, INTENT_EXTRA_TYPE_COMBO_VALUE);
                    // The combo flow starts at the sight screen; the extra tells that screen it is
                    // part of the combo.
                    myIntent.setClass(this, DeviceSetupSightActivity.class);

                    emptyResultLauncher.launch(myIntent);
                };

                enableWidget(ll_device_combo, listener);
            }
            else
            {
                disableWidget(ll_device_combo);
            }
        }
        else
        {
            disableWidget(ll_device_combo);
        }
    }

    @Override
    protected int getActivityContentView()
    {
        return R.layout.activity_device_setup;
    }

    @Override
    protected String getActivityTitle()
    {
        return "Device Setup";
    }
}
