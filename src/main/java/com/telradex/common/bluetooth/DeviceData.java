/*
 * Receives text messages from a Bluetooth LE device, rebuilds them from byte chunks and keeps the
 * latest device state in static fields that the whole app shares. handleRX gathers characters
 * until a carriage return and passes each complete line to parseRxData. parseRxData first offers
 * the line to registered handlers; otherwise it decodes the line by its leading type token, checks
 * the checksum where one is required, updates fields and Preferences, and sends broadcasts through
 * the registered context. A :GK key message can start ProvisioningTask, which fetches license data
 * and, when the online solver level differs from the device's, sends the key back to the device.
 */
package com.telradex.common.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.telradex.common.Globals;
import com.telradex.common.Preferences;
import com.telradex.common.model.ABSupportedDevice;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTMessageHandler;
import com.telradex.common.model.MetaDataCallback;
import com.telradex.common.model.MetaDataField;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * All state is static, so every instance and caller sees the same values; handleRX is the only
 * instance method.
 */
public class DeviceData extends BluetoothRX {

    /**
     * Key from the last :GK message; online_key below holds the one returned by provisioning.
     */
    public static long device_key;
    public static long online_key;
    /**
     * Server plan level (0, 2, 3 or 4) and the device's level from :GK or :SK; CheckLicense
     * compares the two.
     */
    public static int online_solver_level;
    public static int device_solver_level;
    public static int device_type;
    public static int range_mode;
    public static int device_mode;
    public static int range_units;
    public static int reticle_mode;
    public static int brightness;
    /**
     * parseRxData sets the two ints from :VR; it never sets device_fw_version.
     */
    public static int device_sw_version = 0;
    public static int device_ab_version = 0;
    public static String device_fw_version = "";
    public static int lrf_mode;
    public static int gun_option_replacement;


    /**
     * Placeholder until a :GI message supplies the real ID; it has the same text as
     * DEFAULT_DEVICE_ID and is tested for "---" before provisioning.
     */
    public static String deviceID = "---------";
    /**
     * Handlers are offered each message in list order; the first one whose type matches and whose
     * run returns true stops built-in handling.
     */
    public static List<BTMessageHandler> handlers = Collections.synchronizedList(new ArrayList<BTMessageHandler>());

    /**
     * Reset to 0 by :AK and :BS; nothing in this class increments it.
     */
    public static int no_ack_counter = 0;

    /**
     * These defaults stand until a :GS message replaces temp and pressure.
     */
    public static double temp = 59.0;
    public static double pressure = 29.92;
    public static double humidity = 50.0;
    public static double latitude = 40.0;
    public static double alt;

    public static double az = 0;
    /**
     * volatile, so a write on the receive path is visible to other threads that read the range;
     * set by :AB, :ST and :SL.
     */
    public static volatile double rng = 0;
    /**
     * Set from the first value of :AB or, on :SL, copied from scope_units.
     */
    public static int curHoldSetting;
    public static double el;
    public static double inc;
    /**
     * In both :AB and :GS, wd is the raw value divided by 30.
     */
    public static double wd;
    public static double wd1;
    public static double wd2;
    public static double ws1;
    public static double ws2;


    /**
     * Stays 1 until a :BS message sets it.
     */
    public static int scope_units = 1;
    public static int ou;
    public static double energy;
    public static double velocity;
    public static double lrf_windage;
    public static double lrf_elevation;
    public static double lrf_velocity;
    /**
     * Last laser result from :SL; clearSolution zeroes all of these except lrf_windage and
     * lrf_elevation.
     */
    public static double lrf_tof, lrf_reme, lrf_range;

    /**
     * device_ack_received is set by :AK and cleared by :NA; ack_received is set by :AK and :BS and
     * is never cleared here; nack_received is set by :NA.
     */
    public static boolean device_ack_received = false;
    public static boolean nack_received = false;
    public static boolean ack_received = false;


    /**
     * Keeps only letters, digits, CR and the listed punctuation, so bytes of 0x80 and above
     * (negative as a byte) are dropped. A ':' throws away any partial text and starts a new
     * message, and a CR parses what has been gathered. Example: the chunks ":ST,12" and then
     * "0,45\r" build ":ST,120,45" and parse it once, returning false for the first chunk and true
     * for the second.
     */
    @Override
    public boolean handleRX(byte[] rx) {


        // Stores the whole raw chunk before filtering, one char per byte via ISO-8859-1; each call
        // replaces the previous copy.
        BluetoothLeService.rxStringRawCommunicationQueue =  new String(rx, StandardCharsets.ISO_8859_1);
        boolean parsed = false;
        for (byte data : rx) {
            if (Character.isAlphabetic(data) || Character.isDigit(data) ||
                    data == '\r' || data == ':' || data == '+' || data == '-' || data == ' ' || data == ',' || data == '.') {
                if (data == (byte) (':'))
                    BluetoothLeService.rxString = ":";
                else if (data == 13) {
                    // parse the data
                    parseRxData(BluetoothLeService.rxString);
                    // Bytes after the CR in this chunk start the next message. The CR itself is
                    // never added to rxString.
                    BluetoothLeService.rxString = "";
                    parsed = true;
                } else
                    BluetoothLeService.rxString += String.format("%c", data);
            }
        }
        // Any text after the last CR stays in rxString for the next chunk.
        return parsed;
    }


    /**
     * The line still carries its leading ':' and has no CR, so the type token looks like ":AK". A
     * failed checksum, or a missing or non-numeric field caught by the outer try, returns before
     * the final RX broadcast. Lines consumed by a handler, unknown types and successful parses all
     * get that broadcast.
     */
    public static void parseRxData(String rxData) {

        Log.d("BLE", "RX: " + rxData);
        // Commas and spaces both separate fields, and a run of them counts as one separator, so
        // empty fields vanish and later fields shift left.
        StringTokenizer strbf = new StringTokenizer(rxData, ", ");
        // An empty line, such as a lone CR, yields no token and is ignored.
        if (!strbf.hasMoreTokens())
            return;
        String messageType = strbf.nextToken();
        boolean handledByUI = false;

        if (handlers.size() > 0) {
            // A handler is asked only if its type equals the token exactly; a matching handler
            // that returns false lets the search go on, and if none accepts, built-in parsing
            // runs.
            for (BTMessageHandler h : handlers) {
                if (h.type.equals(messageType)) {
                    handledByUI = h.run(rxData);
                    if (handledByUI) {
                        break;
                    }
                }
            }
        }

        // Catches missing tokens and unparseable numbers from every branch below, except those
        // that have their own catch.
        try {
        if (!handledByUI) { // built-in handling when no registered handler consumed the message
            // :AB layout after the type: hold setting, el, wd1, wd2, rng, ws1, ws2, raw wd,
            // energy, velocity, inc, two skipped fields, then a second inc that replaces the
            // first. A short line stops at the first missing token with the earlier fields already
            // updated, because the inner catch swallows the error.
            if (messageType.equals(":AB")) {

                // A bad checksum drops the message entirely, including the RX broadcast.
                if (!verifyChecksum(rxData))
                    return;

                try {
                    curHoldSetting = Integer.parseInt(strbf.nextToken());
                    el = Double.parseDouble(strbf.nextToken());
                    wd1 = Double.parseDouble(strbf.nextToken());
                    wd2 = Double.parseDouble(strbf.nextToken());
                    rng = Double.parseDouble(strbf.nextToken());
                    ws1 = Double.parseDouble(strbf.nextToken());
                    ws2 = Double.parseDouble(strbf.nextToken());
                    wd = Double.parseDouble(strbf.nextToken()) / 30;
                    energy = Double.parseDouble(strbf.nextToken());
                    velocity = Double.parseDouble(strbf.nextToken());
                    inc = Double.parseDouble(strbf.nextToken());
                    strbf.nextToken();
                    strbf.nextToken();

                    inc = Double.parseDouble(strbf.nextToken());
                } catch (Exception ignored) {
                }
            }

            if (messageType.equals(":AI")) {

                inc = Double.parseDouble(strbf.nextToken());

            }
            else if (messageType.equals(":ST")) {
                // :ST carries range and then azimuth, with no checksum check.
                rng = Double.parseDouble(strbf.nextToken());
                az = Double.parseDouble(strbf.nextToken());
            } else if (messageType.equals(":AK")) {
                // An ack resets the missed-ack count and raises both ack flags.
                no_ack_counter = 0;
                ack_received = true;
                device_ack_received = true;
            } else if (messageType.equals(":RA")) {
                // Disconnects through the service's static instance.
                BluetoothLeService.mBluetoothLeService.disconnect();
            } else if (messageType.equals(":NA")) {
                // :NA clears only device_ack_received; ack_received keeps its last value.
                device_ack_received = false;
                nack_received = true;
            } else if (messageType.equals(":BS")) {

                if (!verifyChecksum(rxData))
                    return;

                // Nine integers in the order numbered on the right. A short or non-numeric field
                // aborts through the outer catch, after the earlier fields are already set, and
                // leaves btConnected and the flags below unchanged.
                device_type = Integer.parseInt(strbf.nextToken());  //1
                range_mode = Integer.parseInt(strbf.nextToken());  //2
                device_mode = Integer.parseInt(strbf.nextToken());  //3
                range_units = Integer.parseInt(strbf.nextToken());  //4
                scope_units = Integer.parseInt(strbf.nextToken());  //5
                reticle_mode = Integer.parseInt(strbf.nextToken());  //6
                brightness = Integer.parseInt(strbf.nextToken());  //7
                lrf_mode = Integer.parseInt(strbf.nextToken());  //8
                gun_option_replacement = Integer.parseInt(strbf.nextToken());  //9
                // Runs only once all nine values parse: the link is marked up, the ack state is
                // reset, the UI refresh flags are raised, and Preferences.range_units mirrors the
                // device setting.
                BluetoothLeService.rx_lrf_data_dump = true;
                Preferences.range_units = range_units;
                BluetoothLeService.btConnected = true;
                ack_received = true;
                no_ack_counter = 0;
                Globals.settings_refresh_needed = true;
                Globals.refresh_reticle = true;


            } else if (messageType.equals(":SL")) {

                if (!verifyChecksum(rxData))
                    return;

                // :SL fills both the live values (rng, el, wd1) and the lrf_ copies. The first
                // seven fields are required; the skipped field, inc and az at the end are optional
                // and may be only partly set if the line ends early.
                lrf_range = rng = Double.parseDouble(strbf.nextToken());
                ou = Integer.parseInt(strbf.nextToken());
                // The hold setting follows the scope units from the last :BS, which is 1 before
                // any :BS arrives.
                curHoldSetting = scope_units;
                lrf_elevation = el = Double.parseDouble(strbf.nextToken());
                lrf_windage = wd1 = Double.parseDouble(strbf.nextToken());
                lrf_tof = Double.parseDouble(strbf.nextToken());
                lrf_reme = Double.parseDouble(strbf.nextToken());
                lrf_velocity = Double.parseDouble(strbf.nextToken());
                try {
                    strbf.nextToken();
                    inc = Double.parseDouble(strbf.nextToken());
                    az = Double.parseDouble(strbf.nextToken());
                } catch (Exception ignored) {

                }

                Globals.refresh_reticle = true;

            } else if (messageType.equals(":GS")) {

                if (!verifyChecksum(rxData))
                    return;
                // :GS holds temp and pressure, two skipped fields, az, ws1 and a raw wd divided by
                // 30; the sensor broadcast goes out before the general RX broadcast.
                temp = Double.parseDouble(strbf.nextToken());
                pressure = Double.parseDouble(strbf.nextToken());

                strbf.nextToken();
                strbf.nextToken();

                az = Double.parseDouble(strbf.nextToken());
                ws1 = Double.parseDouble(strbf.nextToken());
                wd = Double.parseDouble(strbf.nextToken()) / 30;
                if (activeContext != null) {
                    Intent i = new Intent();
                    i.setAction("com.ab.broadcast.SENSOR_UPDATED");
                    activeContext.sendBroadcast(i);
                }

            } else if (messageType.equals(":GK")) {

                if (!verifyChecksum(rxData))
                    return;

                try {
                    // :GK holds the key and the solver level. Any failure in this block is logged,
                    // and the refresh flag and the RX broadcast still follow.
                    String key_str = strbf.nextToken();
                    device_key = Long.parseLong(key_str);
                    device_solver_level = Integer.parseInt(strbf.nextToken());
                    // This date uses the default locale, unlike the Locale.US format in
                    // CheckLicense.
                    Preferences.last_login = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

                    // A stored level of 0 counts as not yet known, so the first key never flags a
                    // change. Example: stored 2 and device 3 sets solver_changed and broadcasts;
                    // stored 0 and device 3 only stores 3.
                    if (Preferences.solver_level != 0 && Preferences.solver_level != device_solver_level) {
                        Preferences.solver_changed = true;
                        if (activeContext != null) {
                            Intent i = new Intent();
                            i.setAction("com.ab.broadcast.SOLVER_CHANGED");
                            DeviceData.activeContext.sendBroadcast(i);
                        }
                    }

                    Preferences.solver_level = device_solver_level;
                    Preferences.instance.saveSettings();

                    // Provisioning starts unless deviceID contains both "---" and the saved
                    // Preferences.deviceID; AsyncTask runs CheckLicense on a background thread.
                    if (!deviceID.contains("---") || !deviceID.contains(Preferences.deviceID)) {
                        new ProvisioningTask().execute("");
                    }

                } catch (Exception e) {
                    Log.d(":GK", e.getLocalizedMessage());
                }

                Globals.refresh_reticle = true;

            } else if (messageType.equals(":SK")) {
                // :SK sets the level as :GK does, but with no checksum, no date update, no
                // broadcast and no provisioning.
                device_solver_level = Integer.parseInt(strbf.nextToken());
                if (Preferences.solver_level != 0 && Preferences.solver_level != device_solver_level) {
                    Preferences.solver_changed = true;
                }
                Preferences.solver_level = device_solver_level;
                Preferences.instance.saveSettings();
                Globals.refresh_reticle = true;

            } else if (messageType.equals(":GI")) {
                // The saved ID is the key that :VR later uses for metadata.
                deviceID = strbf.nextToken();
                Preferences.deviceID = deviceID;
                Preferences.instance.saveSettings();

            } else if (messageType.equals(":VR")) {
                // Versions are pushed as metadata under the current deviceID when MetaDataManager
                // exists, and the firmware-version broadcast follows; the save callback only logs.
                device_sw_version = Integer.parseInt(strbf.nextToken());
                device_ab_version = Integer.parseInt(strbf.nextToken());

                if (MetaDataManager.instance != null) {

                    MetaDataField[] metaData = new MetaDataField[]{
                            new MetaDataField("SW_VERSION", String.valueOf(device_sw_version)),
                            new MetaDataField("AB_VERSION", String.valueOf(device_ab_version)),
                    };

                    MetaDataManager.instance.setMetadata(deviceID, metaData, new MetaDataCallback() {
                        @Override
                        public void onComplete(MetaDataField[] metaData) {
                            Log.i("MetaData", "Saved");
                        }
                    });

                }



                if (activeContext != null) {
                    Intent i = new Intent();
                    i.setAction("com.ab.broadcast.ACTION_GET_FIRMWAREVERSION");
                    activeContext.sendBroadcast(i);
                }
            } else if (messageType.equals(":A+")) {
                // Queues a :DD event with the service; when it runs, it calls sendDataDump.
                BluetoothLeService.sendMessage(new BTEvent(":DD") {
                    @Override
                    public void run() {
                        BluetoothLeService.mBluetoothLeService.sendDataDump();
                    }
                });
            }
        }
        } catch (NoSuchElementException | NumberFormatException e) {
            Log.v("RxData", "Malformed message");
            return;
        }

        // Carries the type token and the full line to any listener.
        if (activeContext != null) {
            Log.i("DeviceData", "ACTION_RX");
            Intent i = new Intent();
            i.setAction("com.ab.broadcast.RX");
            i.putExtra("messageType", messageType);
            i.putExtra("message", rxData);
            activeContext.sendBroadcast(i);
        }
    }


    // XOR of all characters before the checksum field, mixed with 0xA6, compared as two hex digits
    public static boolean verifyChecksum(String msgBrut) {

        // Expects the checksum as the last two characters with one separator before them, all
        // three left out of the XOR, and the hex must be uppercase. Example: if the leading
        // characters XOR to 0x10, then 0x10 ^ 0xA6 = 0xB6 and the line must end in "B6". Lines of
        // 2 or 3 characters skip the loop, so only the mix value is compared.
        if (msgBrut == null || msgBrut.length() < 2)
            return false;

        int computedChecksum = 0;
        // For ASCII input the XOR stays below 0x80, so after the mix it always formats as two hex
        // digits.
        for (int chIdx = 0; chIdx < msgBrut.length() - 3; chIdx++)
            computedChecksum ^= msgBrut.charAt(chIdx);

        computedChecksum ^= 0xa6;
        String actualChecksum = String.format("%02X\r", computedChecksum);

        // The CR appended by the format means the two trailing characters can only match the two
        // hex digits, since a line from handleRX never contains a CR.
        if (actualChecksum.contains(String.format("%c%c", msgBrut.charAt(msgBrut.length() - 2), msgBrut.charAt(msgBrut.length() - 1))))
            return true;

        Log.v("RxData", "Checksum error");
        return false;
    }

    /**
     * Clears only if the caller's context is the one registered, so a component that releases late
     * can't remove a context that another component has set since.
     */
    public static void ReleaseContext(Context context) {
        if (activeContext == context) {
            activeContext = null;
        }
    }

    /**
     * Only one context is held; a later call replaces it, and broadcasts go out only while one is
     * set.
     */
    public static void SetContext(Context context) {
        activeContext = context;

    }

    /**
     * Zeroes the range, angles and laser solution only; wind speeds, wd, wd2, energy, velocity,
     * lrf_windage, lrf_elevation and the environment values keep their values.
     */
    public static void clearSolution() {
        wd1 = 0;

        el = 0.0;
        lrf_velocity = 0;
        lrf_reme = 0;
        lrf_tof = 0;
        lrf_range = 0;
        rng = 0;
        az = 0;
        inc = 0;

    }

    /**
     * Looks up device_type from the last :BS (0 before any :BS) among the registered devices;
     * returns null if no device has that id.
     */
    public static ABSupportedDevice GetDevice() {

        return DeviceService.getDeviceByType(device_type);

    }


    /**
     * Held statically, so the context outlives its component unless ReleaseContext is called.
     */
    private static Context activeContext;

    public static final String DEFAULT_DEVICE_ID = "---------";



    /**
     * The result of doInBackground is never read; all the work and its side effects happen in
     * CheckLicense, which can also be called directly.
     */
    public static class ProvisioningTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            return CheckLicense();
        }

        /**
         * Splits the response on commas, CR and LF: the first token is the numeric key and the
         * second is the plan text. The first plan keyword found, checked in a fixed order, sets
         * level 2, 3 or 4; no keyword sets 0. Always returns an empty string. A null response
         * changes nothing, and parse errors are printed with any earlier assignments left in
         * place.
         */
        public static String CheckLicense()
        {
            ProvisioningHttpClient phttpClient = new ProvisioningHttpClient();
            String result = phttpClient.getProvisioningData();

            if(result != null)
            {
                try
                {
                    Log.d("PROVISIONING","----> SERVER RESPONDED");
                    StringTokenizer strbf = new StringTokenizer(result, ",\r\n");
                    online_key = Long.parseLong(strbf.nextToken());

                    String plan = strbf.nextToken();
                    if (plan.contains("Ultra")) {
                        online_solver_level = 2;
                    }
                    else if (plan.contains("Sports")) {
                        online_solver_level = 3;
                    }
                    else if (plan.contains("Elite")) {
                        online_solver_level = 4;
                    }
                    else {
                        online_solver_level = 0;
                    }

                    Preferences.last_login = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
                    Preferences.date_expired = false;

                    // Example: the plan maps to 3 while the device reported 2, so the key goes to
                    // the device, the ID is requested again, preferences take 3 and SOLVER_CHANGED
                    // is broadcast. Equal levels only save the date.
                    if (online_solver_level != device_solver_level) {
                        BluetoothLeService.mBluetoothLeService.sendLicenseKey(online_key);
                        BluetoothLeService.mBluetoothLeService.getDeviceID();


                        Preferences.solver_changed = true;
                        Preferences.solver_level = online_solver_level;
                        if (Preferences.instance != null) {
                            Preferences.instance.saveSettings();
                        }

                        if (activeContext != null) {
                            Intent i = new Intent();
                            i.setAction("com.ab.broadcast.SOLVER_CHANGED");
                            activeContext.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        if (Preferences.instance != null) {
                            Preferences.instance.saveSettings();
                        }
                    }

                }

                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }


            return "";
        }




    }
}
