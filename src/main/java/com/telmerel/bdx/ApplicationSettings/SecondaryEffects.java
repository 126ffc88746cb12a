/*
 * Holds three on/off secondary-effect switches as a process-wide singleton backed by
 * SharedPreferences. They are read once, when the instance is built, from one comma-separated
 * string, and every flip writes all three back as that same string, so memory and storage stay in
 * step.
 */
package com.telmerel.bdx.ApplicationSettings;

import android.content.SharedPreferences;

import com.telmerel.bdx.Global;

public class SecondaryEffects
{
    /**
     * Key under which all three switches are stored together as one string such as "1,0,1".
     */
    private static final String SECONDARY_EFFECTS_SETTINGS_KEY = "BDX-SECONDARY-EFFECTS-SETTINGS";

    private static SecondaryEffects secondaryEffectsInstance;

    private final SharedPreferences sharedPreferences;

    /**
     * Each switch holds 1 for on and 0 for off; these defaults are overwritten by
     * loadSecondaryEffects in the constructor.
     */
    private int aerodynamicJump = 1;
    private int coriolisEffect = 1;
    private int spinDrift = 1;

    /**
     * Lazy singleton: the SharedPreferences given by the first caller is kept for the life of the
     * process.
     */
    public static SecondaryEffects getInstance(SharedPreferences sharedPreferences) {
        if (secondaryEffectsInstance == null) {
            secondaryEffectsInstance = new SecondaryEffects(sharedPreferences);
        }
        return secondaryEffectsInstance;
    }

    private SecondaryEffects(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        loadSecondaryEffects();
    }

    public String getAerodynamicJumpDisplay() {
        return getDisplay(aerodynamicJump);
    }

    public void flipAeroDynamicJump() {
        // Any non-zero value becomes 0 and 0 becomes 1, and the result is saved immediately.
        aerodynamicJump = aerodynamicJump == 0 ? 1 : 0;
        saveSecondaryEffects();
    }

    public String getCoriolisEffectDisplay() {
        return getDisplay(coriolisEffect);
    }

    public void flipCoriolisEffect() {
        coriolisEffect = coriolisEffect == 0 ? 1 : 0;
        saveSecondaryEffects();
    }

    public String getSpinDriftDisplay() {
        return getDisplay(spinDrift);
    }

    public void flipSpinDrift() {
        spinDrift = spinDrift == 0 ? 1 : 0;
        saveSecondaryEffects();
    }

    private void loadSecondaryEffects() {
        // Falls back to all on when nothing is stored; the parts are read in the order aerodynamic
        // jump, Coriolis, spin drift.
        String secondaryEffectValue = sharedPreferences.getString(SECONDARY_EFFECTS_SETTINGS_KEY, "1,1,1");
        String[] secondaryEffects = secondaryEffectValue.split(",");
        aerodynamicJump = Integer.parseInt(secondaryEffects[0]);
        coriolisEffect = Integer.parseInt(secondaryEffects[1]);
        spinDrift = Integer.parseInt(secondaryEffects[2]);
    }

    private void saveSecondaryEffects() {
        // Writes the values in the same order loadSecondaryEffects reads them, for example "1,0,1"
        // after Coriolis is switched off.
        String secondaryEffectValue = String.format("%d,%d,%d", aerodynamicJump, coriolisEffect, spinDrift);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SECONDARY_EFFECTS_SETTINGS_KEY, secondaryEffectValue);
        editor.apply();
    }

    private String getDisplay(int effectValue) {
        // Any non-zero value counts as On.
        return effectValue == 0 ? "Off" : "On";
    }

    public int getAerodynamicJump() {
        return aerodynamicJump;
    }

    public int getCoriolisEffect() {
        return coriolisEffect;
    }

    public int getSpinDrift() {
        return spinDrift;
    }
}
