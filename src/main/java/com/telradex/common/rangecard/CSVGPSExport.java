/*
 * Builds CSV text for GPS targets from a GPSTargetExport, writes it as UTF-8 to a new timestamped
 * file in the shared export folder and shares the file through a send intent. The steps in
 * generateCSV follow CSVExport: find the folder, build the text, write it, share it. Data cells
 * come from getField, which reads either a GPSTarget field or, through a "solution." prefix, a
 * field of the target's Solution. Degree signs are removed from the whole text before it is
 * written.
 */
package com.telradex.common.rangecard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.telradex.common.model.GPSTarget;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class CSVGPSExport {


    public Context context;
    /**
     * Static and shared by all instances; each parameter takes two cells, so 4 per row gives 8
     * cells per line.
     */
    public static int parametersPerRow = 4;
    public ExportResult handler = null;
    public GPSTargetExport exportSettings;

    public CSVGPSExport(Context context, GPSTargetExport exportSettings) {
        this.context = context;
        this.exportSettings = exportSettings;
    }

    /**
     * filepath is the FileProvider authority passed on to viewCSV; I/O errors leave as
     * RuntimeException.
     */
    public void generateCSV(String filepath) {

        try {
            String baseStorePath = Environment.getExternalStorageDirectory().toString();

            File vectronixFolder = commonDocumentDirPath(context, "vectronix");

            if (vectronixFolder == null) {
                throw new IOException("Export folder cannot be created");
            }

            if (!vectronixFolder.exists()) {
                vectronixFolder.mkdir();
            }


            long timestamp = System.currentTimeMillis() / 1000;
            File newFile = new File(vectronixFolder, "vectronix_export_" + String.valueOf(timestamp) + ".csv");


            newFile.createNewFile();

            // strip degree symbols from the output
            OutputStreamWriter fileOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(newFile, true), StandardCharsets.UTF_8);
            try {
                String rangecam = generate();
                // Every degree sign in the text goes, in titles, headers and values alike; for
                // example a cell 12.5° is written as 12.5.
                String fixed = rangecam.replace("\u00b0", "");
                fileOutputStreamWriter.write(fixed);
            } finally {
                fileOutputStreamWriter.close();
            }
            viewCSV(newFile,filepath);


        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }



    }
    public static File commonDocumentDirPath(Context context,String FolderName) {
        File dir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + FolderName);

        } else {
            dir = new File(context.getExternalFilesDir(null) + "/" + FolderName);
        }

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    private void viewCSV(File f,String filepath) {

        Uri path = FileProvider.getUriForFile(context, filepath, f);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(path,"text/csv");
        intent.putExtra(Intent.EXTRA_STREAM,path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        }  catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "No application has been found to open CSV files.", Toast.LENGTH_SHORT).show();

        }

    }
    public String generate() {

        String rangecard = "";
        rangecard += exportSettings.title + "\n";

        rangecard += generateParameters();
        rangecard += generateRangecard();

        return rangecard;
    }

    private String generateParameters() {
        String parametersHTML = "";

        // generate parameters
        if (exportSettings.parameters.size() > 0) {

            int currentParameter = 0;

            // create first row of columns
            for (RangecardParameter param : exportSettings.parameters) {
                if (currentParameter >= parametersPerRow) {
                    // create a new row of columns
                    currentParameter = 0;
                    parametersHTML += "\n";
                }

                if (currentParameter != 0)
                    parametersHTML += ",";

                parametersHTML += param.Name;

                if (param.Unit != null && !param.Unit.isEmpty()) {
                    if (exportSettings.capitalizeUnits)
                        param.Unit = param.Unit.toUpperCase();
                    // A unit that is exactly the degree sign is left out of the header, so the
                    // name stands alone; upper-casing leaves that sign unchanged, so the check
                    // still matches after capitalizeUnits.
                    if (param.Unit.equals("\u00b0")) {
                        // degree units are left out
                    } else {
                        parametersHTML += " [" + param.Unit + "]";
                    }

                }

                // Quoting reuses CSVExport.csvEscape, so both exporters quote cells the same way.
                parametersHTML += "," + CSVExport.csvEscape(String.valueOf(param.Value));
                currentParameter += 1;
            }
        }

        parametersHTML += "\n";

        return parametersHTML;
    }

    /**
     * One header row, then one newline-led row per target, so the text has no trailing newline;
     * without columns nothing is produced.
     */
    private String generateRangecard() {
        String result = "";

        // generate columns
        if (exportSettings.columns.size() > 0) {

            // create first row of columns
            int currentColumn = 0;
            for (RangecardColumn column : exportSettings.columns) {
                if (currentColumn != 0)
                    result += ",";

                String units = FieldFormatter.FormatUnits(column.fieldType);
                if (exportSettings.capitalizeUnits)
                    units = units.toUpperCase();

                result += column.name;

                if (units != null && !units.isEmpty()) {
                    result += " [" + units + "]";
                }

                currentColumn += 1;
            }
            // create solution row with data
            for (GPSTarget sol : exportSettings.solutionList) {

                result += "\n";

                currentColumn = 0;
                for (RangecardColumn column : exportSettings.columns) {

                    if (currentColumn != 0)
                        result += ",";

                    // getField returns "" for a missing field, but a null string field passes
                    // through csvEscape as null and is appended as the text null.
                    result += CSVExport.csvEscape(getField(sol, column));


                    currentColumn += 1;
                }
            }

        }

        return result;
    }

    /**
     * fieldName is split on dots. A single name is read from GPSTarget; "solution.x" is read from
     * target.solution's field x, and parts after the second are ignored. For columns whose
     * fieldType is 26 the raw value is cast to String; other columns are read with getDouble and
     * formatted by type.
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
                if (parts[0].equals("solution")) {
                    // Only the prefix "solution" is followed; any other prefix falls through to
                    // the empty result.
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

        // Reached only when fieldName has more than one part and the first is not solution, giving
        // an empty cell.
        return result;
    }
}
