/*
 * Checks under Robolectric that pressing continue on the Amplitude opt-in screen closes it,
 * whether the opt-in switch is on or off.
 */
package com.telradex.common.amplitude;

import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.telradex.common.HostApp;
import com.telradex.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AmplitudeOptInTest {

    @Test
    public void continueClosesTheScreenWithTheSwitchOnOrOff() {
        // Each pass builds a fresh activity, so the second run does not inherit the first one's
        // state; only finishing is checked, not which choice gets stored.
        for (boolean optIn : new boolean[]{true, false}) {
            AmplitudeOptInActivity screen = Robolectric.buildActivity(AmplitudeOptInActivity.class).setup().get();
            ((Switch) screen.findViewById(R.id.amplitude_opt_in_switch)).setChecked(optIn);
            screen.findViewById(R.id.btn_continue).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
