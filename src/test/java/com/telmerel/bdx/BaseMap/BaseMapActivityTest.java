/*
 * Checks that tapping the get-base-map button on BaseMapActivity starts a view intent with the
 * scheme asserted here, and then finishes the activity.
 */
package com.telmerel.bdx.BaseMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telmerel.bdx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseMapActivityTest {

    @Test
    public void getBaseMapOpensTheMapsAppLinkAndCloses() {
        BaseMapActivity promo = Robolectric.buildActivity(BaseMapActivity.class).setup().get();
        promo.findViewById(R.id.get_base_map_button).performClick();

        // Robolectric records the started intent instead of launching anything.
        Intent view = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("onxhunt", view.getData().getScheme());
        assertEquals(true, promo.isFinishing());
    }
}
