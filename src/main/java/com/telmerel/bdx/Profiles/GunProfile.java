/*
 * Holds one ballistic profile in public fields and converts it to and from two formats: a
 * positional JSON array (ProfileToJson and JSONToProfile) and a set of colon-prefixed commands
 * (:AN, :AP, :AC, :AM, :AV, :AS). For QR codes, toQrCodeString joins the commands with "%",
 * hex-encodes their UTF-8 bytes and XORs that hex with the private key and then the password.
 * fromQrCode undoes the two XORs, splits the text back into commands and sends each through
 * mapCommandData to the matching save parser. The build methods for single commands are public,
 * and ProfileTransfer reuses them.
 */
package com.telmerel.bdx.Profiles;

import com.telmerel.bdx.BulletLibrary.Bullet;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class GunProfile {
    private static final String TAG = "GunProfile";
    public static final int GUN = 0;
    public static final int CROSSBOW = 1;
    public static final int KILO_FALSE = 0;
    public static final int KILO_TRUE = 1;

    /**
     * Array lengths that the constructor allocates with and that both JSON methods and the command
     * builders loop over, so the stored layout depends on them.
     */
    public static int DSFS = 6;
    public static int MVTEMPS = 6;
    public static int DCPTS = 32;
    public static int DC_G7 = 1;

    public int storageIndex = 0;
    public int proType = GUN;
    /**
     * Stored as ints; the is methods below treat only the value 1 as true.
     */
    public int valid = 0, checked = 0, shouldSync = 0, validElite = 0;
    public int ammoId = 1506;
    public double bd = 0.308;
    public double bl = 1.240;
    public double bw = 175.0;
    public double bt = 11.25;
    public int sd = 1;
    public int dc = DC_G7;
    public double bc = 0.243;
    public double mv = 2600.0;
    /**
     * Default zero range is 100 as is when application_range_units is 1, otherwise 100 passed
     * through Convert.meters2yards.
     */
    public double zr = (Preferences.application_range_units==1)?100:Convert.meters2yards(100);
    public double shi = 1.75;
    public double[] vl, dsf;
    public double[][] mv_temp, DC;
    public int sUnits;
    public String pro, pro_ammo;
    public Date created;
    public double ssfV, ssfH;
    public int scope_units;
    public int echo_zero_x, echo_zero_y, echo_shape, echo_color;
    /**
     * Fixed XOR key held as a hex string and applied in both QR directions, between the hex
     * payload and the caller's password.
     */
    private final String privateKey = "4b6d9732";
    public double zh, zo;

    /**
     * Fills every array so that a new profile serializes without nulls: dsf all 1.0, vl and
     * mv_temp all 0, and a linear placeholder curve in DC.
     */
    public GunProfile() {
        DC = new double[DCPTS][2];
        dsf = new double[DSFS];
        vl = new double[DSFS];
        mv_temp = new double[2][MVTEMPS];
        sUnits = 2;
        pro = "PROFILE NAME";
        pro_ammo = "";
        ssfV = 1.0; ssfH = 1.0;
        scope_units = 2; //MOA

        echo_zero_x = echo_zero_y = echo_shape = echo_color = 0;

        for (int i=0; i<DSFS; i++) { dsf[i] = 1.0; vl[i] = 0.0; }
        // Both columns of each row get (i+1)/1000, so DC[0] is {0.001, 0.001} and DC[31] is
        // {0.032, 0.032}.
        for (int i=0; i<DCPTS; i++) { DC[i][0] = DC[i][1] = (i+1)/1000.0; }
        for (int i=0; i<2; i++) { for (int j=0; j<MVTEMPS; j++) mv_temp[i][j] = 0.; }

        created = Calendar.getInstance().getTime();
    }

    public boolean hasMVTT() {
        // True once the first entry of row 1 of the table is non-zero; the all-zero default counts
        // as no table.
        return mv_temp[1][0] != 0;
    }

    public boolean isSync() {
        return shouldSync == 1;
    }

    public void toggleSync() {
        // Any value other than 1, including unexpected ones, flips to 1.
        shouldSync = (shouldSync == 1) ? 0 : 1;
    }

    public void sync() {
        // The flag is set before saving so that the saved copy carries it.
        this.shouldSync = 1;
        Profiles.saveProfile(this, false);
    }

    // Put profile into JSON string
    public String ProfileToJson() {
        JSONArray jarray = new JSONArray();
        // Parsing is positional, so the order of these puts must match the order of the gets in
        // JSONToProfile exactly; a complete array holds 117 entries.
        int i=0;
        try {
            jarray.put(i++, proType);
            jarray.put(i++, valid);
            jarray.put(i++, checked);
            jarray.put(i++, bd);
            jarray.put(i++, bl);
            jarray.put(i++, bw);
            jarray.put(i++, bt);
            jarray.put(i++, sd);
            jarray.put(i++, dc);
            jarray.put(i++, bc);
            jarray.put(i++, mv);
            jarray.put(i++, zr);
            jarray.put(i++, shi);
            jarray.put(i++, zo);
            jarray.put(i++, zh);
            for (int k1=0; k1<DCPTS; k1++) {
                for (int k2=0; k2<2; k2++) {
                    jarray.put(i++, DC[k1][k2]);
                }
            }
            for (int i1=0; i1<DSFS; i1++)
                jarray.put(i++, dsf[i1]);
            for (int i1=0; i1<DSFS; i1++)
                jarray.put(i++, vl[i1]);
            for (int i1=0; i1<2; i1++) {
                for (int j1 = 0; j1 < MVTEMPS; j1++) {
                    jarray.put(i++, mv_temp[i1][j1]);
                }
            }
            jarray.put(i++, sUnits);
            jarray.put(i++, pro);
            jarray.put(i++, pro_ammo);
            jarray.put(i++, ammoId);
            jarray.put(i++, ssfV);
            jarray.put(i++, ssfH);
            jarray.put(i++, shouldSync);
            jarray.put(i++, validElite);
            // A null date is replaced, on the field too, by the earliest possible Date, which is
            // also what JSONToProfile stores when the date cannot be parsed.
            if (created==null)
                created = new Date(Long.MIN_VALUE);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            // UTC on both sides keeps the timestamp stable across device time zones.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            jarray.put(i++, df.format(created));
            jarray.put(i++, scope_units);
            jarray.put(i++, echo_zero_x);
            jarray.put(i++, echo_zero_y);
            jarray.put(i++, echo_shape);
            jarray.put(i++, echo_color);
        } catch (JSONException je) { Log.e(TAG, je); return ""; }
        return jarray.toString();
    }

    // Translate JSON into GunProfile
    public void JSONToProfile(String profile_string) {
        // A null string leaves every field unchanged.
        if (profile_string==null)
            return;

        try {
            int i=0;
            JSONArray prf = new JSONArray(profile_string);
            // Arrays with fewer than 105 entries are read as GUN profiles starting with valid at
            // index 0; longer ones start with proType.
            if (prf.length()<105) { // shorter arrays have no leading profile type
                proType = GUN;
            } else {
                proType = prf.getInt(i++);
            }
            valid = prf.getInt(i++);
            checked = prf.getInt(i++);
            bd = prf.getDouble(i++);
            bl = prf.getDouble(i++);
            bw = prf.getDouble(i++);
            bt = prf.getDouble(i++);
            sd = prf.getInt(i++);
            dc = prf.getInt(i++);
            bc = prf.getDouble(i++);
            mv = prf.getDouble(i++);
            zr = prf.getDouble(i++);
            shi = prf.getDouble(i++);
            zo = prf.getDouble(i++);
            zh = prf.getDouble(i++);
            for (int k1=0; k1<DCPTS; k1++) {
                for (int k2=0; k2<2; k2++) {
                    DC[k1][k2] = prf.getDouble(i++);
                }
            }
            for (int i1=0; i1<DSFS; i1++)
                dsf[i1] = prf.getDouble(i++);
            for (int i1=0; i1<DSFS; i1++)
                vl[i1] = prf.getDouble(i++);
            for (int i1=0; i1<2; i1++) {
                for (int j1 = 0; j1 < MVTEMPS; j1++) {
                    mv_temp[i1][j1] = prf.getDouble(i++);
                }
            }
            sUnits = prf.getInt(i++);
            pro = prf.getString(i++);
            // Ammo defaults to Custom (-1) and is replaced below only by crossbow values, stored
            // values or a library match.
            setCustomAmmo();
            if (proType==CROSSBOW) {
                pro_ammo = "Crossbow";
                ammoId = -10;
                // Crossbows ignore the two stored ammo entries but skip past them so that ssfV is
                // still read from the right index.
                i += 2;
            } else {
                // Stored ammo name and id are used when entries remain after the profile name;
                // otherwise the bullet library is searched.
                if (prf.length() > i) {
                    pro_ammo = prf.getString(i++);
                    ammoId = prf.getInt(i++);
                } else {
                    for (Bullet bullet : BulletLibrary.getInstance().getListBullets()) {
                        // Matches on diameter and length rounded to 3 places and weight rounded to
                        // 1 place by Convert.roundDouble; the first match wins, and no match
                        // leaves the Custom default.
                        if (Convert.roundDouble(bullet.bd,3) == Convert.roundDouble(bd,3) &&
                                Convert.roundDouble(bullet.bl,3) == Convert.roundDouble(bl,3) &&
                                Convert.roundDouble(bullet.bw,1) == Convert.roundDouble(bw,1)) {
                            ammoId = bullet.id;
                            pro_ammo = String.format("%s %s", bullet.brand, bullet.model);
                            break;
                        }
                    }
                    // Skips the two ammo positions so the later fields keep their indices.
                    i += 2;
                }
            }
            // A missing entry from here to validElite throws JSONException into the outer catch,
            // so the fields read before it keep their new values and the rest keep their old ones.
            ssfV = prf.getDouble(i++);
            ssfH = prf.getDouble(i++);
            shouldSync = prf.getInt(i++);
            validElite = prf.getInt(i++);
            // Each trailing group has its own try, so a shorter array still loads, with defaults
            // for the absent values.
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                created = df.parse(prf.getString(i++));
            } catch (Exception ex) { created = new Date(Long.MIN_VALUE); }
            try { scope_units = prf.getInt(i++); }
            catch (Exception ex) { scope_units = 2; }
            // If any of the four echo values is missing or malformed, all four are reset to 0
            // together.
            try {
                echo_zero_x = prf.getInt(i++);
                echo_zero_y = prf.getInt(i++);
                echo_shape = prf.getInt(i++);
                echo_color = prf.getInt(i);
            } catch (Exception ex) { echo_zero_x = 0; echo_zero_y = 0; echo_shape = 0; echo_color = 0; }
        } catch (JSONException e1) { Log.e(TAG, e1); }
    }

    // Compares the profile name, ballistic values and muzzle velocity/temperature table
    @Override
    public boolean equals(Object obj)
    {
        // Only the name, the scalar ballistic and scope fields and the mv_temp table take part;
        // DC, dsf, vl, ammo, flags, the date and the echo fields are ignored.
        boolean equal = false;
        if (obj instanceof GunProfile) {
            GunProfile profile = (GunProfile) obj;
            equal = java.util.Objects.equals(this.pro, profile.pro) &&
                    this.bd == profile.bd &&
                    this.bl == profile.bl &&
                    this.bw == profile.bw &&
                    this.bt == profile.bt &&
                    this.sd == profile.sd &&
                    this.dc == profile.dc &&
                    this.bc == profile.bc &&
                    this.mv == profile.mv &&
                    this.zr == profile.zr &&
                    this.shi == profile.shi &&
                    this.zo == profile.zo &&
                    this.zh == profile.zh &&
                    this.ssfV == profile.ssfV &&
                    this.ssfH == profile.ssfH &&
                    this.scope_units == profile.scope_units;
            // Indexes 0 to 5 are literal, so this covers the whole row only while MVTEMPS is 6.
            equal = equal &&
                    this.mv_temp[0][0] == profile.mv_temp[0][0] &&
                    this.mv_temp[0][1] == profile.mv_temp[0][1] &&
                    this.mv_temp[0][2] == profile.mv_temp[0][2] &&
                    this.mv_temp[0][3] == profile.mv_temp[0][3] &&
                    this.mv_temp[0][4] == profile.mv_temp[0][4] &&
                    this.mv_temp[0][5] == profile.mv_temp[0][5];
            equal = equal &&
                    this.mv_temp[1][0] == profile.mv_temp[1][0] &&
                    this.mv_temp[1][1] == profile.mv_temp[1][1] &&
                    this.mv_temp[1][2] == profile.mv_temp[1][2] &&
                    this.mv_temp[1][3] == profile.mv_temp[1][3] &&
                    this.mv_temp[1][4] == profile.mv_temp[1][4] &&
                    this.mv_temp[1][5] == profile.mv_temp[1][5];
        }

        return equal;
    }

    // Decrypt a hex QR code string with the given key and the private key,
    // then apply the profile commands it contains
    public void fromQrCode(String qrCode, String password) {
        // XOR is its own inverse, so undoing the password and then the private key reverses the
        // two steps of toQrCodeString.
        String keystring = generateStringFromKey(qrCode, password);
        String decryptstring = generateStringFromKey(keystring, privateKey);
        byte[] decryptedBytes = hexStringToByteArray(decryptstring);

        String qrDecrypted = new String(decryptedBytes, StandardCharsets.UTF_8);
        // Splits only on a "%" followed by ":", the start of the next command, so a "%" inside the
        // profile name that is not followed by ":" stays in the name.
        String[] qrSplit = qrDecrypted.split("%(?=:)");

        for (String s : qrSplit)
            mapCommandData(s);
    }

    // Turn the profile into a "%" separated command string and encrypt it into a hex string
    public String toQrCodeString(String password) {
        //compile profile into a big string
        String profileCommand = ":AN," + pro + "%";
        // Every command ends in "%", including the :AS terminator, so the last piece after
        // splitting is ":AS%".
        profileCommand += buildProfileCommand() + "%";
        profileCommand += buildCustomCurveDragCommand() + "%";
        profileCommand += buildCustomCurveMachCommand() + "%";
        profileCommand += buildMuzzleVelocityTempTableCommand() + "%";
        profileCommand += ":AS%";
        //convert it to a hex string
        String hexString = toHex(profileCommand);

        // Both keys are hex-decoded by generateStringFromKey, so the password has to be a hex
        // string too.
        String keystring = generateStringFromKey(hexString,privateKey);
        String qrcode = generateStringFromKey(keystring,password);

        //encrypted by xoring it with the private key and then the key you pass in
        return qrcode;
    }

    //:AN profile name
    //:AP profile data command
    //:AC custom curve drag points
    //:AM custom curve mach points
    //:AV muzzle velocity/temperature table
    //:AS Termination command

    private void saveProfileCommand(String[] csv) {
        // csv[0] is the ":AP" tag; the fields follow in the order buildProfileCommand writes them.
        int index = 1;
        bc = Double.parseDouble(csv[index]);
        index++;
        dc = Integer.parseInt(csv[index]);
        index++;
        // Weight, velocity and range are parsed as integers because buildProfileCommand writes
        // them with no decimals, such as "00175".
        bw = Integer.parseInt(csv[index]);
        index++;
        bd = Double.parseDouble(csv[index]);
        index++;
        bl = Double.parseDouble(csv[index]);
        index++;
        mv = Integer.parseInt(csv[index]);
        index++;
        zr = Integer.parseInt(csv[index]);
        index++;
        shi = Double.parseDouble(csv[index]);
        index++;
        bt = Double.parseDouble(csv[index]);
        index++;
        // vl and dsf are interleaved in pairs, one pair for each of the 6 entries.
        for (int k=0; k<6; k++) {
            vl[k] = Double.parseDouble(csv[index]);
            dsf[k] = Double.parseDouble(csv[index + 1]);
            index += 2;
        }
        // scope_units is written six times; the first copy is read and the index then jumps past
        // all six.
        scope_units = Integer.parseInt(csv[index]);
        index += 6;
        // zh is written negated, so negating it again restores the stored sign.
        zh = -Double.parseDouble(csv[index]);
        index++;
        zo = Double.parseDouble(csv[index]);
        index++;
        ssfV = Double.parseDouble(csv[index]);
        index++;
        ssfH = Double.parseDouble(csv[index]);
        index++;
        // proType is the last field.
        proType = Integer.parseInt(csv[index]);
    }

    //AP,ballistics profile data command
    public String buildProfileCommand() {
        // Fields are comma-separated and fixed-width; Locale.US keeps the decimal point a dot so
        // Double.parseDouble can read the values back.
        String BC = getBallisticCoefficientString();
        String DRAGCURVE = getDragCurveString();
        String TWIST = getBulletTwistString();

        String profileCommand = ":AP," + BC;
        profileCommand = String.format("%s,%s", profileCommand, DRAGCURVE);
        // Zero-padded to five digits with no decimals: a weight of 175.0 becomes "00175" and an mv
        // of 2600.0 becomes "02600".
        profileCommand += String.format(Locale.US, ",%05.0f", bw);
        profileCommand += String.format(Locale.US, ",%1.3f", bd);
        profileCommand += String.format(Locale.US, ",%1.3f", bl);
        profileCommand += String.format(Locale.US, ",%05.0f", mv);
        profileCommand += String.format(Locale.US, ",%05.0f", zr);
        profileCommand += String.format(Locale.US, ",%1.3f", shi);
        profileCommand += String.format(",%s", TWIST);
        StringBuilder dataString = new StringBuilder();
        for (int x = 0; x< DSFS; x++) {
            dataString.append(String.format(Locale.US, ",%05.3f", vl[x]));
            dataString.append(String.format(Locale.US, ",%05.3f", dsf[x]));
        }
        profileCommand += dataString.toString();

        dataString = new StringBuilder();
        for (int x = 0; x< 6; x++) {
            dataString.append(String.format(",%05d", scope_units));
        }
        profileCommand += dataString.toString();

        // zh is sent with its sign flipped, with a forced sign and one decimal: a zh of 1.5 gives
        // "-01.5".
        profileCommand += String.format(Locale.US, ",%+05.1f", -zh);
        profileCommand += String.format(Locale.US, ",%+05.1f", zo);
        profileCommand += String.format(Locale.US, ",%1.3f", ssfV);
        profileCommand += String.format(Locale.US, ",%1.3f", ssfH);
        profileCommand += String.format(",%d", proType);
        return profileCommand;
    }

    public String getBallisticCoefficientString() {
        // Only drag curves 0 and 1 carry the profile's bc; any other curve sends "1.000". For
        // example, dc 1 with bc 0.243 gives "0.243".
        double coefficient = 1;
        if (dc == 0 || dc == 1) //g1 or g7
            coefficient = bc;

        return String.format(Locale.US, "%1.3f", coefficient);
    }

    public String getDragCurveString() {
        // Five digits with leading zeros: a dc of 1 gives "00001".
        return String.format("%05d", dc);
    }

    public String getBulletTwistString() {
        // Negative twist gets a forced sign and one decimal (-11.25 gives "-11.3"); zero or
        // positive twist keeps two decimals (11.25 gives "11.25").
        if (bt < 0) {
            return String.format(Locale.US, "%+5.1f", bt);
        } else {
            return String.format(Locale.US, "%5.2f", bt);
        }
    }

    public boolean isGun() {
        return proType == GUN;
    }

    //AC drag points
    public String buildCustomCurveDragCommand() {
        // :AC carries column 1 of DC, and :AM carries column 0.
        StringBuilder dragCommand = new StringBuilder(":AC");
        for (int x=0; x<DCPTS; x++)
            dragCommand.append(String.format(Locale.US, ",%3.3f", DC[x][1]));
        return dragCommand.toString();
    }

    private void saveCustomCurveDragCommand(String[] dragCommand) {
        int index = 1;
        for (int x=0; x<DCPTS; x++) {
            DC[x][1] = Double.parseDouble(dragCommand[index]);
            index++;
        }
    }

    public String buildCustomCurveMachCommand() {
        StringBuilder machCommand = new StringBuilder(":AM");
        for (int x=0; x<DCPTS; x++)
            machCommand.append(String.format(Locale.US, ",%3.3f", DC[x][0]));
        return machCommand.toString();
    }

    private void saveCustomCurveMachCommand(String[] machCommand) {
        int index = 1;
        for (int x=0; x<DCPTS; x++) {
            DC[x][0] = Double.parseDouble(machCommand[index]);
            index++;
        }
    }

    public String buildMuzzleVelocityTempTableCommand() {
        StringBuilder velocityCommand = new StringBuilder();
        velocityCommand.append(":AV");
        // Row 0 of the table is written first, then row 1, both with no decimals, so an entry of
        // 2600.0 becomes "02600".
        for (double t : mv_temp[0])
            velocityCommand.append(String.format(Locale.US, ",%05.0f", t));

        for (double mv : mv_temp[1])
            velocityCommand.append(String.format(Locale.US, ",%05.0f", mv));

        return velocityCommand.toString();
    }

    private void saveMuzzleVelocityTempTableCommand(String[] velCommand) {
        int index = 1;
        for (int x=0; x<6; x++) {
            // Parsed as integers because the builder writes these entries with no decimals.
            mv_temp[0][x] = Integer.parseInt(velCommand[index]);
            index++;
        }

        for (int x=0; x<6; x++) {
            mv_temp[1][x] = Integer.parseInt(velCommand[index]);
            index++;
        }

    }

    /**
     * Two lowercase hex digits per UTF-8 byte: "A" becomes "41".
     */
    private String toHex(String arg) {
        String str ="";
        for (byte b : arg.getBytes(StandardCharsets.UTF_8)) {
            str += String.format("%02x", b & 0xff);
        }
        return str;
    }

    /**
     * Takes a hex message and a hex key and returns hex, XORing byte by byte with the key repeated
     * as needed.
     */
    private String generateStringFromKey(String message, String key) {
        byte[] mBytes, kBytes;
        String messageString;
        //repeat the key until it is at least as long as the message
        String keyString = "";
        // The key is appended whole until the key string is at least as long as the message, so it
        // may run past the end; only the first mBytes.length bytes are used.
        while (keyString.length() < message.length())
            keyString = keyString+key;
        //xor it
        mBytes = hexStringToByteArray(message);
        kBytes = hexStringToByteArray(keyString);

        messageString = "";
        for (int x=0; x<mBytes.length; x++) {
            byte msg = mBytes[x];
            byte key1 = kBytes[x];
            int p = msg ^ key1;
            // A negative byte sign-extends to eight hex digits, and dropping the leading "ffffff"
            // keeps the last two: -91 gives "ffffffa5", then "a5".
            String hex = Integer.toHexString((byte)p).replaceFirst("ffffff","");
            // Single digits are padded so every byte stays two characters: 5 becomes "05".
            hex = (hex.length()<2) ? "0"+hex : hex;
            messageString += hex;
        }

        return messageString;
    }

    private byte[] hexStringToByteArray(String str)
    {
        int len = str.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i+=2){
            // Reads two hex characters per byte, so the string must have an even length; an odd
            // one makes charAt(i+1) throw.
            data[i/2] = (byte)((Character.digit(str.charAt(i), 16)<<4)
                    +Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    private void mapCommandData(String command) {
        String[] csv = command.split(",");
        // Compares the lowercased tag, so ":an" and ":AN" are handled the same way; tags that
        // match none of these are ignored.
        if (csv[0].toLowerCase().contains("an")) {
            // The name is everything after the first comma, so commas inside the name are kept.
            pro = command.substring(command.indexOf(',') + 1);
        } else if (csv[0].toLowerCase().contains("ap")) {
            saveProfileCommand(csv);
        } else if (csv[0].toLowerCase().contains("av")) {
            saveMuzzleVelocityTempTableCommand(csv);
        } else if (csv[0].toLowerCase().contains("am")) {
            saveCustomCurveMachCommand(csv);
        } else if (csv[0].toLowerCase().contains("ac")) {
            saveCustomCurveDragCommand(csv);
        } else if (csv[0].toLowerCase().contains("as")) {
            //termination command, nothing to store
        }
    }

    private void setCustomAmmo() {
        // -1 and "Custom" mark ammo that has no library entry.
        ammoId = -1;
        pro_ammo ="Custom";
    }

    public boolean isCustomDrag() {
        // A dc of 10 is the custom curve; only then does ProfileTransfer send the :AC and :AM
        // points.
        return dc == 10;
    }

    public boolean isChecked() {
        return checked == 1;
    }

    public void setScopeMOA() {
        scope_units = 2;
    }

    public void setScopeMILS() {
        // KILO_TRUE is 1 and the MOA setting is 2, so isScopeMILS is true only for 1.
        scope_units = KILO_TRUE;
    }

    public boolean isScopeMILS() {
        return scope_units == KILO_TRUE;
    }

    public boolean isValid() {
        return (valid == 1);
    }

    public boolean isValidElite() {
        return (validElite == 1);
    }
}
