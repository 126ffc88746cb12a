/*
 * Turns a RangecardExport into CSV text, writes it to a new file in a shared export folder and
 * offers that file to other apps. generateCSV runs the steps in order: commonDocumentDirPath finds
 * or makes the folder, generate builds the text, the writer saves it, and viewCSV shares the saved
 * file. The text is a title line, then parameter name/value pairs packed several to a row, then a
 * header row and one row per Solution, with cells read from Solution fields by reflection.
 * generate can be called alone to get the text without touching storage.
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

import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;

public class CSVExport {


    public Context context;
    /**
     * Static, so a change applies to every instance. Each parameter fills two cells, so six
     * parameters at 4 per row give one line of 8 cells and one of 4.
     */
    public static int parametersPerRow = 4;
    public ExportResult handler = null;
    public RangecardExport exportSettings;

    public CSVExport(Context context, RangecardExport exportSettings) {
        this.context = context;
        this.exportSettings = exportSettings;
    }

    /**
     * filepath is used as the FileProvider authority for sharing, not as a location on disk. Any
     * IOException, including a folder that cannot be made, leaves as an unchecked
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


            // Whole seconds name the file; for example 12345678 ms gives a name ending in
            // _12345.csv.
            long timestamp = System.currentTimeMillis() / 1000;
            File newFile = new File(vectronixFolder, "vectronix_export_" + String.valueOf(timestamp) + ".csv");


            // Its boolean result is ignored; because the stream below opens in append mode, a file
            // that already has this name keeps its old text and gets the new text after it.
            newFile.createNewFile();

            // Closing in finally releases the file even if generate throws; characters that
            // windows-1252 cannot hold are written as the encoder's replacement byte.
            OutputStreamWriter fileOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(newFile, true), "windows-1252");
            try {
                fileOutputStreamWriter.write(generate());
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
    /**
     * On Android 11 (API R) and newer the folder goes under the public Documents directory,
     * otherwise under the app's own external files directory. mkdirs also makes missing parents;
     * null means the folder is absent and could not be made.
     */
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

    /**
     * The authority must match a FileProvider the app declares, or getUriForFile throws. The
     * read-grant flag lets the receiving app open the URI, and when no app takes a text/csv send a
     * short toast is shown instead of an exception.
     */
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

    /**
     * Each parameter yields the cells "name [unit]" and its value, quoted if needed. With no
     * parameters the result is just a newline, leaving an empty line between title and table. With
     * capitalizeUnits set, param.Unit is overwritten in place, so the shared parameter keeps the
     * upper-case unit afterwards.
     */
    private String generateParameters() {
        String parametersHTML = "";

        // generate parameters
        if (exportSettings.parameters.size() > 0) {

            int currentParameter = 0;

            // create first row of columns
            for (RangecardParameter param : exportSettings.parameters) {
                // The break comes before the next pair, not after a full row, so no empty line
                // appears when the count divides evenly.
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

                    parametersHTML += " [" + param.Unit + "]";
                }

                parametersHTML += "," + csvEscape(String.valueOf(param.Value));
                currentParameter += 1;
            }
        }

        parametersHTML += "\n";

        return parametersHTML;
    }

    /**
     * Data rows begin with their own newline, so the text ends without a trailing one; with no
     * columns nothing is produced, even when solutions exist.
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
            for (Solution sol : exportSettings.solutionList) {

                result += "\n";

                currentColumn = 0;
                for (RangecardColumn column : exportSettings.columns) {
                    try {
                        if (currentColumn != 0)
                            result += ",";

                        // Only fields declared on Solution itself are found. A missing or
                        // inaccessible field leaves the cell empty, but its comma is already
                        // written, so later cells stay aligned.
                        Field field = Solution.class.getDeclaredField(column.fieldName);

                        if (column.fieldType == 26) {
                            // string field
                            result += csvEscape(String.valueOf(field.get(sol)));
                        } else {
                            double fieldValue = field.getDouble(sol);
                            result += csvEscape(FieldFormatter.Format(fieldValue, column.fieldType));
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        // unreadable fields are left empty
                    }
                    currentColumn += 1;
                }
            }

        }

        return result;
    }

    /** Quotes a cell that holds a comma, a quote or a line break (RFC 4180); others stay as they are. */
    static String csvEscape(String value) {
        // Null comes back unchanged. Example: a,b becomes "a,b" and say "hi" becomes "say ""hi""".
        if (value == null || !(value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")))
            return value;
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
