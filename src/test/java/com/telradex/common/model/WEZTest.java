/*
 * Checks WEZ hit probability under a crosswind with the errors in ERRORS, first through
 * WEZViewModel at rising ranges, then through a Rangecard at solver levels 4 and 5. solver_level
 * is static, so resetLevel sets it back to 0 after each test.
 */
package com.telradex.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telradex.common.HostApp;
import com.telradex.common.Preferences;
import com.telradex.common.core.SolverService;
import com.telradex.common.core.SolverServiceTest;
import com.telradex.common.core.wez_calc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class WEZTest {

    /** Wind 2 mph, muzzle velocity 15 fps, range 5 yd, rifle 1 MOA. */
    private static final double[] ERRORS = {2, 15, 5, 1};

    @After
    public void resetLevel() {
        Preferences.solver_level = 0;
    }

    private static Environment crosswind() {
        Environment env = SolverServiceTest.standardDay();
        env.windspeed = 10;
        // The sideways-shift check below relies on direction 3 giving the wind a horizontal
        // effect.
        env.winddirection = 3;
        return env;
    }

    /**
     * Root mean square of one coordinate over all simulated shots: offsets 3 and 4 give sqrt((9 +
     * 16) / 2) ≈ 3.54. An empty array gives 0 / 0, which is NaN.
     */
    private static double spread(double[][] shots, int axis) {
        double sum = 0;
        for (double[] shot : shots) sum += shot[axis] * shot[axis];
        return Math.sqrt(sum / shots.length);
    }

    @Test
    public void hitProbabilityOnAnIpscTargetFallsAsTheShotsSpreadWithRange() {
        Preferences.solver_level = 3;
        WEZViewModel wez = new WEZViewModel();
        wez.setProfile(new GunProfile());
        // lastHit starts just above 1 so the first pHit passes the falling check if it is at most
        // 1; lastSpread starts at 0 so any first spread passes.
        double lastHit = 1.0001, lastSpread = 0;
        for (double range : new double[]{200, 600, 1000}) {
            wez.setRangeToTarget(range);
            // The model's current solution goes in as the last argument, and the result is stored
            // back through setWEZSolution, so the loop reads the new one from wezSolution.
            wez.setWEZSolution(SolverService.calculateWezBallistics((GunProfile) wez.profile.getValue(), crosswind(),
                    wez.rangeToTarget.getValue(), ERRORS, wez_calc.TARGET_IPSC, null, wez.wezSolution.getValue()));
            Solution s = wez.wezSolution.getValue();
            assertTrue(range + ": " + s.pHit, s.pHit > 0 && s.pHit < lastHit);
            assertEquals(1000, s.shotSimulation.length);
            // Axis 1 of each shot is the coordinate whose spread must grow with range.
            assertTrue(spread(s.shotSimulation, 1) > lastSpread);
            assertTrue("wind moves the shot sideways", Math.abs(s.horizontalUncertaintyData[0]) > 0);
            lastHit = s.pHit;
            lastSpread = spread(s.shotSimulation, 1);
        }
    }

    @Test
    public void rangeCardShowsHitProbabilityOnlyFromSolverLevelFive() {
        Rangecard card = new Rangecard(new GunProfile(), crosswind(), ERRORS, wez_calc.TARGET_IPSC, null);
        card.settings = new RangecardSettings();
        card.settings.maxRange = 500;
        card.settings.step = 200;

        Preferences.solver_level = 4;
        card.generate();
        // -1 in every row marks that no hit probability is computed below level 5.
        for (Solution row : card.rows) assertEquals(-1, row.pHit, 0);

        Preferences.solver_level = 5;
        card.generate();
        assertEquals(3, card.rows.size());
        // Here pHit is bounded by 100, and it must fall from the first row to the third while
        // staying above zero.
        assertTrue(card.rows.get(0).pHit <= 100 && card.rows.get(0).pHit > card.rows.get(2).pHit && card.rows.get(2).pHit > 0);
    }
}
