/*
 * Checks that ProfileListActivity, opened in the host app, counts the one profile created just
 * before it and shows its window.
 */
package com.telradex.common.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.telradex.common.HostApp;
import com.telradex.common.ProfileManager;
import com.telradex.common.model.profile.Gun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProfileListScreenTest {

    @Test
    public void hostAppOpensTheProfileListWithItsProfiles() {
        // Clears the static ProfileManager instance and its local data, so profiles left by other
        // tests do not change the count of 1.
        ProfileManager.instance = null;
        ProfileManager.Companion.setLocalData(null);
        ProfileManager mgr = new ProfileManager(RuntimeEnvironment.getApplication());
        Gun gun = new Gun();
        gun.setName("Rifle A");
        // The second argument is false here; the list screen must still count this profile.
        mgr.createProfile(gun, false);

        ProfileListActivity screen = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        assertEquals(1, ProfileListActivity.tot_counter);
        assertEquals(View.VISIBLE, screen.getWindow().getDecorView().getVisibility());
    }
}
