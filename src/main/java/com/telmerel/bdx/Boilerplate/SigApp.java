/*
 * Runs once at process start. It loads shared preferences into Global and restores device type,
 * temperature override, bullet library, tracked profile and saved devices from them. It records
 * the Android ID and primes the ballistics core with a first calculation. Finally it observes the
 * process lifecycle, so the BLE link is torn down when the whole app, not a single activity, goes
 * to the background.
 */
package com.telmerel.bdx.Boilerplate;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Ballistics.abm_core;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Tracking.TrackWeaponProfileEvent;

public class SigApp extends MultiDexApplication implements LifecycleObserver {

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the temperature lookup below reads Global.prefs.
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Device initializations
        DeviceData.device_type = Preferences.get_active_rangefinder_devicetype();
        // Temperature initialization
        Global.temperatureOverrideSelection = Global.prefs.getString(
                Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION,
                Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEFAULT);

        BulletLibrary.getInstance().initFromPrefs(this);

        // Device ID
        Global.androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        TrackWeaponProfileEvent.loadTrackedProfile();
        Preferences.initialize_saved_devices();

        Ballistics.core = new abm_core();
        // Initialisation must come before the range is set, since maxr is derived from the zr it
        // leaves.
        Ballistics.core.abm_init_ballistics();
        Ballistics.core.abm_varset = 1;
        // Sets the maximum range 25 beyond the zero range, then runs the first calculation with
        // it.
        Ballistics.core.maxr = Ballistics.core.zr + 25.0;
        Ballistics.core.abm_calc_ballistics();

        // Process-level events fire only when the app as a whole starts or stops, not on each
        // activity change.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        handleAppWentToBackground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
    }

    /**
     * Disconnects and closes the app's BLE service (Global logs it if the service is absent). The
     * 500 ms sleep then blocks the calling thread.
     */
    public static void handleAppWentToBackground() {
        Global.handleAppWentToBackground();
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }



}
