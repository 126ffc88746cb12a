/*
 * Checks three things in one test: a GunProfile saved to slot 3 loads back with the same mv and
 * bc, Gun.Diff lists the fields that differ between a local and a cloned remote Gun, and clone
 * keeps a null bullet null.
 */
package com.telradex.common.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telradex.common.HostApp;
import com.telradex.common.ProfileManager;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.ProfileDiff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ProfileStorageTest {

    @Test
    public void savedProfileLoadsBackAndADiffNamesTheChangedFields() throws Exception {
        ProfileManager mgr = new ProfileManager(RuntimeEnvironment.getApplication());
        GunProfile saved = new GunProfile();
        saved.mv = 2815;
        saved.bc = 0.512;
        mgr.saveProfile(3, saved);
        GunProfile loaded = new GunProfile();
        // loadProfile fills the object passed in rather than returning a new one.
        mgr.loadProfile(3, loaded);
        assertEquals(2815, loaded.mv, 0);
        assertEquals(0.512, loaded.bc, 1e-9);

        Gun local = new Gun();
        // Cloning first means the two Guns differ only in the name and revision set next.
        Gun remote = (Gun) local.clone();
        remote.setName("Remote name");
        remote.setRevision(4);
        List<ProfileDiff> diffs = Gun.Companion.Diff(local, remote);
        // Exactly two diffs are expected, revision listed before name, with the remote side
        // carrying the new value.
        assertEquals(2, diffs.size());
        assertEquals("Revision", diffs.get(0).getFieldName());
        assertEquals("Remote name", diffs.get(1).getRemoteValue());

        Gun bare = new Gun();
        bare.setBullet(null);
        // A null bullet must survive clone and stay null.
        assertNull(((Gun) bare.clone()).getBullet());
    }
}
