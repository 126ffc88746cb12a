/*
 * Keeps one wind meter name for the whole process. The name is read from SharedPreferences when
 * the singleton is first created and written back on every change.
 */
package com.telmerel.bdx.DeviceSetup;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

public class WindMeter {
    private static final String WIND_METER_KEY = "BDX-WIND-METER";
    /**
     * Created by the first getInstance call. Later calls return the same object and ignore their
     * argument.
     */
    private static WindMeter windMeter = null;
    /**
     * An empty string means no wind meter has been chosen.
     */
    private String windMeterName = "";
    private final SharedPreferences sharedPreferences;

    //------------------------------------------------------------------------------------------

    public static WindMeter getInstance(SharedPreferences sharedPreferences) {
        if (windMeter == null) {
            windMeter = new WindMeter(sharedPreferences);
        }
        return windMeter;
    }

    private WindMeter(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        loadWindMeter();
    }

    //------------------------------------------------------------------------------------------

    public void setWindMeterName(String windMeterName) {
        // Memory is updated at once and storage through apply, so getWindMeterName returns the new
        // value right away.
        this.windMeterName = windMeterName;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(WIND_METER_KEY, this.windMeterName);
        editor.apply();
    }

    private void loadWindMeter() {
        // Falls back to an empty string when the key is missing.
        windMeterName = sharedPreferences.getString(WIND_METER_KEY, "");
    }

    //------------------------------------------------------------------------------------------

    public String getWindMeterName() {
        return windMeterName;
    }

}
