/*
 * Keeps eight target distances for one gun profile, loaded from SharedPreferences on construction
 * and saved in full after each single-value change. Distances are stored with one decimal place as
 * a comma-separated string under a key suffixed with the profile index, so profiles do not share
 * targets. Callers can read them by index, as a primitive array copy, or as the live list itself.
 */
package com.telmerel.bdx.Solutions;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Targets {
    private static final String TARGETS_KEY = "BDX-TARGETS";

    /**
     * Fixed-size list of eight slots; the defaults 100 to 800 in steps of 100 apply until stored
     * values replace them.
     */
    private final List<Double> targets = Arrays.asList(100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0);
    private final SharedPreferences sharedPreferences;
    private final int profileIndex;

    public Targets(SharedPreferences sharedPreferences, int profileIndex) {
        this.sharedPreferences = sharedPreferences;
        this.profileIndex = profileIndex;
        loadTargets();
    }

    /**
     * Builds a new array on each call, so changing the returned array does not affect the stored
     * targets.
     */
    public double[] getTargetsAsArray() {
        double[] targetDoubleArray = new double[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            targetDoubleArray[i] = targets.get(i);
        }

        return targetDoubleArray;
    }

    /**
     * An out-of-range index returns 0.0 instead of throwing, e.g. getTarget(8) gives 0.0.
     */
    public Double getTarget(int index) {
        if (isNotValidIndex(index)) return 0.0;

        return targets.get(index);
    }

    public void setTargetAndSave(int index, double value) {
        if (isNotValidIndex(index)) return;

        targets.set(index, value);
        saveTargets();
    }

    /**
     * Returns the backing list itself, so set on it changes these targets, but the change is not
     * persisted until the next setTargetAndSave.
     */
    public List<Double> getTargets() {
        return targets;
    }

    private void loadTargets() {
        String[] temp = sharedPreferences.getString(getTargetsKey(), "100.0,200.0,300.0,400.0,500.0,600.0,700.0,800.0").split(",");
        for (int i = 0; i < temp.length; i++) {
            targets.set(i, Double.parseDouble(temp[i]));
        }
    }

    private void saveTargets() {
        StringBuilder targetsString = new StringBuilder();
        for (double value : targets) {
            // The builder is empty only before the first value, so a comma goes before every value
            // except the first.
            if (!targetsString.toString().isEmpty()) {
                targetsString.append(",");
            }
            // Locale.US forces a dot as the decimal separator so the text round-trips through
            // Double.parseDouble and split(","); e.g. 250 is written as "250.0", where a
            // comma-decimal locale would give "250,0".
            targetsString.append(String.format(Locale.US, "%.1f", value));
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getTargetsKey(), targetsString.toString());
        editor.apply();
    }

    private String getTargetsKey() {
        return TARGETS_KEY + "-" + profileIndex;
    }

    private boolean isNotValidIndex(int index) {
        return index >= targets.size() || index < 0;
    }
}
