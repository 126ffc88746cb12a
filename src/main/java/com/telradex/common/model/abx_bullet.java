/*
 * Public data record for one bullet: name, brand and id, scalar properties, and per-Mach
 * coefficient arrays. The arrays are not allocated here and stay null until a caller assigns them.
 */
package com.telradex.common.model;

public class abx_bullet {
    public String b_name;
    public String b_brand;
    public int id;

    public double bw;
    public double bd;
    public double bl;

    public double cd[];
    public double g1bc;
    public double g7bc;
    public double nl;
    public double ixx, iyy;
    public double mp;
    public double bta;
    public double btl;

    static final private int PTS       = 32;
    static final private int NUM_SLOPES= 8;
    public double blsg;
    public double mach[];

    public double clao[]; // cl alpha*_0
    public double clp[]; //   cl p*
    public double cmao[]; //  cm_alpha *
    public double slopes[]; //  8 Slopes

}
