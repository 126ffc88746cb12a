/*
 * Copies a GunProfile, an Environment and Preferences into the shared static ABCore.corem state,
 * runs a core routine, and reads the results back from the same fields. Every public method calls
 * assignCoreValues before it solves, so a result reflects only the most recent assignment.
 * Preferences.solver_level controls the features: level 3 and below drops some inputs, level 2 and
 * below drops more, and level 1 skips the core solve entirely. CalculateBallistics may solve at
 * the zero range first and then reassign for the requested range, so the order of these calls
 * matters. The WEZ methods reuse the same core state and then hand it to ABCore.wezcore.
 */
package com.telradex.common.core;

import com.google.gson.Gson;
import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

public class SolverService {

    public static final String PRODUCT_COMM="applied-ballistics-communicator-upgrade";
    public static final String PRODUCT_SPORTSMAN="applied-ballistics-sportsman-upgrade";
    public static final String PRODUCT_ULTRALITE="applied-ballistics-ultralite-upgrade";

    /**
     * Maps solver level 3 to the sportsman product and level 2 to the ultralite product; any other
     * level, including 1 and 4, returns the communicator product.
     */
    public static String GetStoreProduct()
    {
        String value = PRODUCT_COMM;
        switch (Preferences.solver_level)
        {
            case 3:
                value = PRODUCT_SPORTSMAN;
                break;
            case 2:
                value = PRODUCT_ULTRALITE;
                break;
        }
        return value;
    }


    /**
     * Levels above 3, such as this one, pass every gate in assignCoreValues, so aerodynamic jump,
     * scale factors, spin and target speed all stay on.
     */
    public static final int DEBUG_SOLVER_LEVEL = 4;

    /**
     * zeroElavation is passed to assignCoreValues as the range, so it becomes corem.maxr as well
     * as the first argument of the G7 call.
     */
    public static double calculateG7ForDrop(GunProfile gp, double ballisticCoefficient, double zeroElavation, Environment environment)
    {
        assignCoreValues(gp, zeroElavation, environment);

        return ABCore.corem.abm_getG7_bc_custom(zeroElavation,  ballisticCoefficient);
    }


    /**
     * Reads the current environment from device data and then follows the full CalculateBallistics
     * path, including any zero-range pre-solve.
     */
    public static Solution CalculateBallistics(GunProfile gp, double range)
    {
        Environment env = new Environment();
        env.loadDeviceData();

        return CalculateBallistics(gp, range, env);
    }

    private static void assignCoreValues(GunProfile gp, double range, Environment env)
    {
        assignCoreValues(gp,range,env,true);
    }

    /**
     * Overwrites every core input on each call, so nothing from an earlier profile survives except
     * zFAR when resetfar is false. gp.dsf, gp.vl and gp.DC must hold at least 6, 6 and 32 rows.
     */
    private static void assignCoreValues(GunProfile gp, double range, Environment env,boolean resetfar){

        ABCore.corem.maxr = range;

        ABCore.corem.bd = gp.bd;
        ABCore.corem.bw = gp.bw;
        ABCore.corem.bc = gp.bc;
        ABCore.corem.dc = gp.dc;
        ABCore.corem.mv = gp.mv;
        ABCore.corem.bt = gp.bt;
        ABCore.corem.bl = gp.bl;
        ABCore.corem.zr = gp.GetZR();
        ABCore.corem.shi = gp.shi;
        ABCore.corem.az = env.azimuth;
        ABCore.corem.lat = env.latitude;
        ABCore.corem.lang = env.inclination;
        ABCore.corem.ts = Preferences.targetSpeed;

        ABCore.corem.temp = env.temperature;
        ABCore.corem.pres = env.pressure;
        ABCore.corem.hum = env.humidity;
        ABCore.corem.alt = 0.0;

        ABCore.corem.ws = env.windspeed;
        // Scales the stored wind direction by 30, so a stored 3 becomes 90.
        ABCore.corem.wd = env.winddirection * 30.0;

        ABCore.corem.zTemp = gp.ztemp;
        ABCore.corem.zPres = gp.zpress;
        // When resetfar is false, the core keeps the zFAR value left by the preceding zero-range
        // solve instead of clearing it.
        if(resetfar) ABCore.corem.zFAR = 0.0;
        // The profile value is stored with its sign flipped.
        ABCore.corem.zh = -gp.zh;
        ABCore.corem.zo = gp.zo;
        ABCore.corem.zHum = 0.0;
        ABCore.corem.zPres = 0.0;
        ABCore.corem.zTemp = 0.0;



        ABCore.corem.ssfV = gp.ssfV;
        ABCore.corem.ssfH = gp.ssfH;

        ABCore.corem.ou = 0;

        // Copies exactly six entries; at level 2 and below they are overwritten with 1.0 further
        // down.
        for (int j = 0; j < 6; j++) {
            ABCore.corem.dsf[j] = gp.dsf[j];
            ABCore.corem.vl[j] = gp.vl[j];
        }

        // Pressure Temp using a single Muzzle velocity, need to interpolate
        if (gp.mv_temp[0][0] != 0 || gp.mv_temp[1][0] != 0) {
            // Only the first entry of each of the two rows is tested; the interpolated velocity at
            // the current temperature replaces gp.mv.
            ABCore.corem.mv = gp.abmInterpolateMv(ABCore.corem.temp);
        }
        // Custom Drag Curve
        for (int i = 0; i < 32; i++) {
            ABCore.corem.DC[i][0] = gp.DC[i][0];
            // The second column of each of the 32 drag-curve rows is multiplied by the matching
            // core INV entry, and the first column is copied unchanged.
            ABCore.corem.DC[i][1] = gp.DC[i][1] * ABCore.corem.INV[i];
        }

        // First level setup
        abm_core.H = 0.0025;
        ABCore.corem.adj_on = 1;
        ABCore.corem.spin_on = 1;

        // Solver level 3 and below: no aerodynamic jump, scale factors or target speed
        if (Preferences.solver_level <= 3)
        {
            ABCore.corem.adj_on = 0;
            ABCore.corem.ssfH = 1.0;
            ABCore.corem.ssfV = 1.0;
            ABCore.corem.ts = 0.0;
        }

        // Solver level 2 and below: coarser step, no spin, coriolis or target speed
        if (Preferences.solver_level <= 2)
        {
            abm_core.H = 0.01;
            ABCore.corem.spin_on = 0;
            ABCore.corem.az = 0;
            ABCore.corem.lat = 0;
            ABCore.corem.ts = 0.0;

            for (int j = 0; j < 6; j++)
            {
                ABCore.corem.dsf[j] = 1.0;
                ABCore.corem.vl[j] = 1.0;
            }
        }

    }

    /**
     * Follows the same steps as CalculateBallistics but with no zero pre-solve, no time-of-flight
     * check and no truing bounds, and its coriolis, jump and spin values are returned unconverted.
     */
    public static Solution CalculateCrossbow(GunProfile gp, double range, Environment env ){

      assignCoreValues(gp,range,env);


        // At level 1 no solve runs, so the fields read below still hold whatever the core last
        // computed.
        if (Preferences.solver_level > 1)
        {
            ABCore.corem.abm_calc_crossbow_ballistics();
        }

        // Hide the un-tested fields
        if (Preferences.solver_level <= 2)
        {
            // Windage is not cleared here, so drift and windage still reach the Solution beyond
            // 875.
            if (ABCore.corem.maxr > 875)
            {
                ABCore.corem.elevation = 0.0;
                ABCore.corem.tof = 0.0;
                ABCore.corem.velocitym = 0.0;
                ABCore.corem.velocity = 0.0;
                ABCore.corem.vcor = 0.0;
                ABCore.corem.hcor = 0.0;
                ABCore.corem.reme = 0.0;
                ABCore.corem.adj = 0.0;
                ABCore.corem.sdrift = 0.0;
            }
        }

        Solution result = new Solution();
        result.range = range;
        result.drop = ABCore.corem.elevation;
        result.drift = ABCore.corem.windage;
        // Example: a range of 100 with a drop of 10.47 gives 10.47 / 1.047 = 10, and 10 / 3.43775
        // ≈ 2.909. A zero range makes this double division yield infinity or NaN.
        result.elevation = result.drop / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.windage = result.drift / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.tof = ABCore.corem.tof;
        result.velocity = ABCore.corem.velocity;
        result.coriolisDrop = ABCore.corem.vcor;
        result.coriolisDrift = ABCore.corem.hcor;
        result.energy = ABCore.corem.reme;
        result.aerodynamicJump = ABCore.corem.adj;
        result.spinDrift = ABCore.corem.sdrift;

        return result;
    }



    /**
     * The inner calls always pass GetZR() as the range, with zpress cleared when sight-in
     * conditions apply, so each inner call takes the plain assignCoreValues branch and the
     * recursion ends after one level.
     */
    public static Solution CalculateBallistics(GunProfile gp, double range, Environment env)
    {

        // If the rifle has been zeroed at different sight in conditions,
        // solve the zero with those conditions first, then restore the current ones
        if (gp.sightinconditions && gp.zpress > 0) {
            // Temporarily replaces the caller's Environment pressure and temperature with the zero
            // conditions, so the zero solve runs in those conditions; the caller's object is
            // mutated until the restore below.
            double save_pres = env.pressure;
            double save_temp = env.temperature;
            env.pressure = gp.zpress;
            env.temperature = gp.ztemp;

            // Clearing these makes the nested call fail the zpress > 0 test and go straight to
            // solving at the zero range.
            gp.zpress = 0.0;
            gp.ztemp = 0.0;
            CalculateBallistics(gp, gp.GetZR(), env);

            // env still holds the zero conditions at this point, so the profile gets its original
            // zpress and ztemp back before env is restored.
            gp.zpress = env.pressure;
            gp.ztemp = env.temperature;

            env.pressure = save_pres;
            env.temperature = save_temp;

            // Passes false so the zFAR left by the zero solve survives the reassignment for the
            // requested range.
            assignCoreValues(gp, range, env, false);
        } else {

            // A requested range shorter than the zero range first solves at the zero range. The
            // reassignment after it then clears zFAR, unlike the sight-in branch.
            if (range < gp.GetZR()) {
                CalculateBallistics(gp, gp.GetZR(), env);
                assignCoreValues(gp, range, env, true);
            } else {
                assignCoreValues(gp, range, env);
            }
        }


        new Gson();


        if (Preferences.solver_level > 1)
        {
            ABCore.corem.abm_calc_ballistics();

        }

        // Hide data beyond 875 for the lower solver levels
        if (Preferences.solver_level <= 2)
        {
            if (ABCore.corem.maxr > 875)
            {
                ABCore.corem.elevation = 0.0;
                ABCore.corem.tof = 0.0;
                ABCore.corem.velocitym = 0.0;
                ABCore.corem.velocity = 0.0;
                ABCore.corem.vcor = 0.0;
                ABCore.corem.hcor = 0.0;
                ABCore.corem.reme = 0.0;
                ABCore.corem.adj = 0.0;
                ABCore.corem.sdrift = 0.0;

            }
        }

        // A time of flight below 0 or above 10 blanks the whole solution, including windage. drpin
        // is not cleared, so totalDrop still carries the core value.
        if(ABCore.corem.tof < 0 || ABCore.corem.tof > 10.0)
        {
            ABCore.corem.elevation=0;
            ABCore.corem.windage=0;
            ABCore.corem.tof=0;
            ABCore.corem.velocitym=0;
            ABCore.corem.velocity = 0;
            ABCore.corem.vcor=0;
            ABCore.corem.hcor=0;
            ABCore.corem.reme=0;
            ABCore.corem.adj=0;
            ABCore.corem.sdrift=0;
        }

        Solution result = new Solution();
        result.range = range;
        result.totalDrop = ABCore.corem.drpin;
        result.drop = ABCore.corem.elevation;
        result.drift = ABCore.corem.windage;
        result.elevation = result.drop / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.windage = result.drift / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.tof = ABCore.corem.tof;
        result.velocity = ABCore.corem.velocity;
        // Unlike the crossbow path, coriolis, aerodynamic jump and spin drift go through the same
        // range-based conversion as elevation and windage.
        result.coriolisDrop = ABCore.corem.vcor / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.coriolisDrift = ABCore.corem.hcor / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.energy = ABCore.corem.reme;
        result.aerodynamicJump = ABCore.corem.adj / (result.range * 1.047f / 100) / 3.4377501010894775;
        result.spinDrift = ABCore.corem.sdrift / (result.range * 1.047f / 100) / 3.4377501010894775;

        // Truing bounds
        ABCore.corem.ou = 1;
        // ou was reset to 0 in assignCoreValues and is raised to 1 only after the solution has
        // been copied out, just before the truing-bound calls.
        ABCore.corem.abm_get_mv_truing_bounds();
        ABCore.corem.abm_get_drag_truing_bounds();
        result.slbtr = ABCore.corem.slbtr;
        result.subtr = ABCore.corem.subtr;
        result.subbr = ABCore.corem.subbr;
        result.slbbr = ABCore.corem.slbbr;

        return result;
    }

    /**
     * errors must hold at least four values in the order wind, velocity, range, rifle.
     * targetDimensions is read only for types 2 (two values) and 3 (one value), so it may be null
     * for the other types.
     */
    public static double calculateWezBallistics(GunProfile gp, Environment env,
                                                double range, double[] errors, int targetType,
                                                double[] targetDimensions) {
        assignCoreValues(gp, range, env);

        // Types 1 to 7 pass through unchanged; any other value becomes -1.
        switch (targetType) {
            case 1:
                ABCore.wezcore.target_type = 1;
                break;
            case 2:
                ABCore.wezcore.target_type = 2;
                ABCore.wezcore.target_dim1 = targetDimensions[0];
                ABCore.wezcore.target_dim2 = targetDimensions[1];
                break;
            case 3:
                ABCore.wezcore.target_type = 3;
                ABCore.wezcore.cirRadius = targetDimensions[0];
                break;
            case 4:
                ABCore.wezcore.target_type = 4;
                break;
            case 5:
                ABCore.wezcore.target_type = 5;
                break;
            case 6:
                ABCore.wezcore.target_type = 6;
                break;
            case 7:
                ABCore.wezcore.target_type = 7;
                break;
            default:
                ABCore.wezcore.target_type = -1;
                break;
        }


        ABCore.wezcore.windErr = errors[0];
        ABCore.wezcore.mvErr = errors[1];
        ABCore.wezcore.rngErr = errors[2];
        ABCore.wezcore.rifleErr = errors[3];

        // An error of exactly zero is raised to 1e-6, so the core never receives a zero spread.
        if (ABCore.wezcore.windErr == 0.0d)
            ABCore.wezcore.windErr = 1e-6;
        if (ABCore.wezcore.mvErr == 0.0d)
            ABCore.wezcore.mvErr = 1e-6;
        if (ABCore.wezcore.rngErr == 0.0d)
            ABCore.wezcore.rngErr = 1e-6;
        if (ABCore.wezcore.rifleErr == 0.0d)
            ABCore.wezcore.rifleErr = 1e-6;

        return ABCore.wezcore.abm_compute_probability_hit(ABCore.corem);
    }

    public static Solution calculateWezBallistics(GunProfile gp, Environment env,
                                                  double range, double[] errors, int targetType,
                                                  double[] targetDimensions, Solution result) {
        double pHit = calculateWezBallistics(gp, env, range, errors,
                targetType, targetDimensions);

        // Runs after the probability call, so the simulation uses the core and WEZ state that call
        // has just set up.
        double[][] simulation = ABCore.wezcore.buildShotSimulation(1000);

        // When the caller passes a Solution, only these four fields are changed and its other
        // values are kept.
        if(result == null)
            result = new Solution();

        result.pHit = pHit;
        result.shotSimulation = simulation;
        result.verticalUncertaintyData = ABCore.wezcore.verticalUncertaintyData;
        result.horizontalUncertaintyData = ABCore.wezcore.horizontalUncertaintyData;

        return result;
    }


}
