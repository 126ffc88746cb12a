/*
 * Writes a four-bullet library file into the app's files directory, loads it through BulletLibrary
 * and checks the caliber and vendor groupings, the text filters and lookup by ID. The file must
 * exist before the constructor runs, since getVersion() reports 7 right after construction.
 * Afterwards getInstance() returns a library holding the same data.
 */
package com.telradex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.telradex.common.model.BLAmmoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BulletLibraryTest {

    /**
     * Builds one bullet entry as JSON; Locale.US keeps the decimal separator a dot, so 0.308 is
     * never written as 0,308 under a comma locale.
     */
    private static String bullet(int id, String brand, String model, double bd, double bw) {
        return String.format(java.util.Locale.US,
                "{\"ID\":%d,\"BRAND\":\"%s\",\"MODEL\":\"%s\",\"BD\":%.3f,\"BW\":%.1f,\"G1\":0.5,\"DC\":0}", id, brand, model, bd, bw);
    }

    @Test
    public void pickerGroupsByCaliberThenVendorAndFilters() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Files.writeString(new File(ctx.getFilesDir(), BulletLibrary.FILE_NAME).toPath(), "{\"FileVersion\":7,\"bullets\":["
                + bullet(1, "Sierra", "MatchKing", 0.308, 175) + "," + bullet(2, "Hornady", "ELD Match", 0.308, 178) + ","
                + bullet(3, "Sierra", "TMK", 0.308, 195) + "," + bullet(4, "Berger", "Hybrid", 0.264, 140) + "]}");
        BulletLibrary lib = new BulletLibrary(ctx);
        assertEquals(7, lib.getVersion());

        // Groups come back ordered by caliber title: 0.264 (the one Berger) before 0.308 (three
        // bullets).
        List<BLAmmoData> calibers = lib.getBulletsBySize();
        assertEquals(2, calibers.size());
        assertEquals("0.264", calibers.get(0).getTitle());
        assertEquals("0.308", calibers.get(1).getTitle());
        assertEquals("3 Bullets", calibers.get(1).getCount());

        // Within 0.308, Hornady sorts before Sierra, and Sierra holds IDs 1 and 3, hence its count
        // of 2.
        List<BLAmmoData> vendors = lib.getBulletsByVendor("0.308");
        assertEquals(2, vendors.size());
        assertEquals("Hornady", vendors.get(0).getTitle());
        assertEquals("2 Bullets", vendors.get(1).getCount());

        // The filter "tmk" matches the model TMK regardless of case, leaving only bullet 3.
        List<BLAmmoData> sierra = lib.getBulletsByVendorAndSize("Sierra", "0.308", "tmk");
        assertEquals(1, sierra.size());
        assertEquals(3, sierra.get(0).ammoID);
        assertEquals(195, lib.getBulletByID(sierra.get(0).ammoID).getBW(), 0);
        assertEquals(1, BulletLibrary.getInstance().getBulletsBySize("berger").size());
        // An unknown ID yields null rather than an exception.
        assertNull(lib.getBulletByID(99));
    }
}
