package com.telmerel.bdx.Ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
