/*
 * Checks that RangefinderActivity's JSONWeatherTask, run by hand with doInBackground and then
 * onPostExecute, copies the WeatherStandIn reading into DeviceData.temp. It also checks that a
 * reading out of range leaves the old value in place.
 */
package com.telmerel.bdx;

import static org.junit.Assert.assertEquals;

import com.telradex.common.environment.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangefinderWeatherTest {

    @Test
    public void weatherServiceTemperatureBecomesTheEnvironmentTemperature() throws Exception {
        RangefinderActivity page = Robolectric.buildActivity(RangefinderActivity.class).get();
        try (WeatherStandIn weather = new WeatherStandIn()) {
            // 293.15 K is 20 °C, which is 68 °F, the value asserted below.
            weather.kelvin = 293.15;
            DeviceData.temp = 59;
            RangefinderActivity.JSONWeatherTask task = page.new JSONWeatherTask();
            Weather reading = task.doInBackground("lat=45.000&lon=-93.000&appid=YOUR_WEATHER_APP_ID");
            task.onPostExecute(reading);
            assertEquals(1, weather.requests);
            assertEquals(68.0, DeviceData.temp, 0.01);

            // a reading outside -40..150 F is dropped
            weather.kelvin = 400;
            // 400 K is about 260 °F, which is above the limit, so DeviceData.temp stays at 68.
            task.onPostExecute(task.doInBackground("lat=45.000&lon=-93.000&appid=YOUR_WEATHER_APP_ID"));
            assertEquals(68.0, DeviceData.temp, 0.01);
        }
    }
}
