/*
 * Holds the shooting conditions for a solution. Values are filled from saved Preferences or from
 * live DeviceData readings; copy makes an independent snapshot and toJSON exports it. WEATHERMODE
 * is read from Preferences.weather_source at construction.
 */
package com.telradex.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telradex.common.Preferences;
import com.telradex.common.bluetooth.DeviceData;

import org.json.JSONObject;

public class Environment {

    public double azimuth;
    public double altitude;
    public double latitude;
    public double inclination;
    public double temperature;
    public double humidity;
    public double pressure;
    public int WEATHERMODE;

    public double windspeed;
    public double windspeed2;
    public double winddirection;

    public Environment() {
        WEATHERMODE = Preferences.weather_source;
    }

    /**
     * Every double field is copied, but WEATHERMODE comes from the constructor, so it reflects the
     * current Preferences.weather_source rather than this object.
     */
    public Environment copy() {
        Environment _env = new Environment();
        _env.azimuth = azimuth;
        _env.altitude = altitude;
        _env.latitude = latitude;
        _env.inclination = inclination;
        _env.pressure = pressure;
        _env.temperature = temperature;
        _env.humidity = humidity;
        _env.windspeed = windspeed;
        _env.windspeed2 = windspeed2;
        _env.winddirection = winddirection;
        return _env;
    }

    /**
     * windspeed2 is not loaded from Preferences and keeps its current value.
     */
    public void loadPreferences() {
        azimuth = Preferences.azimuth;
        altitude= Preferences.altitude;
        latitude= Preferences.latitude;
        inclination= Preferences.inclination;
        temperature= Preferences.temperature;
        pressure= Preferences.pressure;
        humidity= Preferences.humidity;

        windspeed= Preferences.ws;
        winddirection= Preferences.wd;
    }

    /**
     * azimuth is not set from DeviceData and keeps its previous value.
     */
    public void loadDeviceData() {
        latitude = DeviceData.latitude;
        altitude = DeviceData.alt;
        inclination = DeviceData.inc;
        temperature = DeviceData.temp;
        pressure = DeviceData.pressure;
        // A pressure within 0.00001 of zero is treated as no reading and replaced with 29.92.
        if(Math.abs(pressure) < 0.00001) {
            pressure = 29.92;
        }
        humidity = DeviceData.humidity;
        windspeed = DeviceData.ws1;
        windspeed2 = DeviceData.ws2;
        winddirection = DeviceData.wd;
    }


    public JSONObject toJSON() {
        try {
            // Jackson writes this object to a JSON string, which is re-parsed into an org.json
            // object; any failure returns an empty JSONObject instead of throwing.
            ObjectMapper Obj = new ObjectMapper();
            return new JSONObject(Obj.writeValueAsString(this));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
