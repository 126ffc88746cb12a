/*
 * Builds a range card, a list of ballistic solutions, one per range, for a gun profile under the
 * given environment. generate walks from settings.minRange to settings.maxRange in settings.step
 * increments, while generateCustom solves a list of ranges supplied by the caller, with optional
 * names; both replace rows, rangeNames and ranges. Each solution's pHit is computed only when the
 * solver level, confidence parameters and target type allow it, and is -1 otherwise. The solver
 * calls cast profile to GunProfile.
 */
package com.telradex.common.model;

import com.telradex.common.ABCore;
import com.telradex.common.Preferences;
import com.telradex.common.PreferencesManager;
import com.telradex.common.core.SolverService;
import com.telradex.common.units.FieldGrabber;

import java.util.ArrayList;
import java.util.List;

public class Rangecard {

    public Profile profile;
    public Environment env;

    public double[] confidence_parameters = null; //used for Phit calculations
    public double[] shape_dimensions = null;
    public int target_type = -1;

    /**
     * This is the same test that generate and generateCustom use to decide whether pHit is
     * computed.
     */
    public boolean isPhitEnabled (){
        return Preferences.solver_level >= 5 && confidence_parameters != null && target_type > -1;
    }

    /**
     * Unit choices are read from preferences once, when the card is constructed, so later
     * preference changes do not reach an existing card.
     */
    public int range_units = PreferencesManager.getInstance().getRangeUnits();
    public int mv_units = PreferencesManager.getInstance().getMVUnits();
    public int bw_units = PreferencesManager.getInstance().getBWUnits();
    public int temp_units = PreferencesManager.getInstance().getTempUnits();
    public int ws_units = PreferencesManager.getInstance().getWindSpeedUnits();
    public int bd_units = PreferencesManager.getInstance().getDimUnits();
    public int alt_units = PreferencesManager.getInstance().getAltUnits();
    public int scope_units = PreferencesManager.getInstance().getScopeUnits();
    public double ranges[];
    public double bw;
    public double bd;
    public double bc;
    public double alt;
    public int dc = 0;
    public double mv;
    public boolean isCrossbow = false;

    /**
     * rows, rangeNames and ranges are all replaced on each generate or generateCustom call.
     */
    public List<Solution> rows = new ArrayList<Solution>();
    public List<String> rangeNames = new ArrayList<String>();
    public RangecardSettings settings;

    /**
     * Leaves profile null, so setProfile must be called before generating.
     */
    public Rangecard(){
        env = new Environment();
        env.loadPreferences();
    }

    public Rangecard (GunProfile profile)
    {
        setProfile(profile);
        env = new Environment();
        env.loadPreferences();
    }

    /**
     * Uses the given environment as is, without loading preferences into it.
     */
    public Rangecard (GunProfile profile, Environment env)
    {
        setProfile(profile);
        this.env = env;
    }

    public Rangecard (GunProfile profile, Environment env, double[] confidence_parameters, int target_type, double[] shape_dimensions){
        setProfile(profile);
        this.env = env;
        this.confidence_parameters = confidence_parameters;
        this.target_type = target_type;
        this.shape_dimensions = shape_dimensions;
    }

    /**
     * settings must be set before this runs. The loop stops at maxRange or after maxSteps
     * solutions, whichever comes first.
     */
    public void generate(){
        rows = new ArrayList<Solution>();
        rangeNames = new ArrayList<String>();
        // Slot count example: the defaults of 100 to 1000 with step 100 give floor(900/100)+1 = 10
        // slots, and a max below the min clamps to 0.
        ranges = new double[Math.max(0, (int)Math.floor((settings.maxRange - settings.minRange) / settings.step) + 1)];

        // Initialize the ballistics core before solving each range
        ABCore.corem.abm_init_ballistics();

        double currentRange=settings.minRange;
        int z=0;
        while(currentRange<=settings.maxRange){
            if(z>=settings.maxSteps)
                break;
            Solution sol;
            double _range;
            if(!isCrossbow){
                // The range is passed through FieldGrabber.GetValue with 7 before solving, while
                // ranges keeps the value as entered.
                _range=FieldGrabber.GetValue(currentRange, 7);
                sol=SolverService.CalculateBallistics((GunProfile)profile ,_range, env);
            } else{
                _range=FieldGrabber.GetValue(currentRange, 7);
                sol=SolverService.CalculateCrossbow((GunProfile)profile ,_range, env);
            }
            // pHit holds the calculateWezBallistics result multiplied by 100, or -1 when the
            // condition fails.
            if (Preferences.solver_level >= 5 && confidence_parameters != null && target_type > -1){
                sol.pHit = SolverService.calculateWezBallistics((GunProfile)profile ,env, _range, confidence_parameters, target_type, shape_dimensions) * 100;
            } else{
                sol.pHit = -1;
            }
            rows.add(sol);
            ranges[z++]=currentRange;
            currentRange += settings.step;
        }
    }

    public void generateCustom(double customRangeList[]){
        generateCustom(customRangeList, null);
    }

    /**
     * Solves each listed range as given, without the FieldGrabber step, and only a GunProfile
     * yields rows. index advances for every range, so names stay paired with their range, and
     * rangeNames needs at least as many entries as customRangeList.
     */
    public void generateCustom(double customRangeList[],String[] rangeNames){
        rows = new ArrayList<Solution>();
        this.rangeNames = new ArrayList<String>();

        int index = 0;
        for (double range: customRangeList){

            if (profile instanceof GunProfile){
                Solution sol = SolverService.CalculateBallistics((GunProfile)profile, range, env);
                if (Preferences.solver_level >= 5 && confidence_parameters != null && target_type > -1){
                    sol.pHit = SolverService.calculateWezBallistics((GunProfile)profile ,env, range, confidence_parameters, target_type, shape_dimensions) * 100;
                } else{
                    sol.pHit = -1;
                }
                // The parameter shadows the field, so the names go into this.rangeNames.
                if (rangeNames != null){
                    this.rangeNames.add(rangeNames[index]);
                }
                rows.add(sol);
            }

            index++;
        }
        // ranges now refers to the caller's array, so later changes to that array show here.
        ranges = customRangeList;
    }

    /**
     * Copies bw, bd, bc, dc and mv only from a GunProfile; any other profile type leaves the
     * earlier values in place.
     */
    public void setProfile(Profile profile){
        this.profile = profile;
        if (profile instanceof GunProfile){
            bw = ((GunProfile)profile).bw;
            bd = ((GunProfile)profile).bd;
            bc = ((GunProfile)profile).bc;
            dc = ((GunProfile)profile).dc;
            mv = ((GunProfile)profile).mv;
        }
    }

}
