/*
 * Holds one TempF and MVFps pair as nullable Doubles; the no-argument constructor leaves both
 * null.
 */
package com.telradex.common.model;

public class MVTempRow {
    public Double TempF = null;
    public Double MVFps = null;

    public MVTempRow() {}
    public MVTempRow(double t, double mv) {
        TempF = t;
        MVFps = mv;
    }
}
