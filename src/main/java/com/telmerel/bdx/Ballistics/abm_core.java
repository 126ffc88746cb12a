/*
 * Computes a point-mass ballistic solution by stepping a trajectory with fourth-order Runge-Kutta
 * updates through a Mach-indexed drag table, then converting the drop and drift at the requested
 * range into inches, MOA or mils. abm_init_ballistics must run first: it allocates every array and
 * sets defaults, and the caller then sets the public input fields and sets abm_varset to 1.
 * abm_calc_ballistics loads the G1 or G7 table into DC, or keeps a curve given to
 * abm_set_custom_dc. It integrates one step past 3·maxr feet, records the drop and drift at the
 * sight-in range on the way, and writes its results back into public fields. The truing methods
 * re-run that solve, or the closed-form arrow model, with changed inputs and read those fields
 * back. The time step H is static, so it is shared by every instance; the solve saves it on entry
 * and restores it before returning 1.
 */
package com.telmerel.bdx.Ballistics;

/**
 * Ballistic solver. Public fields serve both as solve inputs and as
 * solve outputs.
 */
public class abm_core {

    // ---------------------------------------------------------------
    // Public field-access interface
    // ---------------------------------------------------------------

    // spin direction constants
    public static final int LEFT = -1;
    /**
     * sd holds one of these; it multiplies every spin-drift term, and LEFT also negates the
     * aerodynamic jump.
     */
    public static final int RIGHT = 1;

    // ints
    public int proType;          // projectile type: 0 bullet, otherwise arrow
    /**
     * Only 0 and 1 make the solve reload DC from a built-in table and scale Cd by bc; any other
     * value keeps whatever abm_set_custom_dc stored and uses those Cd values unscaled.
     */
    public int dc;               // drag type: 0 G1, 1 G7, otherwise custom
    public int sd;               // spin drift direction — RIGHT(+1) / LEFT(-1)
    public int dsfi;             // drag-scale factor index
    public int ou;               // output units: 0 IN, 1 MIL, 2 MOA
    /**
     * 0 forces the spin-drift term to zero at the zero range and at the requested range.
     */
    public int spin_on;
    /**
     * 0 forces the aerodynamic jump to zero after it is computed.
     */
    public int adj_on;
    /**
     * 1 replaces the single ws/wd wind with the per-segment rws/vws/cws values, applied as given
     * without the sign flip used for ws/wd.
     */
    public int abm_use_wind_profile;
    /**
     * Must equal 1 or abm_calc_ballistics and the truing methods return 0 without computing;
     * nothing in this class sets it.
     */
    public int abm_varset;

    // calc flags
    private int abm_inited;
    private int abm_calced;
    /**
     * Set to 1 only inside abm_calc_truing_bounds; during the solve it forces H = 0.01, records
     * the Mach-threshold ranges and stops the loop once Mach falls to 1.0 or below.
     */
    private int abm_truing;
    /**
     * Set to 1 by the truing methods so the solve uses a drag-scale factor of 1 and they compare
     * against unscaled elevations.
     */
    private int abm_truing_state;

    // doubles
    public double bd;      // bullet diameter (caliber), in
    public double bl;      // bullet length, in
    public double bw;      // bullet weight, gr
    public double bt;      // bullet twist, in
    public double bc;      // ballistic coefficient
    public double sg;      // bullet spin stability
    public double mv;      // muzzle velocity, fps
    public double maxr;    // requested range, yds
    public double zr;      // sight-in range, yds
    public double shi;     // sight height, in
    public double az;      // firing azimuth, degrees
    public double lat;     // latitude, deg
    public double lang;    // look angle, deg
    public double temp;    // temperature, deg F
    public double pres;    // pressure, in-Hg
    public double hum;     // humidity, %
    public double alt;     // altitude, ft
    public double ws;      // wind speed, mph
    public double wd;      // wind direction, deg
    public double ts;      // target speed, mph
    /**
     * Overwritten on each integration step, so after a solve it holds the density used on the last
     * step.
     */
    public double rho;     // air density along the path

    public double bcSg;

    // wind profile
    public double[] rng;       // wind profile ranges, yds
    public double[] rws;       // wind profile range (head/tail) wind speed, mph
    public double[] vws;       // wind profile vertical wind speed, mph
    public double[] cws;       // wind profile crosswind speed, mph

    // zero conditions
    public double zo;      // horizontal zero offset, in
    public double zh;      // vertical zero offset, in
    public double zTemp;   // zero temperature
    public double zPres;   // zero pressure
    public double zHum;    // zero humidity
    /**
     * When 0 the solve derives it from daz; any other value is reused as is, so the truing loops
     * reset it to 0 before each solve to re-zero for the changed input.
     */
    public double zFAR;    // zero elevation angle, rad

    // scale factors
    public double ssfV;
    public double ssfH;

    // results
    public double daz;     // drop at zero range
    /**
     * Horizontal deflection (Coriolis plus spin drift) interpolated to zr with zo added; it sets
     * the horizontal zero angle.
     */
    public double draz;    // drift at zero range
    public double reme;    // remaining energy
    public double cosia;   // cosine of look angle
    public double drpin;   // drop, in
    /**
     * Equals drop × (1 − ser) at the last step, i.e. the part of the drop due to the Coriolis
     * vertical scale, later converted to the output unit.
     */
    public double vcor;    // vertical coriolis correction
    public double hcor;    // horizontal coriolis correction
    public double sdrift;  // spin drift
    public double adj;     // aerodynamic jump

    /**
     * Set to mv at the start, updated on each step, then interpolated to maxr in fps; velocitym is
     * that speed divided by the speed of sound.
     */
    public double velocity;
    public double velocitym;
    /**
     * tof × ts × 17.6 gives inches of lead, since 1 mph is 17.6 in/s; it is then converted like
     * elevation.
     */
    public double tlead;
    public double tof;
    public double elevation;
    public double windage;
    /**
     * Same as windage but without the wind drift, so it holds only the Coriolis, spin and
     * zero-offset terms.
     */
    public double windage2;

    // truing results
    public double slbtr;
    public double subtr;
    public double slbbr;
    public double subbr;
    public double true_mv;
    /**
     * Ratio of measured to computed elevation from abm_get_trued_dsf; true_vel is the Mach at that
     * range.
     */
    public double true_dsf;
    public double true_vel;

    // -------------------------------------------------------------------
    // Internal constants. Integration time-step H is static.
    // -------------------------------------------------------------------

    private static final int DCPTS = 32;  // drag-coeff points
    private static final int DC_G1 = 0;
    private static final int DC_G7 = 1;
    private static final int DC_CUSTOM = 10;

    private static final int INCHES = 0;
    private static final int MILS = 1;
    private static final int MOAS = 2;

    /**
     * Wind-profile entries; the segment index cix is clamped to WPP - 1.
     */
    private static final int WPP = 11;  // wind-profile points
    private static final int DSFS = 6;  // drag-scale factors

    /**
     * 5280 / 3600 feet per second per mph.
     */
    private static final double MPH_TO_FPS = 1.46667;

    private static final double STD_TEMP = 59.0;   // deg F
    private static final double STD_PRES = 29.92;  // in-Hg
    private static final double STD_RHO = 0.002377;

    /**
     * Static, so abm_set_time_step changes it for every instance; the solve may override it for a
     * short or truing run and puts the saved value back at the end.
     */
    private static double H = 0.01;  // physics engine time step

    // drag-coeff tables
    public double[][] DC;
    private double[][] G1;
    private double[][] G7;
    /**
     * Per-row multipliers applied only to curves given to abm_set_custom_dc.
     */
    public double[] INV;

    // drag-scale factor tables + values
    public double[] dsf;
    public double[] vl;
    public double[][] mv_temp;

    public double[] spares;
    public byte[] pro;

    // internal solve constants
    private double PI = 3.141593;
    private double PI180 = 0.017453292;
    /**
     * ft/s² with down as negative; mass uses its magnitude and ser divides by -G.
     */
    private double G = -32.17;
    /**
     * Mach thresholds read only during truing solves.
     */
    private double MV_UPPER_RANGE = 1.3;
    private double MV_LOWER_RANGE = 1.2;
    private double DR_UPPER_RANGE = 1.0;
    private double DR_LOWER_RANGE = 1.0;

    // -------------------------------------------------------------------
    // Init
    // -------------------------------------------------------------------

    public int abm_init_ballistics() {
        // allocate drag coeffs + internal tables
        DC = new double[DCPTS][2];
        // Must run before any other method, since DC and the other arrays exist only after this;
        // calling it again discards any custom curve and restores all defaults.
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
        pro = new byte[DCPTS];

        // set up G1 drag table
        G1[0][0] = 0.000000; G1[0][1] = 0.263;
        // Rows 21-31 repeat the Mach 4 Cd at tiny Mach steps, so at any Mach above 4 the lookup
        // lands between two equal Cd values and drag stays flat instead of extrapolating.
        G1[1][0] = 0.500000; G1[1][1] = 0.203;
        G1[2][0] = 0.700000; G1[2][1] = 0.217;
        G1[3][0] = 0.800000; G1[3][1] = 0.255;
        G1[4][0] = 0.900000; G1[4][1] = 0.342;
        G1[5][0] = 0.950000; G1[5][1] = 0.408;
        G1[6][0] = 1.000000; G1[6][1] = 0.481;
        G1[7][0] = 1.050000; G1[7][1] = 0.543;
        G1[8][0] = 1.100000; G1[8][1] = 0.588;
        G1[9][0] = 1.200000; G1[9][1] = 0.639;
        G1[10][0] = 1.300000; G1[10][1] = 0.659;
        G1[11][0] = 1.400000; G1[11][1] = 0.663;
        G1[12][0] = 1.500000; G1[12][1] = 0.657;
        G1[13][0] = 1.600000; G1[13][1] = 0.647;
        G1[14][0] = 1.800000; G1[14][1] = 0.621;
        G1[15][0] = 2.000000; G1[15][1] = 0.593;
        G1[16][0] = 2.200000; G1[16][1] = 0.569;
        G1[17][0] = 2.500000; G1[17][1] = 0.540;
        G1[18][0] = 3.000000; G1[18][1] = 0.513;
        G1[19][0] = 3.500000; G1[19][1] = 0.504;
        G1[20][0] = 4.000000; G1[20][1] = 0.501;
        G1[21][0] = 4.000100; G1[21][1] = 0.501;
        G1[22][0] = 4.000200; G1[22][1] = 0.501;
        G1[23][0] = 4.000300; G1[23][1] = 0.501;
        G1[24][0] = 4.000400; G1[24][1] = 0.501;
        G1[25][0] = 4.000500; G1[25][1] = 0.501;
        G1[26][0] = 4.000600; G1[26][1] = 0.501;
        G1[27][0] = 4.000700; G1[27][1] = 0.501;
        G1[28][0] = 4.000800; G1[28][1] = 0.501;
        G1[29][0] = 4.000900; G1[29][1] = 0.501;
        G1[30][0] = 4.001000; G1[30][1] = 0.501;
        G1[31][0] = 4.001100; G1[31][1] = 0.501;

        // set up G7 drag table
        G7[0][0] = 0.000000; G7[0][1] = 0.120;
        G7[1][0] = 0.500000; G7[1][1] = 0.119;
        G7[2][0] = 0.700000; G7[2][1] = 0.120;
        G7[3][0] = 0.800000; G7[3][1] = 0.124;
        G7[4][0] = 0.900000; G7[4][1] = 0.146;
        G7[5][0] = 0.950000; G7[5][1] = 0.205;
        G7[6][0] = 1.000000; G7[6][1] = 0.380;
        G7[7][0] = 1.050000; G7[7][1] = 0.404;
        G7[8][0] = 1.100000; G7[8][1] = 0.401;
        G7[9][0] = 1.200000; G7[9][1] = 0.388;
        G7[10][0] = 1.300000; G7[10][1] = 0.373;
        G7[11][0] = 1.400000; G7[11][1] = 0.358;
        G7[12][0] = 1.500000; G7[12][1] = 0.344;
        G7[13][0] = 1.600000; G7[13][1] = 0.332;
        G7[14][0] = 1.800000; G7[14][1] = 0.312;
        G7[15][0] = 2.000000; G7[15][1] = 0.298;
        G7[16][0] = 2.200000; G7[16][1] = 0.286;
        G7[17][0] = 2.500000; G7[17][1] = 0.270;
        G7[18][0] = 3.000000; G7[18][1] = 0.242;
        G7[19][0] = 3.500000; G7[19][1] = 0.215;
        G7[20][0] = 4.000000; G7[20][1] = 0.194;
        G7[21][0] = 4.000100; G7[21][1] = 0.194;
        G7[22][0] = 4.000200; G7[22][1] = 0.194;
        G7[23][0] = 4.000300; G7[23][1] = 0.194;
        G7[24][0] = 4.000400; G7[24][1] = 0.194;
        G7[25][0] = 4.000500; G7[25][1] = 0.194;
        G7[26][0] = 4.000600; G7[26][1] = 0.194;
        G7[27][0] = 4.000700; G7[27][1] = 0.194;
        G7[28][0] = 4.000800; G7[28][1] = 0.194;
        G7[29][0] = 4.000900; G7[29][1] = 0.194;
        G7[30][0] = 4.001000; G7[30][1] = 0.194;
        G7[31][0] = 4.001100; G7[31][1] = 0.194;

        // scale factors applied to custom drag coefficients
        INV[0] = 1.163; INV[1] = 8.8324; INV[2] = 1.3559;
        INV[3] = 7.7682; INV[4] = 1.2305; INV[5] = 1.4586;
        INV[6] = 5.3245; INV[7] = 1.1671; INV[8] = 1.0548;
        INV[9] = 7.1423; INV[10] = 2.1663; INV[11] = 1.6827;
        INV[12] = 2.0537; INV[13] = 1.5913; INV[14] = 4.3586;
        INV[15] = 1.0756; INV[16] = 2.2304; INV[17] = 1.5272;
        INV[18] = 4.9920; INV[19] = 1.7993; INV[20] = 1.6886;
        INV[21] = 1.1219; INV[22] = 3.9990; INV[23] = 3.2966;
        INV[24] = 1.8413; INV[25] = 3.6563; INV[26] = 1.0633;
        INV[27] = 2.3821; INV[28] = 1.8405; INV[29] = 1.0359;
        INV[30] = 1.5319; INV[31] = 6.7926;

        // default projectile parameters
        proType = 0;
        // Float literals widen to double, so bd holds the float rounding of 0.308, not the exact
        // decimal.
        bd = 0.308f; bl = 1.24f; bw = 175.0; bt = 12.0; sd = RIGHT;

        // drag-scale factor defaults
        for (int i = 0; i < DSFS; i++) { dsf[i] = 1; vl[i] = 0; }

        // other projectile + atmosphere defaults
        dc = DC_G1; bc = 0.475f; mv = 2650.0;
        maxr = 1093.6f; zr = 109.3f; shi = 2.0; az = 0;
        lat = 0.0; lang = 0.0; temp = STD_TEMP; pres = STD_PRES;
        hum = 0; alt = 0.0; ws = 5.0; wd = 270; bcSg = 0.0;

        // zero and scale-factor defaults
        zo = 0; zh = 0;
        zTemp = STD_TEMP; zPres = 29.92f; zHum = 78;
        ssfV = 1.0; ssfH = 1.0;

        // wind-profile defaults
        for (int i = 0; i < WPP; i++) {
            // With a profile enabled, the first segment covers any range up to 10000 yds until the
            // caller fills in real ranges.
            rng[i] = 10000; rws[i] = 0; cws[i] = 0; vws[i] = 0;
        }

        // Outputs default to mils.
        ou = MILS; sg = 0; daz = 0; draz = 0;
        tof = 0; elevation = 0; windage = 0; velocity = 0; velocitym = 0;
        tlead = 0.0; cosia = 0.0; drpin = 0.0; vcor = 0.0; hcor = 0.0;
        sdrift = 0.0; reme = 0.0;

        spin_on = 1; adj_on = 1;

        abm_inited = 1;
        abm_use_wind_profile = 0;

        return 1;
    }

    // -------------------------------------------------------------------
    // Custom drag curve
    // -------------------------------------------------------------------

    public int abm_set_custom_dc(double[][] t) {
        int i;
        for (i = 0; i < DCPTS; i++) {
            // t needs at least 32 rows of two columns; Mach is copied and Cd is multiplied by
            // INV[i]. dc is not changed here, so the caller must set it to a value other than 0 or
            // 1, or the next solve reloads a standard table over this curve.
            DC[i][0] = t[i][0];
            DC[i][1] = t[i][1] * INV[i];
        }
        return 1;
    }

    // -------------------------------------------------------------------
    // Load the standard drag table selected by dc
    // -------------------------------------------------------------------

    private int abm_set_dc() {
        // Leaves DC untouched for any dc other than G1 or G7.
        int i;
        for (i = 0; i < DCPTS; i++) {
            if (dc == DC_G1) {
                DC[i][0] = G1[i][0];
                DC[i][1] = G1[i][1];
            }
            if (dc == DC_G7) {
                DC[i][0] = G7[i][0];
                DC[i][1] = G7[i][1];
            }
        }
        return 1;
    }

    // -------------------------------------------------------------------
    // Density / altitude
    // -------------------------------------------------------------------

    /**
     * Air density for altitude (ft), pressure (in-Hg), temperature (deg F)
     * and humidity (%). Falls back to standard density when an input is out
     * of range or the type is unknown.
     */
    private double abm_calc_density(double al, double bp, double bt,
                                     double bh, int ty) {

        // Any input outside these ranges returns standard density; note that bt here is
        // temperature, shadowing the twist field.
        if (al < 0.0 || al > 30000.0 || bp < 13.76f || bp > 32.0 ||
            bt > 180 || bt < -80.0 || bh > 100.0 || bh < 0.0)
            return STD_RHO;

        // station pressure, temperature and humidity
        if (ty == 1) {
            // Station conditions: at 59 F, 29.92 in-Hg and 0 % humidity this gives 1 × 1 × STD_RHO
            // × 1 = 0.002377; humidity lowers density through es, which rises with temperature.
            double ct = f_to_c(bt);
            double es = Math.pow(10.0,
                    7.5 * ct / (ct + 237.7f)) / 5.54054f / STD_PRES;
            return bp / STD_PRES * (518.67 / (bt + 459.67)) *
                    STD_RHO * (1 - 0.00378f * bh * es);
        }

        // (ICAO)
        if (ty == 2)
            return Math.exp(-(1.0e-10f * al + 2.926e-5f) * al) * STD_RHO;

        // altitude-corrected pressure, temperature and humidity
        if (ty == 3) {
            // Applies an altitude decay to the given pressure before the same temperature and
            // humidity terms as type 1.
            double vp = Math.exp(-4.0e-5f * al) * 30.105f * bp /
                        STD_PRES / STD_PRES * (518.67f / (bt + 459.67f)) * STD_RHO;
            double bTc = f_to_c(bt);
            double es = Math.pow(10.0,
                    7.5 * bTc / (bTc + 237.7f)) / 5.54054f / STD_PRES;
            return vp * (1 - 0.00378f * bh * es);
        }

        return STD_RHO;
    }

    // -------------------------------------------------------------------
    // The solve
    // -------------------------------------------------------------------

    public int abm_calc_ballistics() {
        // Saved so that overriding H for a short or truing run does not leak into later solves.
        double savedH = H;

        if (abm_varset != 1)
            return 0;

        // micro time-step needed for confined ranges
        if (maxr < 100.0)
            H = 0.0025;

        // always use a large time-step when truing
        if (abm_truing == 1)
            H = 0.01;

        // cross-sectional area, ft^2
        double A = Math.pow(bd / 12.0, 2.0) * PI / 4.0;
        // projectile mass, slugs
        double mass = bw / (Math.abs(G) * 7000.0);

        // Miller spin stability
        sg = bw * 30.0 / (Math.pow(bt / bd, 2.0) * Math.pow(bd, 3.0) *
             bl / bd * (Math.pow(bl / bd, 2.0) + 1.0)) *
             Math.pow(mv / 2800.0, 1.0 / 3.0) *
             ((temp + 460.0) / 519.0 * STD_PRES / pres);

        // vertical Coriolis (Eotvos) scale on the drop
        double ser = 1.0 - mv * 0.00014584 / -G *
                 Math.cos(lat * PI180) * Math.sin(az * PI180);

        // set drag coefficients
        if (dc == DC_G1 || dc == DC_G7)
            abm_set_dc();

        // Nonzero altitude uses the altitude-corrected model (type 3); otherwise station
        // conditions (type 1).
        double rho0 = (alt != 0.0) ?
            abm_calc_density(alt, pres, temp, hum, 3) :
            abm_calc_density(alt, pres, temp, hum, 1);

        double wdp = wd * PI180;

        // velocity and wind components, fps
        double vx = mv;
        // Wind from wd is split into a downrange part (wx) and a crosswind part (wz); for the
        // default 5 mph at 270°, wx is about 0 and wz is about +7.33 fps.
        double wx = -ws * MPH_TO_FPS * Math.cos(wdp);
        // speed of sound, fps
        double cs = Math.sqrt((temp + 459.69f) * 2402.4f);
        double sinLang = Math.sin(lang * PI180);
        double wz = -ws * MPH_TO_FPS * Math.sin(wdp);
        double wy;
        // Profile winds start from entry 0 and are read in fps without the negation used for
        // ws/wd.
        if (abm_use_wind_profile == 1) {
            wx = rws[0] * MPH_TO_FPS;
            wy = vws[0] * MPH_TO_FPS;
            wz = cws[0] * MPH_TO_FPS;
        } else {
            wy = 0.0;
        }

        // Starting drop is minus the sight height, so the first interpolation toward zr begins
        // below the line of sight.
        double oy = -shi;      // drop at the last step, in
        double poy = 0.0;      // drop at the step before, in
        velocity = mv;
        // Persists across steps and the search only moves downward, since speed normally falls; a
        // Mach above the current row is extrapolated along that row's segment.
        int dc_ii = 31;
        double sx = 0.0;       // downrange distance, ft
        double sy = 0.0;       // vertical position, ft
        double sz = 0.0;       // lateral position, ft
        double prevSz = 0.0;   // lateral position at the step before, ft
        double vy = 0.0;
        double vz = 0.0;
        double t = 0.0;        // flight time at the last step, s
        double olderT = 0.0;   // flight time at the step before, s
        double ry = 0.0;       // range at the last step, yds
        double pry = 0.0;      // range at the step before, yds
        double sv = 0.0;       // speed at the start of the last step, fps
        double fry = 0.0;      // horizontal deflection while short of zero, in
        int cix = 0;
        // Incremented before t is computed, so after each step t = (tick − 1)·H is the time at the
        // end of that step.
        int tick = 1;
        boolean trued = false;

        // Runs until one step beyond maxr (in feet), so the final interpolation has points on both
        // sides; with maxr 0 it exits after a single step. Other exits are the 30000-step cap and
        // the truing Mach bound.
        while (sx <= (maxr * 3 * 1.0) &&
               sx <= (maxr * 3)) {

            // Speed uses only the downrange and vertical components; lateral velocity does not
            // feed drag or Mach.
            sv = Math.sqrt(vx * vx + vy * vy);
            double mach = sv / cs;

            double num;
            // For standard tables Cd is scaled by sectional density over bc; with the defaults
            // this is 0.025 / (0.308² × 0.475) ≈ 0.555.
            if (dc != DC_G1 && dc != DC_G7)
                num = 1.0;
            else
                num = bw / 7000.0 / (bd * bd * bc);

            // search the drag-coeff table downward from the last index
            while (DC[dc_ii][0] > mach || DC[dc_ii][0] == 0.0) {
                if (--dc_ii <= 0) {
                    dc_ii = 0;
                    break;
                }
            }

            if (dc_ii <= 0)
                dc_ii = 0;
            if (dc_ii >= 30)
                dc_ii = 30;

            // Example at Mach 2.37 with G1: the row is 16 (2.2), fct = 0.567, and Cd = 0.569·0.433
            // + 0.540·0.567 ≈ 0.553 before num.
            double fct = (mach - DC[dc_ii][0]) /
                         (DC[dc_ii + 1][0] - DC[dc_ii][0]);

            double cdr = (DC[dc_ii][1] * (1.0 - fct) +
                          DC[dc_ii + 1][1] * fct) * num;  // combined drag coeff

            // density changes with height along the path
            double h = sx * sinLang;
            rho = Math.exp(-(1.0e-10f * h + 2.926e-5f) * h) * rho0;

            // wind profile
            if (abm_use_wind_profile == 1) {
                // On crossing a segment end the index advances once, and the new winds are picked
                // up on a later step; past the last entry the last winds assigned stay in force.
                if (sx / 3.0 < rng[cix]) {
                    wx = rws[cix] * MPH_TO_FPS;
                    wy = vws[cix] * MPH_TO_FPS;
                    wz = cws[cix] * MPH_TO_FPS;
                } else {
                    cix++;
                    if (cix >= WPP - 1)
                        cix = WPP - 1;
                }
            }

            // Drag deceleration per unit of air-relative speed; it is held fixed through all RK4
            // stages and all three axes of this step.
            double ia = -rho * A * cdr / (mass * 2.0) * sv;
            // Gravity acts along the path by sin(look angle) on x, while y takes full G.
            double gx = G * sinLang;

            // RK4 -- x velocity
            double k1 = ((vx - wx) * ia + gx) * H;
            double k2 = ((vx + k1 / 2.0 - wx) * ia + gx) * H;
            double k3 = ((vx + k2 / 2.0 - wx) * ia + gx) * H;
            vx += (k1 + k2 * 2.0 + k3 * 2.0 + ((vx + k3 - wx) * ia + gx) * H) / 6.0;

            // RK4 -- x position
            double p1 = H * vx;
            double p2 = (vx + p1 / 2.0) * H;
            double p3 = (vx + p2 / 2.0) * H;
            sx += (p1 + p2 * 2.0 + p3 * 2.0 + (vx + p3) * H) / 6.0;

            // RK4 -- y velocity
            k1 = ((vy - wy) * ia + G) * H;
            k2 = ((vy + k1 / 2.0 - wy) * ia + G) * H;
            k3 = ((vy + k2 / 2.0 - wy) * ia + G) * H;
            vy += (k1 + k2 * 2.0 + k3 * 2.0 + ((vy + k3 - wy) * ia + G) * H) / 6.0;

            // RK4 -- y position
            p1 = H * vy;
            p2 = (vy + p1 / 2.0) * H;
            p3 = (vy + p2 / 2.0) * H;
            sy += (p1 + p2 * 2.0 + p3 * 2.0 + (vy + p3) * H) / 6.0;

            // RK4 -- z velocity
            k1 = (vz - wz) * ia * H;
            k2 = (vz + k1 / 2.0 - wz) * ia * H;
            k3 = (vz + k2 / 2.0 - wz) * ia * H;
            vz += (k1 + k2 * 2.0 + k3 * 2.0 + (vz + k3 - wz) * ia * H) / 6.0;

            // RK4 -- z position
            prevSz = sz;
            p1 = H * vz;
            p2 = (vz + p1 / 2.0) * H;
            p3 = (vz + p2 / 2.0) * H;
            sz += (p1 + p2 * 2.0 + p3 * 2.0 + (vz + p3) * H) / 6.0;

            tick++;

            // horizontal Coriolis + spin drift while short of zero range
            if (ry < zr) {
                // Horizontal Coriolis in inches, equal to ω · sx · (t + H) · sin(lat) × 12.
                double FS = sx * 7.292e-5f * sx * Math.sin(lat * PI180) /
                        (sx / (t + H)) * 12.0;

                double tas;
                if (spin_on == 0)
                    tas = 0.0;
                else
                    tas = sd * 1.25f * (sg + 1.2f) * Math.pow(t, 1.83f);

                fry = FS + tas;
            }

            // dropIn applies the Coriolis scale ser; drpin is the unscaled drop, and their
            // difference is vcor.
            double oyRaw = sy * 12.0;            // drop, in
            double dropIn = oyRaw * ser - shi;   // drop with vertical Coriolis, in
            drpin = oyRaw - shi;
            velocity = Math.sqrt(vx * vx + vy * vy);
            double ryNow = sx / 3.0;
            vcor = drpin - dropIn;
            olderT = t;
            t = tick * H - H;

            boolean stop = false;

            // audit min / max velocities
            if (abm_truing == 1) {
                double vm = velocity / cs;
                boolean inBounds = false;
                if (vm > MV_UPPER_RANGE) {
                    slbtr = ryNow;
                    inBounds = true;
                }
                if (vm > MV_LOWER_RANGE) {
                    subtr = ryNow;
                    inBounds = true;
                }
                if (vm > DR_UPPER_RANGE) {
                    slbbr = ryNow;
                    inBounds = true;
                }
                if (vm > DR_LOWER_RANGE) {
                    subbr = ryNow;
                    inBounds = true;
                }
                if (!inBounds)
                    stop = true;
            }

            if (!stop) {
                // sight-in at the zero range
                if (ryNow >= zr && !trued) {
                    double span = ryNow - ry;
                    daz = oy + (dropIn - oy) / span * (zr - ry) + zh;

                    double FS = sx * 7.292e-5f * sx * Math.sin(lat * PI180) /
                            (sx / (H + t)) * 12.0;
                    double tas = sd * 1.25f * (sg + 1.2f) * Math.pow(t, 1.83f);

                    if (spin_on == 0)
                        tas = 0.0;
                    draz = fry + (FS + tas - fry) / span * (zr - ry) + zo;
                    trued = true;
                }

                // Hard cap of 30000 steps, i.e. 300 s of flight at H = 0.01 or 75 s at 0.0025.
                if (tick > 30000)
                    stop = true;
            }

            // The shift happens before the break so the last two steps stay consistent for the
            // interpolation below.
            pry = ry;
            ry = ryNow;
            poy = oy;
            oy = dropIn;

            if (stop)
                break;

        } // while

        // interpolate the last step to the requested range
        double span = ry - pry;
        double drop = poy + (oy - poy) / span * (maxr - pry);
        double tt = olderT + (t - olderT) / span * (maxr - pry);

        velocity = sv + (velocity - sv) / span * (maxr - pry);
        velocitym = velocity / cs;

        double drift = (prevSz + (sz - prevSz) / span * (maxr - pry)) * 12.0;  // wind drift, in
        // Coriolis at maxr uses the interpolated time tt, not the step time.
        double rx = maxr * 3.0;
        double FS = 7.292e-5f * rx * rx * Math.sin(lat * PI180) /
              (rx / (H + tt)) * 12.0;
        double tas = sd * 1.25f * (sg + 1.2f) * Math.pow(tt, 1.83f);

        if (spin_on == 0)
            tas = 0.0;

        // Jump per mph of crosswind, scaled by inches per MOA at maxr; defaults with a 5 mph
        // crosswind at 1093.6 yds give about 0.039 × 5 × 11.45 ≈ 2.24 in, negated because xws ≥ 0.
        adj = sg * 0.01f - bl * 0.0024f / bd + 0.032f;

        // cross-wind speed
        double xws = -ws * Math.sin(wdp);
        adj = adj * Math.abs(xws) *
                 (maxr * 1.047f / 100 * 1);

        if (xws >= 0) {
            adj = -adj;
        }

        if (sd == LEFT)
            adj = -adj;

        // don't use aerodynamic jump unless adj_on
        if (adj_on == 0)
            adj = 0;

        double dropAdj = drop + adj;

        // get final elevation
        if (zFAR == 0.0) {
            zFAR = Math.atan(-daz / 12 / (zr * 3));
        }

        // Zero at a look angle of 0.
        double lookCorr = (shi + dropAdj) * (1.0 - Math.cos(lang * PI180));
        // Elevation in inches at maxr relative to the zeroed bore; zAz does the same horizontally
        // from draz.
        double elev = maxr * 3 * 12 *
                  Math.tan(zFAR) +
                  dropAdj - lookCorr;
        double zAz = Math.atan(-draz / 12 / (zr * 3));
        // wind1 includes wind drift; wind2 omits it; spin keeps only spin drift plus the
        // zero-angle term.
        double wind1 = drift + FS + tas +
                      maxr * 3 * 12 *
                      Math.tan(zAz);

        double wind2 = 0.0 + FS + tas +
                      maxr * 3 * 12 *
                      Math.tan(zAz);
        double spin = tas + maxr * 3 * 12 *
                      Math.tan(zAz);

        tof = tt;                  // time-of-flight
        tlead = tof * ts * 17.6f;  // lead

        abm_calced = 1;

        drpin = dropAdj;

        cosia = Math.cos(lang * PI180);

        // Kinetic energy in ft-lb from grains and fps; e.g. 175 gr at 1000 fps gives about 389.
        reme = bw * 0.5 * velocity * velocity / 225140.99999999997;    // remaining energy

        hcor = FS;
        sdrift = spin;

        double dsfScale;
        // The scale is 1 during truing or above Mach 1.2; otherwise it is piecewise linear between
        // adjacent vl points, e.g. vl 1.2/1.0 with dsf 1.0/1.04 at Mach 1.1 gives 1.02. Default vl
        // values of 0 match no branch, so the scale is 1.
        if (abm_truing_state == 1 || velocitym > 1.2) {
            dsfScale = 1.0;
        } else {
            // interpolate the drag-scale factor for this Mach
            if (velocitym < vl[0] && velocitym >= vl[1])
               dsfScale = dsf[0] + ((dsf[1] - dsf[0]) /
                       (vl[1] - vl[0])) *
                       (velocitym - vl[0]);
            else if (velocitym < vl[1] && velocitym >= vl[2])
               dsfScale = dsf[1] + ((dsf[2] - dsf[1]) /
                       (vl[2] - vl[1])) *
                       (velocitym - vl[1]);
            else if (velocitym < vl[2] && velocitym >= vl[3])
               dsfScale = dsf[2] + ((dsf[3] - dsf[2]) /
                       (vl[3] - vl[2])) *
                       (velocitym - vl[2]);
            else if (velocitym < vl[3] && velocitym >= vl[4])
               dsfScale = dsf[3] + ((dsf[4] - dsf[3]) /
                       (vl[4] - vl[3])) *
                       (velocitym - vl[3]);
            else if (velocitym < vl[4] && velocitym >= vl[5])
               dsfScale = dsf[4] + ((dsf[5] - dsf[4]) /
                       (vl[5] - vl[4])) *
                       (velocitym - vl[4]);
            else {
               // reads the selected limit; the value is not used
               double lastLimit = vl[dsfi];
               dsfScale = 1.0;
            }
        }

        // unit adjustments
        if (ou == INCHES) {
            elevation = elev * dsfScale * ssfV;
            windage = wind1 * ssfH;
            windage2 = wind2 * ssfH;
            if (maxr == 0.0) {
                elevation = -shi;
                windage = 0.0;
                windage2 = 0.0;
                hcor = 0.0;
                vcor = 0.0;
                sdrift = 0.0;
            }
        }

        if (maxr != 0.0) {
            // Divides by inches per MOA at the range, e.g. 10.47 in at 1000 yds, so 20.94 in gives
            // 2 MOA.
            if (ou == MOAS || ou == MILS) {
                elevation = elev / (maxr * 1.047f /
                       100 * 1) * dsfScale * ssfV;
                windage = wind1 / (maxr * 1.047f /
                      100 * 1) * ssfH;
                windage2 = wind2 / (maxr * 1.047f /
                      100 * 1) * ssfH;
                tlead /= maxr * 1.047f / 100 * 1;
                hcor /= maxr * 1.047f / 100 * 1;
                vcor /= maxr * 1.047f / 100 * 1;
                sdrift /= maxr * 1.047f / 100 * 1;
                adj /= maxr * 1.047f / 100 * 1;
            }

            // MOA per mil
            if (ou == MILS) {
                // Converts MOA to mils, so the 2 MOA above becomes about 0.582 mil.
                elevation /= 3.43775f;
                windage /= 3.43775f;
                windage2 /= 3.43775f;
                tlead /= 3.43775f;
                hcor /= 3.43775f;
                vcor /= 3.43775f;
                sdrift /= 3.43775f;
                adj /= 3.43775f;
            }

        }
        else {
            // At range 0 the inch result is minus the sight height, while MOA and mil results come
            // out as 0 because they are computed from maxr.
            elevation = -shi;
            if (ou == MOAS || ou == MILS)
                elevation = maxr * 1.047f / 100 * 1;

            if (ou == MILS)
                elevation /= 3.43775f;

            windage = windage2 = tlead = hcor = vcor = sdrift = 0.0;
        }

        H = savedH;  // return H to correct value

        return 1;
    }

    // -------------------------------------------------------------------
    // Truing range-bound helpers
    // -------------------------------------------------------------------

    private int abm_calc_truing_bounds() {
        // Solves to 3000 yds in truing mode so the range fields capture where Mach crosses each
        // threshold, then restores maxr. All solve outputs are left holding this run's values.
        double tnr = maxr;

        if (abm_varset == 1) {
            // set range for truing bounds
            maxr = 3000;

            abm_truing = 1;
            if (abm_calc_ballistics() != 1)
                return 0;

            maxr = tnr;
        } else {
            return 0;
        }

        abm_truing = 0;

        return 1;
    }

    // -------------------------------------------------------------------
    // Public truing wrappers
    // -------------------------------------------------------------------

    public int abm_get_mv_truing_bounds() {
        // Only the mv bounds are reset, although the one solve updates all four range fields.
        slbtr = subtr = 0.0;

        if (abm_calc_truing_bounds() == 1)
            return 1;

        return 0;
    }

    public int abm_get_drag_truing_bounds() {
        // Only the drag bounds are reset, although the one solve updates all four range fields.
        slbbr = subbr = 0.0;

        if (abm_calc_truing_bounds() == 1)
            return 1;

        return 0;
    }

    public double abm_get_arrow_drop() {
        // Closed-form flat-fire model in SI units: drag constant k from ideal-gas density and Ca,
        // with speed decaying as exp(−k·x). It does not check abm_varset and does not integrate.
        double raza = 2.0;
        double Ca = 1.45;
        double Ra = 287.05;
        double pi = 3.1415920;
        double d = bd / 39.37;
        double m = bw * 0.0000647989;
        double v0 = mv * 0.304785126;
        double tc0 = f_to_c(temp) + 273.15;
        double P0 = pres * 33.86389 * 100.0;
        double h0 = zr * 0.914401829;
        double ix = maxr * 0.914401829;
        double hi = shi / 39.37;
        double A = Math.pow(d / 2.0, 2.0) * pi;
        double rho = (P0 / (tc0 * Ra));
        double k = A * rho * Ca / (m * raza);
        // Ratio of muzzle speed to speed at the zero range, exp(k·h0); v0 cancels out.
        double rvz0 = v0 / (Math.exp(-h0 * k) * v0);
        double qz0 = rvz0 - 1.0;
        double ttz0 = h0 / v0 * qz0 / Math.log(rvz0);
        double tqz0 = Math.pow(qz0, -1.0) + 0.5 -
                      Math.pow(qz0, -2.0) * Math.log(rvz0);
        // Gravity drop at the zero range in metres, with −4.905 being −g/2 and tqz0 a drag
        // correction.
        double hpz0 = Math.pow(ttz0, 2.0) * -4.905 * tqz0;
        double rvx = v0 / (Math.exp(-ix * k) * v0);
        double qx = rvx - 1.0;
        double ttx = ix / v0 * qx / Math.log(rvx);
        double tqx = Math.pow(qx, -1.0) + 0.5 -
                      Math.pow(qx, -2.0) * Math.log(rvx);
        // Angle between the path at ix and the sight line through the zero, times 180; the next
        // line divides by PI and multiplies by 60 to give MOA.
        double th = Math.atan((-4.905 * Math.pow(ttx, 2.0) * tqx +
                    (hi - hpz0) * ix / h0 - hi) / ix) * 180.0;

        double MOAs = Math.abs(Math.cos(lang * PI / 180.0)) *
                    (th / PI * 60.0);

        // Inches at maxr for that many MOA.
        double dropIn = maxr * 1.047f / 100.0 * MOAs;

        if (ou == INCHES) {
            elevation = dropIn;
            if (maxr == 0.0)
                elevation = -shi;
        }

        if (maxr != 0.0) {
            if (ou == MOAS || ou == MILS)
                elevation = MOAs;

            if (ou == MILS)
                elevation /= 3.43775f;
        }
        else {
            elevation = -shi;
            if (ou == MOAS || ou == MILS)
                elevation = maxr * 1.047f / 100.0;

            if (ou == MILS)
                elevation /= 3.43775f;
        }

        // Beyond 176 yds the elevation, windage, tof and reme fields are cleared, but the return
        // value is still computed.
        if (maxr > 176) {
            elevation = windage = tof = reme = 0.0;
        }

        // Returns MOA, since dropIn was built as MOAs times inches per MOA.
        return (dropIn / (maxr * 1.047f / 100.0));
    }

    public double abm_get_trued_mv(double target, double actual) {
        double savedMv = mv;

        // Returns before maxr, mv or any state is changed.
        if (abm_varset != 1)
            return 0.0;

        abm_truing_state = 1;
        maxr = target;

        // uses linear iteration to determine the new mv
        if (proType == 0) {
            // Secant search on mv so that |elevation| at target matches actual, in the current
            // output unit. The first guess moves mv by 50 fps per unit of error, e.g. elevation
            // 10.2 against 10.0 adds 10 fps.
            double ir = 50;

            zFAR = 0.0;
            abm_calc_ballistics();
            double oo = Math.abs(elevation);
            double mt = mv;
            mv = (oo - actual) * ir + mt;

            zFAR = 0.0;
            abm_calc_ballistics();
            double uu = Math.abs(elevation);

            double zz = (uu - oo) / (mv - mt);

            int abm_true_count = 0;
            boolean converged = true;

            // iterate until the elevation settles
            while (Math.abs(oo - uu) > 5.0e-5f) {
                mt = mv;
                mv = (actual - uu) / zz + mt;
                zFAR = 0.0;
                abm_calc_ballistics();
                double ww = Math.abs(elevation);
                zz = (ww - uu) / (mv - mt);
                if (++abm_true_count >= 15) {
                    converged = false;
                    break;
                }
                oo = uu;
                uu = ww;
            }

            // mt is the mv that produced the earlier of the two matching elevations, or the
            // original mv if the loop never ran.
            if (converged)
                true_mv = mt;
            else
                true_mv = savedMv;

            // maxr stays at target and zFAR is cleared, so the next solve re-zeroes with the new
            // mv.
            mv = true_mv;
            zFAR = 0.0;
            abm_truing_state = 0;
            return true_mv;
        }

        // Same secant search on the arrow model, starting at 1 fps per unit of error; zFAR is not
        // involved.
        double ir = 1;

        abm_get_arrow_drop();
        double oo = Math.abs(elevation);
        double mt = mv;
        mv = (oo - actual) * ir + mt;
        abm_get_arrow_drop();
        double uu = Math.abs(elevation);
        double zz = (uu - oo) / (mv - mt);

        int abm_true_count = 0;
        boolean converged = true;

        while (Math.abs(oo - uu) > 5.0e-5f) {
            mt = mv;
            mv = (actual - uu) / zz + mt;
            abm_get_arrow_drop();
            double ww = Math.abs(elevation);
            zz = (ww - uu) / (mv - mt);
            if (++abm_true_count >= 15) {
                converged = false;
                break;
            }
            oo = uu;
            uu = ww;
        }

        if (converged)
            true_mv = mt;
        else
            true_mv = savedMv;

        mv = true_mv;
        abm_truing_state = 0;

        return true_mv;
    }

    public int abm_get_trued_dsf(double targetRange, double targetDrop)
    {
        if (abm_varset == 1)
            abm_truing_state = 1;
        else
            return 0;

        maxr = targetRange;
        zFAR = 0.0;
        abm_calc_ballistics();
        true_vel = velocitym;
        // One solve with the scale forced to 1; e.g. a measured 12.6 against a computed 12.0 gives
        // 1.05. maxr stays at targetRange.
        true_dsf = Math.abs(targetDrop) / Math.abs(elevation);

        abm_truing_state = 0;

        return 1;
    }

    // -------------------------------------------------------------------
    // Miscellaneous
    // -------------------------------------------------------------------

    public int abm_set_time_step(float df) {
        // H is static, so this changes the step for every instance; later solves save and restore
        // this value.
        H = df;
        return 1;
    }

    /**
     * Each to/from pair shares one constant, so a round trip returns the input to within double
     * rounding.
     */
    public double i_to_m(double i) { return i / 39.37009811401367; }

    public double y_to_m(double y) { return y / 1.0936100482940674; }

    public double f_to_m(double f) { return f / 3.2808399200439453; }

    public double m_to_y(double m) { return m * 1.0936100482940674; }

    public double m_to_f(double m) { return m * 3.2808399200439453; }

    public double m_to_i(double m) { return m * 39.37009811401367; }

    public double c_to_f(double c) { return c * 1.7999999523162842 + 32.0; }

    /**
     * Used by abm_calc_density and abm_get_arrow_drop; e.g. 59 F gives 15.0 C.
     */
    public double f_to_c(double f) { return (f - 32.0) * 0.5555555820465088; }

    public double i_to_cm(double i) { return i * 2.5399999618530273; }

    public double m_to_cm(double m) { return m * 100.0; }

    public double cm_to_m(double cm) { return cm / 100.0; }

    public double cm_to_i(double cm) { return cm / 2.5399999618530273; }

    /**
     * mbar_to_inHg divides by the same factor, so the two invert each other.
     */
    public double inHg_to_mbar(double inHg) { return inHg * 33.849998474121094; }

    public double mbar_to_inHg(double mbar) { return mbar / 33.849998474121094; }

    public double mph_to_mps(double mph) { return mph / 2.2369000911712646; }

    public double mps_to_mph(double mps) { return mps * 2.2369000911712646; }
}
