/*
 * Writes caller-supplied text unchanged to a new timestamped CSV file in the shared export folder,
 * then offers that file to other apps through a send intent. generateCSV finds or makes the folder
 * with commonDocumentDirPath, writes the text in ISO-8859-1, and only after closing the file calls
 * viewCSV. Nothing here builds or checks the content.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CSVExportRaw {


    public Context context;
    public ExportResult handler = null;


    public CSVExportRaw(Context context) {
        this.context = context;
    }

    /**
     * content00 is written verbatim; filepath is the FileProvider authority used when sharing. I/O
     * failures are rethrown as RuntimeException.
     */
    public void generateCSV(String filepath, String content00) {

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

            // The file is opened in append mode, so a file that already has this second's name
            // gets the new text after its old text; characters outside ISO-8859-1 become the
            // encoder's replacement byte.
            OutputStreamWriter fileOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(newFile, true), "ISO-8859-1");
            try {
                fileOutputStreamWriter.write(content00);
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
     * Android 11 and newer use the public Documents directory, older versions the app's own
     * external files directory; null means the folder could not be made.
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
     * The URI is granted read access for the receiving app; if no app handles the send, a toast is
     * shown.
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
}
