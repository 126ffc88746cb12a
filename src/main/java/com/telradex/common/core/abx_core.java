/*
 * Computes an exterior-ballistics solution for a spinning bullet. It keeps 22 bullet presets, each
 * with per-Mach drag, lift, moment and spin-damping coefficients, and integrates the flight with
 * fourth-order Runge-Kutta steps to produce elevation, windage, drift, time of flight, remaining
 * velocity and energy. abx_init_ballistics must run first: it allocates every array, takes the G1
 * and G7 tables from a newly initialised abm_core, loads the presets and defaults, and sets the
 * flag without which abx_calc_ballistics returns 0. abx_set_bullet_parameters copies one preset
 * into the working coefficient tables; callers then set the public input fields and call
 * abx_calc_ballistics, which writes its results back into public fields. The truing methods rerun
 * abx_calc_ballistics on the same instance with altered maxr, mv and flags, and the trailing
 * helpers are plain unit conversions.
 */
package com.telradex.common.core;

import com.telradex.common.model.abx_bullet;

/**
 * Inputs, working tables and results all live in fields of one instance, and each calculation
 * reads and overwrites them in place, so an instance holds one shooting solution at a time.
 */
public class abx_core {

    private static final int ABX_VER = 105;

    // standard drag curve selectors
    private static final int DC_G1 = 0;
    private static final int DC_G7 = 1;
    private static final int LET = -1;
    /**
     * Length of the dsf and vl arrays that hold drag-scale breakpoints; the scaling step walks the
     * DSS - 1 segments between neighbouring entries.
     */
    private static final int DSS = 6;

    /**
     * Converts mph wind inputs to feet per second: 5 mph becomes 5 * 1.46667 = 7.33 ft/s.
     */
    private static final double MPH_TO_FPS = 1.46667;
    /**
     * Column count of each of the two mv_temp rows that abx_init_ballistics zeroes.
     */
    private static final int MVTEMPS = 6;
    /**
     * Presets are addressed by id 10000 through 10000 + NUM_ESSO_BULLETS - 1, that is 10000 to
     * 10021, and the array index is the id minus 10000.
     */
    public static final int NUM_ESSO_BULLETS = 22;
    /**
     * Count of the slopes and sl_machs breakpoints used by the stability-based drag adjustment,
     * where neighbouring entries bound one Mach segment.
     */
    private static final int NUM_SLOPES = 8;
    private static final double ONE_HALF  = 0.5;
    /**
     * Weight of the fourth-order Runge-Kutta sum (k1 + 2*k2 + 2*k3 + k4) / 6 applied to spin,
     * velocity and position in every integration step.
     */
    private static final double ONE_SIXTH = 0.16666667;
    /**
     * Row count of every coefficient table. Mach lookups start at index 31 and step down, and
     * interpolation also reads index + 1, so the tables end with repeated rows at Mach 6.001 to
     * 6.003 to give a neighbour above Mach 6.
     */
    private static final int PTS = 32;
    /**
     * Assigned to sd, which multiplies the initial spin rate, so its sign sets the sign of
     * spinRate and with it the direction of the spin-driven lateral term.
     */
    private static final int RIGHT = 1;
    private static final double STD_PRES = 29.92;
    /**
     * Reference density that abx_calc_density returns for out-of-range inputs and scales by
     * pressure and temperature ratios otherwise; at 29.92, 59 F and zero humidity the type 1
     * formula returns exactly this value.
     */
    private static final double STD_RHO = 0.002377;
    private static final double STD_TEMP = 59.0;
    /**
     * Number of entries in each wind-profile array rng, rws, cws and vws; the profile index never
     * moves past WPP - 1.
     */
    private static final int WPP = 11;

    /**
     * PI180 converts degrees to radians; lat, az, wd and lang are multiplied by it before every
     * trigonometric call.
     */
    private double PI = 3.141593;
    private double PI180 = 0.017453292;
    /**
     * Negative so that adding it to vertical velocity pulls the bullet down; its magnitude also
     * turns grains into mass through bw / (32.17 * 7000).
     */
    private double G = -32.17;

    /**
     * Output unit codes compared against ou in the final conversion, whose branches test INCHES,
     * TMOAS and MILS.
     */
    private int INCHES = 0;
    private int MILS = 1;
    private int TMOAS = 2;
    private int SMOAS = 3;
    private int CLICKS= 4;

    /**
     * Mach thresholds checked on each truing step: each one stores in its paired range field the
     * last range at which Mach was still above it, and the truing pass stops once Mach falls to
     * 1.0 or below, the lowest of them.
     */
    private double MV_UPPER_RANGE = 1.30;
    private double MV_LOWER_RANGE = 1.20;
    private double DR_UPPER_RANGE = 1.00;
    private double DR_LOWER_RANGE = 1.00;
    /**
     * S_TRANS equals MV_LOWER_RANGE and S_SUBSONIC equals both DR values, so after a truing run
     * r_trans equals subtr, and r_subsonic, slbbr and subbr are equal.
     */
    private double S_TRANS        = 1.20;
    private double S_SUBSONIC     = 1.00;

    /**
     * Set true only at the end of abx_init_ballistics; while it is false, abx_calc_ballistics
     * returns 0 before touching any field.
     */
    private boolean abx_inited;
    /**
     * True only while abx_calc_truing_bounds runs; it turns on range recording and the early stop
     * in pass 2 of the integrator.
     */
    private boolean abx_truing;
    /**
     * Set by the two trued-value methods for the length of their runs, so abx_calc_ballistics
     * skips the dsf scaling and the searches compare unscaled elevation.
     */
    private boolean abx_truing_state;
    private boolean abx_calced;
    private boolean cor_on;
    /**
     * When false, abx_calc_ballistics forces adj to 0, so aerodynamic jump no longer enters
     * elevation.
     */
    private boolean aj_on;
    /**
     * When true, head, cross and vertical wind come from the rng, rws, cws and vws profile instead
     * of ws1 and wd, and vertical wind becomes nonzero.
     */
    private boolean abx_use_wind_profile;

    /**
     * Mach column copied by abx_set_dc from G1 or G7. For dc 0 or 1 the integrator reads drag
     * against it, while lift, moment and spin damping still come from MACH.
     */
    private double[] MACH_G1a7;
    private double[] MACH;
    /**
     * Working drag column: abx_set_bullet_parameters fills it from a preset, abx_set_dc overwrites
     * it with a standard curve, and the stability adjustment rewrites rows from CD_orig.
     */
    private double[] CD;
    /**
     * Unadjusted preset drag, so each stability adjustment starts from the same base instead of
     * building on an earlier adjusted CD; only abx_set_bullet_parameters fills it.
     */
    private double[] CD_orig;
    private double[] CLAo;
    private double[] CMAo;
    private double CLP[];
    /**
     * Two-column tables read row by row in abx_set_dc: column 0 is taken as Mach and column 1 as
     * drag coefficient, for 32 rows.
     */
    private double G1[][];
    private double G7[][];

    /**
     * Created and filled in abx_init_ballistics; the getters index it directly after their id
     * check, so a valid id before initialisation throws NullPointerException.
     */
    public abx_bullet abx_bullets[];

    /**
     * Ballistic coefficient, used only for dc 0 or 1, where it divides the form factor;
     * abx_set_bullet_parameters resets it to 1.0.
     */
    public double bc;
    /**
     * ixx and iyy enter the gyroscopic stability and the spin and yaw terms; blsg is the stability
     * baseline subtracted from the computed SG before the preset drag slopes are applied.
     */
    public double ixx, iyy, blsg;
    public double bw;
    public double bd;
    public double bl;
    public double bt;
    /**
     * Multiplies the spin rate; initialisation sets it to RIGHT.
     */
    public int sd;
    /**
     * Muzzle velocity in feet per second as the integrator uses it: vx and vy start from mv, and
     * muzzle Mach is mv / soundSpeed.
     */
    public double mv;
    /**
     * Zero range in yards: the integrator compares posX / 3 against it and uses zr * 3 as feet.
     */
    public double zr;
    /**
     * Sight height in inches. The bore starts at posY = -shi / 12 feet, so the default 1.5 starts
     * the bullet 0.125 ft below the sight line.
     */
    public double shi;
    /**
     * ssfV multiplies the final elevation and ssfH both windage outputs; initialisation sets both
     * to 1.
     */
    public double ssfV;
    public double ssfH;
    /**
     * Highest posY reached in pass 2 and the posX where it happened; after the run they are
     * converted to inches and yards.
     */
    public double max_ord, max_ord_range;
    /**
     * zh is added to the interpolated drop at zero and zo to the interpolated drift at zero, both
     * in inches.
     */
    public double zo;
    public double zh;
    /**
     * Output unit code from INCHES, MILS or TMOAS; initialisation sets MILS.
     */
    public int ou;
    public int eUnits;
    public int wUnits;
    public int clickTypeE;
    public int clickTypeW;
    public int clickValE, clickValW;
    public double temp;
    public double pres;
    public double hum;
    public double alt;
    /**
     * ws1 and wd drive the integrated wind. ws2 enters only afterwards, as a second crosswind
     * whose lag drift is added on top to give windage2.
     */
    public double ws1;
    public double ws2;
    /**
     * Degrees; crossWind = -ws1 * 1.46667 * sin(wd), so wd 270 with 5 mph gives +7.33 ft/s across
     * and about 0 along the path.
     */
    public double wd;
    /**
     * Target range in yards; the final results are interpolated at exactly this range.
     */
    public double maxr;
    public double az;
    public double lat;
    /**
     * Used in degrees as the path inclination: it tilts both gravity components and the height
     * used for density, and cosia reports its cosine.
     */
    public double lang;
    /**
     * Feeds only tlead = tof * ts * 17.6; since 17.6 is 1.46667 * 12, ts is treated as mph and the
     * lead comes out in inches before unit conversion.
     */
    public double ts;
    /**
     * Atmosphere for the zero pass; it replaces temp, pres and hum in pass 0 only when zPres is
     * above 5, so the default 0 means the zero uses current conditions.
     */
    public double zTemp;
    public double zPres;
    public double zHum;
    /**
     * When zero, elevation inside zr comes from the angle difference and tangent formula; any
     * other value makes the sine-based formula apply at every range.
     */
    public double zFAR;
    public double FAMR;
    /**
     * Outputs of the truing methods: true_mv from the velocity search, and true_dsf and true_vel
     * from abx_get_trued_dsf.
     */
    public double true_mv, true_dsf, true_vel;
    /**
     * Drag selector: 0 and 1 pick a standard curve, values above 10000 also enable the
     * stability-based drag adjustment, and initialisation sets 10000.
     */
    public int dc;

    /**
     * Drop and drift at zero range in inches, interpolated in pass 0 with zh and zo added; draz
     * later sets zeroWindAngle for both windage outputs.
     */
    public double daz;
    public double draz;
    /**
     * Written by abx_calc_ballistics; elevation, windage1, windage2 and the corrections end in the
     * units chosen by ou, and are cleared when the solution is rejected.
     */
    public double tof;
    public double elevation;
    public double windage1;
    public double windage2;
    /**
     * Aerodynamic jump, first in inches, then divided into the output units during conversion.
     */
    public double adj;
    public double velocity;
    public double velocitym;
    public double tlead;
    public double cosia;
    public double drpin;
    /**
     * vcor ends as (1 - gravFactor) * elevIn; hcor ends as the horizontal latitude-based term
     * computed after integration.
     */
    public double vcor, hcor;
    public double sdrift;
    /**
     * Energy from bw / 2 * v * v / 225141: 175 gr at 2000 ft/s gives 87.5 * 4,000,000 / 225141,
     * about 1554.6.
     */
    public double reme;

    /**
     * SG is recomputed at each integration step, so after a run it reflects the last step; SGm is
     * the formula-based estimate at the muzzle and also scales the jump.
     */
    public double SG, SGm;

    /**
     * Ranges in yards recorded during truing runs, one per Mach threshold from MV_UPPER_RANGE to
     * S_SUBSONIC.
     */
    public double r_trans;
    public double r_subsonic;
    public double slbtr;
    public double subtr;
    public double slbbr;
    public double subbr;

    public double mv_temp[][];
    /**
     * dsf holds drag-scale factors at the Mach breakpoints in vl. A segment matches only when vl
     * falls from index seg to seg + 1, and dsfi names the segment used when Mach is below vl[dsfi]
     * and no segment matched.
     */
    public double dsf[];
    public double vl[];
    public int dsfi;

    /**
     * rng holds yard limits of each band; rws, cws and vws hold head, cross and vertical wind in
     * mph for that band.
     */
    public double rng[];
    public double rws[];
    public double cws[];
    public double vws[];

    /**
     * Air density of the latest integration step after the height correction.
     */
    public double rho;

    public boolean spin_on;

    /**
     * slopes holds the preset's drag change per unit of excess stability at each sl_machs
     * breakpoint; sl_machs is refilled with fixed Mach points on every pass.
     */
    public double[] slopes;
    public double[] sl_machs;

    /**
     * Returns the brand of preset bullet_id through a %s format, or an empty string for ids
     * outside 10000 to 10021.
     */
    public String abx_get_bullet_brand(int bullet_id)
    {
        // Example: 10021 maps to index 21, while 10022 and 9999 are rejected before any array
        // access.
        if (bullet_id<10000 || bullet_id>NUM_ESSO_BULLETS+9999)
        {
            return ("");
        }
        return (String.format("%s",this.abx_bullets[bullet_id-10000].b_brand));
    }

    /**
     * Same id range check as the brand getter, returning the preset name.
     */
    public String abx_get_bullet_name(int bullet_id)
    {
        if (bullet_id<10000 || bullet_id>NUM_ESSO_BULLETS+9999)
        {
            return ("");
        }
        return (String.format("%s",this.abx_bullets[bullet_id-10000].b_name));
    }

    /**
     * Returns grains; 0 marks an id outside 10000 to 10021, since no preset weighs 0.
     */
    public double abx_get_bullet_weight(int bullet_id)
    {
        if (bullet_id<10000 || bullet_id>NUM_ESSO_BULLETS+9999)
        {
            return (0);
        }
        return (this.abx_bullets[bullet_id-10000].bw);
    }

    /**
     * Returns the preset diameter in inches, or 0 for an unknown id.
     */
    public double abx_get_bullet_diameter(int bullet_id)
    {
        if (bullet_id<10000 || bullet_id>NUM_ESSO_BULLETS+9999)
        {
            return (0);
        }
        return (this.abx_bullets[bullet_id-10000].bd);
    }

    /**
     * Returns the preset length in inches, or 0 for an unknown id.
     */
    public double abx_get_bullet_length(int bullet_id)
    {
        if (bullet_id<10000 || bullet_id>NUM_ESSO_BULLETS+9999)
        {
            return (0);
        }
        return (this.abx_bullets[bullet_id-10000].bl);
    }

    /**
     * Allocates every array, loads presets and defaults, clears results and sets abx_inited; it
     * always returns 1, and calling it again discards all earlier inputs and tables.
     */
    public int abx_init_ballistics() {

        // Every coefficient table gets PTS = 32 rows so lookups can start at index 31.
        this.MACH_G1a7 = new double[PTS];
        this.MACH = new double[PTS];
        this.CD_orig = new double[PTS];
        this.CD = new double[PTS];
        this.CLAo = new double[PTS];
        this.CMAo = new double[PTS];
        this.CLP = new double[PTS];
        // The standard curves are the main core's tables.
        abm_core standard = new abm_core();
        // The standard curves are read only after abm_core initialises them; G1 and G7 then refer
        // to the same arrays as that object's fields.
        standard.abm_init_ballistics();
        this.G1 = standard.G1;
        this.G7 = standard.G7;

        // dsf and vl start zeroed, which later keeps the drag scale at 1 until breakpoints are
        // filled in.
        this.dsf = new double[DSS];
        this.vl = new double[DSS];
        this.mv_temp = new double[2][MVTEMPS];
        this.rng = new double[WPP];
        this.rws = new double[WPP];
        this.cws = new double[WPP];
        this.vws = new double[WPP];

        this.slopes = new double[NUM_SLOPES];
        this.sl_machs = new double[NUM_SLOPES];

        // Each slot gets its own abx_bullet before fields are assigned; otherwise the field writes
        // below would hit null.
        this.abx_bullets = new abx_bullet[NUM_ESSO_BULLETS];
        abx_bullets[0] = new abx_bullet();
        abx_bullets[1] = new abx_bullet();
        abx_bullets[2] = new abx_bullet();
        abx_bullets[3] = new abx_bullet();
        abx_bullets[4] = new abx_bullet();
        abx_bullets[5] = new abx_bullet();
        abx_bullets[6] = new abx_bullet();
        abx_bullets[7] = new abx_bullet();
        abx_bullets[8] = new abx_bullet();
        abx_bullets[9] = new abx_bullet();
        abx_bullets[10] = new abx_bullet();
        abx_bullets[11] = new abx_bullet();
        abx_bullets[12] = new abx_bullet();
        abx_bullets[13] = new abx_bullet();
        abx_bullets[14] = new abx_bullet();
        abx_bullets[15] = new abx_bullet();
        abx_bullets[16] = new abx_bullet();
        abx_bullets[17] = new abx_bullet();
        abx_bullets[18] = new abx_bullet();
        abx_bullets[19] = new abx_bullet();
        abx_bullets[20] = new abx_bullet();
        abx_bullets[21] = new abx_bullet();

        // Berger 130gr .264 AR Hybrid

        abx_bullets[0].id = 10000;
        // Each preset's id equals 10000 plus its index, matching the subtraction in the getters
        // and in abx_set_bullet_parameters.
        abx_bullets[0].b_brand = "Berger";
        abx_bullets[0].b_name = "AR Hybrid";
        abx_bullets[0].bw = 130.;
        abx_bullets[0].bd = 0.264;
        abx_bullets[0].bl = 1.307;
        abx_bullets[0].nl = 0.658;
        abx_bullets[0].btl = 0.199;
        abx_bullets[0].bta = 6.9;
        abx_bullets[0].mp = 0.047;
        abx_bullets[0].g1bc = 0.566;
        abx_bullets[0].g7bc = 0.287;
        abx_bullets[0].blsg = 2.6;
        abx_bullets[0].ixx = 2.9546238785369215e-08;
        abx_bullets[0].iyy = 3.2996894409937885e-07;

        // Shared 32-point Mach grid, strictly increasing, with close spacing from 0.85 to 1.05
        // where the drag values below rise most steeply.
        abx_bullets[0].mach = new double[] { 0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        // Drag coefficients aligned row by row with mach: row 12, Mach 1.0, holds 0.31145.
        abx_bullets[0].cd = new double[] { 0.13578, 0.13525, 0.13536, 0.13626, 0.13839, 0.13979, 0.13939, 0.14046,
                0.14411, 0.15535, 0.17300, 0.24168, 0.31145, 0.34218, 0.35001, 0.35231, 0.34464, 0.32975, 0.31627,
                0.29506, 0.27657, 0.26010, 0.24544, 0.22060, 0.19603, 0.17609, 0.16031, 0.14724, 0.14106, 0.14106,
                0.14106, 0.14106};

        // clao feeds the lateral spin term, cmao the stability and yaw terms, and clp the spin
        // damping; clp is negative, so spin only decays.
        abx_bullets[0].clao = new double[] { 1.148, 1.11, 1.145, 1.177, 1.195, 1.297, 1.361, 1.412, 1.474, 1.552, 1.630, 1.685,
                1.711, 1.720, 1.754, 1.867, 2.061, 2.233, 2.327, 2.479, 2.616, 2.710, 2.736, 2.733, 2.634, 2.588, 2.554, 2.525,
                2.484, 2.484, 2.484, 2.484};

        abx_bullets[0].cmao = new double[] { 4.032, 4.019, 4.029, 4.038, 4.051, 4.124, 4.141, 4.228, 4.365, 4.600, 4.758, 4.745,
                4.583, 4.464, 4.358, 4.230, 4.140, 4.112, 3.853, 3.543, 3.377, 3.223, 3.162, 3.070, 3.049, 3.066, 3.063, 3.058,
                3.043, 3.043, 3.043, 3.043};

        abx_bullets[0].clp = new double[] { -0.0218, -0.02199, -0.0219, -0.02181, -0.02167, -0.02166, -0.02168, -0.02155, -0.02135,
                -0.02094, -0.02079, -0.02097, -0.02131, -0.02092, -0.02046, -0.01909, -0.01746, -0.01618, -0.01522, -0.01397,
                -0.01342, -0.01254, -0.01154, -0.0103, -0.00985, -0.00993, -0.0099, -0.00987, -0.00978, -0.00978, -0.00978,
                -0.00978};

        // One drag slope per sl_machs breakpoint; a zero entry adds nothing to drag near its
        // breakpoint.
        abx_bullets[0].slopes = new double[] { -0.025753,-0.019732,-0.049434,-0.024274,-0.011554,-0.0024145,0.0,0.0};

        // Lapua 139 .264 Scenar -----------------------------------------------

        abx_bullets[1].id = 10001;
        abx_bullets[1].b_brand = "Lapua";
        abx_bullets[1].b_name = "Scenar";
        abx_bullets[1].bw = 139.;
        abx_bullets[1].bd = 0.264;
        abx_bullets[1].bl = 1.361;
        abx_bullets[1].nl = 0.650;
        abx_bullets[1].btl = 0.194;
        abx_bullets[1].bta = 7.0;
        abx_bullets[1].mp = 0.074;
        abx_bullets[1].g1bc = 0.553;
        abx_bullets[1].g7bc = 0.283;
        abx_bullets[1].blsg = 2.4;
        abx_bullets[1].ixx = 3.299689440993789e-08;
        abx_bullets[1].iyy = 3.9251207729468597e-07;

        abx_bullets[1].mach = new double[] { 0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[1].cd = new double[] { 0.16333, 0.15800, 0.14500, 0.14000, 0.13900, 0.14400, 0.14200, 0.14200,
                0.14500, 0.15200, 0.17200, 0.22300, 0.29300, 0.32900, 0.34100, 0.35200, 0.35500, 0.34700, 0.33700, 0.32000,
                0.30400, 0.29100, 0.27633, 0.24733, 0.22433, 0.20600, 0.19200, 0.18033, 0.17500, 0.17500, 0.17500, 0.17500};

        abx_bullets[1].clao = new double[] { 0.952, 0.924, 0.950, 0.973, 0.983, 1.067, 1.113, 1.151, 1.199, 1.257, 1.329, 1.386,
                1.420, 1.426, 1.466, 1.617, 1.893, 2.130, 2.228, 2.409, 2.569, 2.679, 2.706, 2.714, 2.625, 2.583, 2.553, 2.527,
                2.490, 2.490, 2.490, 2.490};

        abx_bullets[1].cmao = new double[] { 4.705, 4.662, 4.700, 4.735, 4.751, 4.848, 4.848, 4.936, 5.099, 5.398, 5.599, 5.597,
                5.415, 5.276, 5.146, 4.963, 4.823, 4.785, 4.483, 4.116, 3.920, 3.731, 3.648, 3.511, 3.457, 3.456, 3.435, 3.415,
                3.382, 3.382, 3.382, 3.382};

        abx_bullets[1].clp = new double[] { -0.01901,-0.01916,-0.01912,-0.01908,-0.01896,-0.01903,-0.01909,-0.01898,-0.01878,
                -0.01838,-0.01822,-0.01841,-0.01876,-0.01835,-0.01782,-0.01626,-0.01442,-0.01293,-0.01182,-0.01048,-0.00997,
                -0.00910,-0.00810,-0.00686,-0.00641,-0.00649,-0.00646,-0.00642,-0.00633,-0.00633,-0.00633,-0.00633};

        abx_bullets[1].slopes = new double[] { 0.0,-0.015512,-0.05097,-0.021468,-0.013573,-0.013158,0.0,0.0};

        // Berger 140 .264 Hybrid ---------------------------------------------

        abx_bullets[2].id = 10002;
        abx_bullets[2].b_brand = "Berger";
        abx_bullets[2].b_name = "Hybrid";
        abx_bullets[2].bw = 140.;
        abx_bullets[2].bd = 0.264;
        abx_bullets[2].bl = 1.417;
        abx_bullets[2].nl = 0.733;
        abx_bullets[2].btl = 0.195;
        abx_bullets[2].bta = 6.8;
        abx_bullets[2].mp = 0.058;
        abx_bullets[2].g1bc = 0.601;
        abx_bullets[2].g7bc = 0.308;
        abx_bullets[2].blsg = 2.16;
        abx_bullets[2].ixx = 3.170289855072463e-08;
        abx_bullets[2].iyy = 4.140786749482401e-07;

        abx_bullets[2].mach = new double[] { 0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[2].cd = new double[] { 0.17233, 0.17100, 0.16633, 0.16500, 0.16633, 0.16467, 0.15633, 0.15300,
                0.15233, 0.16000, 0.17700, 0.23500, 0.30400, 0.33100, 0.33500, 0.33500, 0.33000, 0.32100, 0.31100, 0.29500,
                0.28000, 0.26600, 0.24900, 0.22300, 0.20400, 0.19000, 0.17900, 0.16900, 0.15300, 0.15300, 0.15300, 0.15300};

        abx_bullets[2].clao = new double[] { 1.035, 1.000, 1.030, 1.056, 1.070, 1.161, 1.212, 1.253, 1.307, 1.371, 1.447, 1.507,
                1.542, 1.549, 1.586, 1.719, 1.961, 2.168, 2.263, 2.430, 2.576, 2.677, 2.705, 2.708, 2.612, 2.566, 2.532, 2.503,
                2.461, 2.461, 2.461, 2.461};

        abx_bullets[2].cmao = new double[] { 4.525,4.489,4.515,4.539,4.557,4.648,4.655,4.745,4.902,5.172,5.353,5.357,5.192,5.073,
                4.956,4.788,4.669,4.640,4.378,4.010,3.771,3.572,3.517,3.395,3.336,3.333,3.311,3.291,3.259,3.259,3.259,3.259};

        abx_bullets[2].clp = new double[] { -0.02118, -0.02138, -0.02130, -0.02122, -0.02107, -0.02109, -0.02115, -0.02104,-0.02085,
                -0.02043, -0.02023, -0.02035, -0.02059, -0.02017, -0.01966, -0.01821, -0.01642, -0.01499, -0.01396, -0.01260,
                -0.01196, -0.01107, -0.01023, -0.00911, -0.00874, -0.00884, -0.00880, -0.00875, -0.00866, -0.00866,-0.00866,
                -0.00866};

        abx_bullets[2].slopes = new double[] { 0.0, 0.0, -0.017028, -0.021053, -0.010681, -0.0082043, -0.0083591, 0.0};

        // Hornady 147 EL-DM .264 ---------------------------------------------

        abx_bullets[3].id = 10003;
        abx_bullets[3].b_brand = "Hornady";
        abx_bullets[3].b_name = "ELDM";
        abx_bullets[3].bw = 147.;
        abx_bullets[3].bd = 0.264;
        abx_bullets[3].bl = 1.433;
        abx_bullets[3].nl = 0.745;
        abx_bullets[3].btl = 0.144;
        abx_bullets[3].bta = 8.0;
        abx_bullets[3].mp = 0.034;
        abx_bullets[3].g1bc = 0.626;
        abx_bullets[3].g7bc = 0.317;
        abx_bullets[3].blsg  = 2.25;
        abx_bullets[3].ixx = 3.450655624568668e-08;
        abx_bullets[3].iyy = 4.485852311939268e-07;

        abx_bullets[3].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[3].cd = new double[]{0.14800, 0.14700, 0.14700, 0.14800, 0.15000, 0.15200, 0.15100, 0.15400,
                0.17700, 0.23200, 0.28400, 0.35100, 0.40300, 0.42900, 0.43100, 0.41800, 0.39100, 0.36000, 0.33500, 0.30400,
                0.28200, 0.25500, 0.24200, 0.21800, 0.19300, 0.17400, 0.15800, 0.14500, 0.13900, 0.13900, 0.13900, 0.13900};

        abx_bullets[3].clao = new double[]{1.335, 1.336, 1.319, 1.307, 1.293, 1.325, 1.334, 1.372, 1.431, 1.518, 1.613, 1.679,
                1.713, 1.768, 1.825, 1.932, 2.062, 2.194, 2.305, 2.471, 2.617, 2.717, 2.742, 2.744, 2.652, 2.610, 2.579, 2.552,
                2.513, 2.513, 2.513, 2.513};

        abx_bullets[3].cmao = new double[]{4.329, 4.316, 4.322, 4.328, 4.353, 4.456, 4.617, 4.758, 4.914, 5.132, 5.243, 5.187,
                4.978, 4.733, 4.600, 4.555, 4.539, 4.525, 4.323, 4.028, 3.864, 3.723, 3.696, 3.645, 3.642, 3.651, 3.653, 3.651,
                3.635, 3.635, 3.635, 3.635};

        abx_bullets[3].clp = new double[]{-0.02070, -0.02092, -0.02087, -0.02079, -0.02065, -0.02063, -0.02065, -0.02053, -0.02035,
                -0.01997, -0.01984, -0.02003, -0.02039, -0.02027, -0.02014, -0.01963, -0.01884, -0.01812, -0.01747, -0.01637,
                -0.01561, -0.01470, -0.01386, -0.01272, -0.01233, -0.01242, -0.01237, -0.01232, -0.01222, -0.01222, -0.01222,
                -0.01222};

        abx_bullets[3].slopes = new double[]{0.0,0.0,-0.02088,-0.013321,-0.013321,-0.011999,-0.014926,-0.0081241};

        // Sierra 175 MatchKing .308 ------------------------------------------

        abx_bullets[4].id = 10004;
        abx_bullets[4].b_brand = "Sierra";
        abx_bullets[4].b_name = "MatchKing";
        abx_bullets[4].bw = 175.;
        abx_bullets[4].bd = 0.308;
        abx_bullets[4].bl = 1.240;
        abx_bullets[4].nl = 0.710;
        abx_bullets[4].btl = 0.165;
        abx_bullets[4].bta = 9.0;
        abx_bullets[4].mp = 0.067;
        abx_bullets[4].g1bc = 0.476;
        abx_bullets[4].g7bc = 0.244;
        abx_bullets[4].blsg = 4.9;
        abx_bullets[4].ixx = 5.3485162180814354e-08;
        abx_bullets[4].iyy = 4.6583850931677014e-07;

        abx_bullets[4].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[4].cd = new double[]{0.13530, 0.13530, 0.13507, 0.13640, 0.13726, 0.13913, 0.13995, 0.14325,
                0.15194, 0.16251, 0.18792, 0.23067, 0.33405, 0.37513, 0.38718, 0.40126, 0.40207, 0.38740, 0.37151, 0.34823,
                0.32784, 0.30814, 0.29134, 0.26203, 0.23870, 0.22017, 0.20534, 0.19334, 0.17531, 0.17531, 0.17531, 0.17531};

        abx_bullets[4].clao = new double[]{1.905, 1.911, 1.899, 1.890, 1.881, 1.926, 1.958, 1.989, 2.025, 2.067, 2.114, 2.144,
                2.150, 2.139, 2.156, 2.236, 2.371, 2.508, 2.598, 2.723, 2.815, 2.874, 2.880, 2.883, 2.841, 2.748, 2.690, 2.640,
                2.563, 2.563, 2.563, 2.563};

        abx_bullets[4].cmao = new double[]{2.177, 2.171, 2.177, 2.182, 2.175, 2.234, 2.252, 2.298, 2.377, 2.511, 2.632, 2.675,
                2.653, 2.615, 2.600, 2.640, 2.738, 2.743, 2.474, 2.232, 2.147, 2.035, 1.935, 1.796, 1.750, 1.851, 1.889, 1.918,
                1.953, 1.953, 1.953, 1.953};

        abx_bullets[4].clp = new double[]{-0.01899, -0.01933, -0.01920, -0.01905, -0.01882, -0.01889, -0.01896, -0.01887, -0.01869,
                -0.01829, -0.01813, -0.01837, -0.01878, -0.01839, -0.01790, -0.01677, -0.01580, -0.01485, -0.01356, -0.01231,
                -0.01166, -0.01077, -0.00981, -0.00859, -0.00818, -0.00831, -0.00826, -0.00821, -0.00812, -0.00812, -0.00812,
                -0.00812};

        abx_bullets[4].slopes = new double[]{0.0,0.0,-0.014943,-0.0025076,-0.0016723,-0.00099231,0.0,0.0};

        // Sierra 190 MatchKing .308 ------------------------------------------

        abx_bullets[5].id = 10005;
        abx_bullets[5].b_brand = "Sierra";
        abx_bullets[5].b_name = "MatchKing";
        abx_bullets[5].bw = 190.;
        abx_bullets[5].bd = 0.308;
        abx_bullets[5].bl = 1.358;
        abx_bullets[5].nl = 0.614;
        abx_bullets[5].btl = 0.248;
        abx_bullets[5].bta = 8.8;
        abx_bullets[5].mp = 0.060;
        abx_bullets[5].g1bc = 0.539;
        abx_bullets[5].g7bc = 0.276;
        abx_bullets[5].blsg = 2.0;
        abx_bullets[5].ixx = 5.7582815734989637e-08;
        abx_bullets[5].iyy = 5.822981366459627e-07;

        abx_bullets[5].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[5].cd = new double[]{0.10289999999999999, 0.10289999999999999, 0.10156666666666665,
                0.10231333333333333, 0.10290333333333333, 0.10359666666666667, 0.10437333333333333, 0.10830000000000001,
                0.11974, 0.14446333333333333, 0.17649, 0.23755333333333337, 0.33603, 0.3548933333333333,
                0.36891333333333337, 0.38020000000000004, 0.38003000000000003, 0.36757, 0.35427666666666663,
                0.33161666666666667, 0.3141366666666667, 0.29767666666666664, 0.2829133333333333, 0.2542433333333333,
                0.23179000000000002, 0.21379666666666663, 0.19924, 0.18732000000000001, 0.16913, 0.16913, 0.16913,
                0.16913};

        abx_bullets[5].clao = new double[]{1.056,0.994,1.057,1.113,1.141,1.256,1.300,1.349,1.424,1.540,1.649,1.714,1.743,1.775,
                1.817,1.920,2.097,2.276,2.391,2.554,2.685,2.783,2.831,2.876,2.830,2.720,2.659,2.609,2.536,2.536,2.536,2.536};

        abx_bullets[5].cmao = new double[]{3.732,3.730,3.683,3.648,3.648,3.698,3.745,3.851,3.991,4.200,4.340,4.327,4.174,4.019,
                3.895,3.767,3.686,3.576,3.302,3.041,2.886,2.754,2.700,2.619,2.588,2.651,2.672,2.688,2.704,2.704,2.704,2.704};

        abx_bullets[5].clp = new double [] {-0.02297, -0.02306, -0.02299, -0.02292, -0.02290, -0.02274, -0.02260, -0.02254, -0.02248,
                -0.02247, -0.02217, -0.02215, -0.02230, -0.02211, -0.02155, -0.01984, -0.01777, -0.01636, -0.01495, -0.01339, -0.01270,
                -0.01188, -0.01123, -0.01014, -0.00953, -0.00946, -0.00922, -0.00903, -0.00879, -0.00879, -0.00879, -0.00879};

        // All slopes are zero, so the stability adjustment leaves CD equal to CD_orig for this
        // preset.
        abx_bullets[5].slopes = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

        // Berger 215 Hybrid ---------------------------------------------------

        abx_bullets[6].id = 10006;
        abx_bullets[6].b_brand = "Berger";
        abx_bullets[6].b_name = "Hybrid";
        abx_bullets[6].bw = 215.;
        abx_bullets[6].bd = 0.308;
        abx_bullets[6].bl = 1.589;
        abx_bullets[6].nl = 0.84;
        abx_bullets[6].btl = 0.227;
        abx_bullets[6].bta = 7.0;
        abx_bullets[6].mp = 0.062;
        abx_bullets[6].g1bc = 0.700;
        abx_bullets[6].g7bc = 0.358;
        abx_bullets[6].blsg = 2.0;
        abx_bullets[6].ixx = 6.836611456176674e-08;
        abx_bullets[6].iyy = 7.914941338854382e-07;

        abx_bullets[6].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[6].cd = new double[]{0.12691333333333332, 0.1245, 0.11737000000000002, 0.11474666666666666,
                0.11464999999999999, 0.11686, 0.12377333333333333, 0.13825333333333334, 0.14087333333333332,
                0.15044333333333335, 0.16908666666666664, 0.23234666666666667, 0.30495333333333335, 0.3279033333333334,
                0.33319000000000004, 0.33398666666666665, 0.32705666666666666, 0.31747, 0.3073633333333334, 0.29044,
                0.27443666666666666, 0.26053, 0.24606333333333333, 0.22061666666666668, 0.19995666666666667,
                0.18388000000000002, 0.17122666666666667, 0.16085666666666668, 0.15652999999999997, 0.15652999999999997,
                0.15652999999999997, 0.15652999999999997};

        abx_bullets[6].clao = new double[]{1.130,1.088,1.125,1.158,1.175,1.276,1.333,1.380,1.439,1.516,1.596,1.652,1.679,1.684,
                1.719,1.846,2.059,2.236,2.325,2.474,2.606,2.698,2.726,2.723,2.621,2.573,2.536,2.506,2.463,2.463,2.463,2.463};

        abx_bullets[6].cmao = new double[]{4.224,4.203,4.213,4.223,4.230,4.294,4.304,4.382,4.514,4.740,4.896,4.907,4.782,4.693,
                4.615,4.534,4.506,4.522,4.279,3.954,3.755,3.582,3.531,3.419,3.361,3.351,3.328,3.307,3.274,3.274,3.274,3.274};

        abx_bullets[6].clp = new double [] {-0.01980, -0.01998, -0.01992, -0.01986, -0.01973, -0.01979, -0.01989, -0.01979,
                -0.01960, -0.01917, -0.01897, -0.01911, -0.01939, -0.01907, -0.01866, -0.01743, -0.01588, -0.01462, -0.01366,
                -0.01236, -0.01169, -0.01080, -0.00996, -0.00885, -0.00847, -0.00858, -0.00853, -0.00849, -0.00839, -0.00839,
                -0.00839, -0.00839};
        abx_bullets[6].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Sierra 220 .308 MatchKing ----------------------------

        abx_bullets[7].id = 10007;
        abx_bullets[7].b_brand = "Sierra";
        abx_bullets[7].b_name = "MatchKing";
        abx_bullets[7].bw = 220.;
        abx_bullets[7].bd = 0.308;
        abx_bullets[7].bl = 1.482;
        abx_bullets[7].nl = 0.615;
        abx_bullets[7].btl = 0.238;
        abx_bullets[7].bta = 9.1;
        abx_bullets[7].mp = 0.062;
        abx_bullets[7].g1bc = 0.604;
        abx_bullets[7].g7bc = 0.310;
        abx_bullets[7].blsg = 2.0;
        abx_bullets[7].ixx = 6.771911663216011e-08;
        abx_bullets[7].iyy = 8.410973084886127e-07;

        abx_bullets[7].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[7].cd = new double[]{0.10892333333333333, 0.10892333333333333, 0.10708666666666666,
                0.10765999999999999, 0.10818, 0.10880666666666666, 0.10951333333333334, 0.11362333333333334,
                0.12457333333333336, 0.14959333333333333, 0.18243333333333334, 0.24295333333333335, 0.35400666666666664,
                0.36438, 0.3753633333333333, 0.39131333333333335, 0.38935666666666663, 0.3759733333333333,
                0.36272666666666664, 0.34204000000000007, 0.32442666666666664, 0.30834, 0.29348, 0.26482666666666665,
                0.24187666666666666, 0.22343000000000002, 0.20847000000000002, 0.19619333333333333, 0.17739666666666665,
                0.17739666666666665, 0.17739666666666665, 0.17739666666666665};

        abx_bullets[7].clao = new double[]{0.824,0.786,0.829,0.866,0.884,0.969,0.998,1.034,1.091,1.174,1.267,1.333,1.377,1.423,
                1.479,1.621,1.865,2.109,2.244,2.454,2.620,2.743,2.793,2.855,2.825,2.722,2.669,2.623,2.555,2.555,2.555,2.555};

        abx_bullets[7].cmao = new double[]{4.535,4.490,4.485,4.486,4.506,4.613,4.672,4.812,5.014,5.343,5.546,5.517,5.275,5.050,
                4.851,4.574,4.301,4.094,3.779,3.432,3.220,3.047,2.994,2.910,2.896,2.971,2.997,3.016,3.032,3.032,3.032,3.032};

        abx_bullets[7].clp = new double [] {-0.02316, -0.02326, -0.02318, -0.02310, -0.02306, -0.02287, -0.02268, -0.02261,
                -0.02255, -0.02258, -0.02231, -0.02231, -0.02246, -0.02226, -0.02171, -0.02002, -0.01796, -0.01654, -0.01512,
                -0.01355, -0.01287, -0.01205, -0.01140, -0.01031, -0.00970, -0.00963, -0.00939, -0.00920, -0.00896, -0.00896,
                -0.00896, -0.00896};

        abx_bullets[7].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Berger 230 .308 Hybrid ---------------------------------

        abx_bullets[8].id = 10008;
        abx_bullets[8].b_brand = "Berger";
        abx_bullets[8].b_name = "Hybrid";
        abx_bullets[8].bw = 230.;
        abx_bullets[8].bd = 0.308;
        abx_bullets[8].bl = 1.582;
        abx_bullets[8].nl = 0.833;
        abx_bullets[8].btl = 0.222;
        abx_bullets[8].bta = 7.0;
        abx_bullets[8].mp = 0.063;
        abx_bullets[8].g1bc = 0.751;
        abx_bullets[8].g7bc = 0.385;
        abx_bullets[8].blsg = 2.0;
        abx_bullets[8].ixx = 7.138543823326432e-08;
        abx_bullets[8].iyy = 9.316770186335403e-07;

        abx_bullets[8].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[8].cd = new double[]{0.10381, 0.10339666666666668, 0.10348333333333333, 0.10417666666666665, 0.1053,
                0.10764333333333333, 0.11319000000000001, 0.11856333333333334, 0.12688000000000002, 0.14387,
                0.17801999999999998, 0.25939666666666666, 0.32959999999999995, 0.3479733333333333, 0.35040333333333334,
                0.34789, 0.3366200000000001, 0.3208166666666667, 0.30907333333333337, 0.29042666666666667,
                0.27425666666666665, 0.2608, 0.24876666666666666, 0.22358666666666668, 0.19868333333333332, 0.17848,
                0.16247999999999999, 0.14924, 0.14297, 0.14297, 0.14297, 0.14297};

        abx_bullets[8].clao = new double[]{0.892,0.867,0.894,0.919,0.927,1.008,1.051,1.088,1.139,1.202,1.275,1.340,1.385,1.406,
                1.453,1.585,1.835,2.081,2.210,2.421,2.592,2.709,2.725,2.724,2.634,2.597,2.569,2.545,2.509,2.509,2.509,2.509};

        abx_bullets[8].cmao = new double[]{4.702,4.656,4.707,4.752,4.779,4.909,4.927,5.037,5.225,5.559,5.774,5.755,5.525,5.317,
                5.132,4.867,4.619,4.492,4.147,3.725,3.511,3.321,3.284,3.213,3.224,3.256,3.260,3.260,3.249,3.249,3.249,3.249};

        abx_bullets[8].clp = new double [] {-0.02215, -0.02253, -0.02235, -0.02217, -0.02188, -0.02187, -0.02185, -0.02175, -0.02158,
                -0.02124, -0.02112, -0.02136, -0.02170, -0.02113, -0.02047, -0.01899, -0.01764, -0.01644, -0.01505, -0.01373, -0.01310,
                -0.01220, -0.01123, -0.00999, -0.00957, -0.00969, -0.00964, -0.00959, -0.00948, -0.00948, -0.00948, -0.00948};

        abx_bullets[8].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Lapua 250 .338 Scenar ---------------------------------------------

        abx_bullets[9].id = 10009;
        abx_bullets[9].b_brand = "Lapua";
        abx_bullets[9].b_name = "Scenar";
        abx_bullets[9].bw = 250.;
        abx_bullets[9].bd = 0.338;
        abx_bullets[9].bl = 1.544;
        abx_bullets[9].nl = 0.716;
        abx_bullets[9].btl = 0.244;
        abx_bullets[9].bta = 7.0;
        abx_bullets[9].mp = 0.090;
        abx_bullets[9].g1bc = 0.621;
        abx_bullets[9].g7bc = 0.318;
        abx_bullets[9].blsg = 2.0;
        abx_bullets[9].ixx = 9.618702553485161e-08;
        abx_bullets[9].iyy = 8.410973084886127e-07;

        abx_bullets[9].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[9].cd = new double[]{0.12837666666666667, 0.12837666666666667, 0.12787666666666667, 0.12907,
                0.12987, 0.13077333333333332, 0.13174333333333335, 0.13145666666666667, 0.13982333333333333,
                0.15595666666666666, 0.17024666666666666, 0.2675, 0.3370866666666667, 0.35227333333333327, 0.36046,
                0.36538999999999994, 0.36089, 0.3489933333333333, 0.3367266666666667, 0.31411, 0.29431666666666667,
                0.27958666666666665, 0.26929, 0.24567666666666665, 0.2265166666666667, 0.21109666666666668,
                0.19865999999999998, 0.18853, 0.1732233333333333, 0.1732233333333333, 0.1732233333333333,
                0.1732233333333333};

        abx_bullets[9].clao = new double[]{1.221,1.191,1.229,1.261,1.284,1.389,1.453,1.508,1.572,1.646,1.729,1.789,1.816,1.818,
                1.846,1.942,2.121,2.290,2.394,2.548,2.673,2.763,2.789,2.785,2.686,2.604,2.558,2.522,2.479,2.479,2.479,2.479};

        abx_bullets[9].cmao = new double[]{3.795,3.756,3.743,3.739,3.735,3.826,3.841,3.916,4.045,4.271,4.427,4.429,4.291,4.163,
                4.055,3.943,3.923,3.912,3.667,3.431,3.296,3.173,3.112,3.008,2.959,2.996,2.998,2.999,2.998,2.998,2.998,2.998};

        abx_bullets[9].clp = new double [] {-0.02178, -0.02214, -0.02198, -0.02182, -0.02158, -0.02155, -0.02160, -0.02160, -0.02155,
                -0.02148, -0.02121, -0.02125, -0.02143, -0.02101, -0.02034, -0.01855, -0.01653, -0.01518, -0.01389, -0.01245, -0.01175,
                -0.01083, -0.01000, -0.00899, -0.00876, -0.00875, -0.00864, -0.00853, -0.00834, -0.00834, -0.00834, -0.00834};

        abx_bullets[9].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Lapua 300 AP .338 --------------------------------

        abx_bullets[10].id = 10010;
        abx_bullets[10].b_brand = "Lapua";
        abx_bullets[10].b_name = "AP";
        abx_bullets[10].bw = 300.;
        abx_bullets[10].bd = 0.338;
        abx_bullets[10].bl = 1.637;
        abx_bullets[10].nl = 0.670;
        abx_bullets[10].btl = 0.235;
        abx_bullets[10].bta = 7.3;
        abx_bullets[10].mp = 0.070;
        abx_bullets[10].g1bc = 0.762;
        abx_bullets[10].g7bc = 0.386;
        abx_bullets[10].blsg = 2.0;
        abx_bullets[10].ixx = 1.0675465838509316e-07;
        abx_bullets[10].iyy = 1.2034161490683228e-06;

        abx_bullets[10].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[10].cd = new double[]{0.12647666666666665, 0.12647666666666665, 0.12587666666666666,
                0.12700999999999998, 0.1277866666666667, 0.12865666666666667, 0.12959333333333334, 0.13237666666666667,
                0.14717, 0.16720333333333334, 0.19520666666666667, 0.27876, 0.33538666666666667, 0.34707,
                0.35267333333333334, 0.35616, 0.35253, 0.3416966666666667, 0.32976666666666665, 0.3096966666666667,
                0.29155666666666663, 0.277, 0.26180666666666663, 0.23025666666666667, 0.20512666666666668,
                0.18508333333333335, 0.16896999999999998, 0.15586666666666665, 0.13606333333333334, 0.13606333333333334,
                0.13606333333333334, 0.13606333333333334};

        abx_bullets[10].clao = new double[]{1.095,1.069,1.104,1.134,1.157,1.261,1.330,1.383,1.441,1.501,1.576,1.636,1.669,1.669,
                1.699,1.806,2.010,2.206,2.313,2.487,2.637,2.738,2.764,2.801,2.771,2.678,2.629,2.586,2.520,2.520,2.520,2.520};

        abx_bullets[10].cmao = new double[]{4.081,4.052,4.069,4.085,4.080,4.162,4.132,4.189,4.318,4.571,4.743,4.739,4.580,4.476,
                4.367,4.209,4.099,4.054,3.748,3.399,3.219,3.044,2.940,2.765,2.683,2.763,2.776,2.787,2.797,2.797,2.797,2.797};

        abx_bullets[10].clp = new double [] {-0.02013, -0.02047, -0.02034, -0.02019, -0.01995, -0.02001, -0.02006, -0.01997,
                -0.01980, -0.01942, -0.01926, -0.01947, -0.01980, -0.01920, -0.01845, -0.01673, -0.01512, -0.01372, -0.01221,
                -0.01080, -0.01022, -0.00933, -0.00836, -0.00715, -0.00674, -0.00686, -0.00682, -0.00677, -0.00667, -0.00667,
                -0.00667, -0.00667};

        abx_bullets[10].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Berger 300 .338 Hybrid ---------------------------

        abx_bullets[11].id = 10011;
        abx_bullets[11].b_brand = "Berger";
        abx_bullets[11].b_name = "Hybrid";
        abx_bullets[11].bw = 300.;
        abx_bullets[11].bd = 0.338;
        abx_bullets[11].bl = 1.809;
        abx_bullets[11].nl = 0.875;
        abx_bullets[11].btl = 0.280;
        abx_bullets[11].bta = 6.9;
        abx_bullets[11].mp = 0.068;
        abx_bullets[11].g1bc = 0.816;
        abx_bullets[11].g7bc = 0.414;
        abx_bullets[11].blsg = 2.0;
        abx_bullets[11].ixx = 1.0610766045548655e-07;
        abx_bullets[11].iyy = 1.5678916494133884e-06;

        abx_bullets[11].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[11].cd = new double[]{0.12812, 0.12812, 0.12692, 0.12787666666666667, 0.12858999999999998,
                0.12941666666666665, 0.13032333333333335, 0.13310666666666668, 0.13514, 0.151, 0.17949333333333337,
                0.24012000000000003, 0.32444999999999996, 0.33890666666666663, 0.34167333333333333, 0.3396333333333333,
                0.32964, 0.31706, 0.30546999999999996, 0.2866233333333333, 0.27109, 0.2597133333333333,
                0.24720333333333333, 0.22187333333333334, 0.20139000000000004, 0.18491, 0.1715966666666667,
                0.16074666666666668, 0.14431333333333335, 0.14431333333333335, 0.14431333333333335, 0.14431333333333335};

        abx_bullets[11].clao = new double[]{1.216,1.182,1.199,1.217,1.210,1.271,1.285,1.309,1.357,1.437,1.512,1.568,1.598,1.618,
                1.657,1.774,1.993,2.199,2.309,2.485,2.628,2.727,2.748,2.744,2.648,2.603,2.569,2.540,2.498,2.498,2.498,2.498};

        abx_bullets[11].cmao = new double[]{4.289,4.278,4.310,4.336,4.367,4.448,4.484,4.595,4.756,5.010,5.194,5.212,5.066,4.894,
                4.758,4.563,4.376,4.239,3.913,3.501,3.295,3.111,3.067,2.993,2.988,3.012,3.015,3.016,3.005,3.005,3.005,3.005};

        abx_bullets[11].clp = new double [] {-0.02342, -0.02363, -0.02351, -0.02340, -0.02323, -0.02317, -0.02314, -0.02301,
                -0.02282, -0.02245, -0.02229, -0.02244, -0.02271, -0.02230, -0.02180, -0.02037, -0.01865, -0.01734, -0.01637,
                -0.01507, -0.01452, -0.01362, -0.01264, -0.01140, -0.01094, -0.01103, -0.01099, -0.01096, -0.01087, -0.01087,
                -0.01087, -0.01087};
        abx_bullets[11].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Lapua Scenar 300 .338 -----------------------------

        abx_bullets[12].id = 10012;
        abx_bullets[12].b_brand = "Lapua";
        abx_bullets[12].b_name = "Scenar";
        abx_bullets[12].bw = 300.;
        abx_bullets[12].bd = 0.338;
        abx_bullets[12].bl = 1.729;
        abx_bullets[12].nl = 0.679;
        abx_bullets[12].btl = 0.240;
        abx_bullets[12].bta = 7.1;
        abx_bullets[12].mp = 0.077;
        abx_bullets[12].g1bc = 0.753;
        abx_bullets[12].g7bc = 0.382;
        abx_bullets[12].blsg = 2.0;
        abx_bullets[12].ixx = 1.166752933057281e-07;
        abx_bullets[12].iyy = 1.539855072463768e-06;

        abx_bullets[12].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[12].cd = new double[]{0.11312666666666665, 0.11312666666666665, 0.11233, 0.11321666666666667,
                0.11384666666666667, 0.11457, 0.11535666666666666, 0.11766, 0.13077333333333332, 0.15165000000000003,
                0.17390333333333333, 0.22584666666666667, 0.3191133333333333, 0.3354566666666667, 0.34352000000000005,
                0.34848999999999997, 0.3493033333333333, 0.33866, 0.3280433333333333, 0.31189, 0.29578,
                0.28337666666666667, 0.2667233333333333, 0.23507333333333333, 0.20978333333333335, 0.18955666666666668,
                0.17326, 0.15999333333333335, 0.13989333333333331, 0.13989333333333331, 0.13989333333333331,
                0.13989333333333331};

        abx_bullets[12].clao = new double[]{1.095,1.069,1.104,1.134,1.157,1.261,1.330,1.383,1.441,1.501,1.576,1.636,1.669,1.669,
                1.699,1.806,2.010,2.206,2.313,2.487,2.637,2.738,2.764,2.801,2.771,2.678,2.629,2.586,2.520,2.520,2.520,2.520};

        abx_bullets[12].cmao = new double[]{4.081,4.052,4.069,4.085,4.080,4.162,4.132,4.189,4.318,4.571,4.743,4.739,4.580,4.476,
                4.367,4.209,4.099,4.054,3.748,3.399,3.219,3.044,2.940,2.765,2.683,2.763,2.776,2.787,2.797,2.797,2.797,2.797};

        abx_bullets[12].clp = new double [] {-0.02013, -0.02047, -0.02034, -0.02019, -0.01995, -0.02001, -0.02006, -0.01997,
                -0.01980, -0.01942, -0.01926, -0.01947, -0.01980, -0.01920, -0.01845, -0.01673, -0.01512, -0.01372, -0.01221,
                -0.01080, -0.01022, -0.00933, -0.00836, -0.00715, -0.00674, -0.00686, -0.00682, -0.00677, -0.00667, -0.00667,
                -0.00667, -0.00667};
        abx_bullets[12].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Sierra 300 MatchKing .338 -----------------------

        abx_bullets[13].id = 10013;
        abx_bullets[13].b_brand = "Sierra";
        abx_bullets[13].b_name = "MatchKing";
        abx_bullets[13].bw = 300.;
        abx_bullets[13].bd = 0.338;
        abx_bullets[13].bl = 1.700;
        abx_bullets[13].nl = 0.806;
        abx_bullets[13].btl = 0.220;
        abx_bullets[13].bta = 9.0;
        abx_bullets[13].mp = 0.075;
        abx_bullets[13].g1bc = 0.748;
        abx_bullets[13].g7bc = 0.379;
        abx_bullets[13].blsg = 2.0;
        abx_bullets[13].ixx = 1.0912698412698414e-07;
        abx_bullets[13].iyy = 1.4643719806763284e-06;

        abx_bullets[13].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[13].cd = new double[]{0.11624333333333335, 0.11578, 0.11587333333333334, 0.11665333333333334,
                0.11791666666666667, 0.12053666666666667, 0.12674333333333335, 0.13378, 0.14335333333333333,
                0.16464333333333334, 0.19601000000000002, 0.2608533333333333, 0.33797000000000005, 0.36272333333333334,
                0.37006999999999995, 0.37294, 0.36490333333333336, 0.3497166666666667, 0.33580999999999994,
                0.3153266666666667, 0.29700333333333334, 0.28008666666666665, 0.26683666666666667, 0.23982666666666666,
                0.21311333333333335, 0.19144666666666668, 0.17428, 0.16008333333333336, 0.15335333333333334,
                0.15335333333333334, 0.15335333333333334, 0.15335333333333334};

        abx_bullets[13].clao = new double[]{1.468,1.465,1.466,1.467,1.468,1.531,1.576,1.614,1.658,1.703,1.761,1.805,1.826,1.822,
                1.848,1.948,2.130,2.309,2.417,2.580,2.707,2.793,2.801,2.778,2.675,2.634,2.598,2.568,2.523,2.523,2.523,2.523};

        abx_bullets[13].cmao = new double[]{3.624,3.605,3.614,3.623,3.628,3.718,3.738,3.817,3.946,4.169,4.334,4.348,4.226,4.098,
                4.001,3.918,3.907,3.901,3.625,3.321,3.163,3.010,2.951,2.861,2.850,2.873,2.871,2.867,2.852,2.852,2.852,2.852};

        abx_bullets[13].clp = new double [] {-0.02090, -0.02121, -0.02107, -0.02091, -0.02067, -0.02064, -0.02059, -0.02044,
                -0.02023, -0.01982, -0.01968, -0.01992, -0.02031, -0.01986, -0.01930, -0.01795, -0.01670, -0.01560, -0.01429,
                -0.01301, -0.01233, -0.01141, -0.01042, -0.00916, -0.00875, -0.00890, -0.00885, -0.00881, -0.00871, -0.00871,
                -0.00871, -0.00871};
        abx_bullets[13].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Berger 379 .375 Solid -----------------------------

        abx_bullets[14].id = 10014;
        abx_bullets[14].b_brand = "Berger";
        abx_bullets[14].b_name = "Solid";
        abx_bullets[14].bw = 379.;
        abx_bullets[14].bd = 0.375;
        abx_bullets[14].bl = 2.231;
        abx_bullets[14].nl = 1.125;
        abx_bullets[14].btl = 0.298;
        abx_bullets[14].bta = 7.0;
        abx_bullets[14].mp = .038;
        abx_bullets[14].g1bc = 0.944;
        abx_bullets[14].g7bc = 0.479;
        abx_bullets[14].blsg = 2.0;
        abx_bullets[14].ixx = 1.7425810904071774e-07;
        abx_bullets[14].iyy = 3.064613526570048e-06;

        abx_bullets[14].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[14].cd = new double[]{0.094626, 0.094246, 0.09432499999999999, 0.094957, 0.095984, 0.0981175,
                0.10317, 0.10807, 0.11565500000000001, 0.13113999999999998, 0.162265, 0.23644500000000002, 0.300435,
                0.31718, 0.31937499999999996, 0.31662500000000005, 0.305415, 0.291375, 0.27795000000000003, 0.25882,
                0.24157499999999998, 0.226615, 0.21334, 0.19155, 0.170215, 0.152905, 0.139195, 0.127855, 0.122485,
                0.122485, 0.122485, 0.122485};

        abx_bullets[14].clao = new double[]{1.032, 1.010, 1.028, 1.045, 1.051, 1.126, 1.179, 1.224, 1.280, 1.346, 1.415, 1.476,
                1.518, 1.555, 1.607, 1.730, 1.930, 2.116, 2.227, 2.407, 2.577, 2.689, 2.707, 2.714, 2.629, 2.587, 2.560, 2.536,
                2.499, 2.499, 2.499, 2.499};

        abx_bullets[14].cmao = new double[]{5.142, 5.081, 5.142, 5.196, 5.239, 5.384, 5.452, 5.591, 5.800, 6.162, 6.355, 6.302,
                6.048, 5.924, 5.770, 5.486, 5.120, 4.949, 4.705, 4.364, 4.148, 3.970, 3.907, 3.801, 3.776, 3.801, 3.795, 3.786,
                3.762, 3.762, 3.762, 3.762};

        abx_bullets[14].clp = new double [] {-0.02360, -0.02391, -0.02378, -0.02364, -0.02342, -0.02329, -0.02321, -0.02307,
                -0.02289, -0.02257, -0.02245, -0.02265, -0.02297, -0.02272, -0.02241, -0.02137, -0.02003, -0.01897, -0.01804,
                -0.01671, -0.01607, -0.01515, -0.01429, -0.01310, -0.01266, -0.01274, -0.01268, -0.01262, -0.01251, -0.01251,
                -0.01251, -0.01251};
        abx_bullets[14].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Berger 407 .375 Solid

        abx_bullets[15].id = 10015;
        abx_bullets[15].b_brand = "Berger";
        abx_bullets[15].b_name = "Solid";
        abx_bullets[15].bw = 407.;
        abx_bullets[15].bd = 0.375;
        abx_bullets[15].bl = 2.349;
        abx_bullets[15].nl = 1.125;
        abx_bullets[15].btl = 0.298;
        abx_bullets[15].bta = 7.0;
        abx_bullets[15].mp = 0.038;
        abx_bullets[15].g1bc = 1.000;
        abx_bullets[15].g7bc = 0.507;
        abx_bullets[15].blsg = 2.0;
        abx_bullets[15].ixx = 1.889233954451346e-07;
        abx_bullets[15].iyy = 3.705141476880607e-06;

        abx_bullets[15].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[15].cd = new double[]{0.12383916666666667, 0.108649, 0.1083225, 0.10918783333333333,
                0.10997866666666667, 0.11119616666666665, 0.11342683333333332, 0.11813166666666665, 0.12573166666666666,
                0.1410316666666667, 0.16540333333333332, 0.21287833333333336, 0.28188166666666664, 0.305, 0.316, 0.318,
                0.30809666666666663, 0.29522000000000004, 0.2818483333333333, 0.2616483333333333, 0.24441,
                0.23008000000000003, 0.21666, 0.19302, 0.17269666666666664, 0.15637, 0.143315, 0.13264, 0.120535,
                0.120535, 0.120535, 0.120535};

        abx_bullets[15].clao = new double[]{1.041, 1.019, 1.038, 1.055, 1.061, 1.136, 1.188, 1.233, 1.288, 1.353, 1.422, 1.480,
                1.521, 1.555, 1.606, 1.730, 1.931, 2.118, 2.232, 2.416, 2.590, 2.705, 2.725, 2.735, 2.651, 2.609, 2.583, 2.559,
                2.522, 2.522, 2.522, 2.522};

        abx_bullets[15].cmao = new double[]{5.530, 5.467, 5.529, 5.584, 5.623, 5.765, 5.825, 5.960, 6.170, 6.541, 6.733, 6.683,
                6.431, 6.321, 6.177, 5.906, 5.524, 5.372, 5.146, 4.818, 4.610, 4.437, 4.378, 4.275, 4.247, 4.262, 4.248, 4.233,
                4.199, 4.199, 4.199, 4.199};

        abx_bullets[15].clp = new double [] {-0.02485, -0.02518, -0.02504, -0.02489, -0.02465, -0.02451, -0.02439, -0.02428,
                -0.02416, -0.02397, -0.02397, -0.02425, -0.02462, -0.02432, -0.02399, -0.02294, -0.02160, -0.02051, -0.01953,
                -0.01812, -0.01736, -0.01632, -0.01531, -0.01387, -0.01321, -0.01322, -0.01308, -0.01297, -0.01281, -0.01281,
                -0.01281, -0.01281};
        abx_bullets[15].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Federal 660 .510 M33 Ball  -----------------------

        abx_bullets[16].id = 10016;
        abx_bullets[16].b_brand = "Federal";
        abx_bullets[16].b_name = "M33_Ball";
        abx_bullets[16].bw = 660.;
        abx_bullets[16].bd = 0.510;
        abx_bullets[16].bl = 2.300;
        abx_bullets[16].nl = 1.228;
        abx_bullets[16].btl = 0.336;
        abx_bullets[16].bta = 9.7;
        abx_bullets[16].mp = 0.090;
        abx_bullets[16].g1bc = 0.686;
        abx_bullets[16].g7bc = 0.348;
        abx_bullets[16].blsg = 2.0;
        abx_bullets[16].ixx = 5.909247757073842e-07;
        abx_bullets[16].iyy = 5.564182194616977e-06;

        abx_bullets[16].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[16].cd = new double[]{0.10777, 0.10777, 0.10783999999999999, 0.10921, 0.110095, 0.11107, 0.11212,
                0.1169, 0.1203, 0.144125, 0.17925, 0.25975, 0.347995, 0.36356, 0.375325, 0.38311, 0.37944, 0.366655,
                0.353895, 0.33030499999999996, 0.31128, 0.29832000000000003, 0.28271999999999997, 0.252195,
                0.22744999999999999, 0.207745, 0.191915, 0.17903999999999998, 0.15955, 0.15955, 0.15955, 0.15955};

        abx_bullets[16].clao = new double[]{1.197, 1.155, 1.208, 1.253, 1.288, 1.410, 1.492, 1.555, 1.626, 1.707, 1.793, 1.855,
                1.884, 1.895, 1.930, 2.023, 2.173, 2.313, 2.411, 2.551, 2.673, 2.759, 2.794, 2.830, 2.792, 2.693, 2.639, 2.593,
                2.525, 2.525, 2.525, 2.525};

        abx_bullets[16].cmao = new double[]{3.516 , 3.507, 3.493, 3.484, 3.466, 3.508, 3.487, 3.529, 3.622, 3.814, 3.933, 3.907,
                3.763, 3.670, 3.589, 3.530, 3.512, 3.499, 3.243, 2.981, 2.858, 2.732, 2.646, 2.520, 2.474, 2.564, 2.596, 2.620,
                2.647, 2.647, 2.647, 2.647};

        abx_bullets[16].clp = new double [] {-0.02078, -0.02110, -0.02100, -0.02087, -0.02066, -0.02073, -0.02087, -0.02092,
                -0.02092, -0.02088, -0.02066, -0.02077, -0.02105, -0.02075, -0.02023, -0.01876, -0.01713, -0.01593, -0.01466,
                -0.01329, -0.01260, -0.01171, -0.01081, -0.00964, -0.00921, -0.00930, -0.00923, -0.00916, -0.00904, -0.00904,
                -0.00904, -0.00904};
        abx_bullets[16].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Federal 663 .510 M8 API --------------------------

        abx_bullets[17].id = 10017;
        abx_bullets[17].b_brand = "Federal";
        abx_bullets[17].b_name = "M8_API";
        abx_bullets[17].bw = 663.;
        abx_bullets[17].bd = 0.510;
        abx_bullets[17].bl = 2.310;
        abx_bullets[17].nl = 1.302;
        abx_bullets[17].btl = 0.326;
        abx_bullets[17].bta = 8.88;
        abx_bullets[17].mp = 0.130;
        abx_bullets[17].g1bc = 0.688;
        abx_bullets[17].g7bc = 0.349;
        abx_bullets[17].blsg = 2.0;
        abx_bullets[17].ixx = 5.909247757073842e-07;
        abx_bullets[17].iyy = 5.564182194616977e-06;

        abx_bullets[17].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[17].cd = new double[]{0.12202, 0.12202, 0.12236, 0.12392, 0.12491, 0.12598, 0.12712, 0.13137,
                0.13441, 0.15560, 0.18536, 0.24244, 0.35525, 0.36696, 0.38010, 0.38869, 0.38479, 0.36846, 0.35293, 0.33079,
                0.31166, 0.29651, 0.28469, 0.25127, 0.22480, 0.20377, 0.18693, 0.17327, 0.15270, 0.15270, 0.15270, 0.15270};

        abx_bullets[17].clao = new double[]{1.476, 1.476, 1.476, 1.486, 1.491, 1.496, 1.530, 1.548, 1.565, 1.668, 1.772, 1.886,
                2.001, 2.098, 2.194, 2.273, 2.353, 2.496, 2.627, 2.722, 2.788, 2.855, 2.922, 2.871, 2.821, 2.771, 2.721, 2.671,
                2.621, 2.621, 2.621, 2.621};

        abx_bullets[17].cmao = new double[]{3.500, 3.566, 3.600, 3.750, 3.825, 3.900, 4.050, 4.125, 4.200, 4.450, 4.700, 4.450,
                4.200, 4.050, 3.900, 3.800, 3.700, 3.650, 3.600, 3.450, 3.300, 3.150, 3.000, 2.800, 2.750, 2.700, 2.700, 2.700,
                2.700, 2.700, 2.700, 2.700};

        abx_bullets[17].clp = new double[] {-0.02564, -0.02558, -0.02554, -0.02474, -0.02434, -0.02394, -0.02358, -0.02340,
                -0.02322, -0.02312, -0.02302, -0.02241, -0.02181, -0.02191, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200,
                -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200,
                -0.02200, -0.02200};
        abx_bullets[17].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // Raufoss 668 .510 MK211 ---------------------------

        abx_bullets[18].id = 10018;
        abx_bullets[18].b_brand = "Raufoss";
        abx_bullets[18].b_name = "MK211";
        abx_bullets[18].bw = 668.;
        abx_bullets[18].bd = 0.510;
        abx_bullets[18].bl = 2.310;
        abx_bullets[18].nl = 1.318;
        abx_bullets[18].btl = 0.356;
        abx_bullets[18].bta = 8.0;
        abx_bullets[18].mp = 0.140;
        abx_bullets[18].g1bc =  0.651;
        abx_bullets[18].g7bc  = 0.333;
        abx_bullets[18].blsg  = 2.0;
        abx_bullets[18].ixx = 5.712991718426501e-07;
        abx_bullets[18].iyy = 5.542615596963423e-06;

        abx_bullets[18].mach = new double[]{0.01, 0.4, 0.6, 0.7, 0.75, 0.8, 0.85, 0.875, 0.9, 0.925, 0.95, 0.975, 1.0, 1.025, 1.05,
                1.10, 1.20, 1.35, 1.5, 1.75, 2.0, 2.25, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0, 6.0, 6.001, 6.002, 6.003};

        abx_bullets[18].cd = new double[]{0.12383, 0.12383, 0.12438, 0.12603, 0.12706, 0.12818, 0.12936, 0.13307,
                0.13576, 0.15165, 0.18184, 0.19668, 0.33970, 0.36950, 0.37845 , 0.38958, 0.39391, 0.38198, 0.36904, 0.34986,
                0.33220, 0.31868, 0.30905, 0.28044, 0.25743, 0.23902, 0.22425, 0.21228, 0.19428, 0.19428, 0.19428, 0.19428};

        abx_bullets[18].clao = new double[]{1.476, 1.476, 1.476, 1.486, 1.491, 1.496, 1.530, 1.548, 1.565, 1.668, 1.772, 1.886,
                2.001, 2.098, 2.194, 2.273, 2.353, 2.496, 2.627, 2.722, 2.788, 2.855, 2.922, 2.871, 2.821, 2.771, 2.721, 2.671,
                2.621, 2.621, 2.621, 2.621};

        abx_bullets[18].cmao = new double[]{3.500, 3.566, 3.600, 3.750, 3.825, 3.900, 4.050, 4.125, 4.200, 4.450, 4.700, 4.450,
                4.200, 4.050, 3.900, 3.800, 3.700, 3.650, 3.600, 3.450, 3.300, 3.150, 3.000, 2.800, 2.750, 2.700, 2.700, 2.700,
                2.700, 2.700, 2.700, 2.700};

        abx_bullets[18].clp = new double[] {-0.02564, -0.02558, -0.02554, -0.02474, -0.02434, -0.02394, -0.02358, -0.02340,
                -0.02322, -0.02312, -0.02302, -0.02241, -0.02181, -0.02191, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200,
                -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200, -0.02200,
                -0.02200, -0.02200};
        abx_bullets[18].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // 750 Hornady .510 Amax ---------------------------

        abx_bullets[19].id = 10019;
        abx_bullets[19].b_brand = "Hornady";
        abx_bullets[19].b_name = "Amax";
        abx_bullets[19].bw = 750.;
        abx_bullets[19].bd = 0.510;
        abx_bullets[19].bl = 2.562;
        abx_bullets[19].nl = 1.483;
        abx_bullets[19].btl = 0.286;
        abx_bullets[19].bta = 7.9;
        abx_bullets[19].mp = 0.077;
        abx_bullets[19].g1bc = 0.958;
        abx_bullets[19].g7bc  = 0.486;
        abx_bullets[19].blsg = 2.0;
        abx_bullets[19].ixx = 6.972481021394065e-07;
        abx_bullets[19].iyy = 6.314699792960662e-06;

        abx_bullets[19].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[19].cd = new double[]{0.14609, 0.14609, 0.14700333333333335, 0.14890333333333333,
                0.15005666666666667, 0.15145666666666666, 0.14596, 0.14897666666666665, 0.15434, 0.17824000000000004,
                0.20334666666666668, 0.26667, 0.34452499999999997, 0.35211499999999996, 0.35218, 0.346725,
                0.33404500000000004, 0.31515499999999996, 0.297145, 0.27371, 0.25389666666666666, 0.2389, 0.2225,
                0.19229666666666667, 0.16837333333333335, 0.14942999999999998, 0.13432666666666668, 0.12215333333333334,
                0.10395666666666668, 0.10395666666666668, 0.10395666666666668, 0.10395666666666668};

        abx_bullets[19].clao = new double[]{1.744, 1.741, 1.733, 1.727, 1.722, 1.779, 1.822, 1.869, 1.927, 1.999, 2.071, 2.118,
                2.131, 2.131, 2.153, 2.227, 2.333, 2.416, 2.488, 2.594, 2.698, 2.761, 2.766, 2.735, 2.628, 2.583, 2.546, 2.515,
                2.468, 2.468, 2.468, 2.468};

        abx_bullets[19].cmao = new double[]{3.522, 3.505, 3.514, 3.524, 3.546, 3.647, 3.726, 3.818, 3.931, 4.095, 4.212, 4.228,
                4.173, 4.178, 4.183, 4.249, 4.350, 4.368, 4.196, 4.037, 3.925, 3.813, 3.729, 3.593, 3.511, 3.493, 3.460, 3.431,
                3.386, 3.386, 3.386, 3.386};

        abx_bullets[19].clp = new double [] {-0.02152, -0.02180, -0.02172, -0.02162, -0.02145, -0.02141, -0.02144, -0.02131,
                -0.02108, -0.02062, -0.02038, -0.02049, -0.02078, -0.02055, -0.02019, -0.01902, -0.01754, -0.01640, -0.01542,
                -0.01409, -0.01352, -0.01266, -0.01187, -0.01081, -0.01048, -0.01059, -0.01057, -0.01054, -0.01046, -0.01046,
                -0.01046, -0.01046};
        abx_bullets[19].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // 756 Sniper Elite .510 AP

        abx_bullets[20].id = 10020;
        abx_bullets[20].b_brand = "Sniper Elite";
        abx_bullets[20].b_name = "AP";
        abx_bullets[20].bw = 756.;
        abx_bullets[20].bd = 0.510;
        abx_bullets[20].bl = 2.465;
        abx_bullets[20].nl = 1.189;
        abx_bullets[20].btl = 0.290;
        abx_bullets[20].bta = 7.3;
        abx_bullets[20].mp = 0.090;
        abx_bullets[20].g1bc = 0.787;
        abx_bullets[20].g7bc  = 0.399;
        abx_bullets[20].blsg  = 2.0;
        abx_bullets[20].ixx = 7.173050379572118e-07;
        abx_bullets[20].iyy = 7.98611111111111e-06;

        abx_bullets[20].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[20].cd = new double[]{0.142755, 0.142755, 0.14319500000000002, 0.144835, 0.14586, 0.146965,
                0.14813500000000002, 0.150955, 0.154405, 0.17597000000000002, 0.204875, 0.25858000000000003, 0.350485,
                0.367745, 0.37864, 0.38741000000000003, 0.38398, 0.367285, 0.353395, 0.33058, 0.31194, 0.296685,
                0.28168, 0.25129999999999997, 0.227395, 0.208275, 0.19294, 0.180505, 0.16182000000000002,
                0.16182000000000002, 0.16182000000000002, 0.16182000000000002};

        abx_bullets[20].clao = new double[]{1.537, 1.536, 1.536, 1.536, 1.536, 1.596, 1.639, 1.679, 1.728, 1.784, 1.847, 1.892,
                1.911, 1.920, 1.952, 2.044, 2.188, 2.340, 2.449, 2.605, 2.726, 2.807, 2.811, 2.784, 2.682, 2.644, 2.609, 2.580,
                2.536, 2.536, 2.536, 2.536};

        abx_bullets[20].cmao = new double[]{3.499, 3.483, 3.493, 3.503, 3.507, 3.598, 3.637, 3.715, 3.835, 4.037, 4.184, 4.191,
                4.075, 3.952, 3.874, 3.846, 3.879, 3.888, 3.633, 3.368, 3.251, 3.127, 3.080, 3.016, 3.023, 3.046, 3.050, 3.050,
                3.037, 3.037, 3.037, 3.037};

        abx_bullets[20].clp = new double [] {-0.02037, -0.02073, -0.02057, -0.02041, -0.02015, -0.02017, -0.02020, -0.02010,
                -0.01992, -0.01955, -0.01942, -0.01967, -0.02007, -0.01967, -0.01918, -0.01810, -0.01718, -0.01627, -0.01503,
                -0.01381, -0.01315, -0.01226, -0.01129, -0.01008, -0.00967, -0.00979, -0.00975, -0.00970, -0.00960, -0.00960,
                -0.00960, -0.00960};
        abx_bullets[20].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // 756 Sniper Elite .510 API

        abx_bullets[21].id = 10021;
        abx_bullets[21].b_brand = "Sniper Elite";
        abx_bullets[21].b_name = "AP API";
        abx_bullets[21].bw = 756.;
        abx_bullets[21].bd = 0.510;
        abx_bullets[21].bl = 2.447;
        abx_bullets[21].nl = 1.302;
        abx_bullets[21].btl = 0.303;
        abx_bullets[21].bta = 8.3;
        abx_bullets[21].mp = 0.101;
        abx_bullets[21].g1bc = 0.805;
        abx_bullets[21].g7bc  = 0.408;
        abx_bullets[21].blsg  = 2.0;
        abx_bullets[21].ixx = 7.142857142857142e-07;
        abx_bullets[21].iyy = 7.876121463077982e-06;

        abx_bullets[21].mach = new double[]{0.01,0.4,0.6,0.7,0.75,0.8,0.85,0.875,0.9,0.925,0.95,0.975,1.0,1.025,1.05,1.10,1.20,1.35,
                1.5, 1.75, 2.0, 2.25, 2.5,3.0,3.5,4.0,4.5,5.0,6.0,6.001,6.002,6.003};

        abx_bullets[21].cd = new double[]{0.12648, 0.12648, 0.12668, 0.12815, 0.12909, 0.13011, 0.1312, 0.13463,
                0.13712, 0.15442, 0.18129, 0.22941, 0.32721, 0.34183, 0.35645, 0.38569, 0.37687, 0.36313, 0.34665,
                0.32512, 0.30513, 0.29027, 0.27342, 0.24583, 0.2237, 0.206, 0.19178, 0.18023, 0.16281, 0.16281, 0.16281,
                0.16281};

        abx_bullets[21].clao = new double[]{1.628, 1.622, 1.619, 1.617, 1.614, 1.670, 1.704, 1.743, 1.793, 1.858, 1.927, 1.968,
                1.977, 1.983, 2.012, 2.110, 2.248, 2.372, 2.460, 2.593, 2.701, 2.775, 2.789, 2.768, 2.664, 2.619, 2.582, 2.550,
                2.504, 2.504, 2.504, 2.504};

        abx_bullets[21].cmao = new double[]{3.228, 3.225, 3.223, 3.222, 3.228, 3.291, 3.348, 3.427, 3.534, 3.697, 3.819, 3.832,
                3.748, 3.671, 3.633, 3.662, 3.749, 3.794, 3.589, 3.361, 3.242, 3.118, 3.052, 2.958, 2.931, 2.940, 2.935, 2.928,
                2.910, 2.910, 2.910, 2.910};

        abx_bullets[21].clp = new double [] {-0.01954, -0.01970, -0.01965, -0.01959, -0.01948, -0.01953, -0.01958, -0.01948,
                -0.01929, -0.01888, -0.01872, -0.01889, -0.01925, -0.01906, -0.01878, -0.01783, -0.01662, -0.01565, -0.01482,
                -0.01362, -0.01302, -0.01213, -0.01114, -0.00990, -0.00945, -0.00953,
                -0.00950, -0.00946, -0.00937, -0.00937, -0.00937, -0.00937};
        abx_bullets[21].slopes = new double[] {0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

        // default to a Sierra 0.30 cal 175gr match King

        this.bd = 0.308;
        this.bw = 175.0;
        this.bl = 1.24;
        // dc 10000 makes the integrator use the working tables, but the stability adjustment needs
        // dc above 10000, so it does not run with these defaults.
        this.dc = 10000;
        this.bc = 0.244;
        this.ixx = 5.348516e-08;
        this.iyy = 4.658385e-07;
        this.blsg = 4.9;

        // Default coefficient tables are rounded values on the same 32-point Mach grid as the
        // presets.
        MACH[0] = 0.01;
        CD[0] = 0.135;
        CLAo[0] = 1.905;
        CMAo[0] = 2.177;
        CLP[0] = -0.019;
        MACH[1] = 0.4;
        CD[1] = 0.135;
        CLAo[1] = 1.911;
        CMAo[1] = 2.171;
        CLP[1] = -0.019;
        MACH[2] = 0.6;
        CD[2] = 0.135;
        CLAo[2] = 1.899;
        CMAo[2] = 2.177;
        CLP[2] = -0.019;
        MACH[3] = 0.7;
        CD[3] = 0.136;
        CLAo[3] = 1.890;
        CMAo[3] = 2.182;
        CLP[3] = -0.019;
        MACH[4] = 0.75;
        CD[4] = 0.137;
        CLAo[4] = 1.881;
        CMAo[4] = 2.175;
        CLP[4] = -0.019;
        MACH[5] = 0.8;
        CD[5] = 0.139;
        CLAo[5] = 1.926;
        CMAo[5] = 2.234;
        CLP[5] = -0.019;
        MACH[6] = 0.85;
        CD[6] = 0.140;
        CLAo[6] = 1.958;
        CMAo[6] = 2.252;
        CLP[6] = -0.019;
        MACH[7] = 0.875;
        CD[7] = 0.143;
        CLAo[7] = 1.989;
        CMAo[7] = 2.298;
        CLP[7] = -0.019;
        MACH[8] = 0.9;
        CD[8] = 0.152;
        CLAo[8] = 2.025;
        CMAo[8] = 2.377;
        CLP[8] = -0.019;
        MACH[9] = 0.925;
        CD[9] = 0.163;
        CLAo[9] = 2.067;
        CMAo[9] = 2.511;
        CLP[9] = -0.018;
        MACH[10] = 0.95;
        CD[10] = 0.188;
        CLAo[10] = 2.114;
        CMAo[10] = 2.632;
        CLP[10] = -0.018;
        MACH[11] = 0.975;
        CD[11] = 0.231;
        CLAo[11] = 2.144;
        CMAo[11] = 2.675;
        CLP[11] = -0.018;
        MACH[12] = 1.0;
        CD[12] = 0.334;
        CLAo[12] = 2.150;
        CMAo[12] = 2.653;
        CLP[12] = -0.019;
        MACH[13] = 1.025;
        CD[13] = 0.375;
        CLAo[13] = 2.139;
        CMAo[13] = 2.615;
        CLP[13] = -0.018;
        MACH[14] = 1.05;
        CD[14] = 0.387;
        CLAo[14] = 2.156;
        CMAo[14] = 2.600;
        CLP[14] = -0.018;
        MACH[15] = 1.1;
        CD[15] = 0.401;
        CLAo[15] = 2.236;
        CMAo[15] = 2.640;
        CLP[15] = -0.017;
        MACH[16] = 1.2;
        CD[16] = 0.402;
        CLAo[16] = 2.371;
        CMAo[16] = 2.738;
        CLP[16] = -0.016;
        MACH[17] = 1.35;
        CD[17] = 0.387;
        CLAo[17] = 2.508;
        CMAo[17] = 2.743;
        CLP[17] = -0.015;
        MACH[18] = 1.5;
        CD[18] = 0.372;
        CLAo[18] = 2.598;
        CMAo[18] = 2.474;
        CLP[18] = -0.014;
        MACH[19] = 1.75;
        CD[19] = 0.348;
        CLAo[19] = 2.723;
        CMAo[19] = 2.232;
        CLP[19] = -0.012;
        MACH[20] = 2.0;
        CD[20] = 0.328;
        CLAo[20] = 2.815;
        CMAo[20] = 2.147;
        CLP[20] = -0.012;
        MACH[21] = 2.25;
        CD[21] = 0.308;
        CLAo[21] = 2.874;
        CMAo[21] = 2.035;
        CLP[21] = -0.011;
        MACH[22] = 2.5;
        CD[22] = 0.291;
        CLAo[22] = 2.880;
        CMAo[22] = 1.935;
        CLP[22] = -0.010;
        MACH[23] = 3.0;
        CD[23] = 0.262;
        CLAo[23] = 2.883;
        CMAo[23] = 1.796;
        CLP[23] = -0.009;
        MACH[24] = 3.5;
        CD[24] = 0.239;
        CLAo[24] = 2.841;
        CMAo[24] = 1.750;
        CLP[24] = -0.008;
        MACH[25] = 4.0;
        CD[25] = 0.220;
        CLAo[25] = 2.748;
        CMAo[25] = 1.851;
        CLP[25] = -0.008;
        MACH[26] = 4.5;
        CD[26] = 0.205;
        CLAo[26] = 2.690;
        CMAo[26] = 1.889;
        CLP[26] = -0.008;
        MACH[27] = 5.0;
        CD[27] = 0.193;
        CLAo[27] = 2.640;
        CMAo[27] = 1.918;
        CLP[27] = -0.008;
        MACH[28] = 6.0;
        CD[28] = 0.175;
        CLAo[28] = 2.563;
        CMAo[28] = 1.953;
        CLP[28] = -0.008;
        MACH[29] = 6.001;
        CD[29] = 0.175;
        CLAo[29] = 2.563;
        CMAo[29] = 1.953;
        CLP[29] = -0.008;
        MACH[30] = 6.002;
        CD[30] = 0.175;
        CLAo[30] = 2.563;
        CMAo[30] = 1.953;
        CLP[30] = -0.008;
        MACH[31] = 6.003;
        CD[31] = 0.175;
        CLAo[31] = 2.563;
        CMAo[31] = 1.953;
        CLP[31] = -0.008;

        // Default slopes and breakpoints are zero, so any adjustment before a preset is loaded
        // adds nothing.
        slopes[0] = 0.0;
        sl_machs[0] = 0.0;
        slopes[0] = 0.0;
        sl_machs[0] = 0.0;
        slopes[2] = 0.0;
        sl_machs[2] = 0.0;
        slopes[3] = 0.0;
        sl_machs[3] = 0.0;
        slopes[4] = 0.0;
        sl_machs[4] = 0.0;
        slopes[5] = 0.0;
        sl_machs[5] = 0.0;
        slopes[6] = 0.0;
        sl_machs[6] = 0.0;
        slopes[7] = 0.0;
        sl_machs[7] = 0.0;

        // Initialise the settings

        mv = 2650.0;
        zr    = 100;
        bt    = 11.25;
        sd = RIGHT;

        // reset the mv offsets
        for (int i=0;i<MVTEMPS;i++)
        {
            mv_temp[0][i] = 0.0;
            mv_temp[1][i] = 0.0;
        }

        // Sight height 1.5 inches, unit scale factors 1, zero offsets 0, output in mils and inputs
        // in inches.
        shi   = 1.5;
        ssfV = 1.00;
        ssfH = 1.00;
        zo = 0.0;
        zh = 0.0;
        // ou defaults to MILS, so results are divided by the moa size and then by 3.43775.
        ou = MILS;
        eUnits = INCHES;
        wUnits = INCHES;
        clickTypeE = 0;
        clickTypeW = 0;
        clickValE = 0;
        clickValW = 0;
        temp  = 59.0;
        pres  = 29.92;
        hum   = 0.0;
        alt   = 0.0;
        ws1  = 5.0;
        ws2  = 10.0;
        // Default wind is 5 mph and 10 mph from wd 270, which gives a pure crosswind of +7.33 ft/s
        // in the integration.
        wd   = 270.0;

        // reset the wind profiles
        for (int i=0;i<WPP;i++)
        {
            // Each band limit is 10000 yards, so the profile index stays at 0 for any range up to
            // 10000 yards unless rng is changed.
            rng[i] = 10000;
            rws[i] = 0.0;
            cws[i] = 0.0;
            vws[i] = 0.0;
        }

        // Default target 1200 yd, az 90 and lat 40, which make the eotvos term nonzero.
        maxr  = 1200.0;
        az    = 90.0;
        lat   = 40.0;
        lang   = 0.0;
        ts    = 0.0;
        zTemp  = 0.0;
        zPres = 0.0;
        zHum  = 0.0;
        zFAR = 0.0;
        FAMR = 0.0;

        // clear the drag scaling data

        for (int i=0;i<DSS;i++)
        {
            // With every vl entry zero, no drag-scale segment can match a nonnegative Mach, so
            // dsfScale stays 1.
            dsf[i] = 0.0;
            vl[i] = 0.0;
        }

        // calculation result values

        SGm = 0.0;
        daz = 0.0;
        draz = 0.0;
        tof = 0.0;
        elevation = 0.0;
        windage1 = 0.0;
        windage2 = 0.0;
        velocity = 0.0;
        velocitym = 0.0;
        tlead = 0.0;
        cosia  = 0.0;
        drpin = 0.0;
        vcor = 0.0;
        hcor = 0.0;
        sdrift = 0.0;
        reme = 0.0;
        max_ord = 0.0;
        max_ord_range = 0.0;

        // Spin drift and aerodynamic jump are on and the wind profile is off by default.
        spin_on = true;
        cor_on = true;
        aj_on = true;
        abx_use_wind_profile = false;

        abx_inited = true;

        // Always 1; there is no failing path in this method.
        return 1;
    }

    /**
     * Copies preset bullet_id into the working fields and tables. It returns 0 without changing
     * anything for an unknown id, and it does not change dc.
     */
    public int abx_set_bullet_parameters(int bullet_id)
    {
        int i;

        // Turns the id into an array index: 10004 becomes 4.
        bullet_id -= 10000;

        if (bullet_id < 0 || bullet_id >= NUM_ESSO_BULLETS)
        {
            return 0;
        }

        // bc is forced to 1.0; it matters only if dc is then set to 0 or 1, where the form factor
        // becomes bw / 7000 / bd².
        this.bc = 1.0;
        this.bd = this.abx_bullets[bullet_id].bd;
        this.bw = this.abx_bullets[bullet_id].bw;
        this.bl = this.abx_bullets[bullet_id].bl;
        this.ixx = this.abx_bullets[bullet_id].ixx;
        this.iyy = this.abx_bullets[bullet_id].iyy;
        this.blsg = this.abx_bullets[bullet_id].blsg;

        // Element-by-element copies, so later stability adjustments write CD and never alter the
        // preset arrays; CD_orig keeps the base for those adjustments.
        for (i=0;i<PTS;i++)
        {
            MACH[i] = this.abx_bullets[bullet_id].mach[i];
            CD[i] = this.abx_bullets[bullet_id].cd[i];
            CD_orig[i] = this.abx_bullets[bullet_id].cd[i];
            CLAo[i] = this.abx_bullets[bullet_id].clao[i];
            CMAo[i] = this.abx_bullets[bullet_id].cmao[i];
            CLP[i] = this.abx_bullets[bullet_id].clp[i];
        }

        // The preset drag slopes replace the working slopes used by the dc > 10000 adjustment.
        for (i=0;i<NUM_SLOPES;i++)
        {
            this.slopes[i] = this.abx_bullets[bullet_id].slopes[i];
        }

        return 1;
    }

    /**
     * Returns air density from altitude in feet, pressure in inHg, temperature in F and humidity
     * in percent; calc_type 1 ignores altitude, 2 uses altitude alone, and 3 uses all four.
     */
    private double abx_calc_density(double altitude, double pressure, double temperature, double hum, int calc_type)
    {
        double newRho = STD_RHO;
        double tempC = 0.0;

        // Any input outside these ranges returns STD_RHO, so a negative altitude or 110 percent
        // humidity gives standard density.
        if (altitude < 0 || altitude > 30000.0 || pressure < 13.76 || pressure > 32.0 || temperature > 180.0 || temperature < -80.0 || hum > 100.0 || hum < 0.0)
        {
           return (STD_RHO);
        }

        // Pressure and absolute-temperature ratios scale STD_RHO, then a humidity factor from the
        // temperature in Celsius reduces it.
        if (calc_type == 1)
        {
            tempC = (temperature-32.0)*(5.0/9.0); // now in celsius
            // Example: 50 percent at 59 F gives 10^(7.5 * 15 / 252.7) = 2.788, divided by 5.54054
            // and 29.92 gives 0.01682, times 0.00378 * 50 gives 0.00318, so density is 0.99682 of
            // standard.
            newRho = (pressure/STD_PRES)*(518.67/(temperature+459.67))*STD_RHO*(1.0-0.00378*hum*((Math.pow(10,7.5*tempC/(tempC+237.7))/5.54054)/STD_PRES));
        }
        else if (calc_type == 2)
        {
            // density from altitude alone
            newRho = (Math.exp(-1*(0.0000000001*altitude+0.00002926)*altitude))*STD_RHO;
        }
        else if (calc_type == 3)
        {
            // air density at altitude from actual pressure (inHg) and temperature (deg F)
            newRho = (Math.exp(-0.00004*altitude)*30.105*pressure/STD_PRES/STD_PRES*(518.67/(temperature+459.67))*STD_RHO);
            // Amend result to reflect humidity level
            tempC = (temperature-32.0)*(5.0/9.0);  // now in celsius
            // Same humidity factor as type 1. Before it, type 3 at altitude 0, 29.92 inHg and 59 F
            // already gives 30.105 / 29.92, about 1.0062 times STD_RHO.
            newRho = newRho*(1.0-0.00378*hum*((Math.pow(10,7.5*tempC/(tempC+237.7))/5.54054)/STD_PRES));
        }

        // Type 2 at 5000 ft gives exp(-0.1488), about 0.862 of STD_RHO; a calc_type other than 1,
        // 2 or 3 returns STD_RHO.
        return (newRho);
    }

    /**
     * For dc 0 or 1, copies the Mach and drag columns of G1 or G7 into MACH_G1a7 and CD; for any
     * other dc the loop changes nothing. It always returns 1.
     */
    private int abx_set_dc()
    {
        for (int i = 0; i < PTS; i++)
        {
            // Both tests run for every row, but dc can match only one of them.
            if (this.dc == DC_G1)
            {
                MACH_G1a7[i] = G1[i][0];
                CD[i] = G1[i][1];
            }
            if (this.dc == DC_G7)
            {
                MACH_G1a7[i] = G7[i][0];
                CD[i] = G7[i][1];
            }
        }
        return (1);
    }

    /**
     * Integrates the trajectory in three passes and writes every result field; it returns 0 only
     * before initialisation and 1 otherwise.
     */
    public int abx_calc_ballistics()
    {
        // Bore angles in radians: angles[0] is level, and each pass writes angles[pass + 1], so
        // angles[3] is the final firing angle.
        double[] angles = new double[4];
        // Nothing is computed until abx_init_ballistics has set abx_inited.
        if (!abx_inited)
        {
            return 0;
        }
        // Diameter in feet and frontal area in square feet: 0.308 in gives 0.025667 ft and about
        // 0.0005174 ft².
        double diamFt = this.bd / 12.0;
        double area = Math.pow(diamFt, 2.0) * PI / 4.0;
        // Grains to slugs: 175 / (32.17 * 7000) is about 0.000777.
        double mass = bw / (Math.abs(G) * 7000.0);
        // The factor 0.00014584 is twice the 7.292e-05 used in the horizontal terms. With mv 2650,
        // lat 40 and az 90 this is 2650 * 0.00014584 / 32.17 * 0.766, about 0.0092.
        double eotvos = this.mv * 0.00014584 / -G * Math.cos(lat * PI180) * Math.sin(az * PI180);
        double dragScale = 1.0;
        // Scales vertical gravity in the integration; with the example above gravity is multiplied
        // by about 0.9908.
        double gravFactor = 1.0 - eotvos;
        double windDir = wd * PI180;
        double savedTemp = 0.0;
        angles[0] = 0.0;
        angles[1] = 0.0;
        angles[2] = 0.0;
        double dropIn = 0.0;
        double prevDropIn = 0.0;
        double rangeYd = 0.0;
        double prevRangeYd = 0.0;
        double curTime = 0.0;
        double prevTime = 0.0;
        double prevVelocity = 0.0;
        double soundSpeed = 0.0;
        double drift = 0.0;
        double prevDrift = 0.0;
        double crossWind = 0.0;
        double dt = 0.0;
        double savedPres = 0.0;
        double savedHum = 0.0;
        double zeroAngle = 0.0;
        double endDrift = 0.0;
        max_ord = 0.0;
        max_ord_range = 0.0;
        // zeroFound makes the zero interpolation run at the first crossing of zr only.
        int windIdx = 0;
        int zeroFound = 0;

        // pass 0 finds the zero angle, passes 1 and 2 fly to the target range
        for (int pass = 0; pass < 3; pass++)
        {
            // Each pass restarts the wind profile from its first band.
            windIdx = 0;
            // Components of the muzzle velocity along and across the path for this pass's bore
            // angle.
            double vx = Math.cos(angles[pass]) * this.mv;
            // Drag uses vx - headWind, so wd 0 with 5 mph makes headWind -7.33 and raises the
            // relative airspeed, while wd 180 lowers it.
            double headWind = -ws1 * MPH_TO_FPS * Math.cos(windDir);
            // Feet relative to the sight line: the default 1.5 in starts at -0.125 ft.
            double posY = -shi / 12.0;
            double vy = Math.sin(angles[pass]) * this.mv;
            crossWind = -ws1 * MPH_TO_FPS * Math.sin(windDir);
            Math.sin(lang * PI180);
            double vertWind;
            // With the profile on, the first band's wind replaces ws1 and wd before the first
            // step.
            if (abx_use_wind_profile)
            {
                headWind = rws[windIdx] * MPH_TO_FPS;
                vertWind = vws[windIdx] * MPH_TO_FPS;
                crossWind = cws[windIdx] * MPH_TO_FPS;
            }
            else
            {
                vertWind = 0.0;
            }
            // Previous-step drop in inches, seeded with the sight offset so the first
            // interpolation has a left point.
            double lastDrop = -shi;
            this.velocity = this.mv;
            double targetRange;
            // Pass 0 flies to the larger of zr and maxr, so the zero crossing is always inside the
            // flight; zr 100 with maxr 1200 flies to 1200.
            if (pass == 0)
            {
                targetRange = this.zr;
                if (!(targetRange > this.maxr))
                {
                    targetRange = this.maxr;
                }
                // Zero-day conditions are swapped in for pass 0 and the saved values are swapped
                // back in pass 1, so passes 1 and 2 use the current conditions.
                if (this.zPres > 5.0)
                {
                    savedTemp = this.temp;
                    savedHum = hum;
                    savedPres = pres;
                    this.temp = zTemp;
                    pres = zPres;
                    hum = zHum;
                }
            }
            else
            {
                // Passes 1 and 2 fly to maxr at the angle that the previous pass aimed at it.
                targetRange = this.maxr;
                if (this.zPres > 5.0)
                {
                    this.temp = savedTemp;
                    pres = savedPres;
                    hum = savedHum;
                }
            }
            double density;
            // Altitude 0 uses the type 1 formula without an altitude term; any other altitude uses
            // type 3.
            if (this.alt == 0.0)
            {
                density = abx_calc_density(this.alt, pres, this.temp, hum, 1);
            }
            else
            {
                density = abx_calc_density(this.alt, pres, this.temp, hum, 3);
            }
            // Speed of sound in ft/s from temperature in F: 59 F gives sqrt(518.69 * 2402.4),
            // about 1116.3.
            soundSpeed = Math.sqrt((this.temp + 459.69) * 2402.3999999999996);

            // Miller stability estimate
            double millerWeight = bw * 30.0;
            // Example with the defaults: weight term 5250, twist term 11.25² * 0.308 = 38.98,
            // length 4.026 calibers, so 5250 / (38.98 * 4.026 * 17.21) is about 1.944, times (2650
            // / 2800)^(1/3) = 0.982 gives about 1.91.
            double millerTwist = Math.pow(bt / this.bd, 2.0) * Math.pow(this.bd, 3.0);
            double millerSg = millerWeight / (millerTwist * this.bl / this.bd * (Math.pow(this.bl / this.bd, 2.0) + 1.0))
                    * Math.pow(this.mv / 2800.0, 1.0 / 3.0);
            // Scales the estimate by absolute temperature and pressure; at 59 F and 29.92 the
            // factor is 1.
            SGm = millerSg * ((460.0 + this.temp) / 519.0 * 29.92 / pres);
            // Radians per second, signed by sd: 2650 * 12 / 11.25 = 2826.7 turns per second, times
            // 2π gives about 17761.
            double spinRate = this.mv * 12.0 * 2.0 * PI / bt * sd;
            // With the examples above, 2650 / 1116.3 gives muzzle Mach 2.374.
            double muzzleMach = this.mv / soundSpeed;
            // The standard curve is reloaded on every pass, which also undoes any earlier change
            // to CD.
            if (this.dc == DC_G1 || this.dc == DC_G7)
            {
                abx_set_dc();
            }
            // Presets use MACH; the standard curves use the Mach column copied by abx_set_dc.
            double[] machTable = (this.dc != DC_G1 && this.dc != DC_G7) ? MACH : MACH_G1a7;
            // Walks down from row 31 to the first row at or below muzzle Mach, stopping at 0; Mach
            // 2.374 stops at row 21, whose Mach is 2.25.
            int idx = 31;
            while (machTable[idx] > muzzleMach)
            {
                if (--idx <= 0)
                {
                    idx = 0;
                    break;
                }
            }
            double machLo = machTable[idx];
            // Linear weight between the bracketing rows: (2.374 - 2.25) / (2.5 - 2.25) = 0.496.
            double frac = (muzzleMach - machLo) / (machTable[idx + 1] - machLo);
            double muzzleCma = CMAo[idx] * (1.0 - frac) + CMAo[idx + 1] * frac;
            double sgDenom = density * 2.0 * iyy * area * diamFt;
            // Muzzle stability from the squared axial inertia and spin over density, transverse
            // inertia, area, diameter, speed squared and interpolated moment; SG is later
            // overwritten each step.
            double sg = SG = this.ixx * this.ixx * (spinRate * spinRate) / (sgDenom * (this.mv * this.mv) * muzzleCma);
            // Fixed Mach breakpoints that the preset slopes refer to, set on every pass.
            sl_machs[0] = 0.01;
            sl_machs[1] = 0.9;
            sl_machs[2] = 1.025;
            sl_machs[3] = 1.2;
            sl_machs[4] = 1.5;
            sl_machs[5] = 2.0;
            sl_machs[6] = 2.5;
            sl_machs[7] = 6.0;
            // Only ids above 10000 adjust drag: every row from 0 to 27 becomes CD_orig plus the
            // interpolated slope times the stability excess sg - blsg.
            if (this.dc > 10000)
            {
                // adjust the drag table by the stability excess
                double sgExcess = sg - blsg;
                int segment = idx;
                for (int k = 0; k < PTS; k++)
                {
                    // Rows map to segments: 0 to 7 to segment 0, 8 to 12 to 1, 13 to 15 to 2, 16
                    // and 17 to 3, 18 and 19 to 4, 20 and 21 to 5, 22 to 27 to 6, and 28 to 31 to
                    // 7.
                    if (k >= 0 && k < 8) {
                        segment = 0;
                    } else if (k >= 8 && k < 13) {
                        segment = 1;
                    } else if (k >= 13 && k < 16) {
                        segment = 2;
                    } else if (k >= 16 && k < 18) {
                        segment = 3;
                    } else if (k >= 18 && k < 20) {
                        segment = 4;
                    } else if (k >= 20 && k < 22) {
                        segment = 5;
                    } else if (k >= 22 && k < 28) {
                        segment = 6;
                    } else if (k >= 28 && k < 32) {
                        segment = 7;
                    }
                    // Segment 7 has no upper breakpoint, so rows 28 to 31 keep their current CD.
                    if (segment != 7)
                    {
                        double segLo = sl_machs[segment];
                        int segNext = segment + 1;
                        // Example for dc 10001 row 10 (Mach 0.95): fraction 0.05 / 0.125 = 0.4,
                        // slope -0.015512 * 0.6 - 0.05097 * 0.4 = -0.0297; an excess of 0.5 lowers
                        // CD from 0.172 to about 0.1572.
                        double segFrac = (MACH[k] - segLo) / (sl_machs[segNext] - segLo);
                        double cdAdjust = (slopes[segment] * (1.0 - segFrac) + slopes[segNext] * segFrac) * sgExcess;
                        CD[k] = CD_orig[k] + cdAdjust;
                    }
                }
            }
            double formFactor;
            if (this.dc != DC_G1 && this.dc != DC_G7)
            {
                formFactor = 1.0;
            }
            else
            {
                // Sectional density over bc: 175 gr, 0.308 in and bc 0.244 give 0.025 / 0.02315,
                // so standard drag is multiplied by about 1.08.
                formFactor = bw / 7000.0 / (this.bd * this.bd * bc);
            }
            // The drift stored at the end of the previous pass seeds the previous-step drift for
            // this one.
            double stepPrevDrift = endDrift;
            int machIdx = 31;
            // Starting step: 0.0018 s when curTime is from 3 up to 4, otherwise 0.002. Passes 0
            // and 1 replace it inside the loop, so only pass 2 keeps it, based on pass 1's final
            // time.
            dt = curTime < 3.0 || !(curTime < 4.0) ? 0.002 : 0.0018;
            // step counts from 2, so the first step time (step - 1) * dt equals dt.
            int step = 2;
            double stepPrevRange = rangeYd;
            int aeroIdx = 31;
            double posX = 0.0;
            drift = 0.0;
            double vz = 0.0;
            double angleDeg = 0.0;
            while (true)
            {
                // posX is in feet, so the flight ends past three times the yard target; the last
                // step is dropped by rolling range, drop and end drift back to the previous step.
                if (!(posX <= targetRange * 3.0))
                {
                    rangeYd = stepPrevRange;
                    dropIn = lastDrop;
                    endDrift = stepPrevDrift;
                    break;
                }
                if (pass == 0)
                {
                    // Pass 0 uses 0.0012 s steps, level and windless, up to the zero distance,
                    // then coarse 0.15 s steps at lang; with the profile on, its crosswind
                    // replaces the zero set here.
                    if (posX > this.zr * 3.0)
                    {
                        angleDeg = lang;
                        dt = 0.15;
                        crossWind = 0.0;
                    }
                    else
                    {
                        dt = 0.0012;
                        angleDeg = 0.0;
                        crossWind = 0.0;
                    }
                }
                else if (pass == 1)
                {
                    // Pass 1 uses 0.01 s steps at lang.
                    angleDeg = lang;
                    dt = 0.01;
                }
                else if (pass == 2)
                {
                    // Pass 2 keeps the dt chosen before the loop.
                    angleDeg = lang;
                }
                // Speed for drag and Mach uses the down-range and vertical components only.
                double speed = Math.sqrt(vx * vx + vy * vy);
                double mach = speed / soundSpeed;
                double cdStep;
                double clpStep;
                double claStep;
                double cmaStep;
                // Presets read all four coefficients from one interpolation on MACH.
                if (this.dc != DC_G1 && this.dc != DC_G7)
                {
                    // The index persists across steps and only moves down, so each lookup resumes
                    // where the last one stopped as the bullet slows.
                    while (MACH[machIdx] > mach)
                    {
                        if (--machIdx <= 0)
                        {
                            machIdx = 0;
                            break;
                        }
                    }
                    double mLo = MACH[machIdx];
                    int mNext = machIdx + 1;
                    double mFrac = (mach - mLo) / (MACH[mNext] - mLo);
                    double mRest = 1.0 - mFrac;
                    cdStep = CD[machIdx] * mRest + CD[mNext] * mFrac;
                    clpStep = CLP[machIdx] * mRest + CLP[mNext] * mFrac;
                    claStep = CLAo[machIdx] * mRest + CLAo[mNext] * mFrac;
                    cmaStep = CMAo[machIdx] * mRest + CMAo[mNext] * mFrac;
                }
                else
                {
                    while (MACH_G1a7[machIdx] > mach)
                    {
                        if (--machIdx <= 0)
                        {
                            machIdx = 0;
                            break;
                        }
                    }
                    double mLo = MACH_G1a7[machIdx];
                    int mNext = machIdx + 1;
                    double mFrac = (mach - mLo) / (MACH_G1a7[mNext] - mLo);
                    // Standard drag is read on the copied Mach column and scaled by the form
                    // factor.
                    cdStep = (CD[machIdx] * (1.0 - mFrac) + CD[mNext] * mFrac) * formFactor;
                    // Lift, moment and spin damping still come from the working tables, with their
                    // own index on MACH.
                    while (MACH[aeroIdx] > mach)
                    {
                        if (--aeroIdx <= 0)
                        {
                            aeroIdx = 0;
                            break;
                        }
                    }
                    double aLo = MACH[aeroIdx];
                    int aNext = aeroIdx + 1;
                    double aFrac = (mach - aLo) / (MACH[aNext] - aLo);
                    double aRest = 1.0 - aFrac;
                    clpStep = CLP[aeroIdx] * aRest + CLP[aNext] * aFrac;
                    claStep = CLAo[aeroIdx] * aRest + CLAo[aNext] * aFrac;
                    cmaStep = CMAo[aeroIdx] * aRest + CMAo[aNext] * aFrac;
                }
                // Height in feet above the start, from the inclination and vertical position, for
                // the density correction.
                double height = Math.sin(PI180 * angleDeg) * posX + posY;
                // Density falls off with height: at 100 ft the factor is exp(-0.002927), about
                // 0.9971.
                double localRho = Math.exp(-(1e-10 * height + 2.926e-05) * height) * density;
                rho = localRho;
                // The index advances on the step where posX / 3 reaches the band limit, and the
                // new band's wind is loaded on the following step.
                if (abx_use_wind_profile)
                {
                    if (posX / 3.0 < rng[windIdx])
                    {
                        headWind = rws[windIdx] * MPH_TO_FPS;
                        vertWind = vws[windIdx] * MPH_TO_FPS;
                        crossWind = cws[windIdx] * MPH_TO_FPS;
                    }
                    else if (windIdx < WPP - 1)
                    {
                        windIdx++;
                    }
                }

                // spin decay (RK4)
                double spinDamp = localRho * area * (this.bd / 12.0) * (this.bd / 12.0) * speed;
                // Runge-Kutta update of spin: each stage is spin times density, area, squared
                // diameter, speed and negative clp over four times ixx, so spin decreases.
                double ixx4 = this.ixx * 4.0;
                double s1 = spinDamp * spinRate * clpStep / ixx4 * dt;
                double s2 = (spinRate + s1 * 0.5) * spinDamp * clpStep / ixx4 * dt;
                double s3 = (spinRate + s2 * 0.5) * spinDamp * clpStep / ixx4 * dt;
                spinRate += (s1 + s2 * 2.0 + s3 * 2.0 + spinDamp * (spinRate + s3) * clpStep / ixx4 * dt) * ONE_SIXTH;

                // downrange motion
                double twoMass = mass * 2.0;
                // Drag per unit of relative speed: with density 0.002377, the 0.000517 area, Cd
                // 0.3, mass 0.000777 and 2650 ft/s this is about -0.63 per second, or about -1670
                // ft/s² at muzzle speed.
                double dragX = -localRho * area * cdStep / twoMass * speed;
                double gravX = G * Math.sin(PI180 * angleDeg);
                // liftX and the moment-based yawDenom couple lateral velocity vz into the
                // down-range acceleration in accelX.
                double liftX = this.ixx * claStep * spinRate;
                double yawDenom = mass * diamFt * speed * speed * cmaStep;
                double accelX = gravX - liftX * G * vz / yawDenom;
                // Runge-Kutta stages for down-range velocity: drag on the airspeed relative to
                // headWind, plus accelX.
                double kx1 = ((vx - headWind) * dragX + accelX) * dt;
                double kx2 = ((vx + kx1 * 0.5 - headWind) * dragX + accelX) * dt;
                double kx3 = ((vx + kx2 * 0.5 - headWind) * dragX + accelX) * dt;
                vx += (kx1 + kx2 * 2.0 + kx3 * 2.0 + (dragX * (vx + kx3 - headWind) + accelX) * dt) * ONE_SIXTH;
                double px1 = dt * vx;
                double px2 = (vx + px1 / 2.0) * dt;
                double px3 = (vx + px2 / 2.0) * dt;
                // Position is advanced with the velocity already updated in this step.
                posX += (px1 + px2 * 2.0 + px3 * 2.0 + (vx + px3) * dt) * ONE_SIXTH;

                // vertical motion
                double dragY = -rho * area * cdStep / twoMass * speed;
                // Vertical gravity includes gravFactor and the cosine of the inclination.
                double gravY = G * gravFactor * Math.cos(PI180 * angleDeg);
                double ky1 = ((vy - vertWind) * dragY + gravY) * dt;
                double ky2 = ((vy + ky1 * 0.5 - vertWind) * dragY + gravY) * dt;
                double ky3 = ((vy + ky2 * 0.5 - vertWind) * dragY + gravY) * dt;
                // Vertical velocity is integrated with drag relative to vertical wind.
                vy += (ky1 + ky2 * 2.0 + ky3 * 2.0 + (dragY * (vy + ky3 - vertWind) + gravY) * dt) * ONE_SIXTH;
                double py1 = dt * vy;
                double py2 = (vy + py1 * 0.5) * dt;
                double py3 = (vy + py2 * 0.5) * dt;
                posY += (py1 + py2 * 2.0 + py3 * 2.0 + (vy + py3) * dt) * ONE_SIXTH;

                // lateral motion
                if (!spin_on)
                {
                    // With spin off, the lateral spin term is zero, but spin still decays above.
                    claStep = 0.0;
                }
                double dragZ = -rho * area * cdStep / twoMass * speed;
                // Spin-driven lateral acceleration; its sign follows spinRate, so sd flips the
                // spin drift.
                double liftZ = claStep * this.ixx * spinRate * G * Math.cos(PI180 * angleDeg) * vx / yawDenom;
                double kz1 = ((vz - crossWind) * dragZ - liftZ) * dt;
                double kz2 = ((vz + kz1 * 0.5 - crossWind) * dragZ - liftZ) * dt;
                double kz3 = ((vz + kz2 * 0.5 - crossWind) * dragZ - liftZ) * dt;
                vz += (kz1 + kz2 * 2.0 + kz3 * 2.0 + (dragZ * (vz + kz3 - crossWind) - liftZ) * dt) * ONE_SIXTH;
                double pz1 = dt * vz;
                double pz2 = (vz + pz1 * 0.5) * dt;
                double pz3 = (vz + pz2 * 0.5) * dt;
                // Lateral drift in feet, driven by crosswind drag and the spin term.
                drift += (pz1 + pz2 * 2.0 + pz3 * 2.0 + (vz + pz3) * dt) * ONE_SIXTH;

                // Speed before this step's update, kept for the final interpolation at maxr.
                prevVelocity = this.velocity;
                // Maximum ordinate is tracked only in pass 2, in feet, and converted after the
                // loop.
                if (pass == 2 && posY > max_ord)
                {
                    max_ord = posY;
                    max_ord_range = posX;
                }
                // Drop in inches; drpin is the same drop scaled by gravFactor, and vcor their
                // difference.
                dropIn = posY * 12.0;
                drpin = dropIn * gravFactor;
                this.velocity = Math.sqrt(vx * vx + vy * vy);
                rangeYd = posX / 3.0;
                // Elapsed time at the end of this step, (step - 1) * dt.
                double stepTime = step * dt - dt;
                vcor = drpin - dropIn;
                // posX / (stepTime + dt) is mean speed, so this is 7.292e-05 * posX * time *
                // sin(lat) * 12 inches; the end of the method recomputes hcor at maxr.
                hcor = posX * 7.292e-05 * posX * Math.sin(lat * PI180) / (posX / (stepTime + dt)) * 12.0;
                // Stability at the current step from local density, speed, interpolated moment and
                // decayed spin.
                SG = this.ixx * this.ixx * spinRate * spinRate / (rho * 2.0 * iyy * area * diamFt * speed * speed * cmaStep);
                // break finish jumps past the step-advance code to the lines after this block,
                // which end the loop.
                finish:
                {
                    // Only pass 2 of a truing run records ranges and stops early.
                    if (abx_truing && pass == 2)
                    {
                        // record the ranges at which the velocity passes the truing limits
                        double machNow = this.velocity / soundSpeed;
                        // Any threshold still exceeded sets inRange to 1 and overwrites its range
                        // field; Mach falling to 1.0 or below leaves it 0 and ends the flight.
                        double inRange;
                        if (machNow > MV_UPPER_RANGE)
                        {
                            slbtr = rangeYd;
                            inRange = 1.0;
                        }
                        else
                        {
                            inRange = 0.0;
                        }
                        if (machNow > MV_LOWER_RANGE)
                        {
                            subtr = rangeYd;
                            inRange = 1.0;
                        }
                        if (machNow > DR_UPPER_RANGE)
                        {
                            slbbr = rangeYd;
                            inRange = 1.0;
                        }
                        if (machNow > DR_LOWER_RANGE)
                        {
                            subbr = rangeYd;
                            inRange = 1.0;
                        }
                        if (machNow > S_TRANS)
                        {
                            r_trans = rangeYd;
                            inRange = 1.0;
                        }
                        if (machNow > S_SUBSONIC)
                        {
                            r_subsonic = rangeYd;
                            inRange = 1.0;
                        }
                        // The flight ends here with rangeYd and dropIn at this step's values.
                        if (inRange == 0.0)
                        {
                            endDrift = drift;
                            prevRangeYd = stepPrevRange;
                            prevTime = curTime;
                            prevDrift = stepPrevDrift;
                            break finish;
                        }
                    }
                    // First step of pass 0 reaching zr: linear interpolation between the previous
                    // and current steps gives drop, time and drift at exactly zr.
                    double zeroRange = this.zr;
                    if (rangeYd >= zeroRange && zeroFound == 0 && pass == 0)
                    {
                        // interpolate the values at the zero range
                        double rangeSpan = rangeYd - stepPrevRange;
                        // Example: previous 99.9 yd at -0.5 in, now 100.1 yd at -0.4 in gives -0.5
                        // + 0.1 / 0.2 * 0.1 = -0.45 in, plus zh.
                        daz = lastDrop + (dropIn - lastDrop) / rangeSpan * (zeroRange - stepPrevRange) + zh;
                        // Angle that lifts the drop at zero to the sight line: drop -0.45 in at
                        // 300 ft gives atan(0.45 / 12 / 300), about 0.000125 rad.
                        zeroAngle = Math.atan(-daz / 12.0 / (zeroRange * 3.0));
                        // stepTime becomes the interpolated time at zr, and that value is stored
                        // in curTime below.
                        stepTime = curTime + (stepTime - curTime) / rangeSpan * (zeroRange - stepPrevRange);
                        double coriolisZero = zeroRange * 7.292e-05 * zeroRange * Math.sin(lat * PI180);
                        // Interpolated drift in inches plus zo plus a latitude term built from zr
                        // in yards and the time at zr.
                        draz = (stepPrevDrift + (drift - stepPrevDrift) / rangeSpan * (zeroRange - stepPrevRange)) * 12.0 + zo
                                + coriolisZero / (zeroRange / stepTime) * 12.0 * 3.0;
                        zeroFound = 1;
                    }
                    // Caps each pass at 29999 steps; past that the end values are set from the
                    // last step.
                    step++;
                    if (step <= 30000)
                    {
                        // Shifts the two-step history of range, time, drop and drift used by later
                        // interpolations.
                        prevTime = curTime;
                        curTime = stepTime;
                        prevRangeYd = stepPrevRange;
                        stepPrevRange = rangeYd;
                        prevDropIn = lastDrop;
                        lastDrop = dropIn;
                        prevDrift = stepPrevDrift;
                        stepPrevDrift = drift;
                        continue;
                    }
                    endDrift = drift;
                    prevRangeYd = stepPrevRange;
                    prevTime = curTime;
                    prevDrift = stepPrevDrift;
                }
                // Shared exit for the truing stop and the step cap: time and drift are stored,
                // prevDropIn is the previous step's drop, and the loop ends.
                curTime = stepTime;
                drift = endDrift;
                prevDropIn = lastDrop;
                break;
            }
            double endRange = this.maxr;
            if (endRange > this.zr)
            {
                // Adds the angle that would lift the interpolated drop at maxr to the line: a -300
                // in drop at 1000 yd adds atan(300 / 12 / 3000), about 0.00833 rad.
                angles[pass + 1] = angles[pass] + Math.atan(-(prevDropIn + (dropIn - prevDropIn) / (rangeYd - prevRangeYd) * (endRange - prevRangeYd)) / 12.0 / (endRange * 3.0));
            }
            else
            {
                // With maxr at or inside zr, the next pass fires at the zero angle from pass 0.
                angles[pass + 1] = zeroAngle;
            }
        }

        // interpolate the results at the target range
        double span = rangeYd - prevRangeYd;
        // Results are interpolated linearly at maxr between the last two recorded steps of pass 2.
        double range = this.maxr;
        double dropAtRange = prevDropIn + (dropIn - prevDropIn) / span * (range - prevRangeYd);
        double flightTime = prevTime + (curTime - prevTime) / span * (range - prevRangeYd);
        // Remaining velocity, and below it Mach from the last pass's speed of sound.
        this.velocity = prevVelocity + (this.velocity - prevVelocity) / span * (range - prevRangeYd);
        this.velocitym = this.velocity / soundSpeed;
        // Drift at maxr in inches from the last pass.
        double driftIn = (prevDrift + (drift - prevDrift) / span * (range - prevRangeYd)) * 12.0;
        // Lag time is flight time minus range over muzzle velocity: 1.5 s at 1000 yd and 2650 ft/s
        // gives 0.368 s, times 7.33 ft/s is about 32 in, subtracted from the integrated drift.
        double windDrift1 = driftIn - (flightTime - range * 3.0 / this.mv) * crossWind * 12.0;
        // The second wind is not integrated; its lag drift is added to windDrift1 to give
        // windDrift2.
        double crossWind2 = -ws2 * MPH_TO_FPS * Math.sin(windDir);
        double windDrift2 = crossWind2 * (flightTime - range * 3.0 / this.mv) * 12.0 + windDrift1;
        double rangeFt = range * 3.0;
        // Same form as the per-step term: at 3000 ft, 1.502 s and lat 40 it is 7.292e-05 * 3000 *
        // 1.502 * 0.643 * 12, about 2.53 in.
        double coriolisH = 7.292e-05 * rangeFt * rangeFt * Math.sin(lat * PI180) / (rangeFt / (flightTime + dt)) * 12.0;

        // aerodynamic jump
        adj = (SGm * this.bd / this.bl * 0.41 + 0.15) / 10.0;
        double crossComponent = -ws1 * Math.sin(windDir);
        // Scaled by crosswind in mph and the range's moa size: 5 mph at 1000 yd gives 0.0344 * 5 *
        // 10.47, about 1.80 in.
        adj = adj * Math.abs(crossComponent) * (range * 1.047 / 100.0);
        double adjAbs = adj;
        // A crossComponent of 0 or more makes the jump negative: wd 270 with 5 mph gives -1.80 in.
        if (crossComponent >= 0.0)
        {
            adj = -adjAbs;
        }
        // A negative bt flips the jump sign again.
        if (bt < 0.0)
        {
            adj *= -1.0;
        }
        if (!aj_on)
        {
            adj = 0.0;
        }
        double dropAdj = dropAtRange + adj;
        // Change between the last two passes' angles, used when maxr is inside zr.
        double angleDelta = angles[3] - angles[2];
        // Default elevation: the tangent of the angle change over the range, plus drop and jump.
        double elevIn = range * 3.0 * 12.0 * Math.tan(angleDelta) + dropAdj;
        // Converts the maximum ordinate's range from feet to yards and its height from feet to
        // inches.
        max_ord_range /= 3.0;
        max_ord *= 12.0;
        // With zFAR 0, ranges beyond zr use the sine of the firing angle over the zero angle and
        // lift the maximum ordinate by the angle change; ranges inside keep the tangent form.
        if (zFAR == 0.0)
        {
            if (!(range <= this.zr))
            {
                elevIn = -range * 3.0 * Math.sin(angles[3] - zeroAngle) * 12.0 + adj;
                max_ord += max_ord_range * 3.0 * 12.0 * Math.tan(angleDelta);
            }
        }
        else
        {
            elevIn = -range * 3.0 * Math.sin(angles[3] - zeroAngle) * 12.0 + adj;
        }
        // Vertical correction from the gravity factor, recomputed on the final elevation.
        vcor = (1.0 - gravFactor) * elevIn;
        // Angle that cancels the drift at zero; its tangent over maxr is added to both windage
        // outputs.
        double zeroWindAngle = Math.atan(-draz / 12.0 / (this.zr * 3.0));
        double windage1In = driftIn + coriolisH + range * 3.0 * 12.0 * Math.tan(zeroWindAngle);
        double windage2In = windDrift2 + coriolisH + range * 3.0 * 12.0 * Math.tan(zeroWindAngle);
        this.tof = flightTime;
        // Lead in inches: 1.5 s with ts 10 gives 264.
        tlead = flightTime * ts * 17.6;
        abx_calced = true;
        drpin = dropAdj;
        cosia = Math.cos(lang * PI180);
        double halfMass = bw * 0.5;
        reme = halfMass * this.velocity * this.velocity / 225140.99999999997;
        hcor = coriolisH;
        sdrift = windDrift1;

        // drag scale factor interpolated from the velocity breakpoints
        double dsfScale = 1.0;
        if (!abx_truing_state)
        {
            double vm = this.velocitym;
            // True for Mach 1.2 or below and for NaN.
            if (!(vm > 1.2) || !(vm >= 0.0))
            {
                boolean scaled = false;
                for (int seg = 0; seg < DSS - 1 && !scaled; seg++)
                {
                    // A segment matches when Mach is below vl[seg] and at or above vl[seg + 1], so
                    // vl must descend.
                    if (vm < vl[seg] && vm >= vl[seg + 1] && vm >= 0.0)
                    {
                        // Linear in Mach: with vl 1.2 and 1.0 and dsf 1.0 and 1.05, Mach 1.1 gives
                        // 1.0 + 0.05 / -0.2 * -0.1 = 1.025.
                        dsfScale = dsf[seg] + (dsf[seg + 1] - dsf[seg]) / (vl[seg + 1] - vl[seg]) * (vm - vl[seg]);
                        scaled = true;
                    }
                }
                // Below the matched range, the segment ending at dsfi is extended linearly.
                if (!scaled && vm < vl[dsfi] && vm >= 0.0)
                {
                    dsfScale = (dsf[dsfi] - dsf[dsfi - 1]) / (vl[dsfi] - vl[dsfi - 1]) * (vm - vl[dsfi - 1]) + dsf[dsfi - 1];
                }
            }
        }
        // A negative Mach or a flight time outside 0 to 30 s rejects the solution and clears the
        // outputs.
        if (!(this.velocitym < 0.0) && !(this.tof > 30.0) && !(this.tof < 0.0))
        {
            dragScale = dsfScale;
        }
        else
        {
            elevation = 0.0;
            windage1 = 0.0;
            windage2 = 0.0;
            hcor = 0.0;
            vcor = 0.0;
            sdrift = 0.0;
            max_ord = 0.0;
            max_ord_range = 0.0;
            tlead = 0.0;
            adj = 0.0;
            this.tof = 0.0;
            this.velocity = 0.0;
            reme = 0.0;
            windage2In = 0.0;
            elevIn = 0.0;
            windage1In = 0.0;
        }

        // convert to the output units
        int units = this.ou;
        // Inch outputs multiply elevation by the drag scale and ssfV and windage by ssfH.
        if (units == INCHES)
        {
            elevation = elevIn * dragScale * ssfV;
            windage1 = windage1In * ssfH;
            windage2 = ssfH * windage2In;
            // At range 0, elevation is the negative sight height and all corrections are zero.
            if (range == 0.0)
            {
                elevation = -shi;
                windage1 = 0.0;
                windage2 = 0.0;
                hcor = 0.0;
                vcor = 0.0;
                sdrift = 0.0;
            }
        }
        if (range != 0.0)
        {
            if (units == TMOAS || units == MILS)
            {
                // Inches per moa unit at this range: 1000 yd gives 10.47, so -360 in becomes
                // -34.4.
                double moa = range * 1.047 / 100.0;
                elevation = elevIn / moa * dragScale * ssfV;
                windage1 = windage1In / moa * ssfH;
                windage2 = windage2In / moa * ssfH;
                tlead /= moa;
                hcor /= moa;
                vcor /= moa;
                // Spin drift is kept only with spin on.
                if (spin_on)
                {
                    sdrift /= moa;
                }
                else
                {
                    sdrift = 0.0;
                }
                adj /= moa;
            }
            // Mils divide the moa values by 3.43775: -34.4 becomes about -10.0.
            if (units == MILS)
            {
                elevation /= 3.43775;
                windage1 /= 3.43775;
                windage2 /= 3.43775;
                tlead /= 3.43775;
                hcor /= 3.43775;
                vcor /= 3.43775;
                sdrift /= 3.43775;
                adj /= 3.43775;
            }
        }
        else
        {
            // At range 0, inch output is the negative sight height, and TMOAS and MILS give 0
            // because the moa size is 0.
            elevation = -shi;
            if (units == TMOAS || units == MILS)
            {
                elevation = range * 1.047 / 100.0;
            }
            if (units == MILS)
            {
                elevation /= 3.43775;
            }
            windage1 = 0.0;
            windage2 = 0.0;
            tlead = 0.0;
            hcor = 0.0;
            vcor = 0.0;
            sdrift = 0.0;
        }
        // Reaching here always returns 1, even when the outputs were cleared as rejected.
        return 1;
    }

    /**
     * Runs a full solution to 3000 yd with range recording on; maxr and abx_truing are restored
     * only when abx_calc_ballistics returns 1.
     */
    private int abx_calc_truing_bounds()
    {
        double savedMaxr = this.maxr;
        // A long target range lets the pass 2 flight reach the Mach thresholds before stopping.
        this.maxr = 3000.0;
        abx_truing = true;
        if (abx_calc_ballistics() != 1)
        {
            return 0;
        }
        // Restores the caller's target range so later runs use it.
        this.maxr = savedMaxr;
        abx_truing = false;
        return 1;
    }

    /**
     * Clears the two velocity-truing ranges first, so a threshold never exceeded leaves 0.
     */
    public int abx_get_mv_truing_bounds()
    {
        slbtr = 0.0;
        subtr = 0.0;
        if (abx_calc_truing_bounds() != 1)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Clears the two drag-truing ranges first, so a threshold never exceeded leaves 0.
     */
    public int abx_get_drag_truing_bounds()
    {
        subbr = 0.0;
        slbbr = 0.0;
        if (abx_calc_truing_bounds() != 1)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Secant search for the muzzle velocity whose absolute elevation at maxr equals target, in the
     * current output units. It leaves this.mv at the last speed tried and maxr at the argument.
     */
    public double abx_get_trued_mv(double maxr, double target)
    {
        double originalMv = this.mv;
        this.maxr = maxr;
        abx_truing_state = true;
        abx_calc_ballistics();
        double prevElev = Math.abs(elevation);
        double prevMv = this.mv;
        // First trial: mv 2650 with elevation 10.0 and target 9.8 gives 2650 + 0.2 * 50 = 2660.
        double nextMv = (prevElev - target) * 50.0 + prevMv;
        this.mv = nextMv;
        abx_calc_ballistics();
        double curElev = Math.abs(elevation);
        // Change in absolute elevation per ft/s between the two trial speeds.
        double slope = (curElev - prevElev) / (nextMv - prevMv);
        int iterations = 0;
        boolean failed;
        // secant search for the velocity that gives the target elevation
        while (true)
        {
            double olderMv = prevMv;
            prevMv = nextMv;
            // Stops when two successive elevations differ by 0.01 or less and returns the earlier
            // of the last two speeds; if the first elevation already equals target, both runs use
            // the same speed and the original speed is returned.
            if (!(Math.abs(prevElev - curElev) > 0.01))
            {
                prevMv = olderMv;
                failed = false;
                break;
            }
            // Secant step from the latest point toward target.
            nextMv = (target - curElev) / slope + prevMv;
            this.mv = nextMv;
            abx_calc_ballistics();
            double newElev = Math.abs(elevation);
            slope = (newElev - curElev) / (nextMv - prevMv);
            // After 15 steps without converging, true_mv falls back to the original speed.
            if (++iterations >= 15)
            {
                failed = true;
                break;
            }
            prevElev = curElev;
            curElev = newElev;
        }
        if (!failed)
        {
            true_mv = prevMv;
        }
        else
        {
            true_mv = originalMv;
        }
        // Clearing the flag lets later runs apply the drag scale again.
        abx_truing_state = false;
        return true_mv;
    }

    /**
     * Stores in true_dsf the ratio of measured to computed elevation at maxr, and in true_vel the
     * Mach there; it always returns 1 and leaves maxr at the argument.
     */
    public int abx_get_trued_dsf(double maxr, double measured)
    {
        abx_truing_state = true;
        this.maxr = maxr;
        abx_calc_ballistics();
        true_vel = velocitym;
        // Measured 10.5 against computed 10.0 gives 1.05; a computed elevation of 0 gives Infinity
        // or NaN by double division.
        true_dsf = Math.abs(measured) / Math.abs(elevation);
        abx_truing_state = false;
        return 1;
    }

    /**
     * 100 C gives 212 F; f_to_c is the inverse.
     */
    public double c_to_f(double value)
    {
        return value * 1.8 + 32.0;
    }

    /**
     * 2.54 cm per inch, so 30.48 cm gives 12.
     */
    public double cm_to_i(double value)
    {
        return value / 2.54;
    }

    public double cm_to_m(double value)
    {
        return value / 100.0;
    }

    public double f_to_c(double value)
    {
        return (value - 32.0) * (5.0 / 9.0);
    }

    /**
     * 3.28084 feet per metre: 100 ft gives about 30.48 m.
     */
    public double f_to_m(double value)
    {
        return value / 3.28084;
    }

    public double i_to_cm(double value)
    {
        return value * 2.54;
    }

    /**
     * 39.3701 inches per metre: 1000 in gives about 25.4 m.
     */
    public double i_to_m(double value)
    {
        return value / 39.3701;
    }

    /**
     * 33.85 mbar per inHg: 29.92 gives about 1012.8.
     */
    public double inHg_to_mbar(double value)
    {
        return value * 33.85;
    }

    public double m_to_cm(double value)
    {
        return value * 100.0;
    }

    public double m_to_f(double value)
    {
        return value * 3.28084;
    }

    public double m_to_i(double value)
    {
        return value * 39.3701;
    }

    /**
     * 1.09361 yards per metre: 100 m gives 109.361 yd.
     */
    public double m_to_y(double value)
    {
        return value * 1.09361;
    }

    public double mbar_to_inHg(double value)
    {
        return value / 33.85;
    }

    /**
     * 2.2369 mph per m/s: 10 mph gives about 4.47 m/s.
     */
    public double mph_to_mps(double value)
    {
        return value / 2.2369;
    }

    public double mps_to_mph(double value)
    {
        return value * 2.2369;
    }

    public double y_to_m(double value)
    {
        return value / 1.09361;
    }
}
