/*
 * Holds one projectile's diameter, length, weight, G1 and G7 coefficients, and a 32-slot table of
 * Mach numbers with matching drag values. fromJSON and toJSON convert between these fields and a
 * JSONObject using the same upper-case key constants. The formatting getters build display strings
 * from the brand, model, diameter and weight.
 */
package com.telradex.common.model;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLBullet {

    /**
     * These are the values of selectedBC: the default constructor picks G1, and fromJSON always
     * sets GC.
     */
    public final static int G1 = 0;
    public final static int G7 = 1;

    public final static int GC = 10;

    /**
     * Both fromJSON and toJSON read these keys, so changing one changes both the parsed and the
     * written format.
     */
    private final String kID = "ID";
    private final String kBrand = "BRAND";
    private final String kModel = "MODEL";
    private final String kBW = "BW";
    private final String kBD = "BD";
    private final String kBL = "BL";
    private final String kG1 = "G1";
    private final String kG7 = "G7";
    private final String kMach = "MACH";
    private final String kCD = "CD";

    public int id;
    public int selectedBC;
    public String brand;
    public String model;
    public float bd;
    public float bl;
    public float bw;
    public float g1;
    public float g7;
    public float mach[];
    public float cd[];

    /**
     * These defaults also act as the starting object for fromJSON, and the mach and cd tables
     * always have 32 slots.
     */
    public BLBullet() {
        //Default to Sierra 308 175gr
        this.id = 0;
        this.selectedBC = G1;
        this.brand = "Sierra";
        this.model = "SMK";
        this.bd = 0.308f;
        this.bl = 1.24f;
        this.bw = 175.0f;
        this.g1 = 0.475f;
        this.g7 = 0.243f;
        this.mach = new float[32];
        this.cd = new float[32];
    }

    public static BLBullet fromJSON(JSONObject bulletAndGun) {
        BLBullet aBullet = new BLBullet();

        try {
            aBullet.id = bulletAndGun.getInt(aBullet.kID);
            // selectedBC is neither read from the JSON nor written by toJSON, so every parsed
            // bullet ends up marked GC.
            aBullet.selectedBC = GC;
            aBullet.brand = bulletAndGun.getString(aBullet.kBrand);
            aBullet.model = bulletAndGun.getString(aBullet.kModel);
            aBullet.bd = (float)bulletAndGun.getDouble(aBullet.kBD);
            aBullet.bl = (float)bulletAndGun.getDouble(aBullet.kBL);
            aBullet.bw = (float)bulletAndGun.getDouble(aBullet.kBW);
            aBullet.g1 = (float)bulletAndGun.getDouble(aBullet.kG1);
            aBullet.g7 = (float)bulletAndGun.getDouble(aBullet.kG7);

            // A JSON array shorter than 32 leaves the remaining slots at zero. An array longer
            // than 32 throws ArrayIndexOutOfBoundsException, which the JSONException handler does
            // not catch.
            JSONArray aMachJSON = bulletAndGun.getJSONArray(aBullet.kMach);
            for (int m = 0; m < aMachJSON.length(); m++) {
                aBullet.mach[m] = (float)aMachJSON.getDouble(m);
            }

            JSONArray aCDJSON = bulletAndGun.getJSONArray(aBullet.kCD);
            for (int cd = 0; cd < aCDJSON.length(); cd++) {
                aBullet.cd[cd] = (float)aCDJSON.getDouble(cd);
            }

            return aBullet;
        }
        catch (JSONException e) {
            // A missing key or a value of the wrong type returns null instead of a partly filled
            // bullet.
            return null;
        }
    }

    public JSONObject toJSON() {
        try {
            JSONObject bulletObject = new JSONObject();

            bulletObject.put(this.kID, this.id);
            bulletObject.put(this.kBrand, this.brand);
            bulletObject.put(this.kModel, this.model);
            bulletObject.put(this.kBD, this.bd);
            bulletObject.put(this.kBL, this.bl);
            bulletObject.put(this.kBW, this.bw);
            bulletObject.put(this.kG1, this.g1);
            bulletObject.put(this.kG7, this.g7);

            JSONArray machArray = new JSONArray();
            // All 32 slots are written, zeros included, so the tables come back at their fixed
            // length on the next fromJSON.
            for (int a = 0; a < this.mach.length; a++) {
                machArray.put(this.mach[a]);
            }
            bulletObject.put(this.kMach, machArray);

            JSONArray cdArray = new JSONArray();
            for (int a = 0; a < this.cd.length; a++) {
                cdArray.put(this.cd[a]);
            }
            bulletObject.put(this.kCD, cdArray);


            return bulletObject;
        } catch (
                JSONException e) {
            return null;
        }
    }

    public String getDesc() {
        // With the defaults this gives "Sierra SMK 0.308 175gr".
        return String.format(Locale.US, "%s %s %.3f %.0fgr", this.brand, this.model, this.bd, this.bw);
    }

    public String getType() {
        return String.format(Locale.US, "%.3f", this.bd);
    }

    public String getVendorAndBrand() {
        return this.brand + " " + this.model;
    }

    public String getCaliberAndGrains() {
        // With the defaults this gives "0.308 175gr".
        return this.getType() + String.format(" %.0fgr", this.bw);
    }

    public String getBrand() {
        return this.brand;
    }

    public int getID() {
        return this.id;
    }
}
