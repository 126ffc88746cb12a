/*
 * Holds one weather report as plain objects. Every part implements Serializable, so the whole
 * report can be written out as one object graph. The nested holders group condition, temperature
 * and wind, and each is filled field by field through setters.
 */
package com.telradex.common.environment;

import com.telradex.common.Convert;

import java.io.Serializable;

/**
 * A weather report as the weather service gives it: temperature in Kelvin, pressure in hPa,
 * humidity in %, wind speed and direction (degrees).
 */
public class Weather implements Serializable {

    /**
     * All four parts start as empty objects, so a reader finds them non-null before they are
     * filled.
     */
    public WeatherLocation location = new WeatherLocation();
    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();
    public Wind wind = new Wind();

    public static class CurrentCondition implements Serializable {
        private String condition = "";
        private String icon = "";
        private float humidity;
        private float pressure;

        public String getCondition() { return condition; }
        public void setCondition(String condition) { this.condition = condition; }
        public String getIcon() { return icon; }
        public void setIcon(String icon) { this.icon = icon; }
        public float getHumidity() { return humidity; }
        public void setHumidity(float humidity) { this.humidity = humidity; }
        public float getPressure() { return pressure; }
        public void setPressure(float pressure) { this.pressure = pressure; }
        /**
         * Converts the stored hPa with Convert.hpa2inhg on every call; the stored value stays in
         * hPa.
         */
        public float getPressureINHG() { return (float) Convert.hpa2inhg(pressure); }
    }

    public static class Temperature implements Serializable {
        private float temp;

        public float getTemp() { return temp; }
        public void setTemp(float temp) { this.temp = temp; }
        /**
         * The temperature is stored as given and converted only on read, so setTemp must receive
         * Kelvin.
         */
        public float getTempF() { return (float) Convert.kelvin2fahr(temp); }
    }

    public static class Wind implements Serializable {
        private float speed;
        /**
         * Direction in degrees. Speed keeps whatever unit the setter was given, as nothing here
         * converts it.
         */
        private float deg;

        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
        public float getDeg() { return deg; }
        public void setDeg(float deg) { this.deg = deg; }
    }
}
