/*
 * Holds one profile's range card minimum distance, maximum distance and step as a three-element
 * list. The list is loaded from SharedPreferences when the object is constructed and written back
 * after each setter call. Values are stored as comma-separated integers such as "100,1500,100"
 * under a key suffixed with the profile index, so each profile keeps its own settings.
 */
package com.telmerel.bdx.Solutions;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

import java.util.Arrays;
import java.util.List;

public class RangeCardSettings {
    private static final String RANGE_CARD_SETTINGS_KEY = "BDX-RANGE-CARD-SETTINGS";

    /**
     * Fixed-size list from Arrays.asList: slots 0, 1 and 2 hold minimum, maximum and step; slots
     * can be replaced with set, but the list cannot grow or shrink.
     */
    private final List<Integer> rangeCardSettings = Arrays.asList(100, 1500, 100);
    private final SharedPreferences sharedPreferences;
    private final int profileIndex;

    public RangeCardSettings(SharedPreferences sharedPreferences, int profileIndex) {
        this.sharedPreferences = sharedPreferences;
        this.profileIndex = profileIndex;
        loadRangeCardSettings();
    }

    public int getMinDistance() {
        return rangeCardSettings.get(0);
    }

    public void setMinDistanceAndSave(int value) {
        setValueAndSave(0, value);
    }

    public int getMaxDistance() {
        return rangeCardSettings.get(1);
    }

    public void setMaxDistanceAndSave(int value) {
        setValueAndSave(1, value);
    }

    public int getStep() {
        return rangeCardSettings.get(2);
    }

    public void setStepAndSave(int value) {
        setValueAndSave(2, value);
    }

    /**
     * Shared by the three setters; an index outside 0..2 is ignored without saving, otherwise the
     * slot is replaced and all three values are persisted.
     */
    private void setValueAndSave(int index, int value) {
        if (!isValidIndex(index)) return;

        rangeCardSettings.set(index, value);
        saveRangeCardSettings();
    }

    private void loadRangeCardSettings() {
        // When this profile has no stored entry, the default string gives the same values as the
        // initial list; each comma-separated part is parsed in order into slots 0, 1 and 2.
        String[] temp = sharedPreferences.getString(getRangeCardSettingsKey(), "100,1500,100").split(",");
        for (int i = 0; i < temp.length; i++) {
            rangeCardSettings.set(i, Integer.parseInt(temp[i]));
        }
    }

    private void saveRangeCardSettings() {
        // Writes all three values in slot order, e.g. min 50, max 2000, step 25 becomes
        // "50,2000,25", which is the format the loader splits.
        String rangeCardSettingsString = String.format("%d,%d,%d", rangeCardSettings.get(0),
                rangeCardSettings.get(1), rangeCardSettings.get(2));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getRangeCardSettingsKey(), rangeCardSettingsString);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later load sees the new value without blocking the caller.
        editor.apply();
    }

    private String getRangeCardSettingsKey() {
        // For profile index 2 the key is "BDX-RANGE-CARD-SETTINGS-2".
        return RANGE_CARD_SETTINGS_KEY + "-" + profileIndex;
    }

    private boolean isValidIndex(int index) {
        return index < rangeCardSettings.size() && index >= 0;
    }
}
