/*
 * Plain mutable holder for one computed shot result, with public fields written and read directly
 * by callers and no methods or checks. Numeric fields start at zero and name starts empty.
 */
package com.telradex.common.model;

public class Solution {
    public String name = "";
    public double  velocity;

    public double inclination;

    public double temperature;
    public double  humidity;
    public double pressure;
    public double altitude;
    public double latitude;
    public double slbtr, slbbr, subtr, subbr;
    public double elevation;


    public double drop;
    public double drift;
    public double spinDrift;
    public double aerodynamicJump;
    public double coriolisDrop;
    public double coriolisDrift;

    public double windage;
    public double windage1;
    public double windage2;
    public double winddirection;
    public double windspeed1;
    public double windspeed2;

    public double azimuth;

    public double range;
    public double tof;
    public double pHit;
    public double energy;
    public double totalDrop;

    /**
     * Not allocated here, so this and the two uncertainty arrays stay null until a caller assigns
     * them, and readers must allow for that.
     */
    public double[][] shotSimulation;
    public double[] horizontalUncertaintyData;
    public double[] verticalUncertaintyData;

    public String pro;

}
