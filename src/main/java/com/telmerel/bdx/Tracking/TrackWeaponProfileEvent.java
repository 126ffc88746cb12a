package com.telmerel.bdx.Tracking;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Profiles.GunProfile;

/**
 * Keeps the last tracked gun profile in the preferences, so an unchanged profile is not tracked
 * again, not even after a restart.
 */
public class TrackWeaponProfileEvent {
    private static final String PREFS_KEY = "tracked_gun_profile";

    public static void loadTrackedProfile() {
        GunProfile tracked = new GunProfile();
        tracked.JSONToProfile(Global.prefs.getString(PREFS_KEY, null));
        Global.trackedGunProfile = tracked;
    }

    /** Stores a copy: later edits of the profile do not change the tracked one. */
    public static void saveTrackedProfile(GunProfile profile) {
        Global.prefs.edit().putString(PREFS_KEY, profile.ProfileToJson()).apply();
        loadTrackedProfile();
    }
}
