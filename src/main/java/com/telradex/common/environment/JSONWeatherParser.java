/*
 * Turns a current-weather JSON response into a Weather object. The coord, sys, main and wind
 * objects and a non-empty weather array must be present, or a JSONException is thrown; keys inside
 * them are applied only when present. After reading, the pressure is converted using the device
 * altitude.
 */
package com.telradex.common.environment;

import android.util.Log;

import com.telradex.common.Convert;
import com.telradex.common.bluetooth.DeviceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

    public static Weather getWeather(String data) throws JSONException {

        Weather weather = new Weather();

        // Logs the whole raw response at debug level before it is parsed.
        Log.d("WEATHER",data);

        JSONObject jsonData = new JSONObject(data);

        // Location
        WeatherLocation location = new WeatherLocation();
        JSONObject country_obj = getObject("coord", jsonData);

        location.setLatitude(getFloat("lat", country_obj));
        location.setLongitude(getFloat("lon", country_obj));

        JSONObject systemObj = getObject("sys", jsonData);

        if(systemObj.has("country"))
            location.setCountry(getString("country", systemObj));
        if(systemObj.has("sunrise"))
            location.setSunrise(getInt("sunrise", systemObj));
        if(systemObj.has("sunset"))
            location.setSunset(getInt("sunset", systemObj));
        if(jsonData.has("name"))
            location.setCity(getString("name", jsonData));

        weather.location = location;

        // Weather is an array
        JSONArray jsonArray = jsonData.getJSONArray("weather");
        // We use only the first value
        JSONObject weatherObj = jsonArray.getJSONObject(0);

        if(weatherObj.has("main"))
            weather.currentCondition.setCondition(getString("main", weatherObj));
        if(weatherObj.has("icon"))
            weather.currentCondition.setIcon(getString("icon", weatherObj));

        // Main
        JSONObject mainObj = getObject("main", jsonData);

        if(mainObj.has("humidity"))
            weather.currentCondition.setHumidity(getInt("humidity", mainObj));
        if(mainObj.has("pressure"))
            weather.currentCondition.setPressure(getInt("pressure", mainObj));
        if(mainObj.has("temp"))
            weather.temperature.setTemp(getFloat("temp", mainObj));

        // Convert the barometric pressure to station pressure at the device altitude
        weather.currentCondition.setPressure((float) Convert.inhg2hpa(Convert.barometric2station(weather.currentCondition.getPressureINHG(), weather.temperature.getTempF(), Convert.feet2meters(DeviceData.alt))));

        // Wind
        JSONObject windObj = getObject("wind", jsonData);

        if(windObj.has("speed"))
            weather.wind.setSpeed(getFloat("speed", windObj));
        if(windObj.has("deg"))
            weather.wind.setDeg(getFloat("deg", windObj));

        return weather;
    }

    private static JSONObject getObject(String tagName, JSONObject jObj)
            throws JSONException {
        JSONObject subObj = jObj.getJSONObject(tagName);
        return subObj;
    }

    private static String getString(String tagName, JSONObject jObj)
            throws JSONException {
        return jObj.getString(tagName);
    }

    private static float getFloat(String tagName, JSONObject jObj)
            throws JSONException {
        // Values are read as doubles and narrowed to float.
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj)
            throws JSONException {
        return jObj.getInt(tagName);
    }

}
