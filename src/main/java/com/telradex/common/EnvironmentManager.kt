package com.telradex.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.telradex.common.bluetooth.DeviceData
import com.telradex.common.environment.GPSTracker
import com.telradex.common.environment.JSONWeatherParser
import com.telradex.common.environment.Weather
import com.telradex.common.environment.WeatherHttpClient
import com.telradex.common.model.LanguageHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import java.util.Locale

class EnvironmentManager(context: Context) : ManagerBase(context) {

    lateinit var context: Context

    init {
        this.context = context
    }

    /**
     * This is to get the location and update the weather information.
     * @param showWarnings show errors to the user?
     */
    @JvmOverloads
    fun updateWeatherOnline(showWarnings: Boolean = false) {
        // Stamped before the GPS check and before any request, so the attempt time moves forward
        // even when location is unavailable or the fetch later fails.
        LAST_WEATHER_ATTEMPT = System.currentTimeMillis()   // even if this fails, set to NOW so the system is not overloaded with weather information
        val gps = GPSTracker(context)
        if (gps.canGetLocation()) {
            try {
                // update the weather here!
                updateWeatherOnline(gps.latitude, gps.longitude, showWarnings)
                // These are set once the fetch has been launched, not once it succeeds, because
                // the fetch runs in the background.
                WeatherManager.LAST_LAT = gps.latitude.toFloat()
                WeatherManager.LAST_LON = gps.longitude.toFloat()

                val intent = Intent("com.ab.broadcast.ACTION_LATITUDE_CHANGED")
                context.sendBroadcast(intent)

            } catch (ex: Exception) {
                // do not do anything, this is just an optional weather thing
            }
        }
        gps.stopUsingGPS()
    }

    /**
     * This is to get the altitude and update the weather information.
     * @param showWarnings show errors to the user?
     */
    @JvmOverloads
    fun updateWeatherOnline(lat: Double, lon: Double, showWarnings: Boolean = false ) {

        // Coordinates are rounded to three decimals, e.g. 47.60621 becomes 47.606.
        val params = String.format(Locale.US, "lat=%3.3f&lon=%3.3f&appid=%s", lat, lon, APIKEY)
        // get alt and update for the future
        var altitude = getAltitude(false)
        // With no location, DeviceData.alt keeps its previous value; passing false means no toasts
        // are shown.
        if (altitude != null)
            DeviceData.alt = altitude

        // The HTTP call and parsing run on the IO dispatcher and this method returns at once, so
        // reading LAST_WEATHER right after the call may give the previous result.
        GlobalScope.launch(Dispatchers.IO) {
            var weather = Weather()
            try {
                val data = (WeatherHttpClient().getWeatherData((params)))
                try {
                    weather = JSONWeatherParser.getWeather(data)
                    LAST_WEATHER = weather
                    LAST_WEB_REQUEST = System.currentTimeMillis()
                    val broadcastIntent = Intent()
                    broadcastIntent.action = "com.ab.broadcast.WEATHER_UPDATED"
                    broadcastIntent.putExtra("weather", weather)
                    context.sendBroadcast(broadcastIntent)
                } catch (ex1: JSONException) {
                    Log.e("updateWeather", ex1.localizedMessage)
                    throw ex1
                }
            } catch (ex: Exception) {
                // With showWarnings false, at most one error toast per 30000 ms (30 s); with true,
                // it is shown every time. A toast needs an Activity context.
                if (showWarnings || LAST_WEATHER_ERROR_TOAST < System.currentTimeMillis() - 30000) {
                    LAST_WEATHER_ERROR_TOAST = System.currentTimeMillis()   // avoid overwhelming the user with complaints
                    if (context is Activity)
                        Utilities.showExternalToast(
                            context as Activity,
                            LanguageHandler.instance.getString("environment_temp_error")
                        )
                }

                // if it fails, return the last weather... at least the temp and pressure are still helpful
                val broadcastIntent = Intent()
                broadcastIntent.action = "com.ab.broadcast.WEATHER_UPDATED"
                // LAST_WEATHER stays null until a fetch has succeeded, so receivers can get this
                // broadcast without usable weather.
                broadcastIntent.putExtra("weather", LAST_WEATHER)
                context.sendBroadcast(broadcastIntent)
            }
        }
    }

    /**
     * Gets the altitude in feet from the GPS.
     * @param display_toasts show messages to the user?
     */
    fun getAltitude(display_toasts: Boolean): Double? {
        var retVal: Double? = null
        val gpsTracker = GPSTracker(context)
        // check if GPS enabled
        if (gpsTracker.canGetLocation()) {
            try {
                if (display_toasts && context is Activity)
                    Utilities.showExternalToast(
                        context as Activity?,
                        LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                    )
                // The GPS altitude is converted from meters to feet.
                retVal = Convert.meters2feet(gpsTracker.altitude)
                Log.d("GPS", "Lat : " + gpsTracker.latitude)
                Log.d("GPS", "Long: " + gpsTracker.longitude)
                Log.d("GPS", "Alt : " + gpsTracker.altitude)
            } catch (e: Exception) {
                if (display_toasts && context is Activity)
                    Utilities.showExternalToast(
                        context as Activity?,
                        LanguageHandler.instance.getString("ct_weather_altitude_error")
                    )
            }
        } else if (display_toasts && context is Activity) {
            Utilities.showExternalToast(
                (context as Activity?)!!,
                LanguageHandler.instance.getString("ct_weather_altitude_error")
            )
        }
        gpsTracker.stopUsingGPS()
        // Null when location is unavailable or reading it threw.
        return retVal
    }

    /**
     * Gets the latitude from the GPS.
     * @param isShowToast show messages to the user?
     */
    fun getLatitude(isShowToast: Boolean): Double? {
        val gpsTracker = GPSTracker(context)
        // check if GPS enabled
        if (gpsTracker.canGetLocation()) {
            if (isShowToast && context is Activity)
                Utilities.showExternalToast(
                    context as Activity?,
                    LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                )
            val latitude = gpsTracker.latitude
            gpsTracker.stopUsingGPS()
            return latitude
        }
        gpsTracker.stopUsingGPS()
        return null
    }

    /**
     * Gets the latitude and longitude from the GPS.
     * @param isShowToast show messages to the user?
     */
    fun getLocation(isShowToast: Boolean): LatLng? {
        val gpsTracker = GPSTracker(context)
        // check if GPS enabled
        if (gpsTracker.canGetLocation()) {
            // Refreshes the tracker before reading coordinates; getLatitude reads them without
            // this call.
            gpsTracker.getLocation()
            if (isShowToast && context is Activity)
                Utilities.showExternalToast(
                    context as Activity?,
                    LanguageHandler.instance.getString("ct_weather_altitude_obtaining")
                )
            val location = LatLng(gpsTracker.latitude, gpsTracker.longitude)
            gpsTracker.stopUsingGPS()
            return location
        }
        gpsTracker.stopUsingGPS()
        return null
    }

    companion object {
        /**
         * Epoch milliseconds from System.currentTimeMillis(); 0 means it has not happened yet in
         * this process.
         */
        var LAST_WEATHER_ATTEMPT: Long = 0
        var LAST_WEATHER_ERROR_TOAST: Long = 0
        var LAST_WEB_REQUEST: Long = 0
        var LAST_WEATHER: Weather? = null
        var APIKEY = "YOUR_OPENWEATHERMAP_APPID"
    }
}
