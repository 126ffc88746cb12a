/*
 * Runs on a background thread to turn the current range card and gun profile into an HTML body and
 * post it, with the user's address and a subject, as URL-encoded form fields. doInBackground sets
 * the hold unit. generateRangeCard then picks unit labels and formatted values from the card's
 * unit codes and builds the table through appendFirstRow and one appendRangeCardRow call per row.
 * The server reply is only printed, and the task's result is always an empty string.
 */
package com.telmerel.bdx.Service;

import android.os.AsyncTask;

import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Model.RangeCard;
import com.telmerel.bdx.Model.RangeCardRow;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Solutions.RangeCardActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds an HTML range card from the static rangecard and RangeCardActivity.gunProfile, then posts it as form
 * fields. All of this state is static, so rangecard must be set before execute, and two runs at
 * once would overwrite each other's strings.
 */
public class EmailTask extends AsyncTask<Void, Integer, String> {
    /**
     * The three message parts: the profile summary table, the range card table, and htmlBody,
     * which wraps both with the header.
     */
    public static String profileData, rangeCardHTMLData, htmlBody;
    /**
     * Formatted profile and condition values with their bold unit labels, refilled by
     * generateRangeCard on each build and read when profileData is assembled.
     */
    public static String stringMuzzleVelocity, stringTemperature, stringWindSpeed, stringBallisticCoefficient;
    public static String stringAltitude, stringBulletWeight, stringBulletDiameter, stringWindDirection;
    public static String htmlVelocityUnit, htmlTemperatureUnit, htmlWindSpeedUnit, htmlBallisticCoefficientUnit;
    public static String htmlAltitudeUnit, htmlWeightUnit, htmlDiameterUnit, htmlRangeUnit, htmlHoldUnit, htmlEnergyUnit;
    /**
     * previousHTMLRangeCardRowState accumulates the whole range card table.
     * currentHTMLRangeCardRowState holds only the latest cell or row fragment before it is
     * appended.
     */
    public static String previousHTMLRangeCardRowState, currentHTMLRangeCardRowState;
    public static boolean firstLine = true;
    /**
     * Row openers: plain and light grey alternate for data rows, and dark grey marks the header
     * row.
     */
    private static final String startHTMLTableRow0 = "<tr>", startHTMLTableRow1 = "<tr bgcolor=\"#DCDCDC\">", startHTMLTableRow2 = "<tr bgcolor=\"#A0A0A0\">";
    private static final String endHTMLTableRow = "</tr>", startHTMLTableDataCell = "<td>", endHTMLTableDataCell = "</td>";
    private static final String startHTMLTable = "<table style=\"width:100%; text-align:center\">", endHTMLTable = "</table>";
    private static final String htmlHeader = "<center><div style=\"background-color:#1c232b; color:#ffffff\"><h2>NORTHWIND OPTICS</h2></div></center>";
    private static final String startHTMLBody = "<center><div style=\"width:65%\">", stopHTMLBody = "</div></center>";
    private static final String htmlBreakLine = "<br>";
    /**
     * Overwritten from gunProfile.scope_units at the start of every run, so the initial 2 only
     * matters before the first run.
     */
    public static int milsOrMoa = 2;
    /**
     * Toggles between 0 and 1 to alternate plain and shaded data rows. generateRangeCard never
     * resets it, so a new card starts plain only if the previous card had an even number of rows.
     */
    public static int rowCount;
    public static RangeCard rangecard;
    /**
     * Kept as a field so the finally block can close it even when reading fails partway.
     */
    InputStream inputStream = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * result is never reassigned, so every path, including failures, returns "".
     */
    @Override
    protected String doInBackground(Void... params) {
        String result = "";
        HttpURLConnection conn = null;

        try {
            /*********************COMPOSE HTML EMAIL MESSAGE BODY***********************/
            milsOrMoa = RangeCardActivity.gunProfile.scope_units;
            // Scope unit 1 labels holds as MILS and any other value as MOA, the units the card's
            // rows are solved in. This must be set before generateRangeCard, whose header reads it.
            if (milsOrMoa == 1) {
                htmlHoldUnit = "MILS";
            } else {
                htmlHoldUnit = "MOAs";
            }

            // Must run before the next statement, which concatenates the string and unit fields
            // this call fills in.
            generateRangeCard();
            // Two-row summary: velocity, weight, temperature and wind speed; then diameter,
            // ballistic coefficient, altitude and wind direction. Wind direction is the only value
            // without a unit label.
            profileData = startHTMLTable + "<tr><td><b>Muzzle Velocity: </b>" + stringMuzzleVelocity + " " + htmlVelocityUnit + "</td><td><b>Bullet Weight: </b>" + stringBulletWeight + " " + htmlWeightUnit + "</td><td><b>Temperature: </b>" + stringTemperature + " " + htmlTemperatureUnit +
                    "</td><td><b>Wind Speed: </b>" + stringWindSpeed + " " + htmlWindSpeedUnit + "</td></tr><br><tr><td><b>Bullet Diameter: </b>" + stringBulletDiameter + " " + htmlDiameterUnit + "</td><td><b>Ballistic Coefficient: </b>" + stringBallisticCoefficient +
                    " " + htmlBallisticCoefficientUnit + "</td><td><b>Altitude: </b>" + stringAltitude + " " + htmlAltitudeUnit + "</td><td><b>Wind Direction: </b>" + stringWindDirection + " " + "</td></tr>" + endHTMLTable;
            // Order in the body: width-limited container, dark header bar, break, summary table,
            // break, range card table.
            htmlBody = startHTMLBody + htmlHeader + htmlBreakLine + profileData + htmlBreakLine + rangeCardHTMLData + stopHTMLBody;

            //CREATE EMAIL SUBJECT LINE
            String subjectLine = "BDX Generated Range Card" + " - " + RangeCardActivity.gunProfile.pro + " - " + RangeCardActivity.gunProfile.pro_ammo;

            /*******************DEFINE CONNECTION TO SEND EMAIL*********************/
            // Build the POST parameters
            StringBuilder sbPost = new StringBuilder();

            // Each value is URL-encoded as UTF-8, so '&' or '=' in the HTML body cannot split the
            // form fields. A null user_email makes encode throw, which the catch below logs.
            sbPost.append("email").append("=").append(URLEncoder.encode(Preferences.user_email, "UTF-8"));
            sbPost.append("&").append("subject").append("=").append(URLEncoder.encode(subjectLine, "UTF-8"));
            sbPost.append("&").append("body").append("=").append(URLEncoder.encode(htmlBody, "UTF-8"));

            // The request body is sent as UTF-8 bytes, matching the charset used to encode the
            // fields.
            byte[] data = sbPost.toString().getBytes(StandardCharsets.UTF_8);

            //Establish server connection by defining address and connection type
            URL url = new URL(System.getProperty("bdx.mailer.url", "https://mailer.example/mail.php"));
            conn = (HttpURLConnection) url.openConnection();
            // setDoOutput allows a request body. Redirects are not followed, so a redirect reply
            // is read as the final response.
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");

            // Writes the form body. getInputStream below completes the request and waits for the
            // reply.
            new DataOutputStream(conn.getOutputStream()).write(data);

            // Get the server response
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            String line;

            // HttpURLConnection throws an IOException here for a 4xx or 5xx status, which lands in
            // the catch.
            inputStream = conn.getInputStream();

            reader = new BufferedReader(new InputStreamReader(inputStream));

            // readLine drops line endings, so CRLF is added back after each line.
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                sb.append(line + "\r\n");
            }

            // Close the response stream and disconnect from the server
            inputStream.close();
            String response = sb.toString();
            // The reply goes only to standard output and is not returned.
            System.out.println("---> " + response);
            conn.disconnect();

        } catch (Exception ex) {
            // Any failure while building or sending is logged and swallowed: encoding, network, or
            // missing static state such as a null rangecard or gunProfile.
            Log.e("EmailTask", ex);
        } finally {
            // Runs on both paths, so the stream may be closed a second time; an IOException from
            // close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Unit codes come from rangecard: for most quantities 2 means metric, wind speed also has 3
     * for km/h, and any other value falls back to imperial. Values are converted with Convert
     * before formatting; for example, "%.0f" turns 853.44 into "853".
     */
    public void generateRangeCard() {
        firstLine = true;

        // range_units 1 labels the range column in yards and anything else in meters;
        // appendRangeCardRow checks the same code when converting each row's range.
        if (rangecard.range_units == 1) {
            htmlRangeUnit = "<b>[yards]";                                             /* Print yards  */
        } else {
            htmlRangeUnit = "<b>[meters]";                                            /* Print meters */
        }

        // This one code selects labels for both the summary velocity and the table's energy
        // column.
        if (rangecard.mv_units == 2) {
            stringMuzzleVelocity = String.format("%.0f", Convert.feet2meters(RangeCardActivity.gunProfile.mv));                /* Print meters/second  */
            htmlVelocityUnit = "<b>[m/s]</b>";
            htmlEnergyUnit = "<b>[J]</b>";
        } else {
            stringMuzzleVelocity = String.format("%.0f", RangeCardActivity.gunProfile.mv);                             /* Print feet/second    */
            htmlVelocityUnit = "<b>[fps]</b>";
            htmlEnergyUnit = "<b>[ft-lb]</b>";
        }

        if (rangecard.bw_units == 2) {
            stringBulletWeight = String.format("%.1f", Convert.gr2gm(RangeCardActivity.gunProfile.bw));                              /* Print grams          */
            htmlWeightUnit = "<b>[grm]</b>";
        } else {
            stringBulletWeight = String.format("%.1f", RangeCardActivity.gunProfile.bw);                          /* Print grains         */
            htmlWeightUnit = "<b>[gr]</b>";
        }

        if (rangecard.temp_units == 2) {                                             /* Print degrees Celsius        */
            stringTemperature = String.format("%.0f", Convert.fahr2celsius(rangecard.temp));
            htmlTemperatureUnit = "<b>[C]</b>";
        } else {                                                                    /* Print degrees Fahrenheit     */
            stringTemperature = String.format("%.0f", rangecard.temp);
            htmlTemperatureUnit = "<b>[F]</b>";
        }

        if (rangecard.ws_units == 2) {                                               /* Print meters/sec             */
            stringWindSpeed = String.format("%.0f", Convert.mph2mps(rangecard.ws));
            htmlWindSpeedUnit = "<b>[m/s]</b>";
        } else if (rangecard.ws_units == 3) {                                             /* Print KPH                    */
            stringWindSpeed = String.format("%.0f", Convert.mph2kmh(rangecard.ws));
            htmlWindSpeedUnit = "<b>[kph]</b>";
        } else {                                                                    /* Print MPH                    */
            stringWindSpeed = String.format("%.0f", rangecard.ws);
            htmlWindSpeedUnit = "<b>[mph]</b>";
        }

        if (rangecard.bd_units == 2) {                                                /* Print centimeters    */
            stringBulletDiameter = String.format("%.3f", Convert.in2cm(RangeCardActivity.gunProfile.bd));
            htmlDiameterUnit = "<b>[cm]</b>";
        } else {                                                                    /* Print inches         */
            stringBulletDiameter = String.format("%.3f", RangeCardActivity.gunProfile.bd);
            htmlDiameterUnit = "<b>[in]</b>";
        }

        if (rangecard.alt_units == 2) {                                               /* Print meters		*/
            stringAltitude = String.format("%.0f", Convert.feet2meters(rangecard.alt));
            htmlAltitudeUnit = "<b>[m]</b>";
        } else {                                                                    /* Print feet           */
            stringAltitude = String.format("%.0f", rangecard.alt);
            htmlAltitudeUnit = "<b>[ft]</b>";
        }

        // dc 0 labels the coefficient G1 and any other value G7; both branches print bc with three
        // decimals and no conversion.
        if (RangeCardActivity.gunProfile.dc == 0) {                                            /* Print G1 ballistic coefficient   */
            stringBallisticCoefficient = String.format("%.3f", RangeCardActivity.gunProfile.bc);
            htmlBallisticCoefficientUnit = "<b>[G1]</b>";
        } else {                                                                    /* Print G7 ballistic coefficient   */
            stringBallisticCoefficient = String.format("%.3f", RangeCardActivity.gunProfile.bc);
            htmlBallisticCoefficientUnit = "<b>[G7]</b>";
        }

        // wd 0 is shown as "12:00 o'clock" and any other value as that number with %d; for
        // example, 3 gives "3 o'clock".
        if (rangecard.wd == 0) {
            stringWindDirection = "12:00 o'clock";
        } else {
            stringWindDirection = String.format("%d o'clock", rangecard.wd);
        }

        // The header row seeds the accumulator, each card row appends to it, and the table is
        // closed last. With zero rows, the table holds only the header.
        appendFirstRow();
        for (int x = 0; x < rangecard.rows.size(); x++) {
            appendRangeCardRow(rangecard.rows.get(x));
        }

        rangeCardHTMLData = previousHTMLRangeCardRowState + endHTMLTable;
    }

    /**
     * Reads htmlRangeUnit, htmlHoldUnit, htmlVelocityUnit and htmlEnergyUnit, so it must follow
     * the unit selection. Assigning the accumulator drops any HTML left from a previous card.
     */
    public void appendFirstRow() {
        //Write the first line of the range card table to the buffer
        previousHTMLRangeCardRowState = currentHTMLRangeCardRowState = startHTMLTable + startHTMLTableRow2 + "<td><b>Range </b>" + htmlRangeUnit + "</td>" + "<td><b>Elevation [" + htmlHoldUnit + "]</b></td>" +
                "<td><b>Windage [" + htmlHoldUnit + "]</b></td>" + "<td><b>ToF [S]</b></td>" + "<td><b>Velocity </b>" + htmlVelocityUnit + "</td>" + "<td><b>Energy </b>" + htmlEnergyUnit + "</td>";
    }

    /**
     * Appends one table row of six cells: range, elevation, windage, time of flight, velocity and
     * energy. Ranges, velocities and energies are converted to metric here when the card's units
     * ask for it.
     */
    public void appendRangeCardRow(RangeCardRow row) {
        if (rangecard.range_units == 1) {
            if (rowCount == 0)
                currentHTMLRangeCardRowState = startHTMLTableRow0 + startHTMLTableDataCell + String.format("%.0f", row.range) + endHTMLTableDataCell;
            else
                currentHTMLRangeCardRowState = startHTMLTableRow1 + startHTMLTableDataCell + String.format("%.0f", row.range) + endHTMLTableDataCell;
        } else {
            if (rowCount == 0)
                currentHTMLRangeCardRowState = startHTMLTableRow0 + startHTMLTableDataCell + String.format("%.0f", Convert.yards2meters(row.range)) + endHTMLTableDataCell;
            else
                currentHTMLRangeCardRowState = startHTMLTableRow1 + startHTMLTableDataCell + String.format("%.0f", Convert.yards2meters(row.range)) + endHTMLTableDataCell;
        }
        previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;

        double elevation = row.elevation;
        double windage = row.windage;

        // Negative elevation is shown as an up hold and zero or positive as down, one decimal. For
        // example, -3.24 gives "3.2 U" and 0 gives "0.0 D".
        if (elevation < 0) {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.1f U", Math.abs(elevation)) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        } else {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.1f D", Math.abs(elevation)) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        }

        // Negative windage is shown as right and zero or positive as left; for example, 1.26 gives
        // "1.3 L".
        if (windage < 0) {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.1f R", Math.abs(windage)) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        } else {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.1f L", Math.abs(windage)) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        }

        // Time of flight has two decimals; for example, 1.234 gives "1.23".
        currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.2f", row.tof) + endHTMLTableDataCell;
        previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;

        // Only mv_units 1 keeps feet per second here; every other value converts to meters per
        // second.
        if (rangecard.mv_units == 1) {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.0f", row.velocity) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        } else {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.0f", Convert.feet2meters(row.velocity)) + endHTMLTableDataCell;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        }

        if (rangecard.mv_units == 1) {
            // The energy cell is last and also closes the row.
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.0f", row.energy) + endHTMLTableDataCell + endHTMLTableRow;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        } else {
            currentHTMLRangeCardRowState = startHTMLTableDataCell + String.format("%.0f", Convert.ftlbs2joules(row.energy)) + endHTMLTableDataCell + endHTMLTableRow;
            previousHTMLRangeCardRowState += currentHTMLRangeCardRowState;
        }

        // Flips the shading for the next row, so a run of rows alternates plain and light grey.
        if (rowCount == 0) {
            rowCount = 1;
        } else {
            rowCount = 0;
        }
    }
}
