/*
 * Holds the process-wide bullet list loaded from JSON. initFromPrefs compares the FileVersion of
 * the copy in default shared preferences with the bundled asset, stores the asset when it is
 * newer, then loads whichever copy won. The listing methods build AmmoData rows for a three-step
 * pick (caliber, then maker, then bullet), keyed by the diameter formatted to three decimals, and
 * getBulletByID or getMatchingBullets find bullets again. Every method that touches the list is
 * synchronized on the instance.
 */
package com.telmerel.bdx.BulletLibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Log;
import com.telradex.common.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The bullet library. The app ships it in assets/bullet_library.json; initFromPrefs keeps a copy
 * in the preferences and takes the shipped one whenever the kept one is missing or older.
 */
public class BulletLibrary {
    private static final String TAG = "BulletLibrary";
    private static final String ASSET = "bullet_library.json";
    private static final String PREFS_KEY = "bullet_library";

    /**
     * Created lazily by getInstance; it holds no bullets until initFromPrefs has loaded one.
     */
    private static BulletLibrary instance;

    private final List<Bullet> bullets = new ArrayList<>();
    /**
     * FileVersion of the last JSON whose bullets all parsed; it stays 0 until then.
     */
    private int version = 0;

    public static synchronized BulletLibrary getInstance() {
        if (instance == null) instance = new BulletLibrary();
        return instance;
    }

    public void initFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // With no stored copy the empty object gives optInt -1, so the shipped file wins. For
            // example, kept 3 and shipped 4 stores and loads the shipped file, while kept 5 and
            // shipped 4 loads the kept one.
            JSONObject kept = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
            JSONObject shipped = new JSONObject(readAsset(context));
            if (kept.optInt("FileVersion", -1) < shipped.getInt("FileVersion")) {
                kept = shipped;
                // apply() writes in the background; the load below uses the shipped object
                // directly, so it does not wait for the write.
                prefs.edit().putString(PREFS_KEY, shipped.toString()).apply();
            }
            load(kept);
        } catch (Exception e) {
            // Malformed JSON, a missing field or an unreadable asset is only logged and never
            // reaches the caller.
            Log.e(TAG, e);
        }
    }

    private static String readAsset(Context context) throws Exception {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, and the > 0 test ends the loop there.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Clears the list and rebuilds it. Synchronized so that readers never iterate while it is
     * being rebuilt.
     */
    private synchronized void load(JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("bullets");
        bullets.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Bullet b = new Bullet();
            b.id = o.getInt("ID");
            b.brand = o.getString("BRAND");
            b.model = o.getString("MODEL");
            b.bd = o.getDouble("BD");
            b.bl = o.getDouble("BL");
            b.bw = o.getDouble("BW");
            b.g1 = o.getDouble("G1");
            b.g7 = o.getDouble("G7");
            JSONArray mach = o.getJSONArray("MACH"), cd = o.getJSONArray("CD");
            // At most 32 points are copied, and extra points are ignored. A shorter curve leaves
            // the remaining slots at zero. CD is read at each MACH index, so it needs at least as
            // many entries as MACH supplies.
            for (int m = 0; m < mach.length() && m < b.mach.length; m++) {
                b.mach[m] = mach.getDouble(m);
                b.cd[m] = cd.getDouble(m);
            }
            bullets.add(b);
        }
        version = json.getInt("FileVersion");
    }

    public int getVersion() {
        return version;
    }

    /**
     * A copy, so callers can iterate without the lock; the Bullet objects themselves are shared.
     */
    public synchronized List<Bullet> getListBullets() {
        return new ArrayList<>(bullets);
    }

    private static String caliber(Bullet b) {
        // Both the row title and the filter key, so callers pass back the exact string from
        // getBulletsBySize, for example 0.308 gives "0.308".
        return String.format(Locale.US, "%.3f", b.bd);
    }

    private static String countText(int n) {
        // 1 gives "1 Bullet"; 0 or 2 gives "0 Bullets" or "2 Bullets".
        return n + (n == 1 ? " Bullet" : " Bullets");
    }

    /** One row per caliber ("0.308"), smallest first. */
    public synchronized ArrayList<AmmoData> getBulletsBySize() {
        // The keys sort as strings, which matches numeric order while the calibers share the same
        // integer digits, so "0.224" comes before "0.308".
        TreeMap<String, Integer> sizes = new TreeMap<>();
        for (Bullet b : bullets) sizes.merge(caliber(b), 1, Integer::sum);
        ArrayList<AmmoData> list = new ArrayList<>();
        // Caliber rows stand for no single bullet, so their ID is 0.
        for (String size : sizes.keySet()) list.add(new AmmoData(size, countText(sizes.get(size)), 0));
        return list;
    }

    /** One row per maker of that caliber, by name. */
    public synchronized ArrayList<AmmoData> getBulletsByVendor(String caliber) {
        // Case-insensitive keys merge brands that differ only in case into one row, titled with
        // the first spelling seen.
        TreeMap<String, Integer> vendors = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Bullet b : bullets) {
            if (caliber(b).equals(caliber)) vendors.merge(b.brand, 1, Integer::sum);
        }
        ArrayList<AmmoData> list = new ArrayList<>();
        for (String vendor : vendors.keySet()) list.add(new AmmoData(vendor, countText(vendors.get(vendor)), 0));
        return list;
    }

    /** One row per bullet of that maker and caliber, lightest first. */
    public synchronized ArrayList<AmmoData> getBulletsByVendorAndSize(String vendor, String caliber) {
        ArrayList<Bullet> found = new ArrayList<>();
        for (Bullet b : bullets) {
            if (b.brand.equals(vendor) && caliber(b).equals(caliber)) found.add(b);
        }
        // List.sort is stable, so bullets of equal weight keep their file order.
        found.sort((a, b) -> Double.compare(a.bw, b.bw));
        ArrayList<AmmoData> list = new ArrayList<>();
        for (Bullet b : found) {
            // For example, a weight of 168 and model "X" gives the title "168gr X".
            list.add(new AmmoData(String.format(Locale.US, "%.0fgr %s", b.bw, b.model),
                    String.format(Locale.US, "G1 %.3f  G7 %.3f  Length %.3f in", b.g1, b.g7, b.bl), b.id));
        }
        return list;
    }

    /** The bullet with that id, or null. */
    public synchronized Bullet getBulletByID(long id) {
        // Linear scan that returns the first bullet with the id.
        for (Bullet b : bullets) {
            if (b.id == id) return b;
        }
        return null;
    }

    /**
     * The bullets named "brand model" (as a profile's pro_ammo) with that weight, diameter and
     * length, rounded as the profiles store them.
     */
    public synchronized List<Bullet> getMatchingBullets(String name, double bw, double bd, double bl) {
        List<Bullet> list = new ArrayList<>();
        for (Bullet b : bullets) {
            // The name must equal the brand, a space and the model. Weight is compared to 0.1 gr
            // and diameter and length to three decimals, as Bullet.isCustom rounds them. Several
            // bullets can match.
            if (String.format("%s %s", b.brand, b.model).equals(name) &&
                    Convert.roundDouble(b.bw, 1) == Convert.roundDouble(bw, 1) &&
                    Convert.roundDouble(b.bd, 3) == Convert.roundDouble(bd, 3) &&
                    Convert.roundDouble(b.bl, 3) == Convert.roundDouble(bl, 3)) {
                list.add(b);
            }
        }
        return list;
    }

    public boolean hasInternet(Context context) {
        return Utilities.hasInternet(context);
    }
}
