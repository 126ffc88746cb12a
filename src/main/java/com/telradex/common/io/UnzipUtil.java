package com.telradex.common.io;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the zip at zipFile into location; any failure stops the whole extraction and is only
 * logged.
 */
public class UnzipUtil {

    private String zipFile;
    private String location;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
        // Creates the location directory up front, so top-level files have a parent to write into.
        dirChecker("");
    }

    public void unzip() {
        try  {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                File target = new File(location + "/" + ze.getName());
                // Entries whose canonical path resolves outside location, such as "../x", are
                // skipped rather than written.
                if (!isInsideLocation(target)) {
                    Log.w("Decompress", "Skipping entry outside target directory: " + ze.getName());
                    continue;
                }

                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    FileOutputStream fout = new FileOutputStream(target);

                    int byteCount = 8192;
                    byte[] bytes = new byte[byteCount];

                    for (int c = zin.read(bytes); c != -1; c = zin.read(bytes)) {
                        fout.write(bytes, 0, c);
                    }
                    fout.close();
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    /**
     * The trailing separator on the prefix means a base of "/a/out" does not accept "/a/out2/f".
     * Canonicalization failures throw, which aborts unzip.
     */
    private boolean isInsideLocation(File target) throws IOException {
        String base = new File(location + "/").getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(prefix);
    }

    private void dirChecker(String dir) {
        File f = new File(location + "/" + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
