/*
 * Generates a five-row range card at solver level 3 and checks the CSV that CSVExport makes from
 * it: a title line, one parameter line, a header, then one line per row. A second test checks that
 * a card starting at range 0 also has a row at the muzzle. resetLevel restores the static solver
 * level after each test.
 */
package com.telradex.common.rangecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.HostApp;
import com.telradex.common.Preferences;
import com.telradex.common.core.SolverServiceTest;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Rangecard;
import com.telradex.common.model.RangecardSettings;
import com.telradex.common.model.Solution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class RangecardExportTest {

    @After
    public void resetLevel() {
        Preferences.solver_level = 0;
    }

    @Test
    public void rangeCardHasOneRowPerStepAndExportsThemAsCsv() {
        Preferences.solver_level = 3;
        Rangecard card = new Rangecard(new GunProfile(), SolverServiceTest.standardDay());
        card.settings = new RangecardSettings();
        card.settings.minRange = 100;
        card.settings.maxRange = 500;
        card.settings.step = 100;
        card.generate();

        // 100 to 500 in steps of 100 gives 100, 200, 300, 400 and 500, both ends included.
        assertEquals(5, card.rows.size());
        for (int i = 1; i < card.rows.size(); i++) {
            // Flight time must rise strictly from each row to the next.
            assertTrue(card.rows.get(i).tof > card.rows.get(i - 1).tof);
        }

        RangecardExport export = new RangecardExport();
        export.title = "Card";
        export.parameters.add(new RangecardParameter("MV", "fps", "2650"));
        export.columns.add(new RangecardColumn("Name", "name", 26));
        export.columns.add(new RangecardColumn("Range", "range", 0));
        export.solutionList = card.rows;
        export.capitalizeUnits = true;
        // solutionList refers to the same list object as card.rows, so names set after the
        // assignment still reach the export.
        for (Solution s : card.rows) s.name = "R" + (int) s.range;

        String[] lines = new CSVExport(RuntimeEnvironment.getApplication(), export).generate().split("\n");
        assertEquals("Card", lines[0]);
        // The unit is capitalized and put in brackets after the name, then the value follows after
        // a comma.
        assertEquals("MV [FPS],2650", lines[1]);
        assertTrue(lines[2], lines[2].startsWith("Name,Range"));
        // Three header lines plus five rows; split drops trailing empty strings, so a final
        // newline adds no line.
        assertEquals(3 + 5, lines.length);
        assertTrue(lines[3], lines[3].startsWith("R" + (int) card.rows.get(0).range + ","));
    }

    @Test
    public void rangeCardFromTheMuzzleHasARowForRangeZeroToo() {
        Rangecard card = new Rangecard(new GunProfile(), SolverServiceTest.standardDay());
        card.settings = new RangecardSettings();
        card.settings.minRange = 0;
        // Only minRange changes, so the other settings keep their defaults; 11 rows with
        // ranges[10] at 1000 means 0 to 1000 in steps of 100, both ends included.
        card.generate();

        assertEquals(11, card.rows.size());
        assertEquals(1000, card.ranges[10], 0);
    }
}
