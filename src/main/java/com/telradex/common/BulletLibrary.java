/*
 * Loads a list of bullets when it is built and answers the picker's three drill-down queries from
 * it: counts per caliber, counts per vendor within one caliber, and the bullets of one vendor and
 * caliber. The constructor reads a copy in the files directory if there is one, and the bundled
 * asset otherwise. Any failure leaves an empty list with version 0. Only the public constructor
 * records itself as the instance that getInstance returns; the protected one, used by subclasses,
 * does not.
 */
package com.telradex.common;

import android.content.Context;

import com.telradex.common.bulletlibrary.BLAmmoDataComparator;
import com.telradex.common.model.BLAmmoData;
import com.telradex.common.model.BulletData;
import com.telradex.common.model.profile.Bullet;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bullet library: the bullets of a BulletData file ("bullets.json"), taken from the app's files
 * directory when a newer copy was stored there, else from the assets. The picker screens list it
 * by caliber (Bullet.getType()), then vendor (BRAND), then bullet; a filter keeps the bullets whose
 * brand, model, description or caliber contains it (case-insensitive).
 */
public class BulletLibrary {

    public static final String FILE_NAME = "bullets.json";

    private static BulletLibrary instance;

    private List<Bullet> bullets = new ArrayList<>();
    private int version = 0;

    public BulletLibrary(Context ctx) {
        this(ctx, FILE_NAME);
        // Building a CustomBulletLibrary goes through the protected constructor, so it never
        // changes the instance. getInstance stays null until a BulletLibrary is built with the
        // default file name.
        instance = this;
    }

    protected BulletLibrary(Context ctx, String fileName) {
        try {
            File stored = new File(ctx.getFilesDir(), fileName);
            BulletData data;
            if (stored.exists()) {
                data = BulletData.Companion.fromJsonFile(stored);
            } else {
                try (InputStream is = ctx.getAssets().open(fileName)) {
                    data = BulletData.Companion.fromJsonString(new String(is.readAllBytes(), "UTF-8"));
                }
            }
            // A file without a bullet list keeps the empty list, so the queries return empty
            // results. The file's version is still taken.
            if (data.getBullets() != null) bullets = data.getBullets();
            version = data.getFileVersion();
        } catch (Exception e) {
            Log.e("BulletLibrary", "No bullet library: " + e);
        }
    }

    public static BulletLibrary getInstance() {
        return instance;
    }

    public int getVersion() {
        return version;
    }

    /**
     * A null or empty filter keeps every bullet. Both sides are lower-cased, so the filter "abc"
     * matches a brand "ABC Bullets".
     */
    private static boolean matches(Bullet b, String filter) {
        if (filter == null || filter.isEmpty()) return true;
        String f = filter.toLowerCase();
        for (String s : new String[]{b.getBRAND(), b.getMODEL(), b.getDESCRIPTION(), b.getType()}) {
            if (s != null && s.toLowerCase().contains(f)) return true;
        }
        return false;
    }

    /**
     * Turns a name-to-count map into rows whose second line reads, for example, "1 Bullet" or "12
     * Bullets". The rows are then ordered by compareTitle.
     */
    private static ArrayList<BLAmmoData> groups(Map<String, Integer> counts) {
        ArrayList<BLAmmoData> ret = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            ret.add(new BLAmmoData(e.getKey(), e.getValue() + (e.getValue() == 1 ? " Bullet" : " Bullets")));
        }
        ret.sort(new BLAmmoDataComparator() {
            @Override
            public int compare(BLAmmoData o1, BLAmmoData o2) {
                return compareTitle(o1, o2);
            }
        });
        return ret;
    }

    public ArrayList<BLAmmoData> getBulletsBySize() {
        return getBulletsBySize(null);
    }

    public ArrayList<BLAmmoData> getBulletsBySize(String filter) {
        // merge adds one per matching bullet, so three bullets of type T give the entry T -> 3 and
        // one row "3 Bullets".
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Bullet b : bullets) {
            if (matches(b, filter)) counts.merge(b.getType(), 1, Integer::sum);
        }
        return groups(counts);
    }

    public ArrayList<BLAmmoData> getBulletsByVendor(String type) {
        return getBulletsByVendor(type, null);
    }

    public ArrayList<BLAmmoData> getBulletsByVendor(String type, String filter) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Bullet b : bullets) {
            // Only bullets of the given caliber count, and the vendor rows are keyed by BRAND.
            if (b.getType().equals(type) && matches(b, filter)) counts.merge(b.getBRAND(), 1, Integer::sum);
        }
        return groups(counts);
    }

    public ArrayList<BLAmmoData> getBulletsByVendorAndSize(String vendor, String type) {
        return getBulletsByVendorAndSize(vendor, type, null);
    }

    public ArrayList<BLAmmoData> getBulletsByVendorAndSize(String vendor, String type, String filter) {
        ArrayList<BLAmmoData> ret = new ArrayList<>();
        for (Bullet b : bullets) {
            // String.valueOf lets a bullet with no BRAND be compared without calling a method on
            // null.
            if (b.getType().equals(type) && String.valueOf(b.getBRAND()).equals(vendor) && matches(b, filter)) {
                BLAmmoData item = new BLAmmoData(b.getMODEL(), b.getCaliberAndGrains() + " " + b.getDCDisplay());
                // Only bullet rows carry a library ID; caliber and vendor rows keep the default of
                // -1.
                item.ammoID = b.getID();
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * A copy of the library bullet with this ID, or null when there is none.
     */
    public Bullet getBulletByID(long id) {
        for (Bullet b : bullets) {
            if (b.getID() == id) {
                // The caller gets a clone, so assigning to the returned object's own fields does
                // not change the library entry. If Bullet refuses cloning, the shared entry itself
                // is returned.
                try {
                    return (Bullet) b.clone();
                } catch (CloneNotSupportedException e) {
                    return b;
                }
            }
        }
        return null;
    }
}
