/*
 * Drives the EULA flow: EulaManager.checkAndLaunchEula starts EulaActivity from a host activity,
 * and each test accepts or declines on that screen. The tests then check the stored version and
 * the host's state. Static flags, the launched-EULA flag and the shared manager instances outlive
 * a single test, so fresh() resets all of them before each one.
 */
package com.telradex.common.Eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telradex.common.EulaManager;
import com.telradex.common.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    private EulaManager eula;

    @Before
    public void fresh() {
        EulaActivity.accepted = false;
        EulaActivity.EULADeclined = false;
        EulaManager.Companion.setLaunchedEula(false);
        EulaManager.setInstance(null);
        PreferencesManager.instance = null;
        new PreferencesManager(RuntimeEnvironment.getApplication());
        // Version 2 is the value accept() must store under the manager's preference key.
        eula = new EulaManager(2, "file:///android_asset/eula.html", RuntimeEnvironment.getApplication());
    }

    private EulaActivity openEula(Activity host) {
        assertTrue(eula.checkAndLaunchEula(host));
        // Robolectric only records the started intent, so it is taken from the host's shadow and
        // used to build EulaActivity by hand.
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(EulaActivity.class, shown).setup().get();
    }

    @Test
    public void acceptingStoresTheVersionAndLetsTheAppGoOn() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EulaActivity screen = openEula(host);
        screen.accept();
        assertTrue(screen.isFinishing());
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("ABCOMMONTOOLS", Context.MODE_PRIVATE)
                .getInt(eula.getPREF_EULA_VERSION(), -1));
        // The static flag is cleared so the second check has only the stored version to go on;
        // with version 2 stored it returns false.
        EulaActivity.accepted = false;
        assertFalse(eula.checkAndLaunchEula(host));
    }

    @Test
    public void decliningClosesTheApp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        openEula(host).decline();
        // After a decline the next check returns true, finishes the host and leaves EULADeclined
        // false.
        assertTrue(eula.checkAndLaunchEula(host));
        assertTrue(host.isFinishing());
        assertFalse(EulaActivity.EULADeclined);
    }
}
