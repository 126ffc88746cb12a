/*
 * Stores gun profiles in SharedPreferences as JSON text, one per slot from 0 to
 * Global.MAX_PROFILES - 1. Every list query reloads all slots and narrows them in a chain: valid,
 * then marked for sync, then synced but failing isValidElite. The synced list sets both a
 * profile's transfer position and the CRC-16 hash over the synced slots' raw data, so the two
 * agree while storage stays unchanged between calls.
 */
package com.telmerel.bdx.Profiles;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Profiles {
    private static final String TAG = "Profiles";
    private static final String PROFILE_STORAGE_KEY = "profile";

    public static boolean isUpdatingLegacyProfiles = false;
    public static boolean finishedUpdatingLegacyProfiles = false;


    /**
     * storageIndex is set after parsing, so the slot number wins over anything the parse left in
     * it.
     */
    public static GunProfile loadGunProfile(int index) {
        String data = loadProfileData(index);
        GunProfile profile = new GunProfile();
        profile.JSONToProfile(data);
        profile.storageIndex = index;

        return profile;
    }

    /**
     * Joins the stored JSON array's elements with no separator, as input to the sync hash. Text
     * that does not parse as an array is logged and gives an empty string, so that slot adds
     * nothing to the hash.
     */
    public static String buildProfileString(int index) {
        String data = loadProfileData(index);
        JSONArray json;
        try {
            json = new JSONArray(data);
        } catch (JSONException e) {
            Log.e(TAG, e);
            return "";
        }

        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            temp.append(json.optString(i,""));
        }
        return temp.toString();
    }

    /**
     * apply() queues the write and returns at once, while commit() writes synchronously; force
     * selects apply. The key comes from profile.storageIndex, so a wrong index overwrites another
     * slot.
     */
    public static void saveProfile(GunProfile profile, boolean force) {
        String data = profile.ProfileToJson();
        SharedPreferences.Editor editor = Global.prefs.edit();
        editor.putString(getProfileStorageKey(profile.storageIndex), data);
        if (force) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Changing a synced profile's data, sync flag or validity changes this input. getBytes() uses
     * the platform default charset, and the result is the checksum as a decimal string.
     */
    public static String buildSyncedProfilesHash() {
        List<GunProfile> profiles = profilesToSync();
        StringBuilder temp = new StringBuilder();

        for (GunProfile profile : profiles) {
            temp.append(Profiles.buildProfileString(profile.storageIndex));
        }

        String profilesString = temp.toString();
        return Integer.toString(Global.generateCrc16(profilesString.getBytes()));
    }

    /**
     * Position among synced profiles, matched by storageIndex. Example: synced slots 0, 2, 5 give
     * 1 for slot 2; an unsynced slot 3 gives the count, 3.
     */
    public static int getTransferIndex(GunProfile profile) {
        int counter = 0;
        List<GunProfile> profiles = profilesToSync();
        for (GunProfile syncedProfile : profiles) {
            if (syncedProfile.storageIndex == profile.storageIndex) {
                return counter;
            }
            counter++;
        }
        return counter;
    }

    /**
     * Falls back to slot 0 when none is checked and takes the lowest checked slot when several
     * are. get(0) throws if MAX_PROFILES is 0.
     */
    public static GunProfile loadActiveProfile() {
        List<GunProfile> profiles = loadProfilesFromStorage();
        GunProfile profile = profiles.get(0);

        for (GunProfile tempProfile : profiles) {
            if (tempProfile.isChecked()) {
                profile = tempProfile;
                break;
            }
        }

        return profile;
    }

    public static List<GunProfile> getValidProfiles() {
        List<GunProfile> profiles = loadProfilesFromStorage();
        List<GunProfile> validProfiles = new ArrayList<>();

        for (GunProfile profile : profiles) {
            if (profile.isValid()) {
                validProfiles.add(profile);
            }
        }
        return validProfiles;
    }

    public static List<GunProfile> profilesToSync() {
        List<GunProfile> validProfiles = getValidProfiles();
        List<GunProfile> returnProfiles = new ArrayList<>();

        for (GunProfile profile : validProfiles) {
            if (profile.isSync()) {
                returnProfiles.add(profile);
            }
        }

        return returnProfiles;
    }


    public static List<GunProfile> legacyProfilesToSync() {
        List<GunProfile> legacyProfiles = new ArrayList<>();
        List<GunProfile> profiles = profilesToSync();

        for (GunProfile profile : profiles) {
            if (!profile.isValidElite()) {
                legacyProfiles.add(profile);
            }
        }
        return legacyProfiles;
    }

    public static boolean hasLegacyElite() {
        List<GunProfile> legacyProfiles = legacyProfilesToSync();
        return !legacyProfiles.isEmpty();
    }

    private static String loadProfileData(int index) {
        return Global.prefs.getString(getProfileStorageKey(index), null);
    }

    /**
     * Example: index 3 gives the key "profile3".
     */
    private static String getProfileStorageKey(int index) {
        return PROFILE_STORAGE_KEY + index;
    }

    private static List<GunProfile> loadProfilesFromStorage() {
        List<GunProfile> profiles = new ArrayList<>();

        for (int i = 0; i < Global.MAX_PROFILES; i += 1) {
            profiles.add(loadGunProfile(i));
        }

        return profiles;
    }
}
