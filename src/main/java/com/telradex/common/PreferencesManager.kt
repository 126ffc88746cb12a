/*
 * Tracks the user's chosen measurement units as Int codes, kept in the static unit fields of
 * Preferences, in this manager's own store under PREF_UNIT_* keys, and in companion copies shared
 * by every instance. Construction registers the first instance as the singleton, then pulls
 * current values in through restoreUnits. The setters from setRangeUnits to setPressureUnits write
 * through Preferences and save it, while scope, angle, inclination and energy units are kept only
 * in this manager's store and companion copies.
 */
package com.telradex.common

import android.content.Context

class PreferencesManager(context: Context) : ManagerBase(context) {

    /**
     * Companion fields are shared by every PreferencesManager, so each construction's restoreUnits
     * overwrites them for all instances.
     */
    companion object {
        @JvmField
        var instance: PreferencesManager? = null
        @JvmStatic fun getInstance(): PreferencesManager? = instance
        private var scope_units = 2
        private var angle_units = 0
        private var energy_units = 0
        private var inclination_units = 0
        var curProfileNum = 1
        private var range_units = 1
        private var mv_units = 1
        private var dim_units = 1
        private var bw_units = 1
        private var temp_units = 1
        private var alt_units = 1
        private var wind_speed_units = 1
        private var pressure_units = 1
    }

    init {
        // Only the first instance becomes the singleton; later ones still run restoreUnits but are
        // never returned by getInstance.
        if (instance == null) instance = this
        restoreUnits()
    }

    /**
     * Reuses the existing Preferences singleton; when there is none, builds a new one and runs
     * loadSettings on it before returning it.
     */
    fun getPreferences(): Preferences = if (Preferences.instance != null) Preferences.instance!! else Preferences(ctx).apply { loadSettings() }

    fun restoreUnits() {
        // Called only for its side effect: when no Preferences object exists yet, one is built and
        // loadSettings runs before the static unit fields below are copied.
        getPreferences()
        range_units = Preferences.range_units
        mv_units = Preferences.mv_units
        dim_units = Preferences.bd_units
        bw_units = Preferences.bw_units
        temp_units = Preferences.temp_units
        alt_units = Preferences.alt_units
        wind_speed_units = Preferences.wind_speed_units
        pressure_units = Preferences.pressure_units
        // These four come from this manager's own store; with nothing stored they read back as 1,
        // 0, 0 and 0 in this order.
        scope_units = preferences().getInt("PREF_UNIT_SCOPE", 1)
        angle_units = preferences().getInt("PREF_UNIT_ANGLE", 0)
        inclination_units = preferences().getInt("PREF_UNIT_INCLINATION", 0)
        energy_units = preferences().getInt("PREF_UNIT_ENERGY", 0)

    }

    fun setScopeUnits(units: Int) {
        scope_units = units
        editPreferences().putInt("PREF_UNIT_SCOPE", units).commit()
    }

    /**
     * Order matters: the value goes into Preferences before saveSettings so the save includes it,
     * then into this manager's store and the companion copy. Requires Preferences.instance to be
     * set, otherwise the !! throws NullPointerException before either store is written. The other
     * Preferences-backed setters below follow the same steps.
     */
    fun setRangeUnits(units: Int) {
        Preferences.range_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_RANGE", units).commit()
        range_units = units
    }
    /**
     * Reads the value from Preferences rather than from the companion copy, as does every getter
     * of this group.
     */
    fun getRangeUnits(): Int = Preferences.range_units

    fun setMVUnits(units: Int) {
        Preferences.mv_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_MV", units).commit()
        mv_units = units
    }
    fun getMVUnits(): Int = Preferences.mv_units

    fun setDimUnits(units: Int) {
        Preferences.bd_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_DIM", units).commit()
        dim_units = units
    }
    fun getDimUnits(): Int = Preferences.bd_units

    fun setBWUnits(units: Int) {
        Preferences.bw_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_BW", units).commit()
        bw_units = units
    }
    fun getBWUnits(): Int = Preferences.bw_units

    fun setTempUnits(units: Int) {
        Preferences.temp_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_TEMP", units).commit()
        temp_units = units
    }
    fun getTempUnits(): Int = Preferences.temp_units

    fun setAltUnits(units: Int) {
        Preferences.alt_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_ALT", units).commit()
        alt_units = units
    }
    fun getAltUnits(): Int = Preferences.alt_units

    fun setWindSpeedUnits(units: Int) {
        Preferences.wind_speed_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_WINDSPEED", units).commit()
        wind_speed_units = units
    }
    fun getWindSpeedUnits(): Int = Preferences.wind_speed_units

    fun setPressureUnits(units: Int) {
        Preferences.pressure_units = units
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_PRESSURE", units).commit()
        pressure_units = units
    }
    fun getPressureUnits(): Int = Preferences.pressure_units


    /**
     * Needs Preferences.instance set for the saveSettings call, though the value itself goes only
     * to this manager's store and the companion copy.
     */
    fun setAngleUnits(units: Int) {
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_ANGLE", units).commit()
        angle_units = units
    }

    fun setInclinationUnits(units: Int) {
        Preferences.instance!!.saveSettings()
        editPreferences().putInt("PREF_UNIT_INCLINATION", units).commit()
        inclination_units = units
    }

    /**
     * Makes no call on Preferences, so unlike the angle and inclination setters it works when no
     * Preferences instance exists.
     */
    fun setEnergyUnits(units: Int) {
        energy_units = units
        editPreferences().putInt("PREF_UNIT_ENERGY", units).commit()
    }

    /**
     * These four return the companion copies filled by restoreUnits or by their setters.
     */
    fun getAngleUnits() = angle_units
    fun getEnergyUnits() = energy_units
    fun getInclinationUnits() = inclination_units
    fun getScopeUnits() = scope_units
}
