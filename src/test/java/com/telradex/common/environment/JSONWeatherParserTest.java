/*
 * Feeds JSONWeatherParser a weather reply as a JSON string and checks the parsed city, country,
 * temperature, condition, humidity, pressure and wind direction.
 */
package com.telradex.common.environment;

import static org.junit.Assert.assertEquals;

import com.telradex.common.bluetooth.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONWeatherParserTest {

    @Test
    public void readsTheServiceReplyAndTurnsPressureIntoStationPressure() throws Exception {
        // Altitude 0 leaves station pressure equal to sea-level pressure, so 1013 hPa × 0.02953
        // gives about 29.91 inHg, checked to within 0.02.
        DeviceData.alt = 0;
        Weather w = JSONWeatherParser.getWeather("{\"coord\":{\"lat\":47.6,\"lon\":-122.3},"
                + "\"sys\":{\"country\":\"US\",\"sunrise\":100,\"sunset\":200},\"name\":\"Seattle\","
                + "\"weather\":[{\"main\":\"Rain\",\"icon\":\"10d\"}],"
                + "\"main\":{\"temp\":293.15,\"pressure\":1013,\"humidity\":81},\"wind\":{\"speed\":4.5,\"deg\":270}}");
        assertEquals("Seattle", w.location.getCity());
        assertEquals("US", w.location.getCountry());
        // temp is in kelvin: 293.15 K is 20 °C, which is 68 °F.
        assertEquals(68.0, w.temperature.getTempF(), 0.01);
        assertEquals("Rain", w.currentCondition.getCondition());
        assertEquals(81, w.currentCondition.getHumidity(), 0);
        assertEquals(29.91, w.currentCondition.getPressureINHG(), 0.02);
        assertEquals(270, w.wind.getDeg(), 0);
    }
}
