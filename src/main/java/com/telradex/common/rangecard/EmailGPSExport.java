/*
 * Renders a GPSTargetExport as an HTML page and emails it by posting a form to a mailer endpoint
 * on a background thread. generateHTML nests a title bar, a parameters table and a target table in
 * one centred container, and sendEmail with no arguments adds the stored recipient and subject.
 * Table cells come from getField, which reads a GPSTarget field or, via a "solution." prefix, a
 * field of the target's Solution. The optional handler hears of success or failure from the worker
 * thread.
 */
package com.telradex.common.rangecard;

import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EmailGPSExport {
    public String to, subject;
    public GPSTargetExport exportSettings;
    public static int parametersPerRow = 4;
    public ExportResult handler = null;

    public EmailGPSExport(String to, String subject, GPSTargetExport exportSettings) {
        this.to = to;
        this.subject = subject;
        this.exportSettings = exportSettings;
    }

    public String generateHTML() {
        String html = "";

        html += "<center><div style=\"width:65%\">";

        // title header
        html += "<center><div style=\"background-color:#1c232b; color:#ffffff\"><h2>" + exportSettings.title + "</h2></div></center>";

        html += "<br />";

        // generate parameters
        html += generateParametersHTML();

        html += "<br />";

        // generate range card
        html += generateRangecardHTML();

        // close the wrapping containers
        html += "</div></center>";

        return html;
    }

    /**
     * Cells follow the pattern "<b>Name</b>: value [<b>unit</b>]"; an empty list yields an empty
     * table, and capitalizeUnits overwrites param.Unit on the shared object.
     */
    public String generateParametersHTML() {
        String parametersHTML = "";

        // generate parameters
        if (exportSettings.parameters.size() > 0) {
            parametersHTML += "<table style=\"width:100%; text-align:center\">";

            int currentParameter = 0;

            // create first row of columns
            parametersHTML += "<tr>";
            for (RangecardParameter param : exportSettings.parameters) {
                if (currentParameter >= parametersPerRow) {
                    // create a new row of columns
                    currentParameter = 0;
                    parametersHTML += "</tr><tr>";
                }

                parametersHTML += "<td>";

                parametersHTML += "<b>" + param.Name + "</b>: " + param.Value;

                if (param.Unit != null && !param.Unit.isEmpty()) {
                    if (exportSettings.capitalizeUnits)
                        param.Unit = param.Unit.toUpperCase();

                    parametersHTML += " [<b>" + param.Unit + "</b>]";
                }

                parametersHTML += "</td>";
                currentParameter += 1;
            }

            parametersHTML += "</tr>";

        } else {
            parametersHTML += "<table style=\"width:100%; text-align:center\">";
        }

        parametersHTML += "</table>";

        return parametersHTML;
    }

    /**
     * One grey header row with units, then one row per target; without columns only an empty table
     * is returned.
     */
    public String generateRangecardHTML() {
        String html = "";

        // generate columns
        if (exportSettings.columns.size() > 0) {

            html += "<table style=\"width:100%; text-align:center\">";

            // create first row of columns
            html += "<tr bgcolor=\"#A0A0A0\">";
            for (RangecardColumn column : exportSettings.columns) {
                String units = FieldFormatter.FormatUnits(column.fieldType);
                if (exportSettings.capitalizeUnits)
                    units = units.toUpperCase();

                html += "<td>";
                html += "<b>" + column.name;

                if (units != null && !units.isEmpty()) {
                    html += " [" + units + "]";
                }

                html += "</b></td>";
            }

            html += "</tr>";

            // create solution row with data
            for (GPSTarget target : exportSettings.solutionList) {

                html += "<tr>";

                for (RangecardColumn column : exportSettings.columns) {
                    // Unlike EmailExport, a missing field gives an empty cell rather than Error,
                    // and a null string field is appended as the text null.
                    html += "<td>" + getField(target, column) + "</td>";
                }

                html += "</tr>";
            }

        } else {
            html += "<table style=\"width:100%; text-align:center\">";
        }

        html += "</table>";

        return html;
    }

    public void sendEmail() {
        sendEmail(to, subject, generateHTML());
    }

    /**
     * Returns at once; the post runs on a new thread and null arguments are sent as the text null.
     */
    public void sendEmail(String to, String subject, String html) {
        Thread thread = new Thread(() -> {
            // Declared outside the try so the catch can disconnect a connection that was opened
            // before a later step failed.
            HttpURLConnection httpcon = null;
            try
                   {
                    String data = "email=" + URLEncoder.encode(String.valueOf(to), "UTF-8")
                            + "&subject=" + URLEncoder.encode(String.valueOf(subject), "UTF-8")
                            + "&body=" + URLEncoder.encode(String.valueOf(html), "UTF-8");

                    byte[] postData = data.getBytes(StandardCharsets.UTF_8);

                    // The system property common.mailer.url overrides the default endpoint.
                    String url = System.getProperty("common.mailer.url", "https://mailer.example/mail_ses.php?encoding=UTF-8");

                    //Connect
                    httpcon = (HttpURLConnection) ((new URL (url).openConnection()));
                    httpcon.setDoOutput(true);
                    httpcon.setInstanceFollowRedirects(false);
                    httpcon.setRequestMethod("POST");

                    try (DataOutputStream output = new DataOutputStream(httpcon.getOutputStream())) {
                        output.write(postData);
                    }

                    //Response
                    StringBuilder response = new StringBuilder();
                    // Closing the stream also closes the reader built on it. A status of 400 or
                    // above makes getInputStream throw and ends in ExportFailed.
                    try (InputStream is = httpcon.getInputStream()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine).append("\r\n");
                        }
                    }
                    System.out.println("---> " + response.toString());

                    // Disconnect happens here on success and in the catch on failure, so each path
                    // releases the connection once.
                    httpcon.disconnect();

                    if (handler != null)
                        handler.ExportSucceeded();

                } catch(Exception ex) {
                    ex.printStackTrace();

                    if (httpcon != null)
                        httpcon.disconnect();

                    if (handler != null)
                        handler.ExportFailed(ex.getLocalizedMessage());
                }
            });

            thread.start();
    }

    /**
     * fieldName "x" reads GPSTarget.x, and "solution.x" reads x from target.solution, ignoring any
     * further parts. Columns whose fieldType is 26 are cast to String; others go through getDouble
     * and FieldFormatter.Format. A missing or inaccessible field gives "".
     */
    public String getField(GPSTarget target, RangecardColumn column) {
        String result = "";

        String[] parts = column.fieldName.split("\\.");

        try {
            if (parts.length == 1) {
                Field field = GPSTarget.class.getDeclaredField(column.fieldName);

                if (column.fieldType == 26) {
                    // string field
                    return (String) field.get(target);
                } else {
                    double fieldValue = field.getDouble(target);
                    return FieldFormatter.Format(fieldValue, column.fieldType);
                }
            } else if (parts.length > 1) {
                // Only the prefix "solution" is followed; other prefixes fall through to the empty
                // result.
                if (parts[0].equals("solution")) {
                    Field field = Solution.class.getDeclaredField(parts[1]);

                    if (column.fieldType == 26) {
                        // string field
                        return (String) field.get(target.solution);
                    } else {
                        double fieldValue = field.getDouble(target.solution);
                        return FieldFormatter.Format(fieldValue, column.fieldType);
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            return "";
        } catch (IllegalAccessException e) {
            return "";
        }

        // Reached when fieldName has several parts and the first is not solution.
        return result;
    }
}
