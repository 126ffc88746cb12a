/*
 * Holds app-wide managers and preferences for the activities. onCreate stores the device's Android
 * ID in Globals, and bindResources, called from each LocaleBaseActivity.onCreate, builds the
 * managers once (guarded by preferencesManager being null) and then re-runs the ballistics core
 * setup on every call. Units and locale names are saved through preferencesManager under
 * PREFERRED_APP_UNITS and PREFERRED_APP_LOCALE, so the unit, locale and language methods need
 * bindResources to have run first. Subclasses supply how a stored locale name becomes a Locale and
 * how units are applied. Its lifecycle handlers start and stop statsManager and shut down the
 * Bluetooth LE service when the app goes to the background.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.multidex.MultiDexApplication;

import com.telradex.common.ABCore;
import com.telradex.common.AppStatistics;
import com.telradex.common.BulletLibrary;
import com.telradex.common.CTLanguage;
import com.telradex.common.CustomBulletLibrary;
import com.telradex.common.Globals;
import com.telradex.common.GoogleReviewManager;
import com.telradex.common.PreferencesManager;
import com.telradex.common.bluetooth.BTService;
import com.telradex.common.bluetooth.BluetoothLeService;
import com.telradex.common.bluetooth.MetaDataManager;
import com.telradex.common.units.FieldGrabber;

import java.util.Locale;

public abstract class CommonToolsApplication extends MultiDexApplication implements LifecycleObserver {

    public PreferencesManager preferencesManager;
    public BulletLibrary bulletLibrary;
    public CTLanguage language;
    public BTService btService;
    public AppStatistics statsManager;
    public GoogleReviewManager reviewManager;
    public MetaDataManager metaDataManager;
    public CustomBulletLibrary leicaLibrary;

    /**
     * LocaleBaseActivity reuses PREFERRED_APP_LOCALE to read the saved language before the
     * managers exist, so both paths depend on this key string.
     */
    public static final String PREFERRED_APP_UNITS = "APP_UNITS";
    public static final String PREFERRED_APP_LOCALE = "APP_LOCALE";

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored once per process start in a static field, before any activity binds resources.
        Globals.androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void bindResources(Context ctx) {
        // The null check runs manager construction only once, so each manager keeps the context
        // from the first call; the ballistics setup below runs on every call.
        if(preferencesManager == null) {
            preferencesManager = new PreferencesManager(ctx);
            bulletLibrary = new BulletLibrary(ctx);
            language = new CTLanguage(ctx);
            btService = new BTService(ctx);

            statsManager = new AppStatistics(ctx);
            // Logged only on the first bind, giving one AppLaunch event per process rather than
            // one per activity.
            statsManager.LogAppEvent("AppLaunch");

            // 5*60*1000L is five minutes expressed in milliseconds; the 10 is passed as given.
            reviewManager = new GoogleReviewManager(5*60*1000L, 10, statsManager, ctx);

            metaDataManager = new MetaDataManager(ctx);
        }

        // Re-initialises the shared ABCore state on every bind, then sets abm_varset to 1 and maxr
        // to 25 beyond zr before calculating; for example, zr 100 gives maxr 125.
        ABCore.corem.abm_init_ballistics();
        ABCore.corem.abm_varset = 1;
        ABCore.corem.maxr = ABCore.corem.zr + 25.0;
        ABCore.corem.abm_calc_ballistics();

        // Hands FieldGrabber the Locale built from the saved language name on every bind.
        FieldGrabber.SetLocale(loadLocale());
    }



    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    //Returns a string containing version information
    public String getVersion() {
        // Reads versionName of this app's own package; a NameNotFoundException prints the trace
        // and returns "--".
        try {
            return this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "--";
        }
    }

    //Returns an integer version
    public long getVersionNumber() {
        long version = -1;
        try {
            // If the lookup throws, the returned value stays -1.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    public String getPhone() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Skips repeating the maker when the model already starts with it, compared without case.
        // With manufacturer "abc", model "abc 5" gives "Abc 5" and model "Z9" gives "Abc Z9".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input gives an empty string; only the first character is upper-cased and
        // the rest is left unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //Manage Units
    public void setUnits(String units)  {
        // preferencesManager is null until bindResources has run, so this and the other preference
        // accessors need a bound application.
        preferencesManager.editPreferences().putString(PREFERRED_APP_UNITS, units).commit();
    }

    public String getUnits() {
        // Defaults to "US" when no units have been saved.
        return preferencesManager.preferences().getString(PREFERRED_APP_UNITS, "US");
    }

    public  abstract void activateUnits();

    //MARK: Locale Management

    public void setLocale(String locale) {
        // Saves the name and gives FieldGrabber the converted Locale. It does not touch
        // language.ctx, which only setLocale(Locale) updates.
        preferencesManager.editPreferences().putString(PREFERRED_APP_LOCALE, locale).commit();
        FieldGrabber.SetLocale(loadLocale(locale));
    }

    public abstract Locale loadLocale(String localString);

    /**
     * Overload resolution picks setLocale(Locale) because loadLocale() returns a Locale, so this
     * reapplies the stored locale to language.ctx without saving anything.
     */
    public void activateLocale() {
        setLocale(loadLocale());
    }

    public String getLanguage() {
        return getLanguage(preferencesManager);
    }

    public String getLanguage(PreferencesManager prefs) {
        // Defaults to "System" when no locale has been saved, the same default that
        // LocaleBaseActivity uses.
        return prefs.preferences().getString(PREFERRED_APP_LOCALE, "System");
    }

    public Locale loadLocale() {
        return loadLocale(getLanguage());
    }

    public Locale loadLocale(PreferencesManager prefs) {
        String string = getLanguage(prefs);
        return loadLocale(string);
    }

    /**
     * Builds a context with the given locale from the current configuration and gives it only to
     * language.ctx, so CTLanguage text follows the new locale.
     */
    public void setLocale(Locale locale) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        res.getDisplayMetrics();

        conf.setLocale(locale);
        Context context = getApplicationContext().createConfigurationContext(conf);
        language.ctx = context;
    }

    //MARK: Manage app lifecycle

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        // App in foreground
        if(statsManager != null) statsManager.Start();
    }

    /**
     * Stops statistics and then shuts down the Bluetooth LE service; statsManager must already
     * have been created by bindResources.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        // App in background
        statsManager.Stop();
        handleAppWentToBackground();
    }


    /**
     * Static, so it can be called without the Application instance. An exception in any of the
     * three steps, including a null static mBluetoothLeService, ends the sequence at that step and
     * is only logged.
     */
    public static void handleAppWentToBackground() {
        try {
            BluetoothLeService.mBluetoothLeService.bleThreadEnabled = false;
            BluetoothLeService.mBluetoothLeService.disconnect();
            BluetoothLeService.mBluetoothLeService.close();
        } catch (Exception e) {
            Log.d("Utilities", "Error disconnecting");
        }

        try {
            // Blocks the calling thread for half a second after the teardown attempt.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
