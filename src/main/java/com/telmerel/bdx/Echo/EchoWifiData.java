/*
 * Rebuilds the byte stream from an Echo device into directory listings, downloaded files, preview
 * images and video stream frames. handleBytes takes each received chunk and splits it at ":ACK"
 * and ":NACK" markers. An ACK starts a new response in the shared buffer, and processBuffer then
 * parses that buffer's 96-byte comma-separated header to choose how to handle it by command.
 * Finished downloads are CRC-checked and written to the app cache directory, and stream frames are
 * prefixed with an SPS header and queued in downloadedFrames. buffer, header and headerParts are
 * shared by both methods and cleared together by resetBuffer, while the volatile status fields are
 * polled through the package getters.
 */
package com.telmerel.bdx.Echo;

import android.content.Context;

import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EchoWifiData {
    private static final String TAG = "EchoWifiData";

    public static final String FILE_TYPE_IMAGE = "image";
    public static final String FILE_TYPE_VIDEO = "video";
    public static final String FILE_TYPE_RECOIL = "recoil";
    private static final String COMMAND_DIR = "DIR";   // Directory listing
    private static final String COMMAND_DWN = "DWN";   // Download
    private static final String COMMAND_PRE = "PRE";   // Download a preview image of a media file
    private static final String COMMAND_STREAM = "STREAM";
    static final String FILE_NAME_PREFIX = "ECHO3_";
    private static final String ACK = ":ACK";
    private static final String NACK = ":NACK";
    private static final String TCP_HEARTBEAT = "$HEARTBEAT$\r";
    /**
     * Every response header has this length, and the size field of DWN, PRE and STREAM headers
     * leaves it out: a size of 1000 means 1096 bytes in all.
     */
    private static final int STANDARD_HEADER_SIZE = 96;
    /**
     * One zero byte as a string, removed from DIR text before it is split into lines.
     */
    private static final String ZERO_BYTE_STRING =
            new String(new byte[] { (byte) 0x00 }, StandardCharsets.UTF_8);
    /**
     * Set to the header file name after a DWN passes its CRC check and is written, and set to ""
     * on a CRC mismatch or by clearDownFileName.
     */
    private volatile String downloadedFileName;
    private String header;
    private String[] headerParts;
    private byte[] buffer;
    private volatile long lastUpdate;
    /**
     * Maps file type (image, video, recoil) to entries keyed by device path, filled and pruned by
     * each DIR listing.
     */
    private Map<String, Map<String, EchoWifiFile>> wifiDataMap;
    private volatile boolean isDownloading;
    private volatile boolean isDownloadError;
    private volatile int downloadPercent;
    private long eventStartTime;
    private volatile boolean ackReceived = false;

    /**
     * Complete stream frames, each starting with the SPS header bytes; processBuffer queues at
     * most 15, and the concurrent queue lets another thread drain it.
     */
    Queue<byte[]> downloadedFrames;
    /**
     * Payload of the latest ".sps" STREAM response; while null, getSpsHeader returns
     * SPS_HEADER_DEFAULT.
     */
    private byte[] spsHeader;
    private static final byte[] SPS_HEADER_DEFAULT = {
            0, 0, 0, 1, 103, 100, 0, 31, -84, -54, -127, -64, -26, 64, 0, 0, 0, 1, 104, -18, 49, 18
    };


    /**
     * Completed stream frames, and frames dropped for a CRC mismatch or a full queue.
     */
    int frameCount;
    int skippedFrames;

    private final Context context;

    public EchoWifiData(Context context) {
        this.context = context;
        // resetBuffer must run first so buffer and header are empty, non-null values that
        // processBuffer can test.
        resetBuffer();
        initializeData();
    }

    /**
     * Flattens the path, for example "image/a.jpg" becomes "image_a.jpg", the same name writeFile
     * uses inside the cache directory.
     */
    String getDownloadedFileName() {
        return getFilePath(downloadedFileName);
    }

    String getDownloadedFilePath() {
        return context.getCacheDir() + "/" + getDownloadedFileName();
    }

    /**
     * Called per received chunk; it recurses on the bytes left after a NACK, an SPS payload or a
     * stream frame, so a single chunk can finish one response and start the next.
     */
    void handleBytes(byte[] bytes) {
        if(bytes.length == 0) return;
        String message = new String(bytes, StandardCharsets.ISO_8859_1);
        if(TCP_HEARTBEAT.equals(message)) return;
        int index = -1;
        int indexACK = message.indexOf(ACK);
        int indexNACK = message.indexOf(NACK);

        // Bytes before the NACK finish the previous response, or start a new one when an ACK
        // precedes the NACK. The rest is skipped by the standard header length and handled again.
        if(indexNACK != -1) {
            index = indexNACK;
            if(indexACK != -1 && indexACK < indexNACK) {
                handleBytes(copyByteRange(bytes, 0, index));
            } else {
                handleExistingData(bytes, index);
            }
            // A NACK ends any transfer in progress, so the progress state is cleared.
            downloadPercent = 0;
            isDownloading = false;
            // If fewer than 96 bytes follow the NACK, the start is past the end, copyByteRange
            // catches the IllegalArgumentException and returns an empty array, and the recursive
            // call returns at once.
            handleBytes(copyByteRange(bytes, index + STANDARD_HEADER_SIZE));
            return;
        }

        if(indexACK != -1) {
            index = indexACK;
            // Bytes before the ACK belong to the previous response and are processed first, before
            // buffer is replaced.
            handleExistingData(bytes, index);
            downloadPercent = 0;
            isDownloading = false;
            // buffer now starts at the marker, so headerParts[0] is ":ACK" and fields 1 to 4 are
            // the command, file name, payload size and CRC.
            buffer = copyByteRange(bytes, index);
            // The header is parsed here and again in processBuffer as more bytes arrive. If fewer
            // than 96 bytes follow the marker, copyOfRange pads the header with zero bytes.
            header = new String(copyByteRange(buffer, 0, 96), StandardCharsets.ISO_8859_1);
            headerParts = header.split(",");
            Log.i(TAG, "Standard Header: " + header);
            // Start time for the event-duration logs; resetBuffer sets it back to 0.
            eventStartTime = System.currentTimeMillis();

        } else {
            // With no marker, the chunk continues the response already in buffer.
            buffer = mergeBuffer(buffer, bytes);
        }

        processBuffer();
    }

    /**
     * Polls up to 100 times, 25 ms apart, so it blocks for about 2.5 s at most; it returns early
     * once ackReceived is set but does not clear it.
     */
    public void waitForAck() {
        for (int i = 0; i < 100; i++) {
            Global.sleep(25);
            if(ackReceived) break;
        }
    }

    private void processBuffer() {
        if (buffer.length == 0 || header.length() == 0) return;

        // buffer starts at the marker, so the header is parsed again as more bytes arrive. A
        // header that is still incomplete waits for more bytes instead of being discarded.
        header = new String(copyByteRange(buffer, 0, STANDARD_HEADER_SIZE), StandardCharsets.ISO_8859_1);
        headerParts = header.split(",");
        if (buffer.length < STANDARD_HEADER_SIZE && !isValidHeader()) return;

        // With a full 96-byte header present, a header that still fails to parse is dropped along
        // with all buffered bytes.
        if(!isValidHeader()) {
            resetBuffer();
            return;
        }

        String command = getCommandFromHeader();

        // files list
        if(COMMAND_DIR.equals(command)) {
            String message = new String(buffer, StandardCharsets.ISO_8859_1)
                    .replace(ZERO_BYTE_STRING, "")
                    .trim();

            String[] lines = message.split("\r");

            if(lines.length < 2) return;

            String line = lines[1];
            Log.i(TAG, "E3Rx: " + line);
            String[] parts = line.split(",");
            if (parts.length < 2) return;
            // The count plus the two leading lines: a count of 3 needs at least 5 CR-separated
            // lines before the entries from index 2 are read.
            int directoryListingSize = Convert.toInt(parts[1]) + 2;
            if (lines.length < directoryListingSize) return;

            // Every known path before the listing; each listed path is removed, so only entries
            // the device no longer reports are left to delete.
            List<String> wifiDataMapKeys = getWifiDataMapKeys();
            for (int i = 2; i < lines.length; i++) {
                line = lines[i];
                Log.i(TAG, "E3Rx: " + line);
                EchoWifiFile echoWifiFile = new EchoWifiFile(line);
                String type = echoWifiFile.getType();
                Map<String, EchoWifiFile> typeMap = wifiDataMap.get(type);
                // Entries whose type has no map are skipped, and existing entries are kept rather
                // than replaced, so their preview flag survives a new listing.
                if (typeMap != null) {
                    wifiDataMapKeys.remove(echoWifiFile.getPath());
                    if (!typeMap.containsKey(echoWifiFile.getPath())) {
                        typeMap.put(echoWifiFile.getPath(), echoWifiFile);
                    }
                }
            }

            // remove any files from map that were not received in the current file listing
            removeMissingFiles(wifiDataMapKeys);
            setLastUpdate();
            resetBuffer();

            // full file download
        } else if(COMMAND_DWN.equals(command)) {
            int totalFileSize = getFileSizeIncludingHeader();
            int currentFileSize = buffer.length;
            isDownloading = true;
            // For a size field of 1000 and 548 bytes buffered, total is 1096 and the percentage is
            // 50.
            downloadPercent = (int) (((float) currentFileSize / (float) totalFileSize) * 100);

            if (currentFileSize < totalFileSize) {
                Log.d(TAG, "Download buffering, downloaded " +
                        currentFileSize + " of " + totalFileSize + ": " + downloadPercent + "%");
            } else if (currentFileSize == totalFileSize) {
                Log.d(TAG, "Download buffered successfully, downloaded " +
                        currentFileSize + " of " + totalFileSize);

                String fileName = getFileNameFromHeader();
                byte[] data = copyByteRange(buffer, STANDARD_HEADER_SIZE);
                // The CRC covers only the payload after the 96-byte header.
                int calculatedCrc = Global.generateCrc16(data);

                if (getCrcFromHeader() != calculatedCrc) {
                    Log.w(TAG, "Expected CRC from Header:  " +
                            getCrcFromHeader() + ", but calculated " + calculatedCrc);
                    isDownloadError = true;
                    downloadedFileName = "";
                } else {
                    // The entry is marked as having its preview and the name is published only
                    // when the file was written.
                    if (writeFile(fileName, data) != null) {
                        updateEchoWifiFilePreview(fileName);
                        downloadedFileName = fileName;
                        long eventDuration = System.currentTimeMillis() - eventStartTime;
                        Log.i(TAG, "Event duration: " +  eventDuration);
                        setLastUpdate();
                    }
                }
                resetBuffer();

            } else {
                Log.d(TAG, "Download buffered incorrectly, downloaded " +
                        currentFileSize + " of " + totalFileSize);
                isDownloadError = true;
                resetBuffer();
            }
        // file preview image download
        } else if(COMMAND_PRE.equals(command)) {
            int totalFileSize = getFileSizeIncludingHeader();
            int currentFileSize = buffer.length;

            isDownloading = true;

            if(currentFileSize < totalFileSize) {
                Log.d(TAG, " Preview buffering, downloaded " +
                        currentFileSize + " of " + totalFileSize);
            } else if (currentFileSize == totalFileSize) {
                Log.d(TAG, " Preview buffered successfully, downloaded " +
                        currentFileSize + " of " + totalFileSize);
                String fileName = getFileNameFromHeader();
                // A preview name such as "/mnt/.preview/video/a.jpg" gives the key "video/a.mp4"
                // and the saved name "video/a.jpg", stored as "video_a.jpg".
                String key = getFileKeyFromPreview(fileName);
                String name = key.replace(".mp4", ".jpg");

                byte[] data = copyByteRange(buffer, STANDARD_HEADER_SIZE);
                int calculatedCrc = Global.generateCrc16(data);
                if (getCrcFromHeader() != calculatedCrc) {
                    isDownloadError = true;
                } else if (writeFile(name, data) != null) {
                    updateEchoWifiFilePreview(key);
                    long eventDuration = System.currentTimeMillis() - eventStartTime;
                    Log.i(TAG, "Event duration: " +  eventDuration);
                    setLastUpdate();
                }
                resetBuffer();

            } else {
                Log.d(TAG, "Preview buffered incorrectly, downloaded " +
                        currentFileSize + " of " + totalFileSize);
                isDownloadError = true;
                resetBuffer();
            }

        } else if(COMMAND_STREAM.equals(command)) {
            // An SPS payload is marked by ".sps" in the file name field.
            if(headerParts[2].contains(".sps")) {
                int currentFileSize = getFileSizeIncludingHeader();
                // getFileSizeIncludingHeader returns -1 for a bad header or size, so any value
                // under 96 means the response cannot be sized and the buffer is dropped.
                if (currentFileSize < STANDARD_HEADER_SIZE) {
                    resetBuffer();
                    return;
                }
                if (buffer.length < currentFileSize) return;
                spsHeader = copyByteRange(buffer, STANDARD_HEADER_SIZE, currentFileSize);
                // Bytes after this response may start the next one, so they go back through
                // handleBytes after the reset.
                byte[] newBuffer = copyByteRange(buffer, currentFileSize);
                resetBuffer();
                handleBytes(newBuffer);
            } else {
                int totalFileSize = getFileSizeIncludingHeader();
                if (totalFileSize < STANDARD_HEADER_SIZE) {
                    resetBuffer();
                    return;
                }
                int currentFileSize = buffer.length;
                Log.d(TAG, "Frame buffering, downloaded " +
                        currentFileSize + " of " + totalFileSize);

                if(currentFileSize < totalFileSize) return;
                frameCount++;
                Log.i(TAG, "Stream frame count: " + frameCount);

                // Once 15 frames are waiting, new frames are counted as skipped without a CRC
                // check.
                if(downloadedFrames.size() < 15) {
                    byte[] data = copyByteRange(buffer, STANDARD_HEADER_SIZE, totalFileSize);
                    int calculatedCrc = Global.generateCrc16(data);
                    int headerCrc = getCrcFromHeader();
                    if(headerCrc != calculatedCrc) {
                        skippedFrames++;
                        Log.w(TAG, "CRC for stream frame incorrect, skipping: "
                                + skippedFrames);
                    } else {
                        byte[] dataWithSpsHeader = mergeBuffer(getSpsHeader(), data);
                        downloadedFrames.add(dataWithSpsHeader);
                    }
                } else {
                    skippedFrames++;
                    Log.w(TAG, "Maximum amount of frames queued up for stream, skipping: "
                            + skippedFrames);
                }
                // lastUpdate advances for every complete frame, including dropped ones.
                setLastUpdate();
                byte[] newBuffer = copyByteRange(buffer, totalFileSize);
                long eventDuration = System.currentTimeMillis() - eventStartTime;
                Log.i(TAG, "Event duration: " +  eventDuration);
                resetBuffer();
                handleBytes(newBuffer);
            }
        }
    }

    /**
     * Marks the ACK flag, appends bytes[0, index) to the current buffer and processes it,
     * finishing whatever response was in progress.
     */
    private void handleExistingData(byte[] bytes, int index) {
        ackReceived = true;
        byte[] newBY = Arrays.copyOf(bytes, index);
        buffer = mergeBuffer(buffer, newBY);
        processBuffer();
    }

    private void initializeData() {
        downloadedFileName = "";
        downloadedFrames = new ConcurrentLinkedQueue<>();
        setLastUpdate();

        // The keys match the three values getFileType returns, so a lookup by a file's type always
        // finds a map.
        wifiDataMap = new HashMap<String, Map<String, EchoWifiFile>>() {{
            put(FILE_TYPE_IMAGE, new HashMap<>());
            put(FILE_TYPE_VIDEO, new HashMap<>());
            put(FILE_TYPE_RECOIL, new HashMap<>());
        }};
    }

    private void setLastUpdate() {
        lastUpdate = new Date().getTime();
    }

    private void updateEchoWifiFilePreview(String fileName) {
        String fileType = getFileType(fileName);
        // Looks up the map held by Global.mEchoWifiData rather than this instance's field; nothing
        // changes when the type or file is not listed.
        Map<String, EchoWifiFile> fileTypeMap = Global.mEchoWifiData.getWifiDataMap().get(fileType);
        if (fileTypeMap == null) return;
        EchoWifiFile echoWifiFile = fileTypeMap.get(fileName);
        if (echoWifiFile == null) return;
        echoWifiFile.setPreviewDownloaded(true);
    }

    private List<String> getWifiDataMapKeys() {
        List<String> wifiDataMapKeys = new ArrayList<>();

        Map<String, EchoWifiFile> imageFiles = wifiDataMap.get(FILE_TYPE_IMAGE);
        if (imageFiles != null) wifiDataMapKeys.addAll(imageFiles.keySet());
        Map<String, EchoWifiFile> videoFiles = wifiDataMap.get(FILE_TYPE_VIDEO);
        if (videoFiles != null) wifiDataMapKeys.addAll(videoFiles.keySet());
        Map<String, EchoWifiFile> recoilFiles = wifiDataMap.get(FILE_TYPE_RECOIL);
        if (recoilFiles != null) wifiDataMapKeys.addAll(recoilFiles.keySet());

        return wifiDataMapKeys;
    }

    private void removeMissingFiles(List<String> wifiDataMapKeys) {
        for (String key : wifiDataMapKeys) {
            // Each stale key is removed from all three type maps, since only the path is known
            // here.
            removeEchoWifiFile(key, FILE_TYPE_IMAGE);
            removeEchoWifiFile(key, FILE_TYPE_VIDEO);
            removeEchoWifiFile(key, FILE_TYPE_RECOIL);
        }
    }

    void removeEchoWifiFile(String key, String fileType) {
        Map<String, EchoWifiFile> fileTypeMap = Global.mEchoWifiData.getWifiDataMap().get(fileType);
        if (fileTypeMap == null) return;
        fileTypeMap.remove(key);
    }

    /**
     * A DIR header needs only the command field; other commands need at least five fields, so
     * indexes 3 (size) and 4 (CRC) exist.
     */
    private boolean isValidHeader() {
        String command = headerParts.length > 1 ? headerParts[1] : null;
        if (command == null) return false;
        if (COMMAND_DIR.equals(command.trim())) {
            return true;
        } else {
            return headerParts.length > 4;
        }
    }

    private String getCommandFromHeader() {
        if (!isValidHeader()) return null;
        return headerParts[1].trim();
    }

    private String getFileNameFromHeader() {
        if(!isValidHeader()) return null;
        return headerParts.length > 2 ? headerParts[2] : null;
    }

    private String getFileKeyFromPreview(String fileNameFromHeader) {
        if(fileNameFromHeader == null) return "";
        return fileNameFromHeader.replace("/mnt/.preview/", "").replace(".jpg", ".mp4");
    }

    private int getFileSizeIncludingHeader() {
        if(!isValidHeader()) return -1;
        int size = Convert.toInt(headerParts[3]);
        // Rejects negative sizes and sizes that would overflow int once the 96 header bytes are
        // added.
        if (size < 0 || size > Integer.MAX_VALUE - STANDARD_HEADER_SIZE) return -1;
        return size + STANDARD_HEADER_SIZE;
    }

   private int getCrcFromHeader() {
        if(!isValidHeader()) return -1;
        return Convert.toInt(headerParts[4]);
   }

    private static byte[] mergeBuffer(byte[] buffer1, byte[] buffer2 ) {
        byte[] combined = new byte[buffer1.length + buffer2.length];

        System.arraycopy(buffer1, 0, combined, 0         ,buffer1.length);
        System.arraycopy(buffer2, 0, combined, buffer1.length, buffer2.length);

        return combined;
    }

    private String writeFile(String fileName, byte[] data) {
        return writeFile(fileName, data, context.getCacheDir());
    }

    private byte[] copyByteRange(byte[] buff, int startIndex) {
        return copyByteRange(buff, startIndex, buff.length);
    }

    /**
     * Arrays.copyOfRange throws IllegalArgumentException when start exceeds end; that case yields
     * an empty array. An end past the array pads with zeros.
     */
    private byte[] copyByteRange(byte[] buff, int startIndex, int endIndex) {
        try {
            return Arrays.copyOfRange(buff, startIndex, endIndex);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, exception);
            return new byte[0];
        }
    }

    /**
     * Creates the directory if needed, writes under the flattened name and returns the absolute
     * path, or null if the directory cannot be made or the write fails; the stream is closed in
     * finally either way.
     */
    static String writeFile(String fileName, byte[] data, File cacheDir) {
        if(!cacheDir.exists()) {
            if(!cacheDir.mkdirs()) {
                return null;
            }
        }

        String filePath = getFilePath(fileName);
        File file = new File(cacheDir, filePath);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e);
            }
        }
    }

    /**
     * Chosen by path prefix: "image..." is image, "video..." is video, and anything else,
     * including an empty name, is recoil.
     */
    static String getFileType(String fileName) {
        String fileType = FILE_TYPE_IMAGE;
        if(!fileName.startsWith(FILE_TYPE_IMAGE)) {
            fileType = FILE_TYPE_VIDEO;
            if(!fileName.startsWith(FILE_TYPE_VIDEO)) {
                fileType = FILE_TYPE_RECOIL;
            }
        }
        return fileType;
    }

    static String getFilePath(String fileName) {
        return fileName.replace("/", "_");
    }

    private byte[] getSpsHeader() {
        if(spsHeader == null) {
            return SPS_HEADER_DEFAULT;
        }
        return spsHeader;
    }

    void clearDownFileName() { downloadedFileName = ""; }

    void clearIsDownloadError() { isDownloadError = false; }

    int getDownloadPercent() { return downloadPercent; }

    long getLastUpdate() { return lastUpdate; }

    Map<String, Map<String, EchoWifiFile>> getWifiDataMap() { return wifiDataMap; }

    boolean isAckReceived() { return ackReceived; }

    boolean isDownloadError() { return isDownloadError; }

    boolean isDownloading() { return isDownloading; }

    /**
     * Leaves isDownloadError, downloadedFileName, spsHeader and the frame queue untouched; callers
     * clear those separately.
     */
    void resetBuffer() {
        buffer = new byte[0];
        eventStartTime = 0;
        header = "";
        headerParts = new String[0];
        isDownloading = false;
        downloadPercent = 0;
    }

    public void setAckReceived(boolean ackReceived) {
        this.ackReceived = ackReceived;
    }
}
