/*
 * Fills the single shared solver object core from a gun profile and from live DeviceData readings,
 * then runs the bullet routine or the arrow routine depending on isGun(). calculate_ballistics
 * reads Global.curProfile and switches off the Coriolis inputs, aerodynamic jump and spin drift,
 * leaving its results in core's fields. calculate_ballistics_elite takes the profile and range as
 * arguments and runs the private setters for device values, muzzle velocity, drop scale factors
 * and custom drag. It then applies the secondary-effect settings and copies the outputs into a new
 * lastResult row. Inputs a call sets replace those of the previous call, and inputs it does not
 * set keep their earlier values.
 */
package com.telmerel.bdx.Ballistics;

import com.telmerel.bdx.ApplicationSettings.SecondaryEffects;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Model.RangeCardRow;
import com.telmerel.bdx.Profiles.GunProfile;

public class Ballistics
{
	/**
	 * Shared solver instance used by every method here; it must be assigned before the first call,
	 * or each call fails with a NullPointerException.
	 */
	public static abm_core core; // handler to abm_core
	/**
	 * Replaced by a new row on every calculate_ballistics_elite call and null until the first one;
	 * calculate_ballistics never touches it.
	 */
	public static RangeCardRow lastResult;	// Result of the last elite calculation

	/*
	 * This public static void for ballistics calculations.
	 */
	public static void calculate_ballistics(double maxr) {
		// Profile values below are read from Global.curProfile, so that must be set before this
		// call.
		core.maxr   = maxr;;
		core.proType= Global.curProfile.proType;
		core.bd     = Global.curProfile.bd;
		core.bw     = Global.curProfile.bw;
		core.bc     = Global.curProfile.bc;
		core.dc     = Global.curProfile.dc;
		core.mv     = Global.curProfile.mv;
		core.zr     = Global.curProfile.zr;
		core.shi    = Global.curProfile.shi;

		// Azimuth and latitude are zeroed, so this call has no Coriolis input.
		core.az     = 0.0;
		core.lat    = 0.0;
		// The inclination reading is used as slope only when connected_device_type is 1; any other
		// type gives a slope of 0.
		if(Global.connected_device_type == 1){
			core.lang = DeviceData.incl;
		}
		else
		{
			core.lang = 0.0;
		}
		core.temp   = DeviceData.temp;
		core.hum    = DeviceData.humidity;
		core.alt    = DeviceData.alt;
		core.ws     = DeviceData.ws;
		core.wd     = DeviceData.wd;

		// Zero height and offset are copied from the profile unchanged here, while the elite path
		// negates zh.
		core.zFAR   = 0.0;
		core.zh     = Global.curProfile.zh;
		core.zo     = Global.curProfile.zo;
		core.zHum   = 0.0;
		core.zPres  = 0.0;
		core.zTemp  = 0.0;
		core.ssfH   = Global.curProfile.ssfH;
		core.ssfV   = Global.curProfile.ssfV;

		// ou is set to 2 before the calculation and again after it, so core is left with ou equal
		// to 2 whatever the routine did; aerodynamic jump and spin drift are switched off.
		core.ou = 2;
		core.adj_on = 0;
		core.spin_on = 0;

		// Gun profiles go to abm_calc_ballistics and all others go to abm_get_arrow_drop; the
		// results stay in core for the caller to read.
		if (Global.curProfile.isGun())
			core.abm_calc_ballistics();
		else
			core.abm_get_arrow_drop();

		core.ou = 2;
	}

	public static void calculate_ballistics_elite(GunProfile curProfile, double range)
	{
		core.maxr   = range;
		// ou comes from the profile's scope_units here, instead of the fixed 2 used by
		// calculate_ballistics.
		core.ou 	= curProfile.scope_units;
		core.proType= curProfile.proType;
		core.bc     = curProfile.bc;
		core.dc     = curProfile.dc;
		core.bw     = curProfile.bw;
		core.bd     = curProfile.bd;
		core.bl     = curProfile.bl;
		core.zr     = curProfile.zr;
		core.shi    = curProfile.shi;
		// bt's magnitude and sign are split: 10 gives bt 10 and sd 1, -10 gives bt 10 and sd -1,
		// and 0 also gives sd -1.
		core.bt     = Math.abs(curProfile.bt);
		core.sd     = (curProfile.bt>0)?1:-1;
		// Stored negated, so a profile zh of 1.5 reaches the core as -1.5.
		core.zh     = -curProfile.zh;
		core.zo     = curProfile.zo;
		core.zFAR   = 0.0;
		core.zHum   = 0.0;
		core.zPres  = 0.0;
		core.zTemp  = 0.0;
		core.ssfV   = curProfile.ssfV;
		core.ssfH   = curProfile.ssfH;
		core.lang   = DeviceData.incl;						// Slope set by the device

		// Must run before the muzzle velocity step, because abm_interp_mv reads core.temp, which
		// is set here.
		setDeviceDataValues();

		setMvUseInterpolatedIfMvTtSet(curProfile);			// Muzzle velocity as interpolated (optional to edit) or used directly

		setDropScaleFactor(curProfile);

		setCustomDragIfSelected(curProfile);				// Custom drag (optional to be set)

		core.abm_set_time_step(0.0025f);

		// Each setting is read as an int and stored in core as is, so adj_on and spin_on take
		// whatever values SecondaryEffects returns.
		int aerodynamic_jump_secondary_effecr_enabled = SecondaryEffects.getInstance(Global.prefs).getAerodynamicJump();
		int spin_drift_secondary_effect_enabled = SecondaryEffects.getInstance(Global.prefs).getSpinDrift();
		int coriolis_effect_secondary_effect_enabled = SecondaryEffects.getInstance(Global.prefs).getCoriolisEffect();

		// adj is reset to 1.0 before the run; lastResult.aerodynamicJump later reads whatever
		// value core holds after the routine.
		core.adj = 1.0;
		//Set from the Secondary Effects option
		core.adj_on = aerodynamic_jump_secondary_effecr_enabled;
		core.spin_on = spin_drift_secondary_effect_enabled;

		// This must follow setDeviceDataValues, which has already loaded azimuth and latitude;
		// zeroing them here is what removes the Coriolis input when the setting is 0.
		if(coriolis_effect_secondary_effect_enabled == 0) {
			core.az = 0;
			core.lat  = 0;
		}

		if (curProfile.isGun())
			core.abm_calc_ballistics();
		else
			core.abm_get_arrow_drop();

		// A fresh row each time, so a reference kept to the previous lastResult keeps its old
		// values.
		lastResult = new RangeCardRow();
		lastResult.range = range;
		lastResult.elevation = core.elevation;
		lastResult.windage = core.windage;
		lastResult.tof = core.tof;
		lastResult.velocity = core.velocity;	// Remaining velocity
		lastResult.energy = core.reme;		// Remaining energy
		lastResult.coriolisDrop = core.vcor;	// Coriolis Drop
		lastResult.coriolisDrift = core.hcor;	// Coriolis Drift
		lastResult.aerodynamicJump = core.adj;	// Aerodynamic Jump
		lastResult.spinDrift = core.sdrift;		// Spin Drift
	}
	private static void setDeviceDataValues() {
		// Unlike calculate_ballistics, this path also sets core.pres from the device.
		core.az = DeviceData.azimuth;
        core.lat = DeviceData.latitude;
        core.ws     = DeviceData.ws;
        core.wd     = DeviceData.wd;
        core.temp   = DeviceData.temp;
        core.pres   = DeviceData.pressure;
        core.hum    = DeviceData.humidity;
        core.alt    = DeviceData.alt;
	}

	private static void setMvUseInterpolatedIfMvTtSet(GunProfile curProfile) {
		// The table result is clamped by abm_interp_mv, while the manual mv is passed to the core
		// unchanged.
		if(curProfile.hasMVTT())
			core.mv = abm_interp_mv(curProfile); // Set interpolated MV
		else
			core.mv  = curProfile.mv; 	// Set manual MV
	}

	private static void setDropScaleFactor(GunProfile curProfile) {
		// Copies exactly six entries each of dsf and vl, so the profile arrays and the core arrays
		// all need at least six elements.
		for (int i=0;i<6;i++){
			core.dsf[i] = curProfile.dsf[i];
			core.vl[i] = curProfile.vl[i];
		}
	}

	private static void setCustomDragIfSelected(GunProfile curProfile) {
		// Only when custom drag is selected: 32 rows are copied, column 0 as is and column 1
		// multiplied by the matching core.INV entry; otherwise core.DC keeps its previous
		// contents.
		if(curProfile.isCustomDrag()==true)
			for (int i=0;i<32;i++){
				core.DC[i][0] = curProfile.DC[i][0];
				core.DC[i][1] = curProfile.DC[i][1] * core.INV[i];
			}
	}

	/**
	 * Interpolates the muzzle velocity from the profile's temperature table,
	 * clamped to 200..5000.
	 */
	public static double abm_interp_mv(GunProfile curProfile) {
		double vm;
		vm = 0.0;
		int mv_temp_index = 0, count_of_non_zero_mv_temps = 0;

		try{
			vm = curProfile.mv;
			// Counts non-zero temperatures among the six columns of row 0; the search below scans
			// only the first count columns, so the non-zero entries are taken to sit at the start
			// of the row.
			for(int z=0; z<6; z++)
				if(curProfile.mv_temp[0][z] != 0.0) count_of_non_zero_mv_temps++;

			if(count_of_non_zero_mv_temps==0 || count_of_non_zero_mv_temps==1)
			{
				// With no point or only one point there is no slope, so the first table velocity
				// replaces the profile mv set above.
				vm = curProfile.mv_temp[1][0];
			}
			else
			{

				// Assumes temperatures run from highest to lowest. It picks the first point at or
				// below core.temp. If core.temp is below every point, the index is the count of used points.
				mv_temp_index = count_of_non_zero_mv_temps;
				for(int z=0; z<count_of_non_zero_mv_temps; z++)
				{
					if(core.temp >= curProfile.mv_temp[0][z])
					{
						mv_temp_index = z;
						break;
					}
				}

				// Index 0 means core.temp is above the first point, so the value is extrapolated
				// upward along the segment between points 0 and 1.
				if(mv_temp_index == 0)
				{
					double mvtcoef =(curProfile.mv_temp[1][0] - curProfile.mv_temp[1][1])/(curProfile.mv_temp[0][0] - curProfile.mv_temp[0][1]);
					vm = curProfile.mv_temp[1][0] + mvtcoef*(core.temp - curProfile.mv_temp[0][0]);
				}
				// Index k from 1 to count-1 interpolates on the segment between points k-1 and k,
				// anchored at point k. Example: temperatures 30 and 10 with velocities 850 and 830
				// give a slope of 1; core.temp 20 stops at index 1 and yields 830 + 1*(20-10) =
				// 840.
				if(mv_temp_index == 1)
				{
					double mvtcoef =(curProfile.mv_temp[1][0] - curProfile.mv_temp[1][1])/(curProfile.mv_temp[0][0] - curProfile.mv_temp[0][1]);
					vm = curProfile.mv_temp[1][1] + mvtcoef*(core.temp - curProfile.mv_temp[0][1]);
				}
				// The count != k guard stops these branches when k equals the count, a case
				// handled below.
				if(mv_temp_index == 2 && count_of_non_zero_mv_temps != 2)
				{
					double mvtcoef =(curProfile.mv_temp[1][1] - curProfile.mv_temp[1][2])/(curProfile.mv_temp[0][1] - curProfile.mv_temp[0][2]);
					vm = curProfile.mv_temp[1][2] + mvtcoef*(core.temp - curProfile.mv_temp[0][2]);
				}
				if(mv_temp_index == 3 && count_of_non_zero_mv_temps != 3)
				{
					double mvtcoef =(curProfile.mv_temp[1][2] - curProfile.mv_temp[1][3])/(curProfile.mv_temp[0][2] - curProfile.mv_temp[0][3]);
					vm = curProfile.mv_temp[1][3] + mvtcoef*(core.temp - curProfile.mv_temp[0][3]);
				}
				if(mv_temp_index == 4 && count_of_non_zero_mv_temps != 4)
				{
					double mvtcoef =(curProfile.mv_temp[1][3] - curProfile.mv_temp[1][4])/(curProfile.mv_temp[0][3] - curProfile.mv_temp[0][4]);
					vm = curProfile.mv_temp[1][4] + mvtcoef*(core.temp - curProfile.mv_temp[0][4]);
				}
				if(mv_temp_index == 5 && count_of_non_zero_mv_temps != 5)
				{
					double mvtcoef =(curProfile.mv_temp[1][4] - curProfile.mv_temp[1][5])/(curProfile.mv_temp[0][4] - curProfile.mv_temp[0][5]);
					vm = curProfile.mv_temp[1][5] + mvtcoef*(core.temp - curProfile.mv_temp[0][5]);
				}
				// Index equal to the count means core.temp is below every point, so the value is
				// extrapolated downward along the last segment; with the table above, core.temp 0
				// gives 830 - 1*(10-0) = 820.
				if(mv_temp_index == 2 && count_of_non_zero_mv_temps == 2)
				{
					double mvtcoef =(curProfile.mv_temp[1][0] - curProfile.mv_temp[1][1])/(curProfile.mv_temp[0][0] - curProfile.mv_temp[0][1]);
					vm = curProfile.mv_temp[1][1] - mvtcoef*(curProfile.mv_temp[0][1] - core.temp);
				}
				if(mv_temp_index == 3 && count_of_non_zero_mv_temps == 3)
				{
					double mvtcoef =(curProfile.mv_temp[1][1] - curProfile.mv_temp[1][2])/(curProfile.mv_temp[0][1] - curProfile.mv_temp[0][2]);
					vm = curProfile.mv_temp[1][2] - mvtcoef*(curProfile.mv_temp[0][2] - core.temp);
				}
				if(mv_temp_index == 4 && count_of_non_zero_mv_temps == 4)
				{
					double mvtcoef =(curProfile.mv_temp[1][2] - curProfile.mv_temp[1][3])/(curProfile.mv_temp[0][2] - curProfile.mv_temp[0][3]);
					vm = curProfile.mv_temp[1][3] - mvtcoef*(curProfile.mv_temp[0][3] - core.temp);
				}
				if(mv_temp_index == 5 && count_of_non_zero_mv_temps == 5)
				{
					double mvtcoef =(curProfile.mv_temp[1][3] - curProfile.mv_temp[1][4])/(curProfile.mv_temp[0][3] - curProfile.mv_temp[0][4]);
					vm = curProfile.mv_temp[1][4] - mvtcoef*(curProfile.mv_temp[0][4] - core.temp);
				}
				if(mv_temp_index == 6 && count_of_non_zero_mv_temps == 6)
				{
					double mvtcoef =(curProfile.mv_temp[1][4] - curProfile.mv_temp[1][5])/(curProfile.mv_temp[0][4] - curProfile.mv_temp[0][5]);
					vm = curProfile.mv_temp[1][5] - mvtcoef*(curProfile.mv_temp[0][5] - core.temp);
				}
			}
		}
		catch(Exception e)
		{
			// Reached for a null profile or too-short arrays, since double division by zero throws
			// nothing; this value skips the clamp below.
			return  (curProfile!=null)?curProfile.mv:200; //Set to default if error
		}
		// Clamps the table result, so an extrapolated 5200 becomes 5000 and 150 becomes 200.
		if(vm>5000.0) vm=5000.0;
		if(vm<200.0) vm=200.0;
		return vm;
	}
}
