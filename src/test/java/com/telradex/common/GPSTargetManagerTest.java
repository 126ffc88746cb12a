/*
 * Adds six GPS targets in shuffled time order, deletes one and reloads. It checks that the history
 * keeps only the newest entries, newest first. Deleting and reloading go through new
 * GPSTargetManager instances, so the history must be stored rather than held in one object. The
 * reloaded list then feeds a two-column CSV export.
 */
package com.telradex.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telradex.common.model.GPSTarget;
import com.telradex.common.rangecard.CSVGPSExport;
import com.telradex.common.rangecard.GPSTargetExport;
import com.telradex.common.rangecard.RangecardColumn;
import com.telradex.common.units.FieldFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GPSTargetManagerTest {

    @Test
    public void historyKeepsTheFiveNewestTargetsAndExportsThem() {
        Context app = RuntimeEnvironment.getApplication();
        GPSTargetManager manager = new GPSTargetManager(app);
        // Hours are shuffled so the order checked below must come from the dates, not from
        // insertion order. Each hour also sets the latitude (46.5 + hour/100) and the elevation,
        // so every target can be traced after the reload.
        for (int hour : new int[] {3, 0, 5, 1, 4, 2}) {
            GPSTarget t = new GPSTarget();
            t.extra = "T" + hour;
            t.setDate(LocalDateTime.of(2024, 5, 1, 10 + hour, 30));
            t.targetLatitude = 46.5 + hour / 100.0;
            t.solution.elevation = hour;
            manager.addHistory(t);
        }
        // A separate instance deletes, so the removal must reach storage to be seen by the reload
        // below.
        new GPSTargetManager(app).deleteIndex(0);

        List<GPSTarget> history = new GPSTargetManager(app).loadHistory();
        assertEquals(4, history.size());
        String[] extras = new String[4];
        for (int i = 0; i < 4; i++) extras[i] = history.get(i).extra;
        // newest first, the oldest (T0) pushed out, the newest (T5) deleted
        assertEquals("T4,T3,T2,T1", String.join(",", extras));
        // T4 was built with hour 4, so its latitude is 46.5 + 4/100 = 46.54 and its time 10 + 4 =
        // 14:30. The zero delta demands an exact round trip of the double.
        assertEquals(46.54, history.get(0).targetLatitude, 0.0);
        assertEquals(LocalDateTime.of(2024, 5, 1, 14, 30), history.get(0).getDate());

        GPSTargetExport export = new GPSTargetExport();
        export.title = "History";
        export.columns.add(new RangecardColumn("Target", "extra", FieldFormatter.FIELD_STRING));
        export.columns.add(new RangecardColumn("Elevation", "solution.elevation", FieldFormatter.FIELD_EL));
        export.solutionList = history;
        String[] lines = new CSVGPSExport(app, export).generate().split("\n");
        // Three lines come before the rows, then one per target: lines[3] is the first row (T4)
        // and lines[6] the last (T1).
        assertEquals(3 + 4, lines.length);
        // The expected elevation text is built with the same FieldFormatter call and FIELD_EL
        // rather than hard-coded.
        assertEquals("T4," + FieldFormatter.Format(4.0, FieldFormatter.FIELD_EL), lines[3]);
        assertEquals("T1," + FieldFormatter.Format(1.0, FieldFormatter.FIELD_EL), lines[6]);
    }
}
