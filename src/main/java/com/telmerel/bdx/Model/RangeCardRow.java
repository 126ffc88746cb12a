package com.telmerel.bdx.Model;

// Used to represent the row of a range card (data only).
public class RangeCardRow {

    /**
     * Every field starts at 0.0, and no units are stored per row.
     */
    public double range, velocity, tof, energy, spinDrift, elevation, coriolisDrop, coriolisDrift, windage, aerodynamicJump;

}
