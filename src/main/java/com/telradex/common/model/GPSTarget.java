/*
 * Stores a target position together with the source position, azimuth and distance, the Solution
 * and GunProfile used, and a timestamp kept as ISO local date-time text.
 */
package com.telradex.common.model;

import android.location.Location;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class GPSTarget {
    public double targetLatitude = 0;
    public double targetLongitude = 0;
    public String dateString = "";
    public double sourceLatitude = 0;
    public double sourceLongitude = 0;
    public double sourceAzimuth = 0;
    public double sourceDistance = 0;
    public Solution solution = new Solution();
    public GunProfile profile = new GunProfile();
    public String coordinates = "";
    public String extra = "";

    public GPSTarget() {

    }

    public String getCoordinatesString() {
        // Location.convert gives "deg:min:sec" for the absolute value, and the sign picks the
        // hemisphere letter. The seconds may use a comma decimal, hence the replace before
        // parsing. For example, -33.5 gives 33°30'0.00"S.
        String[] y_fields = Location.convert(Math.abs(targetLatitude), Location.FORMAT_SECONDS).split(":");
        String[] x_fields = Location.convert(Math.abs(targetLongitude), Location.FORMAT_SECONDS).split(":");
        String y_lat = String.format("%s°%s'%.2f\"%s", y_fields[0], y_fields[1], Double.parseDouble(y_fields[2].replace(',', '.')), targetLatitude >= 0 ? "N":"S");
        String x_lat = String.format("%s°%s'%.2f\"%s", x_fields[0], x_fields[1], Double.parseDouble(x_fields[2].replace(',', '.')), targetLongitude >= 0 ? "E":"W");

        return String.format("%s %s", y_lat, x_lat);
    }

    public void setDate(LocalDateTime date) {
        dateString = date.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * Throws if dateString is still empty because setDate was never called.
     */
    public LocalDateTime getDate() {
        return LocalDateTime.parse(dateString);
    }

    public Location getLocation() {
        // Only latitude and longitude are set, and the provider name is empty.
        Location loc = new Location("");
        loc.setLatitude(targetLatitude);
        loc.setLongitude(targetLongitude);
        return loc;
    }
}
