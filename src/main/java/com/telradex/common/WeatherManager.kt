/*
 * Supplies temperature, pressure, humidity, wind direction and wind speed from a source chosen per
 * quantity: manual values, DeviceData readings, or the last online weather held by
 * EnvironmentManager. Each choice is stored as a WeatherSource value under a PREF_*_SRC key; each
 * manual value is stored as a Float under a PREF_LAST_* key and mirrored in companion fields
 * shared by all instances. handleWeatherResponse copies online readings into DeviceData for
 * quantities set to Online. Changing a source broadcasts ACTION_WEATHERSETTINGS_CHANGED, and
 * reading a missing online value triggers a rate-limited refresh and returns a fixed default.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent

import com.telradex.common.bluetooth.DeviceData
import com.telradex.common.environment.Weather
import com.telradex.common.model.WeatherSource

class WeatherManager(var context: Context) : ManagerBase(context) {

    init {
        // Every construction reloads the shared manual values from storage. With no stored
        // humidity this sets MANUAL_HUM to the field's initial 50.
        MANUAL_TEMP = preferences().getFloat(PREF_LAST_TEMP, 59f).toDouble()
        MANUAL_PRESS = preferences().getFloat(PREF_LAST_PRESS, 29.92f).toDouble()
        MANUAL_HUM = preferences().getFloat(PREF_LAST_HUM, 50f).toDouble()
        MANUAL_WD = preferences().getFloat(PREF_LAST_WD, 15f).toDouble()
        MANUAL_WS = preferences().getFloat(PREF_LAST_WS, 5f).toDouble()
        // MANUAL_WS2 has no source key; getWindSpeed2 always returns this stored value.
        MANUAL_WS2 = preferences().getFloat(PREF_LAST_WS2, 5f).toDouble()
    }

    companion object {

        /**
         * Keys holding each quantity's source as WeatherSource.value; every reader falls back to 3
         * when the key is unset.
         */
        const val PREF_TEMP_SRC = "PREF_TEMP_SRC"
        const val PREF_PRESS_SRC = "PREF_PRESS_SRC"
        const val PREF_HUM_SRC = "PREF_HUM_SRC"
        const val PREF_WD_SRC = "PREF_WD_SRC"
        const val PREF_WS_SRC = "PREF_WS_SRC"

        var ONLINE_TEMP: Float = 0f
        var ONLINE_PRESSURE: Float = 0f
        var ONLINE_HUMIDITY: Float = 0f
        var LAST_LAT: Float = 0f
        var LAST_LON: Float = 0f
        var LAST_CITY = ""

        /**
         * Working copies of the manual values, shared by all instances and replaced from storage
         * by each construction; the setLast* methods keep them and storage in step.
         */
        var MANUAL_TEMP = 59.0
        var MANUAL_PRESS = 29.92
        var MANUAL_HUM = 50.0
        var MANUAL_WD = 15.0
        var MANUAL_WS = 5.0
        var MANUAL_WS2 = 5.0

        const val PREF_LAST_TEMP = "PREF_LAST_TEMP"
        const val PREF_LAST_PRESS = "PREF_LAST_PRESS"
        const val PREF_LAST_HUM = "PREF_LAST_HUM"
        const val PREF_LAST_WD = "PREF_LAST_WD"
        const val PREF_LAST_WS = "PREF_LAST_WS"
        const val PREF_LAST_WS2 = "PREF_LAST_WS2"



        const val ACTION_WEATHERSETTINGS_CHANGED = "ACTION_WEATHERSETTINGS_CHANGED"

        var LAST_CONDITION_ICON = ""
        var LAST_CONDITION = ""
    }


    /**
     * Reprocesses the weather EnvironmentManager last stored, and does nothing until one exists.
     */
    fun handleWeatherResponse() {
        if (EnvironmentManager.LAST_WEATHER != null) {
            handleWeatherResponse(EnvironmentManager.LAST_WEATHER!!)
        }
    }

    fun handleWeatherResponse(response: Weather?) {

        if (response == null) return

        // Each mode is read from storage on every call, and only quantities set to Online are
        // overwritten in DeviceData, so a later Device-source read of that quantity returns the
        // online figure. Only ws1 is fed; MANUAL_WS2 is left alone.
        if (getTempWeatherMode() == WeatherSource.Online) DeviceData.temp = response.temperature.tempF.toDouble()
        if (getPressureWeatherMode() == WeatherSource.Online) DeviceData.pressure = response.currentCondition.getPressureINHG().toDouble()
        if (getHumidityWeatherMode() == WeatherSource.Online) DeviceData.humidity = response.currentCondition.humidity.toDouble()
        if (getWindDirectionMode() == WeatherSource.Online) DeviceData.wd = response.wind.deg.toDouble()
        if (getWindSpeedMode() == WeatherSource.Online) DeviceData.ws1 = response.wind.speed.toDouble()

        // City falls back to an empty string, while condition text and icon are copied whatever
        // the modes are.
        if (response.location.city != null) LAST_CITY = response.location.city!! else LAST_CITY = ""

        LAST_CONDITION = response.currentCondition.condition
        LAST_CONDITION_ICON = response.currentCondition.icon

    }

    fun getTemperature(): Double {
        // Uses the same key and default as getTempWeatherMode, so this equals
        // getTemperature(getTempWeatherMode()).
        val mode = WeatherSource.fromInt(preferences().getInt(PREF_TEMP_SRC, 3))
        return getTemperature(mode)
    }

    fun getTemperature(source: WeatherSource): Double {
        when (source) {
            WeatherSource.Manual -> return MANUAL_TEMP
            WeatherSource.Device -> return DeviceData.temp
            else -> {
                if (EnvironmentManager.LAST_WEATHER != null) return EnvironmentManager.LAST_WEATHER!!.temperature.tempF.toDouble()
                else checkRefreshOnlineWeather()
            }
        }
        return 59.0
    }

    fun setLastTemp(temp: Double): Double {
        MANUAL_TEMP = temp
        val editor = editPreferences()
        // Stored as Float, so the Double reloaded by the next construction can differ from temp in
        // its last digits.
        editor.putFloat(PREF_LAST_TEMP, MANUAL_TEMP.toFloat())
        editor.commit()
        return temp
    }

    fun getPressure(): Double {
        val mode = WeatherSource.fromInt(preferences().getInt(PREF_PRESS_SRC, 3))
        return getPressure(mode)
    }

    fun getPressure(source: WeatherSource): Double {
        when (source) {
            WeatherSource.Manual -> return MANUAL_PRESS
            WeatherSource.Device -> return DeviceData.pressure
            else -> {
                if (EnvironmentManager.LAST_WEATHER != null) return EnvironmentManager.LAST_WEATHER!!.currentCondition.getPressureINHG().toDouble()
                else checkRefreshOnlineWeather()
            }
        }
        return 29.92
    }

    fun setLastPress(press: Double): Double {
        MANUAL_PRESS = press
        val editor = editPreferences()
        editor.putFloat(PREF_LAST_PRESS, MANUAL_PRESS.toFloat())
        editor.commit()
        return press
    }

    fun getHumidity(): Double {
        val mode = WeatherSource.fromInt(preferences().getInt(PREF_HUM_SRC, 3))
        return getHumidity(mode)
    }

    fun getHumidity(source: WeatherSource): Double {
        when (source) {
            WeatherSource.Manual -> return MANUAL_HUM
            WeatherSource.Device -> return DeviceData.humidity
            else -> {
                if (EnvironmentManager.LAST_WEATHER != null) return EnvironmentManager.LAST_WEATHER!!.currentCondition.humidity.toDouble()
                else checkRefreshOnlineWeather()
            }
        }
        return 50.0
    }

    fun setLastHum(hum: Double): Double {
        MANUAL_HUM = hum
        val editor = editPreferences()
        editor.putFloat(PREF_LAST_HUM, MANUAL_HUM.toFloat())
        editor.commit()
        return hum
    }

    fun getWindDirection(): Double {
        val mode = WeatherSource.fromInt(preferences().getInt(PREF_WD_SRC, 3))
        return getWindDirection(mode)
    }

    fun getWindDirection(source: WeatherSource): Double {
        when (source) {
            WeatherSource.Manual -> return MANUAL_WD
            // Unlike temperature, pressure and humidity, device and online wind direction goes
            // through setLastWindDirection, so every such read overwrites MANUAL_WD and commits
            // it; switching to Manual later returns the last direction seen rather than the one
            // last entered.
            WeatherSource.Device -> return setLastWindDirection(DeviceData.wd)
            else -> {
                if (EnvironmentManager.LAST_WEATHER != null) return setLastWindDirection(EnvironmentManager.LAST_WEATHER!!.wind.deg.toDouble())
                else checkRefreshOnlineWeather()
            }
        }
        return 15.0
    }

    fun setLastWindDirection(wd: Double): Double {
        MANUAL_WD = wd
        val editor = editPreferences()
        editor.putFloat(PREF_LAST_WD, MANUAL_WD.toFloat())
        editor.commit()
        return wd
    }

    fun getWindSpeed(): Double {
        val mode = WeatherSource.fromInt(preferences().getInt(PREF_WS_SRC, 3))
        return getWindSpeed(mode)
    }

    fun getWindSpeed(source: WeatherSource): Double {
        when (source) {
            WeatherSource.Manual -> return MANUAL_WS
            // Same write-through as wind direction: each device or online read replaces MANUAL_WS
            // and commits it.
            WeatherSource.Device -> return setLastWindSpeed(DeviceData.ws1)
            else -> {
                if (EnvironmentManager.LAST_WEATHER != null) return setLastWindSpeed(EnvironmentManager.LAST_WEATHER!!.wind.speed.toDouble())
                else checkRefreshOnlineWeather()
            }
        }
        return 5.0
    }

    fun setLastWindSpeed(ws: Double): Double {
        MANUAL_WS = ws
        val editor = editPreferences()
        editor.putFloat(PREF_LAST_WS, MANUAL_WS.toFloat())
        editor.commit()
        return ws
    }

    fun getWindSpeed2(): Double {
        return MANUAL_WS2
    }

    fun setLastWindSpeed2(ws: Double): Double {
        MANUAL_WS2 = ws
        val editor = editPreferences()
        editor.putFloat(PREF_LAST_WS2, MANUAL_WS2.toFloat())
        editor.commit()
        return ws
    }

    fun notifyWeatherSettingChanged() {
        // The intent carries only the action and is sent after the commit call, so a receiver must
        // re-read the source keys to learn the new choice.
        val intent = Intent()
        intent.action = ACTION_WEATHERSETTINGS_CHANGED
        context.sendBroadcast(intent)
    }

    /**
     * Sets all five quantities to one source in a single edit and commit, followed by one
     * broadcast.
     */
    fun setWeatherMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_TEMP_SRC, src.value)
        editor.putInt(PREF_PRESS_SRC, src.value)
        editor.putInt(PREF_HUM_SRC, src.value)
        editor.putInt(PREF_WD_SRC, src.value)
        editor.putInt(PREF_WS_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun setTempWeatherMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_TEMP_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun setPressureWeatherMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_PRESS_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun setHumidityWeatherMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_HUM_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun setWindDirectionMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_WD_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun setWindSpeedMode(src: WeatherSource) {
        val editor = editPreferences()
        editor.putInt(PREF_WS_SRC, src.value)
        editor.commit()
        notifyWeatherSettingChanged()
    }

    fun getTempWeatherMode(): WeatherSource {
        return WeatherSource.fromInt(preferences().getInt(PREF_TEMP_SRC, 3))
    }

    fun getPressureWeatherMode(): WeatherSource {
        return WeatherSource.fromInt(preferences().getInt(PREF_PRESS_SRC, 3))
    }

    fun getHumidityWeatherMode(): WeatherSource {
        return WeatherSource.fromInt(preferences().getInt(PREF_HUM_SRC, 3))
    }

    fun getWindDirectionMode(): WeatherSource {
        return WeatherSource.fromInt(preferences().getInt(PREF_WD_SRC, 3))
    }

    fun getWindSpeedMode(): WeatherSource {
        return WeatherSource.fromInt(preferences().getInt(PREF_WS_SRC, 3))
    }

    fun checkRefreshOnlineWeather(force: Boolean) {

        // A new EnvironmentManager is created on each call, and the position comes from
        // getLocation(false).
        val em = EnvironmentManager(context)
        val loc = em.getLocation(false)

        // Unless forced, skip the request if one was attempted within 5 s, or if the
        // latitude is unchanged and the last web request is less than 5 min old.
        if (!force) {
            // Example: an attempt at 10000 ms blocks calls through 15000 ms, since 10000 >= 10000,
            // but a call at 15001 ms goes on.
            if (EnvironmentManager.LAST_WEATHER_ATTEMPT >= System.currentTimeMillis() - 5000) return
            // Only latitude is compared, rounded to hundredths: 45.123 and 45.1249 both give 4512
            // and count as unchanged, while 45.126 gives 4513. LAST_LON matters only in deciding
            // whether any earlier position is known; with both at 0 or no location, only the 5 s
            // check applies.
            if (loc != null && (LAST_LAT != 0f || LAST_LON != 0f)) {
                if (Math.round(loc.latitude.toFloat() * 100f) == Math.round(LAST_LAT * 100f) &&
                        EnvironmentManager.LAST_WEB_REQUEST >= System.currentTimeMillis() - 300000) return
            }
        }
        // force is passed on, so a forced call skips the checks above and updateWeatherOnline is
        // told it was forced.
        em.updateWeatherOnline(force)
    }

    fun checkRefreshOnlineWeather() {
        checkRefreshOnlineWeather(false)
    }

    /**
     * Empty until handleWeatherResponse has run with a response.
     */
    fun getCity() : String  {
        return LAST_CITY
    }

    fun getConditionDescription(): String   {
        return LAST_CONDITION
    }

    fun getConditionIcon(): String  {
        return LAST_CONDITION_ICON
    }

}
