package com.jalsazo.edopesdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * SmartTag Driver : Android NFC Driver for E-Dope.
 */
public class EDopeDisplay extends SmartTagCore {

    /**
     * INIT NFC RESULT CODES
     *
     */
    public static final int INIT_NFC_OK		= 0;
    /**
     * Returned by initialize() in check order: missing adapter first, then disabled adapter; any
     * exception during setup maps to INIT_NFC_ERROR.
     */
    public static final int INIT_NFC_NOTFOUND	= 1;
    public static final int INIT_NFC_DISABLED	= 2;
    public static final int INIT_NFC_ERROR	= 9;



    /**
     * Execution Mode (Function)
     *
     */
    private static final int FN_SHOW_STATUS	= 0;
    /**
     * Function numbers select the branch in executeFunction; values with no case there, such as 4,
     * 6 or 10 to 19, do nothing.
     */
    private static final int FN_CHANGE_LAYOUT	= 1;
    private static final int FN_READ_DATA		= 2;
    private static final int FN_WRITE_DATA	= 3;
    private static final int FN_DRAW_TEXT		= 5;
    private static final int FN_DRAW_CAMERA_IMAGE	= 7;
    private static final int FN_SAVE_LAYOUT	= 8;
    private static final int FN_CLEAR_DISPLAY	= 9;
    private static final int FN_SHOW_STATUS27	= 20;
    private static final int FN_SHOW_STATUS29	= 21;
    private static final int FN_DRAW_TARGETS	= 22;

    /**
     * CONSTANTS
     *
     */
    private final String mCode = "8sdD7fGjksdI9avs56daSdVv";

    /**
     * OBJECTS
     *
     */
    private Context mContext;

    /**
     * VARIABLES
     *
     */
    private String mDrawText = "";
    private int mSaveNumber = 0;
    private int mLayoutNo = 0;
    private int mFunctionNo = 0;
    private Bitmap mCameraImage = null;
    private Exception mLastError = null;
    private String mWriteText = "";
    private String mReadText = "";
    private String mTitle;
    /**
     * These session fields are overwritten at the start of every session and read by the draw
     * methods.
     */
    private ArrayList<DoubleTarget> mDoubleTargets;
    private ArrayList<StringTarget> mStringTargets;
    private ArrayList<String> mStrings;
    private boolean isLandscape;
    private boolean twoWindHolds;


    /**
     * NFC
     *
     */
    private NfcAdapter mNFCAdapter = null;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;


    /**
     * Constructor : EDopeDisplay
     *
     * @param context object
     * @param listener object
     */
    public EDopeDisplay(Context context, EDopeListener listener) {
        super();
        mContext = context;
        setListener(listener);
        setMaxBlocks(12);
        // With this default, executeFunction draws mStrings.
        setFunctionNo(FN_DRAW_TARGETS);
    }


    /**
     * Init NFC connection
     *
     * @return result
     */
    public int initialize() {
        try {
            // NFCサポート
            mNFCAdapter = NfcAdapter.getDefaultAdapter(mContext);
            // Keep this order: a device without NFC must report NOTFOUND before isEnabled is
            // called on a null adapter.
            if (mNFCAdapter == null) return INIT_NFC_NOTFOUND;
            if (!mNFCAdapter.isEnabled()) return INIT_NFC_DISABLED;

            // Global Init
            Intent intent = new Intent(mContext, mContext.getClass());
            // SINGLE_TOP delivers the tag intent to the running activity instance instead of
            // starting a new one, so the context must be the activity that calls setTarget.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mPendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            // Init Intent Filter
            mFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};

            // Init Tech List
            mTechLists = new String[][]{new String[]{NfcF.class.getName()},};

            // Return OK
            return INIT_NFC_OK;
        } catch (Exception e) {
            return INIT_NFC_ERROR;
        }
    }


    /**
     * Enable NFC Foreground Dispatch
     *
     * @param activity object
     */
    public void enableForegroundDispatch(Activity activity) {
        // Requires initialize() to have returned INIT_NFC_OK; otherwise mNFCAdapter or the
        // dispatch arguments may still be null.
        mNFCAdapter.enableForegroundDispatch(activity, mPendingIntent, mFilters, mTechLists);
    }


    /**
     * Disable NFC Foreground Dispatch
     *
     * @param activity object
     */
    public void disableForegroundDispatch(Activity activity) {
        // Pair with enableForegroundDispatch; the activity must call this before it leaves the
        // foreground.
        mNFCAdapter.disableForegroundDispatch(activity);
    }


    /**
     * 1. Draw the Targets on the screen
     *
     * @param title the report name
     * @param targets an ArrayList of {@link StringTarget}
     * @param landscape 'true' = landscape mode; 'false' = portrait mode
     * @param twoWindHolds the switch for showing two wind holds
     */
    public void sendStringTargets(String title, ArrayList<StringTarget> targets, boolean landscape, boolean twoWindHolds) {
        StringTargetTask task = new StringTargetTask(this, title, targets, landscape, twoWindHolds);
        // The listener is read now, so the task gets whatever mListener holds at this call.
        task.setListener(mListener);
        task.execute();
    }


    /**
     * 2. Draw the Targets on the screen
     *
     * @param title the report name
     * @param targets an ArrayList of {@link DoubleTarget}
     * @param landscape 'true' = landscape mode; 'false' = portrait mode
     * @param twoWindHolds the switch for showing two wind holds
     */
    public void sendDoubleTargets(String title, ArrayList<DoubleTarget> targets, boolean landscape, boolean twoWindHolds) {
        DoubleTargetTask task = new DoubleTargetTask(this, title, targets, landscape, twoWindHolds);
        task.setListener(mListener);
        task.execute();
    }


    /**
     * 3. Draw the Targets on the screen
     *
     * @param title the report name
     * @param strings an ArrayList of String
     * @param landscape 'true' = landscape mode; 'false' = portrait mode
     */
    public void sendStrings(String title, ArrayList<String> strings, boolean landscape) {
        StringTask task = new StringTask(this, title, strings, landscape);
        task.setListener(mListener);
        task.execute();
    }


    /**
     * nfc tag found
     *
     * @param intent the intent
     */
    public void setTarget(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        selectTarget(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID), tag);
        // Clears any error left by the previous session once a new tag is selected.
        mLastError = null;
    }


    /**
     * True when the selected tag is a card with the 300x200 display (product type 29) that the
     * target screens are drawn for.
     */
    public boolean isEdopeDisplay() {
        return mIdm != null && getProductType(mIdm) == 29;
    }


    /**
     * 4.1. Start the Execution for a list of StringTarget objects
     *
     * @param title the string to show as the title of the targets
     * @param targets the array list of StringTarget objects
     * @param landscape the switch for the device orientation
     * @param twoWindHolds the switch for the wind type
     */
    protected void startStringTargetSession(String title, ArrayList<StringTarget> targets, boolean landscape, boolean twoWindHolds) {
        // Reset first so getLastError reports only this session.
        mLastError = null;
        mTitle = title;
        mStringTargets = targets;
        isLandscape = landscape;
        this.twoWindHolds = twoWindHolds;

        // Begin communication
        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            // Returning here skips the finally block below, so close() is not called and release
            // polling does not start.
            return;
        }

        try {
            // first run
            waitForIdle();
            // Check the card code
            if(executeReadCode()) {
                waitForIdle();
                // Execute Function
                drawStringTargets();
            } else {
                // A code mismatch is reported only to the listener; mLastError stays null, so
                // release polling still starts.
                if (mListener != null)
                    mListener.onError("EDope Card not found");
            }
            // for product type 29 wait once more
            if (getProductType(mIdm) == 29) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }
            // Start Polling for release
            if (mLastError == null) startPollingForRelease();
        }
    }


    /**
     * 4.2. Start the Execution for a list of DoubleTarget objects
     *
     * @param title the string to show as the title of the targets
     * @param targets the array list of DoubleTarget objects
     * @param landscape the switch for the device orientation
     * @param twoWindHolds the switch for the wind type
     */
    protected void startDoubleTargetSession(String title, ArrayList<DoubleTarget> targets, boolean landscape, boolean twoWindHolds) {
        mLastError = null;
        mTitle = title;
        mDoubleTargets = targets;
        isLandscape = landscape;
        this.twoWindHolds = twoWindHolds;

        // Begin communication
        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            return;
        }

        try {
            // first run
            waitForIdle();
            // Check the card code
            if(executeReadCode()) {
                waitForIdle();
                // Execute Function
                drawDoubleTargets();
            } else {
                if (mListener != null)
                    mListener.onError("EDope Card not found");
            }
            // for product type 29 wait once more
            if (getProductType(mIdm) == 29) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }
            // Start Polling for release
            if (mLastError == null) startPollingForRelease();
        }
    }


    /**
     * 4.3 Start the Execution for a list of strings
     *
     * @param title the string to show as the title of the targets
     * @param lines the array list of string lines
     * @param landscape the switch for the device orientation
     *
     */
    protected void startStringSession(String title, ArrayList<String> lines, boolean landscape) {
        mLastError = null;
        mTitle = title;
        mStrings = lines;
        isLandscape = landscape;

        // Begin communication
        try {
            connect();
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
            return;
        }

        try {
            // first run
            waitForIdle();
            // Check the card code
            if(executeReadCode()) {
                waitForIdle();
                // Execute Function
                drawStrings();
            } else {
                if (mListener != null)
                    mListener.onError("EDope Card not found");
            }
            // for product type 29 wait once more
            if (getProductType(mIdm) == 29) {
                waitForIdle();
            }
        } catch (Exception e) {
            mLastError = e;
            Common.addLoge(e.toString());
        } finally {
            try {
                close();
            } catch (Exception e) {
                Common.addLoge(e.toString());
            }
            // Start Polling for release
            if (mLastError == null) startPollingForRelease();
        }
    }


    /**
     * Execute a reading for the code in agreement
     *
     * @return true if the card holds the expected code; false otherwise
     */
    private boolean executeReadCode() {
        try {
            // Get Data
            readUrl();
             // Any read failure counts as a mismatch; the exception is not stored in mLastError.
             if (mReadText.contentEquals(mCode)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Execute a function
     *
     */
    private void executeFunction() throws Exception {
        // Execute Function
        switch (mFunctionNo) {
            // mFunctionNo defaults to FN_DRAW_TARGETS; unmatched values fall through without
            // effect.
            case FN_SHOW_STATUS: {
                showStatus();
                break;
            }
            case FN_CHANGE_LAYOUT: {
                selectLayout(mLayoutNo);
                break;
            }
            case FN_READ_DATA: {
                readUrl();
                break;
            }
            case FN_WRITE_DATA: {
                saveUrl();
                break;
            }
            case FN_DRAW_TEXT: {
                drawText();
                break;
            }
            case FN_DRAW_CAMERA_IMAGE: {
                showImage(mCameraImage);
                break;
            }
            case FN_SAVE_LAYOUT: {
                saveLayout(mSaveNumber);
                break;
            }
            case FN_CLEAR_DISPLAY: {
                clearDisplay();
                break;
            }
            case FN_SHOW_STATUS27: {
                showStatusFor27();
                break;
            }
            case FN_SHOW_STATUS29: {
                showStatusFor29();
                break;
            }
            case FN_DRAW_TARGETS : {
                drawStrings();
                break;
            }
        }
    }


    /**
     * Execute the FN_SHOW_STATUS
     *
     */
    private void showStatus() throws Exception {
        // Create Painter
        DisplayPainter painter = new DisplayPainter();

        // Draw Product Name
        painter.putText("SMART-TAG", 0, 0, 24);
        // Each line's y is the previous y plus its font size: 0, 24, 48, 60, 72.
        painter.putText("[ST1020]", 0, 24, 12);

        // Draw Battery
        painter.putText("Battery: " + getBatteryStateText(mBattery), 0, 48, 12);

        // Draw Firmware Ver.
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 0, 60, 12);

        // Draw IDm
        painter.putText("ID: " + Common.makeHexText(mIdm), 0, 72, 12);

        // Transfer
        showImage(painter.getLocalDisplayImage());
    }


    /**
     * Execute the FN_SHOW_STATUS27
     *
     */
    private void showStatusFor27() throws Exception {
        // Create Painter
        DisplayPainter painter = new DisplayPainter(mContext, 2);

        // Draw Product Name
        painter.putText("SMART-TAG", 60, 40, 24);
        // Painter mode 2 is transferred as a 264x176 region in showStatusFor27.
        painter.putText("[ST1027]", 100, 64, 12);

        // Draw Battery
        painter.putText("Battery: " + getBatteryStateText(mBattery), 60, 88, 12);

        // Draw Firmware Ver.
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 60, 100, 12);

        // Draw IDm
        painter.putText("ID: " + Common.makeHexText(mIdm), 60, 112, 12);

        // Transfer
        showImage(painter.getLocalDisplayImage(), 0, 0, 264, 176, (byte) 0, (byte) 0);
    }


    /**
     * Execute the FN_SHOW_STATUS29
     *
     */
    private void showStatusFor29() throws Exception {
        // Create Painter
        DisplayPainter painter = new DisplayPainter(mContext, 3);

        // Draw Product Name
        painter.putText("SmartCard", 80, 40, 30);
        // Painter mode 3 is transferred as a 300x200 region, the same size the target screens use.
        painter.putText("[SC1029L]", 105, 70, 20);

        // Draw Firmware Ver.
        painter.putText(String.format("Firmware ver.: %02X", mVersion), 70, 100, 20);

        // Draw IDm
        painter.putText("ID: " + Common.makeHexText(mIdm), 20, 120, 20);

        // Transfer
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }


    /**
     * Draw the string targets
     *
     */
    private void drawStringTargets() throws Exception {

        DisplayPainter painter;
        int size;
        // Landscape uses painter mode 3 with size 27; portrait uses mode 4 with size 20. Every
        // variant transfers a 300x200 image.
        if (isLandscape) {
            painter = new DisplayPainter(mContext, 3);
            size = 27;
        } else {
            painter = new DisplayPainter(mContext, 4);
            size = 20;
        }

        // write a title on the first line and draw a line under it
        painter.putTextPortrait(mTitle, 6, 1, size);
        // The underline sits 4 pixels below the title size: y 31 in landscape, 24 in portrait,
        // from x 6 to 194.
        painter.putLine(6, size + 4, 194, size + 4, 2);

        // write the lines on the screen
        int y = 5;
        if (twoWindHolds) {
            for( StringTarget target : mStringTargets) {
                // %-5s is only a minimum width, so names of 6 or 7 characters push the later
                // columns right.
                String name = target.name.length() > 7 ? target.name.substring(0,7) : target.name;
                String windDir = target.windDir ? ">" : "<";
                // A drop shorter than 4 characters or a wind shorter than 3 gets one leading
                // space, so "12" becomes " 12" before padding.
                String s = String.format("%-5s %-4s %-1s%-3s %-3s", name, (target.drop.length() < 4 ? " " + target.drop : target.drop), windDir,
                        (target.wind1.length() < 3 ? " " + target.wind1 : target.wind1),
                        (target.wind2.length() < 3 ? " " + target.wind2 : target.wind2) );
                y = y + size;
                painter.putTextPortrait(s, 6, y, size);

            }
        } else {
            for( StringTarget target : mStringTargets) {
                String name = target.name.length() > 7 ? target.name.substring(0,7) : target.name;
                // Single-hold rows print the drop and wind strings as given, padded to 5 and 7
                // characters.
                String s = String.format("%-5s %-5s %-7s", name, target.drop, target.wind1);
                y = y + size;
                painter.putTextPortrait(s, 6, y, size);
            }
        }

        // Transfer
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }


    /**
     * Draw the double targets
     *
     */
    private void drawDoubleTargets() throws Exception {

        DisplayPainter painter;
        int size;
        if (isLandscape) {
            painter = new DisplayPainter(mContext, 3);
            size = 27;
        } else {
            painter = new DisplayPainter(mContext, 4);
            size = 20;
        }

        // write a title on the first line and draw a line under it
        painter.putTextPortrait(mTitle, 6, 1, size);
        painter.putLine(6, size + 4, 194, size + 4, 2);

        // write the lines on the screen
        int y = 5;
        if (twoWindHolds) {
            for( DoubleTarget target : mDoubleTargets) {
                DecimalFormat df2 = new DecimalFormat("00.0");
                DecimalFormat df1 = new DecimalFormat("0.0");
                // \G anchors each match at the end of the previous one, so only a run of leading
                // zeros becomes spaces: 5.3 gives "05.3" then " 5.3", and 0.4 gives "00.4" then "
                // .4". A negative value starts with '-', so nothing is replaced.
                String drop = df2.format(target.drop).replaceAll("\\G0", " ");
                // With "0.0", 0.5 gives " .5" and 12.3 stays "12.3".
                String w1 = df1.format(target.wind1).replaceAll("\\G0", " ");
                String w2 = df1.format(target.wind2).replaceAll("\\G0", " ");

                // change the target name with the wind's direction
                String name = target.name.length() > 5 ? target.name.substring(0,5) : target.name;
                String windDir = target.windDir ? ">" : "<";
                String s = String.format(
                        "%-5s %-4s %-1s%-3s %-3s",
                        name, drop, windDir, w1, w2
                );
                Log.i("EDopeDisplay", s);
                y = y + size;
                painter.putTextPortrait(s, 6, y, size);

            }
        } else {
            for( DoubleTarget target : mDoubleTargets) {
                // I create the two DecimalFormat objects
                // for the drop at least two integer digits, for the wind at least one
                DecimalFormat df2 = new DecimalFormat("00.0");
                DecimalFormat df1 = new DecimalFormat("0.0");
                // I create new Strings starting from the doubles
                // and replacing each leading zero with a space
                String drop = df2.format(target.drop).replaceAll("\\G0", " ");
                String w1 = df1.format(target.wind1).replaceAll("\\G0", " ");

                String name = target.name.length() > 7 ? target.name.substring(0,7) : target.name;

                String dropS = " ";
                // !(x >= 0) is true for negative values and also for NaN, so both get the marker.
                if(!(target.drop >= 0)) dropS = "^";
                String windS = ">";
                if(!(target.wind1 >= 0)) windS = "<";
                // Example: drop 5.3 and wind 0.5 give the columns " 5.3" and ">" followed by "
                // .5".
                String s = String.format(
                        "%-5s %s%-4s %s%-4s",
                        name,
                        dropS, drop,
                        windS, w1
                );
                Log.i("EDopeDisplay", s);
                y = y + size;
                painter.putTextPortrait(s, 6, y, size);

            }
        }

        // Transfer
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }


    /**
     * Execute the FN_DRAW_TARGETS
     *
     */
    private void drawStrings() throws Exception {

        DisplayPainter painter;
        int size;
        if (isLandscape) {
            painter = new DisplayPainter(mContext, 3);
            size = 27;
        } else {
            painter = new DisplayPainter(mContext, 4);
            size = 20;
        }

        // write a title on the first line and draw a line under it
        painter.putTextPortrait(mTitle, 6, 1, size);
        painter.putLine(6, size + 4, 194, size + 4, 2);

        // write the lines on the screen
        int y = 5;
        for( String line : mStrings) {
            // managing lines longer than 19 characters
            String s = line.length() > 19 ? line.substring(0,19) : line;
            y = y + size;
            painter.putTextPortrait(s, 6, y, size);
        }

        // Transfer
        showImage(painter.getLocalDisplayImage(), 0, 0, 300, 200, (byte) 0, (byte) 0);
    }


    /**
     * Execute the FN_DRAW_TEXT
     *
     */
    private void drawText() throws Exception {
        // Create Painter
        DisplayPainter painter = new DisplayPainter();

        // Build Lines
        String[] lines = mDrawText.split("\n");

        // Draw Lines
        for (int i = 0; i < lines.length; i++) {
            // Write Now
            painter.putText(lines[i], 0, (i * 22) + 1, 20);

            // Exit
            if (i == 3) break;
        }

        // Transfer
        showImage(painter.getLocalDisplayImage());
    }


    /**
     * Execute the FN_WRITE_DATA
     *
     */
    private void saveUrl() throws Exception {
        // The text is stored with a trailing newline, the terminator getUserText looks for when
        // reading it back.
        if(mWriteText == "") return;
        // Build Data
        byte[] data = (mWriteText + "\n").getBytes("ASCII");

        // Transfer
        writeUserData(0, data);
    }




    /**
     * Execute the FN_READ_DATA
     *
     */
    private void readUrl() throws Exception {
        // Transfer
        byte[] data = readUserData(0, 256);

        // Trim
        mReadText = getUserText(data);
    }


    /**
     * Get URL text from data array
     * 
     * @param data input data array
     * @return converted string
     */
    private String getUserText(byte[] data) {
        // Find Terminal
        int length = -1;
        // Only the first newline counts; later bytes are ignored.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == '\n') {
                length = i;
                break;
            }
        }
        // With no newline in the 256 bytes the result is empty, so a card that was never written
        // cannot match mCode.
        if (length == -1) return "";

        // Trim
        byte[] temp = new byte[length];
        // The terminator is excluded: "abc\n" gives length 3 and the text "abc". A newline at
        // index 0 also gives an empty string.
        System.arraycopy(data, 0, temp, 0, length);

        // Convert
        try {
            return new String(temp, "ASCII");
        } catch (Exception e) {
            Common.addLoge(e.toString());
            return "";
        }
    }





    /**
     * Find Battery State
     *
     * @param state read state
     * @return battery state text
     */
    private static String getBatteryStateText(int state) {
        // Only states 0 to 3 have names; any other value shows "---".
        switch (state) {
            case 0: {
                return "Fine";
            }
            case 1: {
                return "Normal";
            }
            case 2: {
                return "Low";
            }
            case 3: {
                return "Empty";
            }
            default: {
                return "---";
            }
        }
    }


    //===============================
    //  Accessors
    //===============================

    private int getFunctionNo() {
        return mFunctionNo;
    }

    private String getReadText() {
        return mReadText;
    }

    private void setCameraImage(Bitmap value) {
        mCameraImage = value;
    }

    private void setDrawText(String value) {
        mDrawText = value;
    }

    private void setFunctionNo(int value) {
        mFunctionNo = value;
    }

    private void setLayoutNo(int value) {
        mLayoutNo = value;
    }

    private void setSaveNo(int value) {
        mSaveNumber = value;
    }

    private void setWriteText(String value) {
        mWriteText = value;
    }

    /**
     * Null after a session means connect and drawing completed without an exception, even if the
     * card code did not match.
     */
    public Exception getLastError() {
        return mLastError;
    }
}
