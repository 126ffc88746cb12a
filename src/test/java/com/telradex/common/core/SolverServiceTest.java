/*
 * Checks the ballistic solver through SolverService at different Preferences.solver_level values,
 * and checks the abx bullet table and abx_core directly. solver_level is static and shared by
 * every test in the process, so resetLevel puts it back to 0 after each test. standardDay is
 * public because other test classes reuse it as their base environment.
 */
package com.telradex.common.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.ABCore;
import com.telradex.common.HostApp;
import com.telradex.common.Preferences;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SolverServiceTest {

    /**
     * Sea-level standard atmosphere, 59 °F and 29.92 inHg, with humidity 50.
     */
    public static Environment standardDay() {
        Environment env = new Environment();
        env.temperature = 59;
        env.pressure = 29.92;
        env.humidity = 50;
        return env;
    }

    @After
    public void resetLevel() {
        Preferences.solver_level = 0;
    }

    @Test
    public void licensedSolverDropsMoreWithRangeAndLowerLevelsHideFarRanges() {
        GunProfile gp = new GunProfile();
        Preferences.solver_level = 3;
        Solution near = SolverService.CalculateBallistics(gp, 300, standardDay());
        Solution far = SolverService.CalculateBallistics(gp, 1000, standardDay());
        assertTrue("drop below the line of sight at 300: " + near.drop, Math.abs(near.drop) > 1);
        // Drop at 1000 must be more than three times the drop at 300, since drop grows faster than
        // range.
        assertTrue("more drop at 1000 than at 300", Math.abs(far.drop) > Math.abs(near.drop) * 3);
        assertTrue(far.tof > near.tof);

        // At level 2 the 1000 solve comes back with zero drop and flight time, while 300 still
        // matches the level-3 drop within 0.1, so the level limits range without changing the near
        // result.
        Preferences.solver_level = 2;
        Solution hidden = SolverService.CalculateBallistics(gp, 1000, standardDay());
        assertEquals(0.0, hidden.drop, 0.0);
        assertEquals(0.0, hidden.tof, 0.0);
        assertEquals(near.drop, SolverService.CalculateBallistics(gp, 300, standardDay()).drop, 0.1);
    }

    @Test
    public void abxBulletTableIsBuiltWithTheCores() {
        // Only checks that entry 10004 of the table is filled with plausible sizes, a diameter
        // above 0.1 and a weight above 10.
        assertTrue(ABCore.corex.abx_get_bullet_diameter(10004) > 0.1);
        assertTrue(ABCore.corex.abx_get_bullet_weight(10004) > 10);
    }

    @Test
    public void abxSolvesWithTheStandardG7Curve() {
        abx_core core = new abx_core();
        core.abx_init_ballistics();
        core.dc = 1; // G7
        core.maxr = 600;
        // Expects a return of 1, then a flight time to 600 yd between 0.5 and 1.5 s, a loose
        // plausibility window rather than an exact value.
        assertEquals(1, core.abx_calc_ballistics());
        assertTrue("time of flight to 600 yd: " + core.tof, core.tof > 0.5 && core.tof < 1.5);
    }
}
