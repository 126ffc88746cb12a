/*
 * Computes a rifle bullet's trajectory by integrating drag, gravity and wind step by step. It also
 * gives closed-form arrow and crossbow drops, and searches that fit muzzle velocity, a drop scale
 * factor or a G7 ballistic coefficient to an observed drop. abm_init_ballistics must run first,
 * because it allocates every array and fills default inputs. Callers then write the public input
 * fields, set abm_varset to 1 and call abm_calc_ballistics, which writes the public result fields.
 * The truing and fitting methods call abm_calc_ballistics repeatedly, changing mv, bc, maxr, ou
 * and zFAR between runs. The time step H is static, so every instance shares it.
 */
package com.telradex.common.core;

import android.util.Log;

public class abm_core {
    /**
     * Spin-direction signs for sd; the sign multiplies spin drift, and LEFT also negates the
     * aerodynamic jump.
     */
    public final static int RIGHT = 1;
    public final static int LEFT = -1;
    /**
     * Converts wind in mph to ft/s, so 5 mph becomes about 7.33 ft/s.
     */
    private final static double MPH_TO_FPS = 1.46667;
    private final static double STD_TEMP = 59; //Fahrenheit
    private final static double STD_PRES = 29.92; //inHg
    /**
     * Air density that abm_calc_density returns for out-of-range inputs or an unknown type, and
     * the sea-level base of its standard model.
     */
    private final static double STD_RHO = 0.002377;  //Standard Atmosphere, Slugs/Ft^3
    /**
     * Sizes dsf, vl and the columns of mv_temp; the drag-scale-factor selection reads dsf and vl
     * at indices 0 to 5.
     */
    private final static int DSFS = 6; //Number of DSF values.
    /**
     * Row count of DC, G1, G7 and INV; the drag lookup clamps its index to 0..30 so that index + 1
     * stays in bounds.
     */
    private final static int DCPTS = 32; //Number of points in Drag Curve Tables.
    private final static int DC_G1 = 0; //G1
    private final static int DC_G7 = 1;
    /**
     * With dc set to any value other than DC_G1 or DC_G7, abm_calc_ballistics keeps DC as last
     * loaded and skips the bc scaling (i_bc = 1).
     */
    private final static int DC_CUSTOM = 10;

    // wind profile points
    private final static int WPP = 11;

    // output units

    private final static int INCHES = 0;
    /**
     * Values of ou; MILS results are the MOA results divided by 3.43775 MOA per milliradian.
     */
    private final static int MILS = 1;
    private final static int MOAS = 2;

    /**
     * Active drag table of {mach, drag coefficient} rows with mach ascending; it is reloaded from
     * G1 or G7 on each calculation when dc is 0 or 1.
     */
    public double[][] DC;
    double[][] G1; // also abx_core's standard curves
    double[][] G7;
    public double[] INV;   //scale factors applied to custom drag coefficients
    /**
     * abm_calc_ballistics, abm_calc_crossbow_ballistics and the truing methods return 0 unless
     * this is 1; nothing in this class sets it.
     */
    public int abm_varset;
    /**
     * Seconds per integration step; abm_calc_ballistics may lower it to 0.0025 for one run and
     * restores the saved value before returning.
     */
    public static double H = 0.01;  //integration time step
    private double PI = 3.141593;
    /**
     * Degrees-to-radians factor used for every angle input.
     */
    private double PI180 = 0.017453292;
    /**
     * Negative, so gravity pulls vy downward; the slug mass uses its absolute value.
     */
    private double G = -32.17;
    /**
     * Used only with the G1/G7 tables, through the form factor i_bc = bw / 7000 / (bd² · bc).
     */
    public double bc;
    /**
     * 0 zeroes spin drift everywhere it is computed.
     */
    public int spin_on;
    /**
     * 0 zeroes the aerodynamic jump.
     */
    public int adj_on;
    public double bcSg;
    /**
     * Index into vl in the last branch of the drag-scale-factor selection, so it must stay within
     * 0..5.
     */
    public int dsfi;
    /**
     * Mach thresholds checked only while abm_truing is 1; DR_UPPER_RANGE and DR_LOWER_RANGE are
     * equal, so slbbr and subbr receive the same range.
     */
    private double MV_UPPER_RANGE = 1.3;
    private double MV_LOWER_RANGE = 1.2;
    private double DR_UPPER_RANGE = 1.0;
    private double DR_LOWER_RANGE = 1.0;

    /**
     * One of INCHES, MILS or MOAS; it decides how elevation, windage and the correction terms are
     * converted at the end of a calculation.
     */
    public int ou;  //output units
    public int sd;  //spin direction

    // bullet characteristic constants
    public double bd;
    /**
     * Bullet length in the same unit as bd; it enters the stability factor and the aerodynamic
     * jump only as the ratio bl/bd.
     */
    public double bl;
    /**
     * Weight in grains: dividing by 7000 gives pounds and by 32.17 gives slugs, so the default 175
     * is about 7.77e-4 slugs.
     */
    public double bw;
    /**
     * Twist in the same unit as bd; the default 12 over 0.308 is about 39 calibers per turn.
     */
    public double bt;
    /**
     * Sight height above the bore in inches; the path starts at -shi, and a zero target range
     * reports -shi as elevation.
     */
    public double shi;

    // rifle characteristic constants
    public double mv;
    /**
     * Zero range in yards, compared against lx / 3 during integration.
     */
    public double zr;

    // environment
    public double lat;
    /**
     * Line-of-sight angle in degrees; it tilts gravity into the down-range equation, raises the
     * altitude used for density and drives the cosine correction.
     */
    public double lang;
    public double temp;
    public double pres;
    /**
     * Relative humidity in percent; abm_calc_density rejects values outside 0..100.
     */
    public double hum;
    /**
     * Elevation passed to abm_calc_density, which falls back to standard density outside 0..30000;
     * 0 selects the model that ignores elevation.
     */
    public double alt;
    /**
     * Firing azimuth in degrees, used only in the Eotvos factor.
     */
    public double az;
    /**
     * Wind direction in degrees: 270 puts all of ws into the crosswind wz, and 0 gives wx = -ws ·
     * 1.46667, which adds to the air-relative speed and so to drag.
     */
    public double wd;
    public double ws;  //windSpeed

    /**
     * Target range in yards; integration runs until lx passes maxr · 3 feet, and results are
     * interpolated back to exactly maxr.
     */
    public double maxr;

    /**
     * Added, in inches, to the horizontal offset found at the zero range.
     */
    public double zo;  //zero offset
    /**
     * Added, in inches, to the path height found at the zero range.
     */
    public double zh;  //zero offset
    public double zTemp;
    /**
     * Multiplies elevation in every unit, after the drag scale factor.
     */
    public double ssfV;  //vertical scale factor
    public double ssfH;   //horizontal scale factor
    public double zPres;
    public double zHum;

    //Results
    public double sg;
    public double tof;
    public double elevation;
    public double windage;
    public double velocity;
    public double velocitym; //mach
    /**
     * Computed as tof · ts · 17.6, where 17.6 is inches per second per mph; 1.0 s at ts = 5 gives
     * 88 inches before unit conversion.
     */
    public double tlead;    //target lead
    /**
     * These four are written only during truing runs and hold the last yards at which mach
     * exceeded each threshold.
     */
    public double subtr;  //last range above MV_LOWER_RANGE
    public double slbtr;  //last range above MV_UPPER_RANGE
    public double subbr;  //last range above DR_LOWER_RANGE
    public double slbbr;  //last range above DR_UPPER_RANGE
    /**
     * Cosine of lang from the last calculation.
     */
    public double cosia;
    public double daz;  //path height at zero range
    public double draz; //horizontal offset at zero range
    public byte[] pro;
    public int proType;
    public double mv_temp[][];

    //Truing calculation vars
    public int dc;
    /**
     * When 1, abm_calc_ballistics uses the 0.0025 s step, records the threshold ranges and ends
     * the flight once mach falls below every threshold.
     */
    private int abm_truing;  //flag
    /**
     * When 1, the drag scale factor is skipped, so truing compares observed drops against the
     * unscaled model.
     */
    private int abm_truing_state;  //flag
    /**
     * Wind-profile segments in yards: segment i applies while the range is below rng[i], and rws,
     * cws and vws hold its down-range, cross and vertical components in mph.
     */
    public double[] rng;
    public double[] rws;
    public double[] cws;
    public double[] vws;
    /**
     * 1 replaces ws and wd with the segment values from rng, rws, cws and vws.
     */
    public int abm_use_wind_profile;

    private int abm_calced;
    private int abm_inited;
    /**
     * Density at the last integration step, scaled from the base density by the altitude gained
     * along the line of sight.
     */
    public double rho;
    /**
     * Windage without wind drift: only Coriolis, spin drift and the zero-angle offset.
     */
    public double windage2;
    /**
     * During integration this holds the drop minus sight height in inches; at the end it holds the
     * drop at maxr including aerodynamic jump.
     */
    public double drpin;
    /**
     * Kept across calls; abm_calc_ballistics derives it from daz only while it is 0, so the
     * fitting methods clear it before each run to re-zero with the new mv or bc.
     */
    public double zFAR;  //zero angle, radians
    public double true_mv;
    public double true_dsf;
    /**
     * Copied from velocitym by abm_get_trued_dsf.
     */
    public double true_vel;   //mach at the truing range

    public double[] spares;

    /**
     * Drag scale factors paired with the mach breakpoints in vl; default 1.
     */
    public double[] dsf;
    /**
     * Vertical Eotvos correction, drpin - x1 = drop · (1 - c), in output units.
     */
    public double vcor;
    public double hcor;
    public double sdrift;
    /**
     * Mach breakpoints in descending order: band i covers vl[i+1] <= mach < vl[i].
     */
    public double[] vl;
    /**
     * Aerodynamic jump at maxr in output units, or 0 when adj_on is 0.
     */
    public double adj;
    /**
     * Energy bw · v² / 450282 in foot-pounds; 175 grains at 2000 ft/s gives about 1555.
     */
    public double reme;
    public double ts;
    /**
     * Allocates every array, loads the G1 and G7 tables and INV, and writes default inputs and
     * cleared results; it must run before any other method, because DC and the other arrays stay
     * null until then. Returns 1.
     */
    public int abm_init_ballistics() {

        //Init arrays and matricies
        DC = new double[DCPTS][2];
        G1 = new double[DCPTS][2];
        G7 = new double[DCPTS][2];
        INV = new double[DCPTS];
        dsf = new double[DSFS];
        vl = new double[DSFS];
        mv_temp = new double[2][DSFS];

        rng = new double[WPP];
        rws = new double[WPP];
        cws = new double[WPP];
        vws = new double[WPP];
        spares = new double[10];
        pro = new byte[32];

        //Init Vars
        G1[0][0] = 0;   G1[0][1] = 0.2630;
        G7[0][0] = 0;   G7[0][1] = 0.1200;
        INV[0] = 1.163E0;
        G1[1][0] = 0.5;   G1[1][1] = 0.2030;
        G7[1][0] = 0.5;   G7[1][1] = 0.1190;
        INV[1] = 8.8324E0;
        G1[2][0] = 0.7;   G1[2][1] = 0.2170;
        G7[2][0] = 0.7;   G7[2][1] = 0.1200;
        INV[2] = 1.3559E0;
        G1[3][0] = 0.8;   G1[3][1] = 0.2550;
        G7[3][0] = 0.8;   G7[3][1] = 0.1240;
        INV[3] = 7.7682E0;
        G1[4][0] = 0.9;   G1[4][1] = 0.3420;
        G7[4][0] = 0.9;   G7[4][1] = 0.1460;
        INV[4] = 1.2305E0;
        G1[5][0] = 0.95;  G1[5][1] = 0.4080;
        G7[5][0] = 0.95;  G7[5][1] = 0.2050;
        INV[5] = 1.4586E0;
        G1[6][0] = 1;     G1[6][1] = 0.4810;
        G7[6][0] = 1;     G7[6][1] = 0.3800;
        INV[6] = 5.3245E0;
        G1[7][0] = 1.05;  G1[7][1] = 0.5430;
        G7[7][0] = 1.05;  G7[7][1] = 0.4040;
        INV[7] = 1.1671E0;
        G1[8][0] = 1.1;   G1[8][1] = 0.5880;
        G7[8][0] = 1.1;   G7[8][1] = 0.4010;
        INV[8] = 1.0548E0;
        G1[9][0] = 1.2;   G1[9][1] = 0.6390;
        G7[9][0] = 1.2;   G7[9][1] = 0.3880;
        INV[9] = 7.1423E0;
        G1[10][0] = 1.3;  G1[10][1] = 0.6590;
        G7[10][0] = 1.3;  G7[10][1] = 0.3730;
        INV[10] = 2.1663E0;
        G1[11][0] = 1.4;  G1[11][1] = 0.6630;
        G7[11][0] = 1.4;  G7[11][1] = 0.3580;
        INV[11] = 1.6827E0;
        G1[12][0] = 1.5;  G1[12][1] = 0.6570;
        G7[12][0] = 1.5;  G7[12][1] = 0.3440;
        INV[12] = 2.0537E0;
        G1[13][0] = 1.6;  G1[13][1] = 0.6470;
        G7[13][0] = 1.6;  G7[13][1] = 0.3320;
        INV[13] = 1.5913E0;
        G1[14][0] = 1.8;  G1[14][1] = 0.6210;
        G7[14][0] = 1.8;  G7[14][1] = 0.3120;
        INV[14] = 4.3586E0;
        G1[15][0] = 2;    G1[15][1] = 0.5930;
        G7[15][0] = 2;    G7[15][1] = 0.2980;
        INV[15] = 1.0756E0;
        G1[16][0] = 2.2;  G1[16][1] = 0.5690;
        G7[16][0] = 2.2;  G7[16][1] = 0.2860;
        INV[16] = 2.2304E0;
        G1[17][0] = 2.5;  G1[17][1] = 0.5400;
        G7[17][0] = 2.5;  G7[17][1] = 0.2700;
        INV[17] = 1.5272E0;
        G1[18][0] = 3;    G1[18][1] = 0.5130;
        G7[18][0] = 3;    G7[18][1] = 0.2420;
        INV[18] = 4.9920E0;
        G1[19][0] = 3.5;  G1[19][1] = 0.5040;
        G7[19][0] = 3.5;  G7[19][1] = 0.2150;
        INV[19] = 1.7993E0;
        G1[20][0] = 4;    G1[20][1] = 0.5010;
        G7[20][0] = 4;    G7[20][1] = 0.1940;
        INV[20] = 1.6886E0;
        // Rows 21 to 31 repeat the mach-4 drag at mach values stepping by 0.0001, so the table
        // fills DCPTS rows and lookups above mach 4 return a constant drag.
        G1[21][0] = 4.0001;    G1[21][1] = 0.5010;
        G7[21][0] = 4.0001;    G7[21][1] = 0.1940;
        INV[21] = 1.1219E0;
        G1[22][0] = 4.0002;    G1[22][1] = 0.5010;
        G7[22][0] = 4.0002;    G7[22][1] = 0.1940;
        INV[22] = 3.9990E0;
        G1[23][0] = 4.0003;    G1[23][1] = 0.5010;
        G7[23][0] = 4.0003;    G7[23][1] = 0.1940;
        INV[23] = 3.2966E0;
        G1[24][0] = 4.0004;    G1[24][1] = 0.5010;
        G7[24][0] = 4.0004;    G7[24][1] = 0.1940;
        INV[24] = 1.8413E0;
        G1[25][0] = 4.0005;    G1[25][1] = 0.5010;
        G7[25][0] = 4.0005;    G7[25][1] = 0.1940;
        INV[25] = 3.6563E0;
        G1[26][0] = 4.0006;    G1[26][1] = 0.5010;
        G7[26][0] = 4.0006;    G7[26][1] = 0.1940;
        INV[26] = 1.0633E0;
        G1[27][0] = 4.0007;    G1[27][1] = 0.5010;
        G7[27][0] = 4.0007;    G7[27][1] = 0.1940;
        INV[27] = 2.3821E0;
        G1[28][0] = 4.0008;    G1[28][1] = 0.5010;
        G7[28][0] = 4.0008;    G7[28][1] = 0.1940;
        INV[28] = 1.8405E0;
        G1[29][0] = 4.0009;    G1[29][1] = 0.5010;
        G7[29][0] = 4.0009;    G7[29][1] = 0.1940;
        INV[29] = 1.0359E0;
        G1[30][0] = 4.0010;    G1[30][1] = 0.5010;
        G7[30][0] = 4.0010;    G7[30][1] = 0.1940;
        INV[30] = 1.5319E0;
        G1[31][0] = 4.0011;    G1[31][1] = 0.5010;
        G7[31][0] = 4.0011;    G7[31][1] = 0.1940;
        INV[31] = 6.7926E0;
        proType = 0;
        bd = .308f;
        bl = 1.24f;
        bw = 175;
        bt = 12;
        sd = RIGHT;
        // With all vl at 0 no mach band can match, so the drag scale factor stays 1 until vl is
        // filled.
        for (int i = 0; i < DSFS; i++) {
            dsf[i] = 1;
            vl[i] = 0.0;
        }

        dc = DC_G1;
        bc = 0.475f;
        mv = 2650;
        // Defaults of about 1000 m target range and 100 m zero range, expressed in yards.
        maxr = 1093.6f;
        zr = 109.3f;
        shi = 2;
        az = 0;
        lat = 0;
        lang = 0;
        temp = STD_TEMP;
        pres = STD_PRES;
        hum = 0;
        alt = 0;
        ws = 5;
        // Together with ws = 5, this default gives a pure crosswind of about 7.33 ft/s.
        wd = 270;
        bcSg = 0;

        //Truing vars
        zo = 0;
        zh = 0;
        zTemp = STD_TEMP;
        zPres = 29.92f;
        zHum = 78;
        ssfV = 1;
        ssfH = 1;

        //wind profile data
        for (int i = 0; i < WPP; i++) {
            // 10000 yards keeps segment 0 in force for any practical range until the caller fills
            // the profile.
            rng[i] = 10000.0;
            rws[i] = 0.0;
            cws[i] = 0.0;
            vws[i] = 0.0;
        }

        ou = MILS;

        //Results
        sg = 0;
        daz = 0;
        draz = 0;
        tof = 0;
        elevation = 0;
        windage = 0;
        velocity = 0;
        velocitym = 0;
        tlead = 0;
        cosia = 0;
        drpin = 0;
        vcor = 0;
        hcor = 0;
        sdrift = 0;
        reme = 0;

        spin_on = 1;
        adj_on = 1;

        abm_inited = 1;
        abm_use_wind_profile = 0;

        return 1;
    }

    /**
     * Copies DCPTS rows of mach and drag from custom_dc, scaling each drag value by INV[j];
     * custom_dc needs at least 32 rows of two. The table is used only when dc is neither DC_G1 nor
     * DC_G7, because otherwise each calculation reloads DC.
     */
    public int abm_set_custom_dc(double[][] custom_dc) {
        for (int j = 0; j < DCPTS; j++) {
            DC[j][0] = custom_dc[j][0];//mach
            DC[j][1] = custom_dc[j][1] * INV[j];//drag coef
        }
        return (1);
    }

    /**
     * Copies G1 or G7 into DC according to dc; any other dc leaves DC unchanged.
     */
    private int abm_set_dc() {
        /* load the drag table for the bullet */
        for (int j = 0; j < DCPTS; j++) {
            if (this.dc == DC_G1) {
                DC[j][0] = G1[j][0];//mach
                DC[j][1] = G1[j][1];//drag coef
            }
            if (this.dc == DC_G7) {
                DC[j][0] = G7[j][0];//mach
                DC[j][1] = G7[j][1];//drag coef
            }
        }
        return (1);
    }

    /**
     * Returns air density in slugs/ft³: type 1 from station pressure, temperature and humidity,
     * type 2 from elevation alone, type 3 from both. Standard conditions under type 1 (29.92 inHg,
     * 59 °F, 0 %) reduce to STD_RHO.
     */
    private double abm_calc_density(double elv,
                                   double pres,
                                   double temp,
                                   double hum,
                                   int type)
    {
        // Any input outside these ranges returns standard density instead of a computed one.
        if (elv < 0 || elv > 30000 || pres < 13.76f || pres > 32 || temp > 180 || temp < -80 || hum > 100 || hum < 0)
            return (STD_RHO);
        if (type == 1) {
            double tempC = (temp - 32) * (5.0f / 9.0f);
            // Humidity lowers density by a saturation-vapour-pressure term exponential in tempC,
            // scaled by hum as a percentage.
            return pres / 29.92 * (518.67 / (temp + 459.67)) * STD_RHO * (1 - 0.00378f * hum * (Math.pow(10, 7.5 * tempC / (tempC + 237.7f)) / 5.54054f / 29.92));
        } else if (type == 2) {
            // Exponential decay with elevation from sea level; the loop reuses the same exponent
            // to scale density as the bullet climbs along the slope.
            double densityExponent = -(1e-10f * elv + 2.926e-5f) * elv;
            double density = Math.exp(densityExponent);
            density = density * 0.002377;
            return density;
        } else if (type == 3) {
            // Adds the elevation factor exp(-0.00004 · elv) to the pressure and temperature ratios
            // before the same humidity reduction.
            double density = Math.exp(-0.00004f * elv) * 30.105f * pres / 29.92 / 29.92 * (518.67f / (temp + 459.67f)) * STD_RHO;
            double tempC = (temp - 32) * (5.0f / 9.0f);
            return density * (1 - 0.00378f * hum * (Math.pow(10, 7.5 * tempC / (tempC + 237.7f)) / 5.54054f / 29.92));
        } else {
            return (STD_RHO);
        }

    }

    /**
     * Integrates the flight from the muzzle to maxr with a Runge-Kutta step on each axis, captures
     * the path at the zero range on the way, and interpolates every result back to exactly maxr.
     * Zero angles, drift terms and jump are then combined into elevation and windage in the units
     * chosen by ou. Returns 1, or 0 when abm_varset is not 1.
     */
    public int abm_calc_ballistics() {
        double savedH = H;  //restored before returning

        // Returns before changing any input or result field.
        if (abm_varset != 1)
        {
            return (0);
        }
        // A range short of the zero range ends the flight before zr, so the zero is found first.
        if (maxr < zr) {
            double shortMaxr = maxr;
            maxr = zr;
            abm_calc_ballistics();
            maxr = shortMaxr;
        }
        // Ranges under 100 yards use a quarter of the default step.
        if (maxr < 100) {
            H = 0.0025;
        }

        if (abm_truing == 1) {
            H = 0.0025;
        }

        // Cross-section area in ft² from a diameter in inches; 0.308 gives about 0.000517.
        double scal = Math.pow(bd / 12.0, 2) * PI / 4.0;
        double mass = bw / (Math.abs(G) * 7000.0);
        double nume = bw * 30.0;
        double denom = Math.pow(bt / bd, 2) * Math.pow(bd, 3);
        // With the defaults, 5250 / (44.35 · 4.026 · 17.21) · (2650/2800)^(1/3) gives sg ≈ 1.68 at
        // 59 °F and 29.92 inHg.
        sg = nume / (denom * bl / bd * (Math.pow(bl / bd, 2) + 1)) * Math.pow(mv / 2800.0, 0.3333333333333333) * ((temp + 460.0) / 519.0 * 29.92 / pres);

        // Eotvos correction of the vertical drop
        double c = 1.0 - mv * 0.00014584 / -G * Math.cos(lat * PI180) * Math.sin(az * PI180);
        // dc 0 or 1 reloads the standard table; other values keep the table loaded by
        // abm_set_custom_dc.
        if (dc >= 0 && dc <= 1) {
            abm_set_dc();
        }

        double den;
        // Zero elevation uses the model that ignores elevation; any other value adds the elevation
        // factor.
        if (alt == 0)
            den = abm_calc_density(alt, pres, temp, hum, 1);
        else
            den = abm_calc_density(alt, pres, temp, hum, 3);

        /******** wind angle ********/
        double wa = wd * PI180;  //in rads
        // The bullet leaves along the integration x axis with no vertical speed; the bore-to-sight
        // angle is applied only after integration through zFAR.
        double vx = mv;                                  //down range velocity
        double wx = -ws * MPH_TO_FPS * Math.cos(wa);     //down range wind
        // Speed of sound in ft/s from °F; 59 °F gives about 1116 ft/s.
        double sos = Math.sqrt((temp + 459.69f) * 2402.4f);  //speed of sound, ft/s
        double sinLang = Math.sin(lang * PI180);
        double wz = -ws * MPH_TO_FPS * Math.sin(wa);     //cross wind
        double wy;                                       //vertical wind

        // Profile components are taken directly in mph for segment 0, ignoring ws and wd.
        if (abm_use_wind_profile == 1) {
            wx = rws[0] * MPH_TO_FPS;
            wy = vws[0] * MPH_TO_FPS;
            wz = cws[0] * MPH_TO_FPS;
        } else {
            wy = 0.0;
        }

        double H1 = -shi;        //path height (inches) at the last step
        velocity = mv;
        // The lookup index starts at the top of the table and only moves down, so each step's
        // search relies on mach not rising between steps.
        int k = DCPTS - 1;
        double lx = 0.0;         //down range position
        double vy = 0.0;         //vertical velocity
        double lz = 0.0;         //horizontal position
        double vz = 0.0;         //horizontal velocity
        double lastTime = 0.0;
        double lastYds = 0.0;
        double ly = 0.0;         //vertical position
        double lastLz = 0.0;
        double zeroDrift = 0.0;  //coriolis and spin drift short of the zero range
        double prevYds = 0.0;
        double prevTime = 0.0;
        double speed = 0.0;
        double prevLz = 0.0;
        double prevH1 = 0.0;
        // Index of the active wind-profile segment.
        int windidx = 0;
        // Starts at 1, so after the first step's increment the elapsed time ti = step · H - H
        // equals H.
        int step = 1;
        int hit = 0;
        double ti = 0.0;
        while (true) {
            // Stops once the bullet is past maxr in feet, so the last two stored steps bracket the
            // target range.
            if (!(lx <= maxr * 3.0)) {
                lastLz = prevLz;
                break;
            }

            speed = Math.sqrt(vx * vx + vy * vy);
            double mach = speed / sos;

            double i_bc;
            // For G1/G7, i_bc is the form factor, sectional density over bc; the defaults give
            // 0.025 / 0.0949 / 0.475 ≈ 0.555.
            if (dc != DC_G1 && dc != DC_G7)
                i_bc = 1.0;
            else
                i_bc = bw / 7000.0 / (bd * bd * bc);

            // Steps k down to the highest row whose mach is at or below the current mach and
            // nonzero, stopping at row 0.
            while (DC[k][0] > mach || DC[k][0] == 0) {
                k--;    // can't index below 0
                if (k <= 0) {
                    k = 0;
                    break;
                }
            }
            if (k <= 0)
                k = 0;
            // Keeps k + 1 inside the table for the interpolation below.
            if (k >= DCPTS - 2)
                k = DCPTS - 2;

            double m1 = DC[k][0];
            double m2 = DC[k + 1][0];
            double c1 = DC[k][1];
            double c2 = DC[k + 1][1];
            //Linear Interpolation
            double dy = (mach - m1) / (m2 - m1);
            double dx = (c1 * (1.0 - dy) + c2 * dy) * i_bc;
            // Altitude gained along a sloped line of sight, used to thin the density with
            // distance.
            double height = lx * sinLang;
            rho = Math.exp(-(1e-10f * height + 2.926e-5f) * height) * den;    //density at altitude

            if (abm_use_wind_profile == 1)
            {
                // When the range passes the current segment limit, the index advances but the old
                // wind stays for that step; the next segment loads on the following step and the
                // index clamps at WPP - 1.
                if (lx / 3.0 < rng[windidx]) {
                    wx = rws[windidx] * MPH_TO_FPS;
                    wy = vws[windidx] * MPH_TO_FPS;
                    wz = cws[windidx] * MPH_TO_FPS;
                } else {
                    windidx++;
                    if (windidx >= WPP - 1) windidx = WPP - 1;
                }
            }

            //drag coefficient
            double r1 = -rho * scal * dx / (mass * 2.0) * speed;
            double gs = G * sinLang;
            //down range terms
            double a1 = ((vx - wx) * r1 + gs) * H;
            double a2 = ((vx + a1 / 2.0 - wx) * r1 + gs) * H;
            double a3 = ((vx + a2 / 2.0 - wx) * r1 + gs) * H;
            vx += (a1 + a2 * 2.0 + a3 * 2.0 + ((vx + a3 - wx) * r1 + gs) * H) / 6.0;
            a1 = H * vx;
            a2 = (vx + a1 / 2.0) * H;
            a3 = (vx + a2 / 2.0) * H;
            lx += (a1 + a2 * 2.0 + a3 * 2.0 + (vx + a3) * H) / 6.0;
            //vertical terms
            a1 = ((vy - wy) * r1 + G) * H;
            a2 = ((vy + a1 / 2.0 - wy) * r1 + G) * H;
            a3 = ((vy + a2 / 2.0 - wy) * r1 + G) * H;
            vy += (a1 + a2 * 2.0 + a3 * 2.0 + ((vy + a3 - wy) * r1 + G) * H) / 6.0;
            a1 = H * vy;
            a2 = (vy + a1 / 2.0) * H;
            a3 = (vy + a2 / 2.0) * H;
            ly += (a1 + a2 * 2.0 + a3 * 2.0 + (vy + a3) * H) / 6.0;
            //horizontal terms
            a1 = (vz - wz) * r1 * H;
            a2 = (vz + a1 / 2.0 - wz) * r1 * H;
            a3 = (vz + a2 / 2.0 - wz) * r1 * H;
            vz += (a1 + a2 * 2.0 + a3 * 2.0 + r1 * (vz + a3 - wz) * H) / 6.0;
            a1 = H * vz;
            a2 = (vz + a1 / 2.0) * H;
            a3 = (vz + a2 / 2.0) * H;
            lz += (a1 + a2 * 2.0 + a3 * 2.0 + H * (vz + a3)) / 6.0;
            step++;

            // Until the zero range is passed, Coriolis plus spin drift is kept for each step, so
            // the value just short of zr is available for interpolation there.
            if (lastYds < zr) {
                // Reduces to ω · lx · (ti + H) · sin(lat) · 12 inches; at lat 45, lx 3000 ft and
                // 1.2 s this is about 2.2 inches.
                double cor = lx * 7.292e-5f * lx * Math.sin(lat * PI180) / (lx / (ti + H)) * 12.0;
                double spin;
                if (spin_on == 0)
                    spin = 0.0;
                else
                    spin = sd * 1.25F * (sg + 1.2f) * Math.pow(ti, 1.83f);
                zeroDrift = cor + spin;
            }

            double H2 = ly * 12.0;    //vertical drop in inches
            // Path height relative to the line of sight in inches, with the Eotvos factor applied
            // and before the zero-angle rise is added.
            double x1 = H2 * c - shi;
            drpin = H2 - shi;

            velocity = Math.sqrt(vx * vx + vy * vy);
            double yds = lx / 3.0;
            // The vertical Eotvos correction equals H2 · (1 - c), the part of the drop the factor
            // removed.
            this.vcor = drpin - x1;
            ti = step * H - H;

            // Leaving this block with break truing, or after 30000 steps, drops to the closing
            // bookkeeping below and ends the loop; the continue at its end is the only path to
            // another step.
            truing:
            {
                //Truing code
                if (abm_truing == 1) {
                    // msk turns 1 whenever mach exceeds any threshold, and each exceeded threshold
                    // records the current yards as its last range.
                    double m = velocity / sos;
                    int msk;
                    if (m > MV_UPPER_RANGE) {
                        slbtr = yds;
                        msk = 1;
                    } else {
                        msk = 0;
                    }
                    if (m > MV_LOWER_RANGE) {
                        subtr = yds;
                        msk = 1;
                    }
                    if (m > DR_UPPER_RANGE) {
                        slbbr = yds;
                        msk = 1;
                    }
                    if (m > DR_LOWER_RANGE) {
                        subbr = yds;
                        msk = 1;
                    }

                    if (msk == 0)    //stop once below every truing threshold
                        break truing;
                }

                // On the first step reaching zr, the path height is linearly interpolated at zr;
                // with last point 99.8 yd at -0.9 in and this one 100.1 yd at -0.8 in, zr = 100
                // gives -0.833 in, plus zh.
                if (yds >= zr && hit == 0) {
                    double dr = yds - lastYds;
                    daz = H1 + (x1 - H1) / dr * (zr - lastYds) + zh;
                    // Drift at this step, interpolated against zeroDrift at the previous step,
                    // gives the horizontal offset at zr, plus zo.
                    double cor = lx * 7.292e-5f * lx * Math.sin(lat * PI180) / (lx / (H + ti)) * 12.0;
                    double spin = sd * 1.25F * (sg + 1.2f) * Math.pow(ti, 1.83f);
                    if (spin_on == 0)
                        spin = 0.0;
                    draz = zeroDrift + (cor + spin - zeroDrift) / dr * (zr - lastYds) + zo;
                    hit = 1;
                }
                // Caps a run at 30000 steps, which is 300 s at H = 0.01 or 75 s at 0.0025; the
                // prev and last fields shift one step back on each pass.
                if (step <= 30000) {
                    prevTime = lastTime;
                    prevH1 = H1;
                    prevLz = lastLz;
                    H1 = x1;
                    lastTime = ti;
                    lastLz = lz;
                    prevYds = lastYds;
                    lastYds = yds;
                    continue;
                }
            }
            // Records this final step so the last two points bracket the exit range.
            prevTime = lastTime;
            prevYds = lastYds;
            prevH1 = H1;
            H1 = x1;
            lastTime = ti;
            lastYds = yds;
            break;
        }
        //end trajectory loop

        //interpolate the results at maxr
        double dr = lastYds - prevYds;
        double slope = (H1 - prevH1) / dr;
        double pathAtRange = prevH1 + slope * (maxr - prevYds);
        double tAtRange = prevTime + (lastTime - prevTime) / dr * (maxr - prevYds);
        // The interpolated velocity is stored in ft/s, then divided by the speed of sound to give
        // velocitym.
        this.velocitym = (this.velocity = speed + (this.velocity - speed) / dr * (maxr - prevYds)) / sos;
        double windIn = (lastLz + (lz - lastLz) / dr * (maxr - prevYds)) * 12.0;
        double rangeFt = maxr * 3.0;
        // Coriolis drift at maxr from the interpolated flight time, in inches.
        double coriolis = 7.292e-5f * rangeFt * rangeFt * Math.sin(lat * PI180) / (rangeFt / (H + tAtRange)) * 12.0;
        double spin = sd * 1.25F * (sg + 1.2f) * Math.pow(tAtRange, 1.83f);
        if (spin_on == 0)
            spin = 0.0;

        //aerodynamic jump
        adj = sg * 0.01f - bl * 0.0024f / bd + 0.032f;
        double crossWind = -ws * Math.sin(wa);
        double jump = adj = adj * Math.abs(crossWind) * (maxr * 1.047f / 100.0);
        // The jump magnitude is negated when crossWind is zero or positive, then flipped again for
        // a left-hand twist.
        if (crossWind >= 0.0)
            adj = -jump;
        if (sd == LEFT)
            adj = -adj;
        if (adj_on == 0)
            adj = 0.0;

        double drop = pathAtRange + adj;
        if (zFAR == 0.0) {
            // Bore-to-sight angle from the path height at zero: daz = -1 inch at 100 yards gives
            // about 0.000278 rad, roughly 0.95 MOA.
            zFAR = Math.atan(-daz / 12.0 / (zr * 3.0));
        }
        //cos correction needs to be applied with angle
        double cosCor = (shi + drop) * (1.0 - Math.cos(lang * PI180));
        // Elevation in inches at maxr: the rise from the zero angle plus the drop, minus the slope
        // correction.
        double elev = maxr * 3.0 * 12.0 * Math.tan(zFAR) + drop - cosCor;
        // Horizontal counterpart of zFAR, from the drift offset at the zero range.
        double zeroAngle = Math.atan(-draz / 12.0 / (zr * 3.0));
        // windstk includes wind drift, windstk2 omits it, and spinDrift keeps only spin and the
        // zero-angle term.
        double windstk = windIn + coriolis + spin + maxr * 3.0 * 12.0 * Math.tan(zeroAngle);
        double windstk2 = coriolis + spin + maxr * 3.0 * 12.0 * Math.tan(zeroAngle);
        double spinDrift = spin + maxr * 3.0 * 12.0 * Math.tan(zeroAngle);
        tlead = (tof = tAtRange) * ts * 17.6f;

        abm_calced = 1;
        drpin = drop;
        this.cosia = Math.cos(lang * PI180);

        // 225141 is half the grains-and-ft/s energy divisor, so this gives foot-pounds at the
        // target range.
        this.reme = bw * 0.5 * velocity * velocity / 225140.99999999997;
        this.hcor = coriolis;
        this.sdrift = spinDrift;

        // This local shadows the dsf array; it is the scale factor chosen by the mach at the
        // target and stays 1 during truing.
        double dsf = 1.0;
        if (abm_truing_state != 1) {
            // Above mach 1.2 no scaling applies; in a band it interpolates, so vl 1.2/1.0 with dsf
            // 1.0/1.05 at mach 1.1 gives 1.025.
            if (this.velocitym > 1.2)
                dsf = 1.0;
            else if (this.velocitym < this.vl[0] && this.velocitym >= this.vl[1])
                dsf = this.dsf[0] + (this.dsf[1] - this.dsf[0]) / (this.vl[1] - this.vl[0]) * (this.velocitym - this.vl[0]);
            else if (this.velocitym < this.vl[1] && this.velocitym >= this.vl[2])
                dsf = this.dsf[1] + (this.dsf[2] - this.dsf[1]) / (this.vl[2] - this.vl[1]) * (this.velocitym - this.vl[1]);
            else if (this.velocitym < this.vl[2] && this.velocitym >= this.vl[3])
                dsf = this.dsf[2] + (this.dsf[3] - this.dsf[2]) / (this.vl[3] - this.vl[2]) * (this.velocitym - this.vl[2]);
            else if (this.velocitym < this.vl[3] && this.velocitym >= this.vl[4])
                dsf = this.dsf[3] + (this.dsf[4] - this.dsf[3]) / (this.vl[4] - this.vl[3]) * (this.velocitym - this.vl[3]);
            else if (this.velocitym < this.vl[4] && this.velocitym >= this.vl[5])
                dsf = this.dsf[4] + (this.dsf[5] - this.dsf[4]) / (this.vl[5] - this.vl[4]) * (this.velocitym - this.vl[4]);
            else {
                // Any mach outside every band, which includes the default all-zero vl, leaves the
                // factor at 1.
                double lastVl = this.vl[this.dsfi];
                dsf = 1.0;
            }
        }


        // In inches only elevation takes the drag scale factor, and tlead, hcor, vcor, sdrift and
        // adj stay in inches.
        if (this.ou == INCHES) {
            this.elevation = elev * dsf * ssfV;
            this.windage = windstk * ssfH;
            this.windage2 = windstk2 * ssfH;

            if (this.maxr == 0) {
                this.elevation = -this.shi;
                this.windage = 0.0;
                this.windage2 = 0.0;
                this.hcor = 0.0;

                this.vcor = 0.0;

                this.sdrift = 0.0;

            }
        }

        if (maxr != 0.0) {
            if (this.ou == MOAS || this.ou == MILS) {
                // Divides by the inches per MOA at maxr, 1.047 per 100 yards: -200 inches at 1000
                // yards is -19.1 MOA, then -5.56 mil below.
                this.elevation = elev / (maxr * 1.047f / 100.0) * dsf * ssfV;
                this.windage = windstk / (maxr * 1.047f / 100.0) * ssfH;
                this.windage2 = windstk2 / (maxr * 1.047f / 100.0) * ssfH;
                this.tlead /= maxr * 1.047f / 100.0;
                this.hcor /= maxr * 1.047f / 100.0;
                this.vcor /= maxr * 1.047f / 100.0;
                this.sdrift /= maxr * 1.047f / 100.0;
                this.adj /= maxr * 1.047f / 100.0;
            }
            if (this.ou == MILS) {
                this.elevation = this.elevation / 3.43775f;
                this.windage = this.windage / 3.43775f;
                this.windage2 = this.windage2 / 3.43775f;
                this.tlead = this.tlead / 3.43775f;
                this.hcor = this.hcor / 3.43775f;
                this.vcor = this.vcor / 3.43775f;
                this.sdrift = this.sdrift / 3.43775f;
                this.adj = this.adj / 3.43775f;
            }
        } else {
            this.elevation = -shi;
            if (this.ou == MOAS || this.ou == MILS) {
                this.elevation = (this.maxr * 1.047f / 100.0);
            }
            if (this.ou == MILS) {
                this.elevation = this.elevation / 3.43775f;
            }
            this.windage = 0.0;
            this.windage2 = 0.0;
            this.tlead = 0.0;
            this.hcor = 0.0;
            this.vcor = 0.0;
            this.sdrift = 0.0;

        }

        H = savedH;  //restore H to cached val

        return (1);
    }

    /**
     * Runs one truing trajectory to 3000 yards to record the ranges where mach crosses each
     * threshold, then restores maxr and clears abm_truing; returns 0 when the calculation is
     * refused.
     */
    private int abm_calc_truing_bounds() {
        if (abm_varset != 1) {
            return 0;
        }
        double savedMaxr = this.maxr;
        this.maxr = 3000.0;
        abm_truing = 1;
        if (abm_calc_ballistics() != 1) {
            return 0;
        }
        this.maxr = savedMaxr;
        abm_truing = 0;
        return 1;
    }

    /**
     * Clears the two velocity-truing ranges first, so a threshold never exceeded leaves its range
     * at 0.
     */
    public int abm_get_mv_truing_bounds() {
        slbtr = 0.0;
        subtr = 0.0;
        if (abm_calc_truing_bounds() != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Clears the two drag-truing ranges first, so a threshold never exceeded leaves its range at
     * 0.
     */
    public int abm_get_drag_truing_bounds() {
        subbr = 0.0;
        slbbr = 0.0;
        if (abm_calc_truing_bounds() != 1) {
            return 0;
        }
        return 1;
    }

    /**
     * Closed-form arrow drop in SI units: velocity decays exponentially with distance at rate
     * dragK, built from the area, ideal-gas air density (287.05 J/(kg·K)) and a fixed coefficient
     * of 1.45. Flight time and a drop factor come from the velocity ratio at the zero range and at
     * maxr. Writes elevation by ou, clears outputs past 176 yards, and returns the angle in MOA.
     */
    public double abm_get_arrow_drop() {
        double dia = bd / 39.37;
        double mass = bw * 6.47989e-05;
        double v0 = mv * 0.304785126;
        double tempK = (temp - 32.0) * (5.0 / 9.0) + 273.15;
        double pressPa = pres * 33.86389 * 100.0;
        double zeroM = zr * 0.914401829;
        double rangeM = this.maxr * 0.914401829;
        double sightM = shi / 39.37;
        double dragK = Math.pow(dia / 2.0, 2.0) * 3.141592 * (pressPa / (tempK * 287.05)) * 1.45 / (mass * 2.0);
        // Velocity ratio exp(k · x) between muzzle and zero range; flight time then equals (ratio
        // - 1) / (k · v0).
        double zRatio = v0 / (Math.exp(-zeroM * dragK) * v0);
        double zRatioM1 = zRatio - 1.0;
        double zTime = zeroM / v0 * zRatioM1 / Math.log(zRatio);
        double zFactor = Math.pow(zRatioM1, -1.0) + 0.5 - Math.pow(zRatioM1, -2.0) * Math.log(zRatio);
        // 4.905 is half of g in m/s², so this is the vacuum drop g·t²/2 scaled by the drag factor.
        double zDrop = Math.pow(zTime, 2.0) * -4.905 * zFactor;
        double rRatio = v0 / (Math.exp(-rangeM * dragK) * v0);
        double rRatioM1 = rRatio - 1.0;
        double rTime = rangeM / v0 * rRatioM1 / Math.log(rRatio);
        double rFactor = Math.pow(rRatioM1, -1.0) + 0.5 - Math.pow(rRatioM1, -2.0) * Math.log(rRatio);
        // Multiplying by 180 here, then dividing by PI and multiplying by 60 below, turns the
        // angle from radians into MOA; 0.001 rad is 3.44 MOA.
        double angle = Math.atan((-4.905 * Math.pow(rTime, 2.0) * rFactor + (sightM - zDrop) * rangeM / zeroM - sightM) / rangeM) * 180.0;
        double moa = Math.abs(Math.cos(lang * PI / 180.0)) * (angle / PI * 60.0);
        double inches = maxr * 1.047f / 100.0 * moa;
        if (ou == INCHES) {
            elevation = inches;
            if (maxr == 0.0) {
                elevation = -shi;
            }
        }
        if (maxr != 0.0) {
            if (ou == MOAS || ou == MILS) {
                elevation = moa;
            }
            if (ou == MILS) {
                elevation /= 3.43775f;
            }
        } else {
            elevation = -shi;
            if (ou == MOAS || ou == MILS) {
                elevation = maxr * 1.047f / 100.0;
            }
            if (ou == MILS) {
                elevation /= 3.43775f;
            }
        }
        // Past 176 yards the outputs are zeroed, while the returned angle is still computed.
        if (maxr > 176.0) {
            elevation = 0.0;
            windage = 0.0;
            tof = 0.0;
            reme = 0.0;
        }
        return inches / (maxr * 1.047f / 100.0);
    }

    /**
     * Crossbow version of the arrow model with wind drift by the lag-time rule: drift equals
     * crosswind times the difference between real flight time and time in vacuum. Writes
     * elevation, windage, tof, velocity and reme, clears them past 125 yards, and returns 1, or 0
     * when abm_varset is not 1.
     */
    public int abm_calc_crossbow_ballistics() {
        double dia = i_to_m(bd);
        double mass = bw * 6.47989e-5f;
        double v0 = f_to_m(mv);
        double tempK = (temp - 32.0) * (5.0 / 9.0) + 273.15f;
        double pressPa = inHg_to_mbar(pres) * 100.0;
        double zeroM = y_to_m(zr);
        double rangeM = y_to_m(this.maxr);
        double sightM = i_to_m(shi);
        double wa = wd * PI180;
        double crossWind = -mph_to_mps(ws) * Math.sin(wa);
        if (abm_varset != 1) {
            return 0;
        }
        double dragK = Math.pow(dia / 2.0, 2.0) * PI * (pressPa / (tempK * 287.05)) * 1.45 / (mass * 2.0);
        double zRatio = v0 / (Math.exp(-zeroM * dragK) * v0);
        double zRatioM1 = zRatio - 1.0;
        double zTime = zeroM / v0 * zRatioM1 / Math.log(zRatio);
        double zFactor = Math.pow(zRatioM1, -1.0) + 0.5 - Math.pow(zRatioM1, -2.0) * Math.log(zRatio);
        // Drop at the zero range as a positive offset including sight height, used to tilt the
        // bore through the zero.
        double zOffset = sightM - Math.pow(zTime, 2.0) * -4.905f * zFactor;
        Math.atan(zOffset / zeroM);
        double vAtRange = Math.exp(-rangeM * dragK) * v0;
        double vacuumTime = rangeM / v0;
        double rRatio = v0 / vAtRange;
        double rRatioM1 = rRatio - 1.0;
        double rTime = vacuumTime * rRatioM1 / Math.log(rRatio);
        double rFactor = Math.pow(rRatioM1, -1.0) + 0.5 - Math.pow(rRatioM1, -2.0) * Math.log(rRatio);
        double rDrop = Math.pow(rTime, 2.0) * -4.905f * rFactor;
        // rTime 0.45 s against 0.40 s in vacuum, with a 10 mph (4.47 m/s) crosswind, gives 0.22 m,
        // about 8.8 inches.
        double lagTime = rTime - vacuumTime;
        Math.atan(-rDrop / rangeM);
        double angle = Math.atan((rDrop + zOffset * rangeM / zeroM - sightM) / rangeM) * 180.0;
        double moa = Math.abs(Math.cos(lang * PI / 180.0)) * (angle / PI * 60.0);
        double inches = this.maxr * 1.047f / 100.0 * moa;
        if (this.ou == INCHES) {
            elevation = inches;
            windage = m_to_i(lagTime * crossWind);
            if (this.maxr == 0.0) {
                elevation = -shi;
                windage = 0.0;
            }
        }
        if (maxr != 0.0) {
            if (ou == MOAS || ou == MILS) {
                elevation = moa;
                // Angular windage in MOA from the drift over the range, converted to mil below
                // when ou is MILS.
                windage = Math.atan(lagTime * crossWind / rangeM) * 180.0 / PI * 60.0;
            }
            if (this.ou == MILS) {
                elevation /= 3.43775f;
                windage /= 3.43775f;
            }
        } else {
            elevation = -shi;
            windage = 0.0;
            if (ou == MOAS || ou == MILS) {
                elevation = maxr * 1.047f / 100.0;
            }
            if (ou == MILS) {
                elevation /= 3.43775f;
            }
        }
        tof = rTime;
        double vFps = m_to_f(vAtRange);
        velocity = vFps;
        reme = bw * 0.5 * vFps * vFps / 225140.99999999997;
        if (this.maxr > 125.0) {
            elevation = 0.0;
            windage = 0.0;
            tof = 0.0;
            velocity = 0.0;
            reme = 0.0;
        }
        abm_calced = 1;
        return 1;
    }

    /**
     * Secant search for the muzzle velocity whose |elevation| at maxr equals d in the current
     * output units, with drag scaling disabled. On success true_mv receives the found value,
     * otherwise the starting mv; this.maxr keeps the given range and this.mv keeps the last probe.
     */
    public double abm_get_trued_mv(double maxr, double d) {
        double origMv = this.mv;
        int failed = 1;
        if (abm_varset != 1) {
            return 0.0;
        }
        this.maxr = maxr;
        abm_truing_state = 1;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elev0 = Math.abs(elevation);
        double mv0 = this.mv;
        // The first probe moves mv 50 ft/s per unit of elevation error: 5.2 against a target of
        // 5.0 raises mv by 10.
        double mv1 = (elev0 - d) * 50.0 + mv0;
        this.mv = mv1;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elev1 = Math.abs(elevation);
        double slope = (elev1 - elev0) / (mv1 - mv0);
        int iter = 0;
        // secant iteration on the muzzle velocity
        while (true) {
            double prevMv = mv0;
            mv0 = mv1;
            // Stops when the two latest elevations agree within 0.01 and keeps the earlier of the
            // two muzzle velocities.
            if (!(Math.abs(elev0 - elev1) > 0.01f)) {
                failed = 0;
                mv0 = prevMv;
                break;
            }
            mv1 = (d - elev1) / slope + mv0;
            this.mv = mv1;
            zFAR = 0.0;
            abm_calc_ballistics();
            double elev2 = Math.abs(elevation);
            slope = (elev2 - elev1) / (mv1 - mv0);
            iter++;
            // After 15 secant steps failed stays 1, so true_mv falls back to the starting
            // velocity.
            if (iter >= 15) {
                break;
            }
            elev0 = elev1;
            elev1 = elev2;
        }
        if (failed == 0) {
            true_mv = mv0;
        } else {
            true_mv = origMv;
        }
        abm_truing_state = 0;
        return true_mv;
    }

    /**
     * One run at maxr with drag scaling disabled: true_dsf = |d| / |elevation|, so an observed 9.5
     * against a computed 10.0 gives 0.95, and true_vel records the mach at that range. Returns 1,
     * or 0 when abm_varset is not 1.
     */
    public int abm_get_trued_dsf(double maxr, double d) {
        if (abm_varset != 1) {
            return 0;
        }
        abm_truing_state = 1;
        this.maxr = maxr;
        abm_calc_ballistics();
        true_vel = velocitym;
        true_dsf = Math.abs(d) / Math.abs(elevation);
        abm_truing_state = 0;
        return 1;
    }

    /**
     * Scans G7 bc from 0.05 to 1.0 in steps of 0.001, about 950 runs in inches, logging each drop
     * and keeping the candidate closest to d. It returns 0 when no drop comes within 5 inches, and
     * restores maxr and ou while leaving dc at G7 and bc at the last candidate.
     */
    public double abm_getG7_bc_bruteforce(double maxr, double d) {
        double origMaxr = this.maxr;
        int origOu = this.ou;
        this.maxr = maxr;
        this.ou = INCHES;
        dc = DC_G7;
        double bestDiff = 5.0;
        double bestBc = 0.0;
        for (double candidate = 0.05; candidate <= 1.0; candidate += 0.001) {
            bc = candidate;
            zFAR = 0.0;
            abm_calc_ballistics();
            double drop = Math.abs(elevation);
            Log.i("BC", String.format("BC: %.3f Drop: %.2f", bc, drop));
            double diff = drop - d;
            if (Math.abs(diff) < bestDiff) {
                bestBc = bc;
                bestDiff = Math.abs(diff);
            }
        }
        this.ou = origOu;
        this.maxr = origMaxr;
        return bestBc;
    }

    /**
     * Bisection on the G7 bc between 0.05 and 1.0 until |elevation| in inches lies within 0.001 of
     * d, keeping elevHi as the drop at the upper bound. Returns 0 after more than 31 midpoints,
     * and restores maxr and ou on every exit.
     */
    public double abm_getG7_bc_custom(double maxr, double d) {
        double origMaxr = this.maxr;
        int origOu = this.ou;
        this.maxr = maxr;
        int iter = 0;
        this.ou = INCHES;
        dc = DC_G7;
        double lo = 0.05;
        bc = 0.05;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elev = Math.abs(elevation);
        double hi = 1.0;
        bc = 1.0;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elevHi = Math.abs(elevation);
        // bisection on the ballistic coefficient
        while (Math.abs(d - elev) > 0.001) {
            bc = (hi - lo) / 2.0 + lo;
            zFAR = 0.0;
            abm_calc_ballistics();
            elev = Math.abs(elevation);
            // When d lies between the midpoint drop and the upper-bound drop, the answer is in the
            // upper half, so lo moves up; otherwise hi moves down and takes the midpoint drop.
            if (elev < elevHi && d >= elev && d <= elevHi || elev > elevHi && d <= elev && d >= elevHi) {
                lo = bc;
            } else {
                hi = bc;
                elevHi = elev;
            }
            if (iter++ > 30) {
                this.ou = origOu;
                this.maxr = origMaxr;
                return 0.0;
            }
        }
        this.ou = origOu;
        this.maxr = origMaxr;
        return bc;
    }

    /**
     * Secant search on the G7 bc starting from 0.05 and 0.3 until |elevation| in inches is within
     * 0.001 of d. It returns 0 when a step leaves 0..1, and returns the last estimate after 15
     * steps; maxr and ou are restored on every exit.
     */
    public double abm_getG7_bc(double maxr, double d) {
        double origMaxr = this.maxr;
        int origOu = this.ou;
        this.maxr = maxr;
        int iter = 0;
        this.ou = INCHES;
        dc = DC_G7;
        double bc0 = bc = 0.05F;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elev0 = Math.abs(elevation);
        double bc1 = 0.3F;
        bc = bc1;
        zFAR = 0.0;
        abm_calc_ballistics();
        double elev1 = Math.abs(elevation);
        // Slope is the change in bc per inch of drop, so err · slope is the bc step that would
        // close the gap.
        double slope = (bc1 - bc0) / (elev1 - elev0);
        // secant iteration on the ballistic coefficient
        while (true) {
            double err = d - elev1;
            if (!(Math.abs(err) > 0.001f)) {
                break;
            }
            double next = bc1 + err * slope;
            if (next > 1.0 || next < 0.0) {
                this.ou = origOu;
                this.maxr = origMaxr;
                return 0.0;
            }
            bc = next;
            zFAR = 0.0;
            abm_calc_ballistics();
            double elev2 = Math.abs(elevation);
            slope = (next - bc1) / (elev2 - elev1);
            if (++iter >= 15) {
                bc1 = next;
                break;
            }
            elev1 = elev2;
            bc1 = next;
        }
        this.ou = origOu;
        this.maxr = origMaxr;
        return bc1;
    }

    /**
     * H is static, so this changes the step for every instance; short-range and truing runs still
     * override it temporarily.
     */
    public int abm_set_time_step(float f) {
        H = f;
        return 1;
    }

    /**
     * The f suffix rounds each conversion factor in these helpers to float precision before it is
     * used in double arithmetic.
     */
    public  double c_to_f(double n) {
        return (n * 1.8f + 32.0);
    };
    public  double f_to_c(double n) {
        return ((n - 32.0) * (5.0f / 9.0f));
    };

    public  double y_to_m(double n) {
        // 1.09361 yards per metre.
        return (n / 1.09361f);
    };
    public  double m_to_y(double n) {
        return (n * 1.09361f);
    };

    public  double m_to_i(double n) {
        return (n * 39.3701f);
    };
    public  double i_to_m(double n) {
        return (n / 39.3701f);
    };

    public  double i_to_cm(double n) {
        return (n * 2.54f);
    };
    public  double cm_to_i(double n) {
        return (n / 2.54f);
    };

    public  double m_to_cm(double n) {
        return (n * 100.0);
    };
    public  double cm_to_m(double n) {
        return (n / 100.0);
    };

    public  double f_to_m(double n) {
        return (n / 3.28084f);
    };
    public  double m_to_f(double n) {
        return (n * 3.28084f);
    };

    public  double mph_to_mps(double n) {
        // 2.2369 mph per m/s.
        return (n / 2.2369f);
    };
    public  double mps_to_mph(double n) {
        return (n * 2.2369f);
    };

    public  double mbar_to_inHg(double n) {
        // 33.85 mbar per inHg.
        return (n / 33.85f);
    };
    public  double inHg_to_mbar(double n) {
        return (n * 33.85f);
    };
}
