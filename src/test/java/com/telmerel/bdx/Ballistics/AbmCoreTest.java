package com.telmerel.bdx.Ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerel.bdx.Profiles.GunProfile;

import org.junit.Test;

public class AbmCoreTest {

    /** Set up as SigApp does: defaults, abm_varset 1, maxr = zr + range past the zero, then solve. */
    private static abm_core solve(double pastZero) {
        abm_core core = new abm_core();
        core.abm_init_ballistics();
        core.abm_varset = 1;
        core.maxr = core.zr + pastZero;
        core.abm_calc_ballistics();
        return core;
    }

    @Test
    public void solvesPastTheZeroRangeAsSigAppSetsItUp() {
        abm_core core = solve(25.0);
        // flight time matches the range flown at a speed between muzzle and remaining velocity
        double feet = core.maxr * 3.0;
        assertTrue(core.velocity < core.mv);
        assertEquals(feet / ((core.mv + core.velocity) / 2), core.tof, 0.005);
        // past the zero the bullet is below the line of sight: hold up, more the farther out
        assertTrue(core.elevation < 0);
        abm_core far = solve(400.0);
        assertTrue(far.drpin < core.drpin);
        assertTrue(far.elevation < core.elevation);
    }

    @Test
    public void mvTableColderThanEveryPointFollowsItsColdestPoints() {
        Ballistics.core = new abm_core();
        Ballistics.core.temp = 0;
        GunProfile profile = new GunProfile();
        profile.mv_temp = new double[][]{{40, 20, 10, 0, 0, 0}, {2800, 2750, 2700, 0, 0, 0}};
        // 50 fps less for each 10 °F below 10 °F, as between the two coldest points
        assertEquals(2650, Ballistics.abm_interp_mv(profile), 0.001);
    }
}
