/*
 * Holds the inputs and computed rows of one range card. Each unit field copies the matching
 * Preferences setting when the card is created.
 */
package com.telmerel.bdx.Model;

import com.telmerel.bdx.Preferences;

import java.util.ArrayList;
import java.util.List;

// Used to represent a RangeCard model (data only).
public class RangeCard {

    /* //  SCHEME  // */
    public double bc, mv, bw, temp, ws, alt, bd;
    public int wd;

    /* //  VALUES  // */
    public int range_units = Preferences.application_range_units;
    public int mv_units = Preferences.application_mv_units;
    public int bw_units = Preferences.application_bw_units;
    public int temp_units = Preferences.application_temp_units;
    public int ws_units = Preferences.application_wind_speed_units;
    public int bd_units = Preferences.application_bd_units;
    public int alt_units = Preferences.application_alt_units;
    public int scope_units = Preferences.getScopeUnits();

    public int dc = 0;
    /**
     * Starts empty and is filled one RangeCardRow per range.
     */
    public List<RangeCardRow> rows = new ArrayList<>();

}
