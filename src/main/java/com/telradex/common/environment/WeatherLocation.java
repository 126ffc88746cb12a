/*
 * A plain serializable holder for where a report applies and its sun times, filled through
 * setters.
 */
package com.telradex.common.environment;

import java.io.Serializable;

/**
 * Where a weather report was taken: coordinates, country, city and sun times (Unix seconds).
 */
public class WeatherLocation implements Serializable {

    private float latitude;
    private float longitude;
    /**
     * Sunrise and sunset stay in seconds, so they must be multiplied by 1000 for APIs that take
     * milliseconds.
     */
    private long sunrise;
    private long sunset;
    /**
     * Country and city start null, unlike Weather's condition and icon strings, which start empty.
     */
    private String country;
    private String city;

    public float getLatitude() { return latitude; }
    public void setLatitude(float latitude) { this.latitude = latitude; }
    public float getLongitude() { return longitude; }
    public void setLongitude(float longitude) { this.longitude = longitude; }
    public long getSunrise() { return sunrise; }
    public void setSunrise(long sunrise) { this.sunrise = sunrise; }
    public long getSunset() { return sunset; }
    public void setSunset(long sunset) { this.sunset = sunset; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
}
