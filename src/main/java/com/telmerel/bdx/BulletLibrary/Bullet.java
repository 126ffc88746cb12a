package com.telmerel.bdx.BulletLibrary;

import com.telmerel.bdx.Convert;

/**
 * One bullet of the library: dimensions in inches and grains, its G1 and G7 BCs and its own drag
 * curve (Cd by Mach, 32 points) for the custom drag model.
 */
public class Bullet {
    private static final int DCPTS = 32;
    private static final int DC_G1 = 0;
    private static final int DC_CUSTOM = 10;

    public int id;
    public String brand, model;
    public double bd, bl, bw;
    public double g1, g7;
    public double[] mach = new double[DCPTS];
    public double[] cd = new double[DCPTS];

    /**
     * True when the given profile values are not this bullet's: another diameter, length or
     * weight, or a G1/G7 BC other than the library's. A custom curve is the bullet's own.
     */
    public boolean isCustom(double bd, double bl, double bw, int dc, double bc) {
        boolean dims = Convert.roundDouble(bd, 3) != Convert.roundDouble(this.bd, 3) ||
                Convert.roundDouble(bl, 3) != Convert.roundDouble(this.bl, 3) ||
                Convert.roundDouble(bw, 1) != Convert.roundDouble(this.bw, 1);
        if (dims || dc == DC_CUSTOM) return dims;
        return Convert.roundDouble(bc, 3) != Convert.roundDouble(dc == DC_G1 ? g1 : g7, 3);
    }
}
