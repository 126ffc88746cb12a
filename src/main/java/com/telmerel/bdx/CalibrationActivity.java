/*
 * Lets the user true the current gun profile's muzzle velocity and drag scale factor from holds
 * observed at two ranges, then writes the results back to the profile. populateWidgets runs the
 * ballistic core to fill in the recommended range windows and prefilled inputs. The calculate
 * button clears the profile's drag values and computes a DSF at the current MV, then a trued MV,
 * then a second DSF at that trued MV, and finally restores the profile. The three set buttons copy
 * those results into Global.curProfile, save it and return to RangefinderActivity. All of this
 * state lives in static fields, and onResume disables every action button, so a drop entry enables
 * calculate and calculate in turn enables the set buttons.
 */
package com.telmerel.bdx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.Profiles.GunProfile;


/**
 * Widget references and results are static so the anonymous listeners, setMV, calcMV and calcDSF
 * all read and write the same values without passing them around.
 */
public class CalibrationActivity extends BdxActivity {
    
	public static SharedPreferences prefs;

	public static View activityRootView;
	
    /**
     * Used as the toast context inside the listeners; onDestroy clears it only while it still
     * points to this instance.
     */
    static Activity thisActivity;
    
	public static TextView tv_title;                 
	public static TextView tv_mv_rng;
	public static TextView tv_dsf_rng;
	public static TextView tv_cur_mv;
	public static TextView tv_rng_u;
	public static TextView tv_rng2_u;	
	public static TextView tv_hold;
	public static TextView tv_hold2;
	public static TextView tv_new_mv;
	public static TextView tv_new_dsf;
	public static TextView tv_new_dsf2;
	public static LinearLayout ll_dsf2;
	public static TextView tv_mv_u;
	public static EditText et_mv_rng;
	public static EditText et_mv_drop;
	public static EditText et_dsf_rng;
	public static EditText et_dsf_drop;
	public static ImageView iv_back;	
	public static TextView iv_calc;
	public static TextView tv_set_mv;
	public static TextView tv_set_dsf;
	public static TextView tv_set_dsf2;	
	
    /**
     * Raw user inputs in display units (yards or meters, MIL or MOA); calcMV and calcDSF convert
     * them before calling the core.
     */
    public static double user_mv_rng;
    public static double user_mv_drop;
    public static double user_dsf_rng;
    public static double user_dsf_drop;
    /**
     * Set from core.velocitym after each MV setup; mv_true_vel2 is what the second DSF button
     * stores into vl[0].
     */
    public static double mv_true_vel = 1.2;
    public static double mv_true_vel2 = 1.2;
    /**
     * Trued MV in the core's feet-per-second units, since display converts it with feet2meters; 0
     * means no MV result and is the value onResume resets to.
     */
    public static double calced_mv;
    /**
     * Output of the most recent calcDSF, copied into either the first or the second result pair by
     * the calculate handler.
     */
    public static double last_dsf = 1.0;
    public static double last_vel;
    /**
     * Pair computed at the profile's own MV; calced_dsf2/calced_vel2 are computed at the newly
     * trued MV.
     */
    public static double calced_dsf = 1.0;
    public static double calced_vel;
    public static double calced_dsf2 = 1.0;    
    public static double calced_vel2;  

	@Override
	protected int getActivityContentView() {
	    return R.layout.activity_calibration;
	}

	@Override
	protected int getActivityRootLayout() {
	    return R.id.calView;
	}

	@Override
	protected int getActivityNumber() {
	    return Global.RANGEFINDER_CALIBRATION_ACTIVITY;
	}

	@Override
	protected String getActivityTitle() {
	    return "Ballstic Calibration";
	}

	@Override
	protected void refreshDisplay() {
	    populateWidgets();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            
        
        thisActivity = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        activityRootView = findViewById(R.id.calView);
        
    	tv_title = (TextView)findViewById(R.id.tv_title);             
    	tv_mv_rng = (TextView)findViewById(R.id.tv_mv_rng);
    	tv_dsf_rng = (TextView)findViewById(R.id.tv_dsf_rng);
    	tv_cur_mv = (TextView)findViewById(R.id.tv_cur_mv);
    	tv_rng_u = (TextView)findViewById(R.id.tv_rng_u);
    	tv_hold = (TextView)findViewById(R.id.tv_hold);
    	tv_rng2_u = (TextView)findViewById(R.id.tv_rng2_u);
    	tv_hold2 = (TextView)findViewById(R.id.tv_hold2);
    	tv_new_mv = (TextView)findViewById(R.id.tv_new_mv);
    	tv_new_dsf = (TextView)findViewById(R.id.tv_new_dsf); 
    	tv_new_dsf2 = (TextView)findViewById(R.id.tv_new_dsf2);
    	ll_dsf2 = (LinearLayout)findViewById(R.id.ll_dsf2);
    	tv_mv_u = (TextView)findViewById(R.id.tv_mv_u);
    	et_mv_rng = (EditText)findViewById(R.id.et_mv_rng);
    	et_mv_drop = (EditText)findViewById(R.id.et_mv_drop);
    	et_dsf_rng = (EditText)findViewById(R.id.et_dsf_rng);
    	et_dsf_drop = (EditText)findViewById(R.id.et_dsf_drop);
    	iv_back = (ImageView)findViewById(R.id.iv_back);            
    	iv_calc = (TextView)findViewById(R.id.tv_calc);           
    	tv_set_mv = (TextView)findViewById(R.id.tv_set_mv);
    	tv_set_dsf = (TextView)findViewById(R.id.tv_set_dsf);
    	tv_set_dsf2 = (TextView)findViewById(R.id.tv_set_dsf2);
        
        // Any key in a drop field enables calculate; returning false lets the EditText still
        // process the key, so typing works normally.
        et_mv_drop.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
    			
	        	CalibrationActivity.iv_calc.setBackgroundResource(R.drawable.round_corners_blue);
				CalibrationActivity.iv_calc.setEnabled(true);
				return false;
			}
        });
        et_dsf_drop.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
    			
	        	CalibrationActivity.iv_calc.setBackgroundResource(R.drawable.round_corners_blue);
				CalibrationActivity.iv_calc.setEnabled(true);
				return false;
			}
        });
		// The keyboard action moves through the four inputs in order and closes on the last DSF
		// drop field.
		et_mv_rng.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_mv_drop.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_dsf_rng.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		et_dsf_drop.setImeOptions(EditorInfo.IME_ACTION_DONE);
        
        tv_set_mv.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                
                setMV();
            }        
        });
        
        tv_set_dsf.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                
            	// The first DSF result shows the "- - - -" placeholder when its inputs failed to
            	// parse, so a dash means there is nothing to save.
            	if(tv_new_dsf.getText().toString().contains("-")) {
                    Utilities.showExternalToast(thisActivity, "You have not entered in a second range...");
            		
            		return;
            	}
            	// Resets the first six dsf/vl slots to 1.0 and 0.0, then writes one calibrated
            	// point in slot 1, so entries from an earlier calibration cannot survive.
            	for(int i=0; i<6; i++) {
            		
            		Global.curProfile.dsf[i] = 1.0;
            		Global.curProfile.vl[i] = 0.0;
            	}
            	Global.curProfile.dsf[0] = 1.0;
            	Global.curProfile.dsf[1] = calced_dsf;
            	Global.curProfile.dsf[2] = 1.0;
            	Global.curProfile.vl[0] = 1.200;
            	Global.curProfile.vl[1] = calced_vel;
            	Global.curProfile.vl[2] = 0.0;
           	 	// The profile is saved before finish() so RangefinderActivity, started next, sees
           	 	// the new values; profileJustSaved flags that save for other screens.
           	 	Global.saveValidProfile(Global.curProfile);
    	 
                Utilities.showExternalToast(thisActivity, "DSF set to calibrated value...");
            	
    			Global.profileJustSaved = true;
    			
                finish();
                
                Intent r = new Intent();
                 
                r.setClass(CalibrationActivity.this, RangefinderActivity.class);
                 
                startActivity(r);                        
            }        
        });

        tv_set_dsf2.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                
            	if(tv_new_dsf.getText().toString().contains("-")) {
                    Utilities.showExternalToast(thisActivity, "You have not entered in a second range...");
            		
            		return;
            	}
            	// With no MV-temp table the trued MV is stored along with the dsf values below.
            	// With a table it only shows a toast, and the dsf values below are saved either
            	// way.
            	boolean noMvTable = (Global.curProfile.mv_temp[0][0] == 0) && (Global.curProfile.mv_temp[1][0] == 0);
            	// With a table the trued MV is not written, but the dsf slots below still are.
            	if(noMvTable) {
            		Global.curProfile.mv = calced_mv;
            	} else {
            		Utilities.showExternalToast(thisActivity, "You have created an MV-Temp Table.  Please manually input the calculated MV into the table with the current temperature.");
            	}
            	for(int i=0; i<6; i++) {
            		
            		Global.curProfile.dsf[i] = 1.0;
            		Global.curProfile.vl[i] = 0.0;
            	}
            	Global.curProfile.dsf[0] = 1.0;
            	Global.curProfile.dsf[1] = calced_dsf2;
            	Global.curProfile.dsf[2] = 1.0;
            	// Unlike the first DSF button, slot 0 gets the velocity recorded after the trued
            	// MV was set up, not the fixed 1.200.
            	Global.curProfile.vl[0] = mv_true_vel2;
            	Global.curProfile.vl[1] = calced_vel2;
            	Global.curProfile.vl[2] = 0.0;
            	
                Global.saveValidProfile(Global.curProfile);
                // Sync only runs when the MV itself changed; with a table only the drag values
                // were saved.
                if(noMvTable) {
                    Global.curProfile.sync();
                    Global.shouldSync = true;
                }

                Utilities.showExternalToast(thisActivity, "DSF set to calibrated value...");
    			
    			Global.profileJustSaved = true;
    			
                finish();
                    
                Intent r = new Intent();

                r.setClass(CalibrationActivity.this, RangefinderActivity.class);
                
                startActivity(r);         
            }        
        });
        
        // Runs all three truing passes against a temporarily modified profile and restores it at
        // the end, so pressing calculate alone never changes the saved profile.
        iv_calc.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	
				String str_u;

            	// Unit label for the MV shown in brackets after each DSF result.
            	if(Preferences.application_mv_units == 2) {
            		           	
					str_u = "(M/S)";
            	} else {
                    
					str_u = "(FPS)";
            	}
                // Set MV is enabled even when the MV inputs later fail to parse; in that case
                // calced_mv falls back to the core's MV.
                tv_set_mv.setBackgroundResource(R.drawable.round_corners_blue);
				tv_set_mv.setEnabled(true);
            	
				// Keep the profile's drag scale factors and clear them so truing runs on the base curve
            	double[] hold_dsfs = new double[GunProfile.DSFS];
            	double[] hold_vout = new double[GunProfile.DSFS];
    			// Every original dsf/vl value is copied before being neutralized; the loop near
    			// the end of this handler puts them back.
    			for(int i=0; i<GunProfile.DSFS;i++) {
    				
    				hold_dsfs[i] = Global.curProfile.dsf[i];
    				hold_vout[i] = Global.curProfile.vl[i];
    				
    				Global.curProfile.dsf[i] = 1.0;
    				Global.curProfile.vl[i] = 0.0;
    			}
    			double hold_mv = Global.curProfile.mv;

    			// Solves to 1000 in the core's yard units, then asks the core for the truing
    			// windows read below (subbr, slbtr, subtr).
    			Ballistics.calculate_ballistics_elite(Global.curProfile, 1000.0);
    			Ballistics.core.abm_get_mv_truing_bounds();
    			Ballistics.core.abm_get_drag_truing_bounds();

		  		Ballistics.core.mv = Global.curProfile.mv;
		  		// An MV-temperature table counts as empty only when both first entries are 0;
		  		// otherwise the MV is interpolated from the table.
		  		if((Global.curProfile.mv_temp[0][0] == 0)&&(Global.curProfile.mv_temp[1][0] == 0)) {
        	     	   
		  			Ballistics.core.mv = Global.curProfile.mv; 	
		  		} else {
        	     	   
		  			Ballistics.core.mv = Ballistics.abm_interp_mv(Global.curProfile);
	  		  	} 
	  		  	
    			mv_true_vel = Ballistics.core.velocitym;
				
				try {

    				// An empty field or the "- - - -" placeholder set by populateWidgets throws
    				// NumberFormatException, which leaves the first DSF result as dashes.
    				user_dsf_rng = Double.parseDouble(et_dsf_rng.getText().toString());
    				user_dsf_drop = Double.parseDouble(et_dsf_drop.getText().toString());

	    			Ballistics.calculate_ballistics_elite(Global.curProfile, 1000.0);
	    			Ballistics.core.abm_get_drag_truing_bounds();
	    			
	    			// The core's bounds are in yards, so a metric range is converted before the
	    			// comparison; being below the bound only warns, and the DSF is still
	    			// calculated.
	    			double chk_dsf_rng = (Preferences.application_range_units == 2) ? Convert.meters2yards(user_dsf_rng) : user_dsf_rng;
	    			if(chk_dsf_rng < Ballistics.core.subbr) {
	    				Utilities.showExternalToast(thisActivity, "Range 1 is outside of the recommended range.");
	    			}
	    			calcDSF();
	    			
	    			calced_dsf = last_dsf;
	    			calced_vel = last_vel;
	    			// Example: dsf 0.987, velocity 1.234, MV 2650 in FPS mode gives "0.987 @
	    			// 1.234" and then "(2650(FPS))" on a second line.
	    			tv_new_dsf.setText(String.format("%1.3f @ %1.3f\n(%1.0f%s)",calced_dsf, calced_vel, (Preferences.application_mv_units == 2) ? Convert.feet2meters(Ballistics.core.mv) : Ballistics.core.mv, str_u));
	    			
				} catch(NumberFormatException e) {
					tv_new_dsf.setText("- - - -");
				}

    			// A fresh solve and fresh bounds before MV truing, so it starts from the profile
    			// rather than from what the DSF pass left in the core.
    			Ballistics.calculate_ballistics_elite(Global.curProfile, 1000.0);

    			Ballistics.core.abm_get_mv_truing_bounds();
    			Ballistics.core.abm_get_drag_truing_bounds();

    			try{
	
    				user_mv_rng = Double.parseDouble(et_mv_rng.getText().toString());
    				user_mv_drop = Double.parseDouble(et_mv_drop.getText().toString());

		  			// MOA holds are normalized to mils here; calcMV then converts to MOA again
		  			// when scope units are 2.
		  			if(Preferences.isApplicationScopeUnitsMoa()) {
						
		  				user_mv_drop = Convert.moas2mils(user_mv_drop);
		  			}

					// The MV range is checked against both ends of the window, whereas the DSF
					// range only has a lower bound.
					double chk_rng = (Preferences.application_range_units == 2) ? Convert.meters2yards(user_mv_rng) : user_mv_rng;
					if((chk_rng < Ballistics.core.slbtr) 
							|| chk_rng > Ballistics.core.subtr) {
						
						Utilities.showExternalToast(thisActivity, "Range 1 is outside of the recommended range.");
					}
					
	                calcMV();

	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", "OUTPUT OF MV CALC FROM CORE:");
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", "RNG         " + Ballistics.core.maxr);
	                Log.d("core-mvcalc", "WS:         " + Ballistics.core.ws);
	                Log.d("core-mvcalc", "WD:         " + Ballistics.core.wd);
	                Log.d("core-mvcalc", "TEMP:       " + Ballistics.core.temp);
	                Log.d("core-mvcalc", "PRESS:      " + Ballistics.core.pres);
	                Log.d("core-mvcalc", "HUM:        " + Ballistics.core.hum);
	                Log.d("core-mvcalc", "AZ:         " + Ballistics.core.az);
	                Log.d("core-mvcalc", "INC:        " + Ballistics.core.lang);
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", "BD:         " + Ballistics.core.bd);
	                Log.d("core-mvcalc", "BW:         " + Ballistics.core.bw);
	                Log.d("core-mvcalc", "BL:         " + Ballistics.core.bl);
	                Log.d("core-mvcalc", "BC:         " + Ballistics.core.bc);
	                Log.d("core-mvcalc", "current_mv: " + Global.curProfile.mv);
	                Log.d("core-mvcalc", "ZR:         " + Ballistics.core.zr);
	                Log.d("core-mvcalc", "SHI:        " + Ballistics.core.shi);
	                Log.d("core-mvcalc", "ZH:         " + Ballistics.core.zh);
	                Log.d("core-mvcalc", "ZO:         " + Ballistics.core.zo);
	                Log.d("core-mvcalc", "BT:         " + Ballistics.core.bt);
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", "calced_mv:  " + Ballistics.core.mv);
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", " ");
	                Log.d("core-mvcalc", " ");
                } catch(NumberFormatException e) {
        			// On bad input the displayed "new" MV is just the core's current MV.
        			calced_mv = Ballistics.core.mv;
                }
    	             // Units 1 shows the core's FPS value directly; any other setting converts to
    	             // meters per second.
    	             if(Preferences.application_mv_units == 1) {
    	  			   
    	  			   tv_new_mv.setText(String.format("%4.0f", calced_mv));
    	  		   } else {
    	  			   
    	  			   tv_new_mv.setText(String.format("%4.0f", Convert.feet2meters(calced_mv)));
    	  		   }
    	             
    	         // A zero result means MV truing produced nothing, so the core MV is reset to the
    	         // profile or table value and the second DSF row stays hidden.
    	         if(calced_mv == 0) {
		  			  	           
		  			Ballistics.core.mv = Global.curProfile.mv;
		  			  	           
		  			if((Global.curProfile.mv_temp[0][0] == 0) && (Global.curProfile.mv_temp[1][0] == 0)) {
		  				  	     	   
		  				Ballistics.core.mv = Global.curProfile.mv; 	
		  			} else {
		  				  	     	   
		  				Ballistics.core.mv = Ballistics.abm_interp_mv(Global.curProfile);
		  			}
		  			
		  			ll_dsf2.setVisibility(View.GONE);
		  			
    	         } else {
    	            // The trued MV is put into the profile only so the second DSF pass uses it;
    	            // hold_mv is written back after that pass.
    	            Global.curProfile.mv = calced_mv;
 	
    	            // The second DSF row is worth showing only when truing actually changed the
    	            // MV.
    	            if(calced_mv != hold_mv) {
    	            	
    	            	ll_dsf2.setVisibility(View.VISIBLE);
    	            	
    	            } else {
			  			
    	            	ll_dsf2.setVisibility(View.GONE);
    	            }
    	         }
    			mv_true_vel2 = Ballistics.core.velocitym;
						
    			// Second DSF pass uses the newly calculated muzzle velocity
    			try {
					
    				user_dsf_rng = Double.parseDouble(et_dsf_rng.getText().toString());
    				user_dsf_drop = Double.parseDouble(et_dsf_drop.getText().toString());
    				
            		// Re-solving with the trued MV in the profile gives new drag bounds for the
            		// second calcDSF.
            		Ballistics.calculate_ballistics_elite(Global.curProfile, 1000.0);    		
            		Ballistics.core.abm_get_drag_truing_bounds();
    				
	    			calcDSF();
	    			
	    			calced_dsf2 = last_dsf;
	    			calced_vel2 = last_vel;
	    			tv_new_dsf2.setText(String.format("%1.3f @ %1.3f\n(%1.0f%s)",calced_dsf2, calced_vel2, (Preferences.application_mv_units == 2) ? Convert.feet2meters(Ballistics.core.mv) : Ballistics.core.mv, str_u));
		    			
				} catch(NumberFormatException e) {
					tv_new_dsf2.setText("- - - -");
				}

				// Restore the profile's original values
				Global.curProfile.mv = hold_mv;

    			for(int i=0; i<GunProfile.DSFS;i++) {
    				
    				Global.curProfile.dsf[i] = hold_dsfs[i];
    				Global.curProfile.vl[i] = hold_vout[i];
    			}
				// Both DSF set buttons depend only on the first DSF result, because the two passes
				// parse the same inputs and fail together.
				if(tv_new_dsf.getText().toString().contains("-")) {
	            	
	                tv_set_dsf.setBackgroundResource(R.drawable.round_corners_nobel);
					tv_set_dsf.setEnabled(false);
	                tv_set_dsf2.setBackgroundResource(R.drawable.round_corners_nobel);
					tv_set_dsf2.setEnabled(false);
					
				} else {
					
	                tv_set_dsf.setBackgroundResource(R.drawable.round_corners_blue);
					tv_set_dsf.setEnabled(true);
		            tv_set_dsf2.setBackgroundResource(R.drawable.round_corners_blue);
					tv_set_dsf2.setEnabled(true);					
				}
            }        
        });        

    }

    /**
     * Writes calced_mv only when there is no MV-temperature table; with a table it just shows a
     * toast and the activity stays open so the user can edit the table.
     */
    public void setMV () {

      if((Global.curProfile.mv_temp[0][0] == 0) && (Global.curProfile.mv_temp[1][0] == 0)) {
    	  
          Global.curProfile.mv = calced_mv;
          Global.saveValidProfile(Global.curProfile);
		
          Utilities.showExternalToast(thisActivity, "Muzzle velocity set to calibrated value...");
          // The profile sync and the shouldSync flag follow the save, matching the second DSF
          // button's path when it changes the MV.
          Global.curProfile.sync();
          Global.shouldSync = true;
          finish();
		
          Intent r = new Intent();
		
          r.setClass(CalibrationActivity.this, RangefinderActivity.class);
		
          startActivity(r);         
        } else {
            		
        	Utilities.showExternalToast(thisActivity, "You have created an MV-Temp Table.  Please manually input the calculated MV into the table with the current temperature.");
        }
    }
    

    @Override
    public void onStart()
    {
        super.onStart();          
    }

    @Override
    public void onStop()
    {
        super.onStop();             
    }

    @Override
    public void onResume() {
    	
    	// Every action button is disabled and the stored results cleared on each resume, so a set
    	// button cannot save a result from an earlier visit before calculate runs again.
    	Global.ActivityNumber = Global.RANGEFINDER_CALIBRATION_ACTIVITY;
    	
		iv_calc.setBackgroundResource(R.drawable.round_corners_nobel);
		iv_calc.setEnabled(false);
		tv_set_mv.setBackgroundResource(R.drawable.round_corners_nobel);
		tv_set_mv.setEnabled(false);
		tv_set_dsf.setBackgroundResource(R.drawable.round_corners_nobel);
		tv_set_dsf.setEnabled(false);
		tv_set_dsf2.setBackgroundResource(R.drawable.round_corners_nobel);
		tv_set_dsf2.setEnabled(false);
		ll_dsf2.setVisibility(View.GONE);
		
		calced_dsf = 0;
		calced_mv = 0;
		calced_vel = 0;

		// Refills the ranges and prefilled inputs from the current profile and preferences each
		// time the screen returns.
		populateWidgets();
	    
    	super.onResume();
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    }

    @Override
    public void onDestroy()
    {    
    	super.onDestroy();
    	// If a newer instance has already replaced thisActivity, its static references are left
    	// alone and only this instance's own are cleared.
    	if(thisActivity == this) {
    		thisActivity = null;
    		activityRootView = null;
    		tv_title = null;
    		tv_mv_rng = null;
    		tv_dsf_rng = null;
    		tv_cur_mv = null;
    		tv_rng_u = null;
    		tv_rng2_u = null;
    		tv_hold = null;
    		tv_hold2 = null;
    		tv_new_mv = null;
    		tv_new_dsf = null;
    		tv_new_dsf2 = null;
    		ll_dsf2 = null;
    		tv_mv_u = null;
    		et_mv_rng = null;
    		et_mv_drop = null;
    		et_dsf_rng = null;
    		et_dsf_drop = null;
    		iv_back = null;
    		iv_calc = null;
    		tv_set_mv = null;
    		tv_set_dsf = null;
    		tv_set_dsf2 = null;
    	}
    }

    /**
     * Converts the range to yards and, when scope units are 2, the hold from mils to MOA before
     * asking the core for a trued MV, which becomes calced_mv.
     */
    public void calcMV () {
    	
  	   	double test_rng = user_mv_rng;
  	   	double test_hold = user_mv_drop;

  	   	if(Preferences.application_range_units == 2) {
  	   		 
  	   		test_rng = Convert.meters2yards(test_rng); 
  	   	}
  	   	if(Preferences.getScopeUnits() == 2) {
  	   		 
  	   		test_hold = Convert.mils2moas(test_hold); 
  	   	}	
		calced_mv = Ballistics.core.abm_get_trued_mv(test_rng, test_hold);    	
    }
    
    /**
     * Converts only the range to yards and passes the drop as entered; the core's results are read
     * back from true_dsf and true_vel.
     */
    private void calcDSF () {
 	
  	   	double test_rng = user_dsf_rng;

  	   	if(Preferences.application_range_units == 2) {
  	   		 
  	   		test_rng = Convert.meters2yards(test_rng); 
  	   	}
  	   	 
  	   	Ballistics.core.abm_get_trued_dsf(test_rng, user_dsf_drop);
    	
    	last_dsf = Ballistics.core.true_dsf;
    	last_vel = Ballistics.core.true_vel;
    }
    
	@SuppressLint("DefaultLocale")
	private void populateWidgets() {
		
		// A full solve plus MV bounds supplies slbtr, subtr and slbbr for the labels and defaults
		// below.
		Ballistics.calculate_ballistics_elite(Global.curProfile, 1000.0);
  		Ballistics.core.abm_get_mv_truing_bounds();				
		
		String str_u;

		if(Preferences.application_range_units == 1) {
			
		   str_u = "Y";
			
		   tv_mv_rng.setText(String.format("%4.0f - %4.0f " + str_u, Ballistics.core.slbtr, Ballistics.core.subtr)); 
		       
		   // A positive rangefinder reading, stored in yards, prefills the MV range; otherwise the
		   // window midpoint is used, e.g. bounds 300 and 700 give 500.
		   if(DeviceData.range > 0) {
			   
			   et_mv_rng.setText(String.format("%4.0f", DeviceData.range));
		   } else {
			   
			   et_mv_rng.setText(String.format("%4.0f", (Ballistics.core.slbtr + Ballistics.core.subtr)/2));
		   }
		   // The DSF range must exceed slbbr and is prefilled just past it, e.g. 800 gives "> 800"
		   // and " 801"; the padding from %4.0f still parses because parseDouble trims whitespace.
		   tv_dsf_rng.setText(String.format("> %4.0f", Ballistics.core.slbbr));
		   et_dsf_rng.setText(String.format("%4.0f",   Ballistics.core.slbbr + 1));
		   
		   tv_rng_u.setText(str_u);
		   tv_rng2_u.setText(str_u);		   
		   
		} else {
		   
		   str_u = "M";
			
		   tv_mv_rng.setText(String.format("%4.0f - %4.0f " + str_u, Convert.yards2meters(Ballistics.core.slbtr), Convert.yards2meters(Ballistics.core.subtr))); 
	       
		   if(DeviceData.range > 0) {
			   
			   et_mv_rng.setText(String.format("%4.0f", Convert.yards2meters(DeviceData.range)));
		   } else {
			   
			   et_mv_rng.setText(String.format("%4.0f", (Convert.yards2meters(Ballistics.core.slbtr) + Convert.yards2meters(Ballistics.core.subtr))/2));
		   }
		   tv_dsf_rng.setText(String.format("> %4.0f", Convert.yards2meters(Ballistics.core.slbbr)));
		   et_dsf_rng.setText(String.format("%4.0f", Convert.yards2meters(Ballistics.core.slbbr) + 1));
		   
		   tv_rng_u.setText(str_u);
		   tv_rng2_u.setText(str_u);		   
		}
		
		// Scope units 1 labels both holds MIL; any other value labels them MOA.
		if(Preferences.getScopeUnits() == 1) {

			tv_hold.setText("MIL");
			tv_hold2.setText("MIL");

		} else {
			
			tv_hold.setText("MOA");
			tv_hold2.setText("MOA");
		}

  	     	if(Preferences.application_gun_parameters == 2) {
 	   		   
  	     		tv_cur_mv.setText(String.format("CURRENT\n%4.0f", Ballistics.core.mv));
  	     	} else {
 	   		  
  	     		tv_cur_mv.setText(String.format("CURRENT\n%4.0f", Convert.feet2meters(Ballistics.core.mv)));
  	     	}

 	    if(Preferences.application_mv_units == 2) {
		   	   
		   str_u = "(M/S)";
 	    } else {
             
		   str_u = "(FPS)";
 	    }
        tv_mv_u.setText(str_u);
        
        // The placeholder makes a calculate without real drops fail parsing, and calculate stays
        // disabled until a key is typed in a drop field.
        et_mv_drop.setText("- - - -");
        et_dsf_drop.setText("- - - -");	    
	}
}
