/*
 * Holds one directory-listing entry: the constructor reads the device path from the third
 * comma-separated field, derives its type and base name, and starts with the preview flag false.
 * Entries compare by base name.
 */
package com.telmerel.bdx.Echo;

import java.io.File;

class EchoWifiFile implements Comparable<EchoWifiFile> {
    private String path;
    private String type;
    private String name;
    private boolean isPreviewDownloaded;

    EchoWifiFile(String fileData) {
        String[] fileDataParts = fileData.split(",");

        // Lines without exactly five fields leave path, type and name null.
        if (fileDataParts.length != 5) return;

        this.path = fileDataParts[2];
        this.type = EchoWifiData.getFileType(path);
        this.name = new File(path).getName();
        this.isPreviewDownloaded = false;
    }

    @Override
    public int compareTo(EchoWifiFile echoWifiFile) {
        // Orders entries alphabetically by base name, ignoring the directory part of the path.
        return this.getName().compareTo(echoWifiFile.getName());
    }

    String getName() {
        return name;
    }

    String getPath() {
        return path;
    }

    String getType() {
        return type;
    }

    public boolean isPreviewDownloaded() {
        return isPreviewDownloaded;
    }

    public void setPreviewDownloaded(boolean isPreviewDownloaded) {
        this.isPreviewDownloaded = isPreviewDownloaded;
    }
}
