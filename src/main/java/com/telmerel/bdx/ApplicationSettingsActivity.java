/*
 * Screen for app-wide unit choices and for clearing the list of remembered BDX devices. Each unit
 * label cycles through numeric codes in Preferences when tapped, and refreshDisplay turns those
 * codes back into text. The clear action runs through a confirmation dialog that is posted to
 * Utilities.UIHandler and uses the static thisActivity. onPause saves the settings and, while the
 * rangefinder is connected, sends its settings to the device. onStart and onStop keep the shared
 * Global.running_activities count.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.Locale;

public class ApplicationSettingsActivity extends AppCompatActivity {

	/**
	 * Static handle to the latest instance. The help dialog and the posted clear-list dialog use
	 * it as their context, and the dialog is skipped while it is null.
	 */
	public static Activity thisActivity;
    public TextView tv_application_range_units;
    public TextView tv_application_wind_speed_units;
    public TextView tv_application_mv_units;
    public TextView tv_application_bd_units;
    public TextView tv_application_bw_units;
    public TextView tv_application_temp_units;
    public TextView tv_application_alt_units;
    public TextView tv_application_scope_units;
    public TextView tv_reset_devices;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Must be set before any listener below can fire, because both dialogs read it.
        thisActivity = this;
      
        
        // Each label doubles as the tap target for its own setting.
        tv_application_range_units = (TextView) findViewById(R.id.tv_pref_101);
        tv_application_wind_speed_units = (TextView) findViewById(R.id.tv_pref_102);
        tv_application_mv_units = (TextView) findViewById(R.id.tv_pref_103);
        tv_application_bd_units = (TextView) findViewById(R.id.tv_pref_104);
        tv_application_bw_units = (TextView) findViewById(R.id.tv_pref_105);
        tv_application_temp_units = (TextView) findViewById(R.id.tv_pref_106);
        tv_application_alt_units = (TextView) findViewById(R.id.tv_pref_107);
        tv_application_scope_units = (TextView) findViewById(R.id.tv_pref_108);
        tv_reset_devices = (TextView) findViewById(R.id.tv_pref_109);
        
 		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
		Utilities.applyCustomFont((ViewGroup)findViewById(R.id.settingsView), myTypeface);  
		
		tv_application_range_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		// Codes cycle 1 then 2 then back to 1. Because the check is "greater than 2", a
        		// stored 0 would step to 1 on the first tap.
        		Preferences.application_range_units++;
        		if (Preferences.application_range_units > 2) Preferences.application_range_units = 1;   
        		// Only the range unit is also copied into DeviceData, so the rangefinder value
        		// always follows the app setting after a tap.
        		DeviceData.rangefinder_range_units = Preferences.application_range_units;
        		refreshDisplay();
	        }
	    });	
		
		tv_application_wind_speed_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_wind_speed_units++;
        		// Wind speed has three codes, so it cycles 1, 2, 3, then back to 1, matching the
        		// mph, m/s and kph labels in refreshDisplay.
        		if (Preferences.application_wind_speed_units > 3) Preferences.application_wind_speed_units = 1;   
        		// Every tap redraws all labels, so the displayed text always matches the new code.
        		refreshDisplay();
	        }
	    });		
		
		tv_application_mv_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_mv_units++;
        		if (Preferences.application_mv_units > 2) Preferences.application_mv_units = 1;   
        		refreshDisplay();
	        }
	    });	
		
		tv_application_bd_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_bd_units++;
        		if (Preferences.application_bd_units > 2) Preferences.application_bd_units = 1;   
        		refreshDisplay();
	        }
	    });		
		
		tv_application_bw_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_bw_units++;
        		if (Preferences.application_bw_units > 2) Preferences.application_bw_units = 1;  
        		refreshDisplay();
	        }
	    });		
		
		tv_application_temp_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_temp_units++;
        		if (Preferences.application_temp_units > 2) Preferences.application_temp_units = 1;   
        		refreshDisplay();
	        }
	    });		
		
		tv_application_alt_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_alt_units++;
        		if (Preferences.application_alt_units > 2) Preferences.application_alt_units = 1;   
        		refreshDisplay();
	        }
	    });

		tv_application_scope_units.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		Preferences.application_scope_units++;
        		// For example, code 2 steps to 3, fails the check and wraps to 1, so the label
        		// changes from "MOA" to "MILS".
        		if (Preferences.application_scope_units > 2) Preferences.application_scope_units = 1;   
        		refreshDisplay();
	        }
	    });
		
		tv_reset_devices.setOnClickListener(new View.OnClickListener() 
	    {
	        @Override
			public void onClick(View v) 
	        {
        		// Nothing is cleared here; the dialog decides.
        		ask_user_to_clear_devices_list();
	        }
	    });		
		
	    ImageView iv_back = (ImageView) findViewById(R.id.iv_logo);
	    iv_back.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) 
	            {
	            	finish();
	            }
	        });
	    
		findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
	            {            	
					Utilities.showHelpDialog(thisActivity, "Application Settings", "Configure your application settings from this view.  To change values, click on the white-colored value. Settings changed here will be applied to the entire application and will be synchronized to your BDX devices.");
	            } 		
	    });	    
	    
    }  
    
	public void ask_user_to_clear_devices_list()
	{	
		// The dialog is posted to the UI handler and built only if thisActivity is still set when
		// the post runs.
		Utilities.UIHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
			    if (thisActivity != null) 
			    {
		            AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
		            alert.setTitle("Clear saved devices list?");
		            alert.setMessage("This application saves a list of previously paired BDX devices.  Do you wish to clear this list?");
		            alert.setPositiveButton("Clear List", new DialogInterface.OnClickListener() { 
		            	   public void onClick(DialogInterface dialog, int id) {   
		            	      
								// The loop resets every slot up to Global.MAX_DEVICES. On each
								// pass it also nulls the current rangefinder and sight names and
								// addresses and writes them to Global.prefs.
								for (int i=0; i<Global.MAX_DEVICES; i++)
								{
									Global.BDX_RANGEFINDER_NAME = null;
									Global.rangefinderAddress = null;
									
									Global.BDX_SIGHT_NAME = null;
									Global.sightAddress = null;
									
									SharedPreferences.Editor editor = Global.prefs.edit();
									
									// With a null argument, "%s" formats as the text "null", so
									// that string is what gets stored under these keys.
									editor.putString("BDX_RANGEFINDER_NAME", String.format("%s", Global.BDX_RANGEFINDER_NAME));
									editor.putString("rangefinderAddress", String.format("%s", Global.rangefinderAddress));
									
									editor.putString("BDX_SIGHT_NAME", String.format("%s", Global.BDX_SIGHT_NAME));
									editor.putString("sightAddress", String.format("%s", Global.sightAddress));
									editor.apply();
								    
									// After this, each saved slot holds ".".
									Preferences.saved_rangefinder_devices[i] = ".";
							    	Preferences.saved_sight_devices[i] = ".";
								}	
								   				    
							    // The arrays are saved once, after every slot has been reset.
							    Preferences.saveSettings();
								Utilities.showExternalToast(ApplicationSettingsActivity.thisActivity, "Cleared...");

		            	   }
		            	}); 
		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
		            	   public void onClick(DialogInterface dialog, int id) {   	
		            	      dialog.cancel();
		            	   }
		            	}); 		            

		            AlertDialog alertDialog = alert.create();
		            alertDialog.show();		            
			    }								
			}});			
	}	
	
	public void refreshDisplay() 
    { 
		// Codes outside the handled cases, including 0, show "Error" instead of throwing.
		switch (Preferences.application_range_units) {
			case 1: 		tv_application_range_units.setText("Yards"); break;
			case 2: 		tv_application_range_units.setText("Meters"); break;
			default: 		tv_application_range_units.setText("Error"); break;
		}
		
		switch (Preferences.application_wind_speed_units) {
			case 1: 		tv_application_wind_speed_units.setText("mph"); 		break;
			case 2: 		tv_application_wind_speed_units.setText("m/s"); 		break;
			case 3: 		tv_application_wind_speed_units.setText("kph"); 		break;			
			default: 		tv_application_wind_speed_units.setText("Error"); 	break;
		}		

		switch (Preferences.application_mv_units) {
			case 1: 		tv_application_mv_units.setText("fps"); break;
			case 2: 		tv_application_mv_units.setText("m/s"); break;
			default: 		tv_application_mv_units.setText("Error"); break;
		}		
		
		switch (Preferences.application_bd_units) {
			case 1: 		tv_application_bd_units.setText("inches"); break;
			case 2: 		tv_application_bd_units.setText("cm"); break;
			default: 		tv_application_bd_units.setText("Error"); break;
		}		
		
		switch (Preferences.application_bw_units) {
			case 1: 		tv_application_bw_units.setText("grains"); break;
			case 2: 		tv_application_bw_units.setText("grams"); break;
			default: 		tv_application_bw_units.setText("Error"); break;
		}		
		
		switch (Preferences.application_temp_units) {
			case 1: 		tv_application_temp_units.setText("F"); break;
			case 2: 		tv_application_temp_units.setText("C"); break;
			default: 		tv_application_temp_units.setText("Error"); break;
		}		
		
		switch (Preferences.application_alt_units) {
			case 1: 		tv_application_alt_units.setText("feet"); break;
			case 2: 		tv_application_alt_units.setText("meters"); break;
			default: 		tv_application_alt_units.setText("Error"); break;
		}	

		switch (Preferences.application_scope_units) {
			case 1: 		tv_application_scope_units.setText("MILS"); break;
			case 2: 		tv_application_scope_units.setText("MOA"); break;
			default: 		tv_application_scope_units.setText("Error"); break;
		}		

	    
		// v stays 0 if the package lookup fails, so the build line then reads "000".
		int v = 0;
		
		try 
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);	
			String version = info.versionName;
			v = info.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}		
					
		((TextView) findViewById(R.id.id_201)).setText(String.format("Ballistics Database - %d - Copyright Applied Ballistics", BulletLibrary.getInstance().getVersion()));
		((TextView) findViewById(R.id.id_202)).setText(String.format("Application Software Build %03d", v));	    

		
    }      
    
	@Override
    public void onResume() 
    {
    	// The activity number, the locale and all labels are set before super.onResume.
    	Global.ActivityNumber = Global.APPLICATION_SETTINGS_ACTIVITY;
		Global.app_went_to_background = false;
		
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics()); 		
	    
        // Redrawing here picks up any changes made to Preferences while this screen was not
        // visible.
        refreshDisplay();
        
        super.onResume();
    }  		
	
    @Override
	public void onPause() 
	{
		// Saving happens on every pause, so unit changes persist even if the screen is left by
		// means other than the back logo.
		Preferences.saveSettings();
		
		// Device 1 is the rangefinder
		if (Global.btConnected && Global.connected_device == 1) Global.mBluetoothLeService.send_rangefinder_settings();
		
    	super.onPause(); 
	}   	

	@Override
	public void onStart() {
		super.onStart();
	    // The next screen's onStart runs before the previous screen's onStop, so the count reaches
	    // zero only when the app leaves the foreground.
	    ++Global.running_activities;
	}        
	
	@Override
	public void onStop() {
		super.onStop();
		--Global.running_activities;
	    if (Global.running_activities == 0) {
	      // App in background  
			Global.handleAppWentToBackground();
	    }
	}      
	    	    
}
