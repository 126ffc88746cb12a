/*
 * Checks that tracking a gun profile and reporting a failed upgrade each send one JSON request to
 * a local TrackingServer, and that loadTrackedProfile restores the saved tracked profile. The code
 * under test finds the service through the bdx.tracking.url system property. That property must be
 * set before the first tracking call and is cleared afterwards.
 */
package com.telmerel.bdx.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Profiles.GunProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Test
    public void eventsReachTheServiceAndTheTrackedProfileSurvivesARestart() throws Exception {
        // Port 0 is passed, so the server's real address must be read from url() rather than
        // assumed.
        TrackingServer server = new TrackingServer(0);
        System.setProperty("bdx.tracking.url", server.url());
        try {
            GunProfile profile = new GunProfile();
            profile.pro = "Elk 300";
            TrackingWeaponTaskRunner.trackWeaponProfile(profile);
            TrackWeaponProfileEvent.saveTrackedProfile(profile);
            TrackUpgradeTask.run(false, "WiFi Device Upgrade Error");
            // Polls every 50 ms, at most 100 times (about 5 seconds), until two requests have
            // arrived; if the deadline passes, the assertions below fail with the count that was
            // seen.
            for (int i = 0; i < 100 && server.received.size() < 2; i++) Thread.sleep(50);

            assertEquals(2, server.received.size());
            assertEquals("Elk 300", new JSONObject(server.received.get(0)).getString("profile"));
            JSONObject upgrade = new JSONObject(server.received.get(1));
            assertEquals("WiFi Device Upgrade Error", upgrade.getString("message"));
            assertTrue(!upgrade.getBoolean("success"));

            // after a restart the saved profile counts as tracked (RangefinderActivity's check),
            // while a changed one does not
            Global.trackedGunProfile = new GunProfile();
            TrackWeaponProfileEvent.loadTrackedProfile();
            assertTrue(Global.trackedGunProfile.equals(profile));
            // Changing one field after the load must break equality. This shows equals compares
            // field values and that the loaded profile is not the same object as profile.
            profile.mv = 2900;
            assertTrue(!Global.trackedGunProfile.equals(profile));
        } finally {
            // Cleared in finally so a failed assertion does not leave later tests pointed at a
            // stopped server.
            System.clearProperty("bdx.tracking.url");
            server.stop();
        }
    }
}
