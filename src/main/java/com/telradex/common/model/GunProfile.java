/*
 * Holds one gun's ballistic profile: bullet size and weight, a drag curve table, zero conditions,
 * scope settings, scale factors per layer and a table of muzzle velocity by temperature. Two paths
 * save and restore it. ProfileToJson and JSONToProfile write and read a positional JSON array
 * whose index order must match exactly. toQrCodeString builds colon-prefixed, comma-separated
 * commands joined by '%' and passes them through QRCode key steps; fromQrCode applies the steps
 * the other way round and sends each command through mapCommandData to a matching save method.
 * update shares the source's arrays and sorts the velocity table warmest first, which
 * abmInterpolateMv relies on; copy duplicates the arrays instead.
 */
package com.telradex.common.model;

import android.util.Log;

import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.PreferencesManager;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.qr.QRCode;
import com.telradex.common.units.FieldGrabber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * pro, notes, guid and scopeUnits are inherited from Profile, and validate(String) starts from
 * Profile's own validate() result before adding its range checks.
 */
public class GunProfile extends Profile {

    static public String CUSTOM_BULLET = "Custom";

    /**
     * These counts size the arrays in the constructor and fix the position of every later entry in
     * the JSON array, so changing one shifts the layout that stored strings were written with.
     * Several loops below use the literal 6 where DSFS or MVTEMPS applies, so those must change
     * together.
     */
    static public int DCPTS = 32; // Drag Curve, data points count.
    static public int DSFS = 6; // Drop Scale Factor set count.
    static public int MVTEMPS = 6; // MV @ TemperatureF count.
    public static final int DC_G1 = 0;
    static public final int DC_G7 = 1;
    /**
     * With dc set to this value, getBallisticCoefficientString sends 1.000 in place of bc.
     * bulletName switches it back to DC_G1 once the profile no longer matches its library bullet.
     */
    public static final int DC_CUSTOM = 10;
    /**
     * An ammo_id of this value means no library bullet is linked; bulletName tests the literal -1
     * rather than this field.
     */
    static public int CUSTOM_AMMO = -1;

    /**
     * Second key of the QR encoding: toQrCodeString applies it to the hex payload before the
     * checksum step, and fromQrCode applies it after the checksum step.
     */
    private final String privateKey; // key used to encode QR code payloads

    /**
     * Column 0 travels as the :AM command and column 1 as :AC. In the JSON array both columns are
     * stored row by row.
     */
    public double[][] DC; // drag curve: mach and drag coefficient per point
    public double zh; // zero horizontal
    public double zo; // zero offset
    public double bd; // Bullet diameter manually entered.
    public double bl; // Bullet length, manually entered.
    public double bw; // Bullet weight manually entered, in grains.
    public double bt; // Barrel twist
    public int sd; // sight drift setting
    public int dc; // Which approach is used: 0 for G1, 1 for G7, 10 for custom.
    public double bc; // Bullet BC
    public double ztemp; // zero temperature
    public double zpress; // zero pressure
    public double zhum; // zero humidity

    public double mv; // muzzle velocity
    public double zr;// range scope was sighted WRT zero
    public double shi; // height of scope from bore center.
    public boolean sightinconditions;

    /**
     * dsf and vl pair up by index. buildProfileCommand sends vl[i] before dsf[i], and hasDSF only
     * looks at index 0.
     */
    public double[] dsf; // per atmospheric layer.
    public double[] vl; // per layer.
    /**
     * Row 0 holds temperatures and row 1 the velocities, column by column. A temperature of 0
     * marks an unused slot: update sorts such slots last, and abmInterpolateMv counts only nonzero
     * temperatures.
     */
    public double[][] mv_temp; // MV at temperature.

    /**
     * Both default to 1.0, and validate accepts only values from 0.5 to 2.0.
     */
    public double ssfV;
    public double ssfH;
    public int scopeFamilyID;
    public String scopeFamily;
    public int scopeID;
    public String scope;
    public int reticleID;
    public String reticle;

    /**
     * Only validate reads this field. JSON, QR, update and copy all leave it out, so a reloaded or
     * copied profile has 0, which validate treats as unset.
     */
    public double case_temp;

    public String image;

    /**
     * validate compares its field argument with ==, so a match needs this same String instance or
     * the same interned literal. Text built at run time with equal content matches no check, and
     * only null runs them all.
     */
    public String KEY_BD = "BD";
    public String KEY_BW = "BW";
    public String KEY_BC = "BC";
    public String KEY_BL = "BL";
    public String KEY_MV = "MV";
    public String KEY_BT = "BT";
    public String KEY_ZR = "ZR";
    public String KEY_ZH = "ZH";
    public String KEY_ZO = "ZO";
    public String KEY_SHI = "SHI";
    public String KEY_SSFV = "SSFV";
    public String KEY_SSFH = "SSFH";
    public String KEY_ZTEMP = "ZTEMP";
    public String KEY_ZPRES = "ZPRES";
    public String KEY_ZHUM = "ZHUM";
    public String KEY_MVTEMP = "MVTEMP";
    public String KEY_CASETEMP = "CASETEMP";

    /**
     * Stays at -1 until a library bullet is chosen; bulletName uses it to look the bullet up.
     */
    public int ammo_id = CUSTOM_AMMO;
    public String pro_ammo; // name of Ammo in library
    public int library_id = 0;
    public boolean bl_auto = false;
    public boolean shouldSync;

    /**
     * copy() also runs this constructor and then overwrites every field, so the preference read
     * for the scope height default happens again on each copy.
     */
    public GunProfile() {
        int i;

        privateKey = "QR_PRIVATE_KEY_PLACEHOLDER";

        DC = new double[DCPTS][2];
        dsf = new double[DSFS];
        vl = new double[DSFS];
        mv_temp = new double[2][MVTEMPS];

        for (i = 0; i < DSFS; i++) {
            dsf[i] = 1.0;
            vl[i] = 0.0;
        }

        // Gives each row distinct rising values until ApplyDragCurve or a load replaces them: row
        // 0 becomes 0.001/0.001 and row 31 becomes 0.032/0.032.
        for (i = 0; i < DCPTS; i++) {
            DC[i][0] = DC[i][1] = (double) (i + 1) / 1000.0;
        }
        bd = 0.308;
        bl = 1.240;
        bw = 175;
        bt = 11.25;
        sd = 1;
        dc = DC_G1;
        bc = 0.475;
        mv = 2600;
        zr = FieldGrabber.GetValue(100.0,7);
        shi = 2.0;
        ztemp = 59;
        // The float literal widens to a double slightly above 29.92 (about 29.9200001), so it is
        // not exactly the 29.92 used by getStabilityFactor().
        zpress = 29.92f;
        zhum = 0;

        // When the preference reports dimension units of 2, the scope height default comes from
        // FieldGrabber and not from the 2.0 above.
        if (PreferencesManager.getInstance().getDimUnits() == 2) {
            shi = FieldGrabber.GetValue(5.0,8);
        }

        // With the first column all zero, getMV() returns the plain mv, so a new profile ignores
        // the temperature table until a first entry is set.
        mv_temp[0][0] = 0;
        mv_temp[0][1] = 0;
        mv_temp[0][2] = 0;
        mv_temp[0][3] = 0;
        mv_temp[0][4] = 0;
        mv_temp[0][5] = 0;

        mv_temp[1][0] = 0;
        mv_temp[1][1] = 0;
        mv_temp[1][2] = 0;
        mv_temp[1][3] = 0;
        mv_temp[1][4] = 0;
        mv_temp[1][5] = 0;

        scopeFamilyID = 0;
        scopeID = 0;
        reticleID = 0;
        pro = "User Gun";
        pro_ammo = "";
        notes = "";
        ssfV = 1.0; // scale scope reticle factor
        ssfH = 1.0; // scale scope reticle factor

    }

    /**
     * Apply the provided drag curve to this gun profile.
     *
     * @param ammo the chosen bullet/ammo from currently active library.
     */
    public void ApplyDragCurve(Bullet ammo) {
        // Both bullet arrays need at least DCPTS entries, or the loop throws
        // ArrayIndexOutOfBoundsException. The values go into the existing DC array, so profiles
        // sharing it through update() see them too. The dc field is left unchanged.
        final double[] bullet_cd = ammo.getCD();
        final double[] bullet_mach = ammo.getMACH();

        for (int i = 0; i < DCPTS; i++) {
            DC[i][0] = bullet_mach[i];
            DC[i][1] = bullet_cd[i];
        }
    }

    /**
     * Many fields to JSON.
     * <p>
     * Used extensively to save selected field in database.
     *
     * @return JSON string, or an empty string on failure.
     */
    @Override
    public String ProfileToJson() {
        // Writes 117 positional entries that JSONToProfile reads back in the same order: scalars
        // at 0..11, DC at 12..75, then the tables, then scope, naming and zero-condition fields
        // ending with zhum at 116.
        String result;
        JSONArray json = new JSONArray();
        try {
            int index = 0;
            // JSONArray.put rejects a NaN or infinite double with JSONException, so one such field
            // makes the whole method return an empty string.
            json.put(index++, bd); // 0
            json.put(index++, bl); // 1
            json.put(index++, bw); // 2
            json.put(index++, bt); // 3
            json.put(index++, sd); // 4
            json.put(index++, dc); // 5
            json.put(index++, bc); // 6
            json.put(index++, mv); // 7
            json.put(index++, zr); // 8
            json.put(index++, shi); // 9
            json.put(index++, zo); // 10
            json.put(index++, zh); // 11

            for (int i = 0; i < DCPTS; i++) {
                for (int j = 0; j < 2; j++) {
                    json.put(index++, DC[i][j]); // 12 to (12 + (32 * 2))
                }
            }

            // dsf fills 76..81, vl 82..87, temperatures 88..93 and velocities 94..99.
            for (int i = 0; i < DSFS; i++) {
                json.put(index++, dsf[i]);
            }

            for (int i = 0; i < DSFS; i++) {
                json.put(index++, vl[i]);

            }

            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < MVTEMPS; i++) {
                    json.put(index++, mv_temp[j][i]);
                }
            }

            json.put(index++, scopeUnits);
            json.put(index++, scopeFamilyID);
            json.put(index++, scopeID);
            json.put(index++, reticleID);
            json.put(index++, pro);
            json.put(index++, pro_ammo);
            json.put(index++, ssfV);
            json.put(index++, ssfH);
            // Entries from ammo_id (108) onward are read back only when present. A new field must
            // therefore go after zhum so that older, shorter arrays keep loading.
            json.put(index++, ammo_id);
            json.put(index++, notes);
            json.put(index++, library_id);
            json.put(index++, ztemp);
            json.put(index++, zpress);
            json.put(index++, sightinconditions);
            json.put(index++, image);
            json.put(index++, guid);
            json.put(index++, zhum);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    @Override
    public String getJsonType() {
        return "GunProfile";
    }

    /**
     * Let's bust open that JSON string and build a GunProfile with the pieces. Yum.
     *
     * @param my_json JSON string with the data we're encoded with.
     */
    @Override
    public void JSONToProfile(String my_json) {
        // Fields are assigned as they are read. A JSONException partway through only prints a
        // stack trace, so every field before the bad index keeps its new value and the rest keep
        // their old ones. An array shorter than 108 entries fails this way at the first missing
        // index.
        try {
            int index = 0;
            JSONArray json = new JSONArray(my_json);
            bd = json.getDouble(index++); // 0
            bl = json.getDouble(index++); // 1
            bw = json.getDouble(index++); // 2
            bt = json.getDouble(index++); // 3
            sd = json.getInt(index++); // 4
            dc = json.getInt(index++); // 5
            bc = json.getDouble(index++); // 6
            mv = json.getDouble(index++); // 7
            zr = json.getDouble(index++); // 8
            shi = json.getDouble(index++); // 9
            zo = json.getDouble(index++); // 10
            zh = json.getDouble(index++); // 11

            // Writes into the existing arrays, so any profile sharing them through update() sees
            // the change.
            for (int i = 0; i < DCPTS; i++) {
                for (int j = 0; j < 2; j++) {
                    DC[i][j] = json.getDouble(index++);
                }
            }

            for (int i = 0; i < DSFS; i++) {
                dsf[i] = json.getDouble(index++);
            }

            for (int i = 0; i < DSFS; i++) {
                vl[i] = json.getDouble(index++);

            }

            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < MVTEMPS; i++) {
                    mv_temp[j][i] = json.getDouble(index++);
                }
            }

            scopeUnits = json.getInt(index++);
            scopeFamilyID = json.getInt(index++);
            scopeFamily = "scopeFamilyID";

            scopeID = json.getInt(index++);
            scope = "null";

            reticleID = json.getInt(index++);
            reticle = "null";

            pro = json.getString(index++);
            pro_ammo = json.getString(index++);
            ssfV = json.getDouble(index++);
            ssfH = json.getDouble(index++);
            // Positions 108 to 116 are read only while the array is long enough. An array that
            // ends at ssfH loads and leaves those fields as they were.
            if (json.length() > index) ammo_id = json.getInt(index++);
            if (json.length() > index) notes = json.getString(index++);
            if (json.length() > index) library_id = json.getInt(index++);
            if (json.length() > index) ztemp = json.getDouble(index++);
            if (json.length() > index) zpress = json.getDouble(index++);
            if (json.length() > index) sightinconditions = json.getBoolean(index++);
            if (json.length() > index) image = json.getString(index++);
            if (json.length() > index) guid = json.getString(index++);
            if (json.length() > index) zhum = json.getDouble(index++);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Equals uses only some fields from a profile.
     * <p>
     * Verifies that all the values are equal.
     *
     * @param o The GunProfile with which to test for equality.
     * @return true if this profile is identical to that profile.
     */
    @Override
    public boolean equals(Object o) {

        // A null or non-GunProfile argument fails the instanceof test. Doubles are compared with
        // ==, so 0.0 equals -0.0 while NaN never equals itself. The tables, notes, pro_ammo,
        // library_id, image and guid are not compared, so profiles with different drag curves or
        // velocity tables can be equal.
        if (!(o instanceof GunProfile))
            return false;

        GunProfile that = (GunProfile) o;

        return Objects.equals(this.pro, that.pro) &&
                this.bd == that.bd &&
                this.bl == that.bl &&
                this.bw == that.bw &&
                this.bt == that.bt &&
                this.sd == that.sd &&
                this.dc == that.dc &&
                this.bc == that.bc &&
                this.mv == that.mv &&
                this.zr == that.zr &&
                this.shi == that.shi &&
                this.zo == that.zo &&
                this.zh == that.zh &&
                this.ssfV == that.ssfV &&
                this.ssfH == that.ssfH &&
                this.zpress == that.zpress &&
                this.ztemp == that.ztemp &&
                this.zhum == that.zhum &&
                this.ammo_id == that.ammo_id &&
                this.reticleID == that.reticleID &&
                this.sightinconditions == that.sightinconditions;

        // also not the scopeUnits, scopeFamilyID, scopeID.
    }

    /**
     * Copy the fields of that Profile to this profile, then sort the MV/temperature table
     * from warmest to coldest.
     *
     * @param anothergun The Gun to clone from.
     */
    @Override
    public void update(Profile anothergun) {

        // Throws ClassCastException for any other Profile type. guid and case_temp are not copied.
        // The arrays are taken by reference, so the sort below also reorders the source profile's
        // velocity table, and later writes through either profile show in both.
        GunProfile that = (GunProfile) anothergun;
        pro = that.pro;
        bd = that.bd; // Bullet diameter manually entered.
        bl = that.bl; // Bullet length, manually entered.
        bw = that.bw; // Bullet weight manually entered, in grains.
        bt = that.bt; // Barrel twist
        sd = that.sd;
        dc = that.dc; // Which approach is used: 0 for G1, 1 for G7, 10 for custom.
        bc = that.bc; // Bullet BC
        mv = that.mv;
        zr = that.zr;// range scope was sighted WRT zero
        shi = that.shi; // height of scope from bore center
        DC = that.DC;
        dsf = that.dsf; // per atmospheric layer.
        vl = that.vl; // per layer.
        mv_temp = that.mv_temp;
        zo = that.zo;
        zh = that.zh;

        scopeUnits = that.scopeUnits; // ID of units use for scope since some guns have optics in MILs and others in MOA
        scopeFamilyID = that.scopeFamilyID;
        scopeFamily = that.scopeFamily;
        scopeID = that.scopeID;
        scope = that.scope;
        reticleID = that.reticleID;
        reticle = that.reticle;
        ssfV = that.ssfV;
        ssfH = that.ssfH;
        pro_ammo = that.pro_ammo;
        ammo_id = that.ammo_id;
        notes = that.notes;
        library_id = that.library_id;
        ztemp = that.ztemp;
        zpress = that.zpress;
        sightinconditions = that.sightinconditions;
        image = that.image;
        zhum = that.zhum;

        // Pairs each temperature with its velocity so that sorting moves them together.
        List<MVTempRow> rows = new ArrayList<>();

        // Takes the column count from row 0 and assumes row 1 is at least that long.
        if (this.mv_temp.length > 0 && this.mv_temp[0].length > 0) { // otherwise the array has not been initialized
            for (int iIndex = 0; iIndex < this.mv_temp[0].length; iIndex++) {
                rows.add(new MVTempRow(this.mv_temp[0][iIndex], this.mv_temp[1][iIndex]));
            }

            // Sorts warmest first by temperature. The sort is stable for ties, and empty
            // rows (temperature 0) land last, after negative temperatures.
            Collections.sort(rows, new Comparator<MVTempRow>() {
                @Override
                public int compare(MVTempRow lhs, MVTempRow rhs) {
                    if ((lhs.TempF == 0) != (rhs.TempF == 0)) {
                        return lhs.TempF == 0 ? 1 : -1;
                    }
                    if (lhs.TempF < rhs.TempF) {
                        return 1;
                    }
                    if (lhs.TempF > rhs.TempF) {
                        return -1;
                    }
                    return 0;
                }
            });

            // Writes the sorted rows back in place. For example, temperatures 0, 20, 90, 0, -10, 0
            // become 90, 20, -10, 0, 0, 0, each with its velocity.
            for (int iIndex = 0; iIndex < this.mv_temp[0].length; iIndex++) {
                MVTempRow row = rows.get(iIndex);
                this.mv_temp[0][iIndex] = row.TempF;
                this.mv_temp[1][iIndex] = row.MVFps;
            }
        }
    }

    /**
     * Check to see if values are in range for key data points.
     * Same ranges on GUI.  Keep in sync please.
     *
     * @return summary holding the out-of-range fields.
     */
    @Override
    public ValidationSummary validate(){
        // Passing null runs every check below.
        return validate(null);
    }
    public ValidationSummary validate(String field) {
        // Errors add up in one summary, keyed by field name, and each failed check also marks the
        // summary invalid. bd, bw and bl must be above 0, while bc, zr and zhum may equal 0.
        ValidationSummary results = super.validate();

        if (field == KEY_BD || field == null) {
            if (this.bd <= 0.0 || this.bd > 2.00) {
                results.getErrors().put("bd",
                        new ValidationError(Profile.ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bd"), 0.0, 2.0, 1));
                results.setValid(false);
            }
        }

        if (field == KEY_BW || field == null) {
            if (this.bw <= 0.0 || this.bw > 2000) {
                results.getErrors().put("bw",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bw"), 0.0, 2000.0, 2));
                results.setValid(false);
            }
        }

        if (field == KEY_BC || field == null) {
            if (this.bc < 0.00 || this.bc > 2.00) {
                results.getErrors().put("bc",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bc"), 0.0, 2.0, 13));
                results.setValid(false);
            }
        }

        if (field == KEY_BL || field == null) {
            if (this.bl <= 0.0 || this.bl > 10.0) {
                results.getErrors().put("bl",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bl"), 0.0, 10.00, 8));
                results.setValid(false);
            }
        }

        if (field == KEY_MV || field == null) {
            if (this.mv < 200 || this.mv > 4500) {
                results.getErrors().put("mv",
                        new ValidationError((ERROR_OUTOFRANGE), LanguageHandler.instance.getString("field_mv"), 200.0, 4500.0, 9));
                results.setValid(false);
            }
        }

        if (field == KEY_BT || field == null) {
            if (this.bt < -30 || this.bt > 30) {
                results.getErrors().put("bt",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_bt"), -30.0, 30.0, 18));
                results.setValid(false);
            }
        }

        if (field == KEY_ZR || field == null) {
            if (this.zr < 0 || this.zr > 8000) {
                results.getErrors().put("zr",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zr"), 0.0, 8000.0, 7));
                results.setValid(false);
            }
        }

        if (field == KEY_ZH || field == null) {
            if (this.zh < -50 || this.zh > 50) {
                results.getErrors().put("zh",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zh"), -50.0, 50.0, 5));
                results.setValid(false);
            }
        }

        if (field == KEY_ZO || field == null) {
            if (this.zo < -50 || this.zo > 50) {
                results.getErrors().put("zo",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zo"), -50.0, 50.0, 8));
                results.setValid(false);
            }
        }

        if (field == KEY_SHI || field == null) {
            if (this.shi < -50 || this.shi > 50) {
                results.getErrors().put("shi",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_shi"), -50.0, 50.0, 8));
                results.setValid(false);
            }
        }

        if (field == KEY_SSFV || field == null) {
            if (this.ssfV < 0.5 || this.ssfV > 2) {
                results.getErrors().put("ssfV",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfv"), 0.5, 2.0, 0));
                results.setValid(false);
            }
        }

        if (field == KEY_SSFH || field == null) {
            if (this.ssfH < 0.5 || this.ssfH > 2) {
                results.getErrors().put("ssfH",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ssfh"), 0.5, 2.0, 0));
                results.setValid(false);
            }
        }

        if (field == KEY_ZTEMP || field == null) {
            if (this.ztemp != 0.0 && (this.ztemp < -60 || this.ztemp > 180)) {
                results.getErrors().put("ztemp",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_ztemp"), -60.0, 180.0, 3));
                results.setValid(false);
            }
        }

        if (field == KEY_ZPRES || field == null) {
            // A pressure of 0 skips the check, so an unset pressure passes even though 0 is below
            // 13.76.
            if (this.zpress != 0.0 && (this.zpress < 13.76 || this.zpress > 32)) {
                results.getErrors().put("zpress",
                        new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_zpress"), 13.76, 32.0, 10));
                results.setValid(false);
            }
        }

        if (field == KEY_ZHUM || field == null) {
            if (this.zhum < 0.0 || this.zhum > 100.0) {
                results.getErrors().put("zhum",
                        new ValidationError(ERROR_OUTOFRANGE, "zhum", 0.0, 100.0, 11));
                results.setValid(false);
            }
        }

        if (field == KEY_MVTEMP || field == null) {
            // Checks all MVTEMPS columns whether or not a slot is used. An empty slot (temperature
            // 0, velocity 0) lies inside both ranges, so it passes.
            for (int i = 0; i < MVTEMPS; i++) {
                if (mv_temp[1][i] < 0 || mv_temp[1][i] > 4500) {
                    results.getErrors().put(String.format("mvtemp[1][%d]", i),
                            new ValidationError(ERROR_OUTOFRANGE,
                                    LanguageHandler.instance.getString("field_mvtemp_mv"),
                                    0.0, 4500.0, 9));
                    results.setValid(false);
                }
                if (mv_temp[0][i] < -60 || mv_temp[0][i] > 180) {
                    results.getErrors().put(String.format("mvtemp[0][%d]", i),
                            new ValidationError(ERROR_OUTOFRANGE, LanguageHandler.instance.getString("field_mvtemp_temp"), -60.0, 180.0, 9));
                    results.setValid(false);
                }
            }
        }

        if (field == KEY_CASETEMP || field == null ) {
            // As with pressure, 0 counts as unset and skips the range test.
            if (this.case_temp != 0.0 && (this.case_temp < -60 || this.case_temp > 180)) {
                results.getErrors().put("casetemp",
                        new ValidationError(ERROR_OUTOFRANGE, "Case temperature is out of range.", -60.0, 180.0, 3));
                results.setValid(false);
            }
        }

        return results;
    }

    /**
     * Allocate a new GunProfile with all fields filled.
     *
     * @return A new gun profile.
     */
    @Override
    public Profile copy() {
        // Unlike update(), this copies guid, takes fresh array storage and leaves the velocity
        // table in its current order. case_temp stays at the constructor's 0.
        GunProfile cpy = new GunProfile();
        cpy.guid = this.guid;
        cpy.pro = this.pro;
        cpy.bd = this.bd; // Bullet diameter manually entered.
        cpy.bl = this.bl; // Bullet length, manually entered.
        cpy.bw = this.bw; // Bullet weight manually entered, in grains.
        cpy.bt = this.bt; // Barrel twist
        cpy.sd = this.sd;
        cpy.dc = this.dc; // Which approach is used: 0 for G1, 1 for G7, 10 for custom.
        cpy.bc = this.bc; // Bullet BC
        cpy.mv = this.mv;
        cpy.zr = this.zr;// range scope was sighted WRT zero
        cpy.shi = this.shi; // height of scope from bore center
        // Unlike update(), the arrays are duplicated, so the copy does not share them.
        cpy.DC = copyRows(this.DC);
        cpy.dsf = this.dsf.clone(); // per atmospheric layer.
        cpy.vl = this.vl.clone(); // per layer.
        cpy.mv_temp = copyRows(this.mv_temp);
        cpy.zo = this.zo;
        cpy.zh = this.zh;

        cpy.scopeUnits = this.scopeUnits; // ID of units use for scope since some guns have optics in MILs and others in MOA.
        cpy.scopeFamilyID = this.scopeFamilyID;
        cpy.scopeFamily = this.scopeFamily;
        cpy.scopeID = this.scopeID;
        cpy.scope = this.scope;
        cpy.reticleID = this.reticleID;
        cpy.reticle = this.reticle;
        cpy.ssfV = this.ssfV;
        cpy.ssfH = this.ssfH;
        cpy.pro_ammo = this.pro_ammo;
        cpy.ammo_id = this.ammo_id;
        cpy.notes = this.notes;
        cpy.library_id = this.library_id;
        cpy.ztemp = this.ztemp;
        cpy.zpress = this.zpress;
        cpy.sightinconditions = this.sightinconditions;
        cpy.image = this.image;
        cpy.zhum = this.zhum;

        return cpy;
    }

    private static double[][] copyRows(double[][] src) {
        // Clones each row, keeping its length. Every row of src must be non-null.
        double[][] out = new double[src.length][];
        for (int i = 0; i < src.length; i++) {
            out[i] = src[i].clone();
        }
        return out;
    }

    /**
     * Return the Muzzle Velocity for this Profile at the provided temperature.
     *
     * @return Velocity for the given temp.
     */
    public double getMV(double temp) {
        // The table counts as unused only when the first temperature and the first velocity are
        // both 0. If either is set, the value comes from the table.
        return (mv_temp[0][0] == 0 && mv_temp[1][0] == 0) ? mv : abmInterpolateMv(temp);
    }

    /**
     * Interpolate MV from 0 to 6 points of the MV/temperature table.
     *
     * @return interpolated muzzle velocity, limited to 200..4500.
     */
    public double abmInterpolateMv(double temp) {

        // Assumes the nonzero temperatures fill the first k columns in falling order, as update()
        // leaves them. The chosen line is evaluated at temp, and the result is clamped to the same
        // 200..4500 range that validate uses for mv.
        int i = 0, k, j;
        double MVt, MV1;
        MVt = mv;

        k = 0;
        // Counts nonzero temperatures across all six columns, so k is the number of used slots
        // only if they sit at the front.
        for (j = 0; j < 6; j++) {
            if (mv_temp[0][j] != 0) {
                k++;
            }
        }

        // With fewer than two points there is no slope, so the first stored velocity is returned,
        // still subject to the clamp.
        if (k == 0 || k == 1) {
            MVt = mv_temp[1][0];
        } else {

            // Stops at the first point no warmer than temp. If temp is colder than every point, i
            // ends equal to k, which the extrapolation cases below handle.
            for (i = 0; i < k; i++) {
                Log.d("MV-TEMP", String.format("In.temp: %f, Temp: %f\n", ABCore.corem.temp, mv_temp[0][i]));

                if (temp >= mv_temp[0][i]) {
                    break;
                }
            }

            // temp at or above a table point: use the line through that point and the one before it
            if (i == 0) {
                MV1 = mv_temp[1][0] - mv_temp[1][1];
                MVt = MV1 / (mv_temp[0][0] - mv_temp[0][1]) * (temp - mv_temp[0][0]) + mv_temp[1][0];
            }

            // Example with temperatures 90, 30 and velocities 2800, 2700: temp 60 stops at i = 1,
            // the slope is 100/60, and MVt = 100/60 * (60 - 30) + 2700 = 2750.
            if (i == 1) {
                MV1 = mv_temp[1][0] - mv_temp[1][1];
                MVt = MV1 / (mv_temp[0][0] - mv_temp[0][1]) * (temp - mv_temp[0][1]) + mv_temp[1][1];
            }

            // For i from 2 to 5 below the coldest point, this uses the segment between columns i-1
            // and i. When i equals k, that column is unused, so the extrapolation cases take over.
            if (i == 2 && k != 2) {
                MV1 = mv_temp[1][1] - mv_temp[1][2];
                MVt = MV1 / (mv_temp[0][1] - mv_temp[0][2]) * (temp - mv_temp[0][2]) + mv_temp[1][2];
            }

            if (i == 3 && k != 3) {
                MV1 = mv_temp[1][2] - mv_temp[1][3];
                MVt = MV1 / (mv_temp[0][2] - mv_temp[0][3]) * (temp - mv_temp[0][3]) + mv_temp[1][3];
            }

            if (i == 4 && k != 4) {
                MV1 = mv_temp[1][3] - mv_temp[1][4];
                MVt = MV1 / (mv_temp[0][3] - mv_temp[0][4]) * (temp - mv_temp[0][4]) + mv_temp[1][4];
            }

            if (i == 5 && k != 5) {
                MV1 = mv_temp[1][4] - mv_temp[1][5];
                MVt = MV1 / (mv_temp[0][4] - mv_temp[0][5]) * (temp - mv_temp[0][5]) + mv_temp[1][5];
            }

            // temp below the coldest table point: extrapolate from the last two points
            if (i == 2 && k == 2) {
                // Same example, temp 0: i = 2 = k, so MVt = 2700 - 100/60 * (30 - 0) = 2650. Two
                // equal neighbouring temperatures make any slope divide by zero.
                MV1 = mv_temp[1][0] - mv_temp[1][1];
                MVt = mv_temp[1][1] - MV1 / (mv_temp[0][0] - mv_temp[0][1]) * (mv_temp[0][1] - temp);
            }

            if (i == 3 && k == 3) {
                MV1 = mv_temp[1][1] - mv_temp[1][2];
                MVt = mv_temp[1][2] - MV1 / (mv_temp[0][1] - mv_temp[0][2]) * (mv_temp[0][2] - temp);
            }

            if (i == 4 && k == 4) {
                MV1 = mv_temp[1][2] - mv_temp[1][3];
                MVt = mv_temp[1][3] - MV1 / (mv_temp[0][2] - mv_temp[0][3]) * (mv_temp[0][3] - temp);
            }

            if (i == 5 && k == 5) {
                MV1 = mv_temp[1][3] - mv_temp[1][4];
                MVt = mv_temp[1][4] - MV1 / (mv_temp[0][3] - mv_temp[0][4]) * (mv_temp[0][4] - temp);
            }

            if (i == 6 && k == 6) {
                MV1 = mv_temp[1][4] - mv_temp[1][5];
                MVt = mv_temp[1][5] - MV1 / (mv_temp[0][4] - mv_temp[0][5]) * (mv_temp[0][5] - temp);
            }
        }

        // An infinite slope result is clamped to 4500 or 200, but NaN fails both comparisons and
        // is returned unchanged.
        if (MVt > 4500) MVt = 4500;
        if (MVt < 200) MVt = 200;

        Log.d("MV-Temp", String.format("validCnt: %d, POS: %d, MV: %3.0f\n", k, i, MVt));

        return MVt;
    }

    // MD5 checksum of the serialized JSON form of this profile.
    public String getChecksum() {
        // The digest covers the Java serialization of the JSON string, stream header included, not
        // the bare text. The result therefore differs from an MD5 of the JSON itself, and it
        // changes with any field ProfileToJson writes, including ones equals() ignores. A missing
        // MD5 algorithm or a stream error is rethrown as RuntimeException.
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        String checksumStr = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(ProfileToJson());
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(baos.toByteArray());
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // OR-ing 0x100 forces three hex digits, and the substring keeps the last two, so
                // each byte yields exactly two characters: 0x0A gives "10a" and then "0a", for 32
                // characters in total.
                buffer.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            checksumStr = buffer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                oos.close();
                baos.close();
            } catch (IOException e) {
                return null;
            }
        }
        return checksumStr;
    }

    /**
     * abl must be non-null whenever ammo_id is not -1. Besides returning a label, this can change
     * dc and bc.
     */
    public String bulletName(BulletLibrary abl) {
        String bn = "";
        if (this.ammo_id != -1) {
            Bullet ab;
            ab = abl.getBulletByID(this.ammo_id);
            if (isCustom(this, ab)) {
                bn = LanguageHandler.instance.getString("profile_custombulletname");
                if (this.dc == DC_CUSTOM) {
                    // A custom-curve profile whose dimensions no longer match its library bullet
                    // falls back to G1, taking the bullet's G1 coefficient when the bullet exists.
                    this.dc = DC_G1;
                    if (ab != null)
                        this.bc = ab.getG1();

                }
            } else {
                bn = LanguageHandler.instance.getString("bulletDataLabel") + " (" +
                        ab.getDesc() + ")";
            }
        } else {
            bn = LanguageHandler.instance.getString("profile_custombulletname");
        }

        return bn;
    }

    protected boolean isCustom(GunProfile g, Bullet ab) {

        // Compares against the passed profile g, not this one. Differences up to 1e-5 count as a
        // match, so a bd of 0.308 against 0.3080001 matches, while 0.308 against 0.309 makes the
        // bullet custom.
        return
                ab == null ||
                        (Math.abs(g.bd - ab.getBD()) > 1e-5 ||   // Bullet diameter, inches.
                                Math.abs(g.bw - ab.getBW()) > 1e-5 ||   // Bullet weight.
                                Math.abs(g.bl - ab.getBL()) > 1e-5);   // Bullet length.

    }

    public boolean hasDSF() {
        // True only when both the first scale factor has moved off 1.0 and the first layer value
        // is nonzero.
        return dsf[0] != 1.0 && vl[0] != 0.0;
    }

    public boolean hasMVTemp() {
        // Needs both first entries nonzero, while getMV() uses the table if either one is. A first
        // slot holding temperature 0 with velocity 2700 makes this false, yet getMV() still
        // interpolates.
        return mv_temp[0][0] != 0 && mv_temp[1][0] != 0;
    }

    public double getStabilityFactor() {
        // Evaluates at 59 and 29.92, which makes the atmospheric factor (59 + 460) / 519 * 29.92 /
        // 29.92 equal to 1.
        return getStabilityFactor(59.0,29.92);
    }
    public double getStabilityFactor(Double temp, Double press) {

        // Follows the Miller twist-rule form, with twist and length in calibers (bt/bd, bl/bd), a
        // (mv/2800)^(1/3) velocity term and a temperature/pressure term. The defaults give about
        // 5250 / 2700.7 = 1.944, times 0.9756, which is about 1.90. Twist is squared, so its sign
        // does not matter. A null temp or press throws on unboxing.
        return ((30.0 * bw)
                / (Math.pow(bt / bd, 2) * Math.pow(bd, 3)
                * bl / bd * (1 + Math.pow(bl / bd, 2))))
                * Math.pow(mv / 2800, 1.0 / 3.0)
                * (((temp + 460) / 519) * 29.92 / press);

    }

    // Decodes the QR code payload and applies each contained command to this profile.
    public void fromQrCode(String key, String chksum){
        String s1;
        String s2;
        // Applies the chksum step first and the private key second, the reverse of toQrCodeString.
        // It then reads the resulting hex as UTF-8 bytes.
        s1 = QRCode.generateStringFromKey(key, chksum);
        s2 = new String(QRCode.hexStringToByteArray(QRCode.generateStringFromKey(s1, privateKey)), StandardCharsets.UTF_8);
        // Splits only at a '%' followed by ':', the start of the next command, so a '%' in the
        // name stays in it. A NumberFormatException from a command is not caught, so commands
        // already applied stay applied.
        String[] commands = s2.split("%(?=:)");
        for(String command : commands){
            mapCommandData(command);
        }

    }

    public String toQrCodeString(String chksum) {
        // Commands go in a fixed order: name, profile, drag column, mach column, velocity table,
        // and finally the empty :AS end marker, each ended by '%'.
        StringBuilder sb = new StringBuilder();
        // The name goes in unescaped. fromQrCode keeps a '%' or ',' in it, but a '%' followed by
        // ':' in the name splits the command when read back.
        String annCommand = ":AN," + pro + "%";
        String apCommand = buildProfileCommand() + "%";
        String acCommand = buildCustomCurveDragCommand() + "%";
        String amCommand = buildCustomCurveMachCommand() + "%";
        String avCommand = buildMuzzleVelocityTempTableCommand() + "%";
        String asCommand = ":AS%";

        sb.append(annCommand);
        sb.append(apCommand);
        sb.append(acCommand);
        sb.append(amCommand);
        sb.append(avCommand);
        sb.append(asCommand);

        // The joined text is turned into hex, then the private key step and then the checksum step
        // are applied.
        return QRCode.generateStringFromKey(
                            QRCode.generateStringFromKey(QRCode.toHex(sb.toString()), privateKey),
                            chksum
        );
    }

    public String buildProfileCommand() {
        // Produces 32 tokens: the header, nine scalars (bc, dc, bw, bd, bl, mv, zr, shi, bt), six
        // vl/dsf pairs, six scope unit values, then -zh, zo, ssfV and ssfH. saveProfileCommand
        // requires exactly this count.
        String ballisticCoefficient = getBallisticCoefficientString();
        String dragCurveId = getDragCurveString();
        String barrelTwist = getBulletTwistString();
        StringBuilder sb = new StringBuilder(":AP");
        sb.append(",").append(ballisticCoefficient);
        sb.append(",").append(dragCurveId);
        // Locale.US keeps '.' as the decimal point, since a ',' would split tokens. %05.0f rounds
        // bw, mv and zr to whole numbers, so 175 becomes "00175" and a zr of 100.4 becomes
        // "00100".
        sb.append(String.format(Locale.US, ",%05.0f", bw));
        sb.append(String.format(Locale.US, ",%1.3f", bd));
        sb.append(String.format(Locale.US, ",%1.3f", bl));
        sb.append(String.format(Locale.US, ",%05.0f", mv));
        sb.append(String.format(Locale.US, ",%05.0f", zr));
        sb.append(String.format(Locale.US, ",%1.3f", shi));
        sb.append(",").append(barrelTwist);

        StringBuilder tempsb = new StringBuilder();
        for(int i = 0; i < DSFS; i++){
            tempsb.append(String.format(Locale.US, ",%05.3f", vl[i]));
            tempsb.append(String.format(Locale.US, ",%05.3f", dsf[i]));
        }
        sb.append(tempsb.toString());

        StringBuilder tempsb2 = new StringBuilder();
        for(int i = 0; i < 6; i++){
            // The same scopeUnits value is repeated six times, and saveProfileCommand skips these
            // tokens, so a QR import never changes scopeUnits.
            tempsb2.append(String.format(",%05d", scopeUnits));
        }
        sb.append(tempsb2.toString());

        // zh is sent negated and saveProfileCommand negates it back: a zh of 1.5 travels as
        // "-01.5".
        sb.append(String.format(Locale.US, ",%+05.1f", -zh));
        sb.append(String.format(Locale.US, ",%+05.1f", zo));
        sb.append(String.format(Locale.US, ",%1.3f", ssfV));
        sb.append(String.format(Locale.US, ",%1.3f", ssfH));
        return sb.toString();
    }

    private void saveProfileCommand(String[] tokens) {
        // A command with fewer than 32 tokens is ignored as a whole, leaving every field
        // unchanged.
        if (tokens.length < 1 + 9 + 2 * DSFS + 6 + 4) {
            return;
        }
        int idx = 1;
        this.bc = Double.parseDouble(tokens[idx++]);
        this.dc = Integer.parseInt(tokens[idx++]);
        // bw, mv and zr are read with Integer.parseInt, so a fractional token throws
        // NumberFormatException. This is left uncaught, and the fields already set keep their new
        // values.
        this.bw = Integer.parseInt(tokens[idx++]);
        this.bd = Double.parseDouble(tokens[idx++]);
        this.bl = Double.parseDouble(tokens[idx++]);
        this.mv = Integer.parseInt(tokens[idx++]);
        this.zr = Integer.parseInt(tokens[idx++]);
        this.shi = Double.parseDouble(tokens[idx++]);
        this.bt = Double.parseDouble(tokens[idx++]);
        for(int i = 0; i < 6; i++){
            this.vl[i] = Double.parseDouble(tokens[idx]);
            this.dsf[i] = Double.parseDouble(tokens[idx + 1]);
            idx += 2;
        }
        // Skips the six scope unit tokens.
        idx += 6; // skip the scope unit values
        this.zh = -Double.parseDouble(tokens[idx++]);
        this.zo = Double.parseDouble(tokens[idx++]);
        this.ssfV = Double.parseDouble(tokens[idx++]);
        this.ssfH = Double.parseDouble(tokens[idx++]);

    }

    public String getBallisticCoefficientString() {
        // Any dc other than G1 or G7 sends 1.000. A bc of 0.475 becomes "0.475".
        double bcValue = (dc == DC_G1 || dc == DC_G7) ? this.bc : 1.0;
        return String.format(Locale.US, "%1.3f",bcValue);
    }

    public String getDragCurveString() {
        // Zero-padded to five digits: DC_CUSTOM becomes "00010" and DC_G1 "00000".
        String dcValue = String.format("%05d", dc);
        return dcValue;
    }

    public String getBulletTwistString() {
        // A negative twist keeps one decimal and a positive twist two, so -9.25 travels as "-9.3"
        // while 11.25 stays "11.25". Any padding spaces are trimmed by Double.parseDouble on read.
        String btValue = (bt < 0) ? String.format(Locale.US, "%+5.1f", bt): String.format(Locale.US, "%5.2f", bt);
        return btValue;
    }

    public String buildCustomCurveDragCommand() {
        StringBuilder sb = new StringBuilder(":AC");
        for (int i = 0; i < DCPTS; i++) {
            // Each coefficient is rounded to three decimals, so finer detail is lost on a QR round
            // trip.
            sb.append(String.format(Locale.US, ",%3.3f", DC[i][1]));
        }
        return sb.toString();
    }

    private void saveCustomCurveDragCommand(String[] tokens) {
        // Needs 33 tokens (the header plus DCPTS values). Only column 1 of the existing DC array
        // is written, so profiles sharing that array see the change.
        if (tokens.length < 1 + DCPTS) {
            return;
        }
        int idx = 1;
        for (int i = 0; i < DCPTS; i++) {
            DC[i][1] = Double.parseDouble(tokens[idx++]);
        }
    }

    public String buildCustomCurveMachCommand() {
        StringBuilder sb = new StringBuilder(":AM");
        for (int i = 0; i < DCPTS; i++) {
            sb.append(String.format(Locale.US, ",%3.3f", DC[i][0]));
        }
        return sb.toString();
    }


    private void saveCustomCurveMachCommand(String[] tokens) {
        // Mirrors the drag save and fills column 0 with mach values.
        if (tokens.length < 1 + DCPTS) {
            return;
        }
        int idx = 1;
        for (int i = 0; i < DCPTS; i++) {
            DC[i][0] = Double.parseDouble(tokens[idx++]);
        }
    }


    public String buildMuzzleVelocityTempTableCommand() {
        StringBuilder sb = new StringBuilder(":AV");
        double[] temps = mv_temp[0];
        for (double temp : temps) {
            // Writes all temperatures and then all velocities, each rounded to a whole number. A
            // temperature of -10 becomes "-0010", which Integer.parseInt reads back as -10.
            sb.append(String.format(Locale.US, ",%05.0f", temp));
        }
        double[] mvs = mv_temp[1];
        for (double mv : mvs) {
            sb.append(String.format(Locale.US, ",%05.0f", mv));
        }
        return sb.toString();
    }

    private void saveMuzzleVelocityTempTableCommand(String[] tokens) {
        // Needs 13 tokens and reads exactly six temperatures and six velocities as integers.
        if (tokens.length < 1 + 2 * 6) {
            return;
        }
        int idx = 1;
        for (int i = 0; i < 6; i++) {
            mv_temp[0][i] = Integer.parseInt(tokens[idx++]);
        }
        for (int i = 0; i < 6; i++) {
            mv_temp[1][i] = Integer.parseInt(tokens[idx++]);
        }
    }

    private void mapCommandData(String command){
        // Picks the handler by testing the lower-cased header for "an", "ap", "av", "am", "ac" and
        // "as" in that order. A header matching none is ignored.
        String[] commandData = command.split(",");
        if(commandData[0].toLowerCase().contains("an")) {
            if (commandData.length > 1) {
                // Everything after the first comma becomes the name, so ":AN,Rifle, 308" gives
                // "Rifle, 308". ":AN," alone splits to one token, which leaves the name unchanged.
                this.pro = command.substring(command.indexOf(',') + 1);
            }
        } else if(commandData[0].toLowerCase().contains("ap")) {
            saveProfileCommand(commandData);
        } else if(commandData[0].toLowerCase().contains("av")) {
            saveMuzzleVelocityTempTableCommand(commandData);
        } else if(commandData[0].toLowerCase().contains("am")) {
            saveCustomCurveMachCommand(commandData);
        } else if(commandData[0].toLowerCase().contains("ac")) {
            saveCustomCurveDragCommand(commandData);
        } else if(commandData[0].toLowerCase().contains("as")) {
            // end marker, carries no data
        }
    }

    @Override
    public double GetZR() {
        return zr;
    }

    public void setAutoBulletLength() {
        // Sets the length to 4.2 diameters: a bd of 0.308 gives 1.2936. bl_auto is not changed.
        this.bl = this.bd * 4.2;
    }
}
