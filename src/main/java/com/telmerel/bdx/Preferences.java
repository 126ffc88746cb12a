/*
 * Holds the app's settings as mutable static fields and persists them in Global.prefs.
 * saveSettings writes every setting into one JSON array stored under PREFS_STRING, and
 * loadSettings reads it back from the same positions, so the two must change together. The saved
 * device name arrays use "." for an empty slot, and initialize_saved_devices must create them
 * before they are saved, searched or loaded. The active rangefinder name, its type and its
 * last-active time are kept under separate string keys. The waypoint helpers read the export
 * setting differently depending on Global.isElite().
 */
package com.telmerel.bdx;

import android.content.SharedPreferences;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

// Stores persisted information for user settings, device settings, and other user related items.
public class Preferences {

	private static final String TAG = "Preferences";
	/**
	 * Written at index 0 of the saved array, and replaced by whatever version the stored array
	 * carries when settings load.
	 */
	static int version = 20;
	
	// Application Level Unit Settings. Saved and Loaded below.		
	public static int application_range_units       	= 1;	// YARDS or METERS
	public static int application_wind_speed_units     	= 1;	// MPH, MPS or KPH
	public static int application_mv_units	           	= 1;	// MV_FPS or MV_MPS
	public static int application_bd_units          	= 1;	// BD_IN or BD_CM
	public static int application_bw_units          	= 1;	// BW_GR or BW_GM
	public static int application_temp_units        	= 1;	// TEMP_F or TEMP_C
	public static int application_alt_units         	= 1;	// ALT_FT or ALT_M
	public static final int BD_IN						= 1;
	public static final int BD_CM						= 2;
	public static final int YARDS						= 1;
	public static final int METERS						= 2;	
	public static final int MPS                         = 2;
	public static final int MPH                         = 1;
	public static final int KPH							= 3;
	public static final int GP_CM                 		= 1;
	public static final int GP_IN                 		= 2;
	public static final int MV_FPS						= 1;
	public static final int MV_MPS						= 2;
	public static final int TEMP_F						= 1;
	public static final int TEMP_C						= 2;
	public static final int BW_GR						= 1;
	public static final int BW_GM						= 2;
	public static final int ALT_FT						= 1;
	public static final int ALT_M						= 2;
	
	// 0 = Export a waypoint to the onX phone app
	// 1 = Export a waypoint to the onX LRF compass
	// 2 = Export a waypoint to google maps
	// 3 = Waypoint is off
	public static final int WAYPOINT_ONXPHONE			= 0;
	public static final int WAYPOINT_ONXLRF				= 1;
	public static final int WAYPOINT_GOOGLE				= 2;
	public static final int WAYPOINT_OFF				= 3;
	public static int application_waypoint_export      	= 0;

	public static final int MILS                        = 1;
	public static final int MOA                         = 2;
	
	// Application Level Gun Parameter Unit Settings.
	public static int application_gun_parameters        = 2;	// GP_CM or GP_IN
	
	// Application level Sort settings and profile list sort.
	public final static int SORT_DEFAULT 		 		= 0;
	public final static int SORT_NAME					= 1;
	public final static int SORT_CALIBER				= 2;
	public static int application_profile_sort 			= Preferences.SORT_DEFAULT;
	
	// Application Level Preferences. Saved and Loaded below. 
	public static int sight_hold_type             	= 1;

	public static final int NUMBER_OF_HOLDS_ECHO3 	= 4;	
	public static final int NUMBER_OF_HOLDS 		= 8;
	/**
	 * The three range and status arrays and sightHolds each hold NUMBER_OF_HOLDS entries.
	 * saveSettings writes each array's full length, but loadSettings reads exactly NUMBER_OF_HOLDS
	 * values per array, so resizing one shifts the position of every later setting.
	 */
	public static int[] sightHoldStatus                = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static double[] gunSightHoldRanges       = { 100, 200, 300, 400, 500, 600, 700, 800 };
	public static double[] crossbowSightHoldRanges  = { 35, 55, 75, 95, 115, 135, 155, 175 };
	
	public static final int HOLDS_FIXED       		= 0;
	public static final int HOLDS_BALLISTIC   		= 1;
	
	
	public static double[] sightHolds 				= {0, 5, 10, 15, 20, 25, 30, 35};
	
	public final static int ON						= 1;
	public final static int OFF						= 0;
	/**
	 * isSkipDeviceSetup() is true only when this is exactly ON; any other stored number reads as
	 * false.
	 */
	public static int isSkipDeviceSetup				= 0;
	/**
	 * setUsingTargetsOverlay stores 0 or 1, but isUsingTargetsOverlay treats any nonzero loaded
	 * value as on.
	 */
	private static int usingTargetsOverlay			= 0;
	
	public static final String KEY_BDX_ACTIVE_RANGEFINDER_DEVICETYPE = "BDX_ACTIVE_RANGEFINDER_DEVICETYPE";

	public static final String KEY_BDX_ACTIVE_RANGEFINDER_NAME = "BDX_ACTIVE_RANGEFINDER_NAME";
	public static final String KEY_BDX_LASTACTIVE = "BDX_LASTACTIVE";
	public static final String KEY_BDX_RANGEFINDER_BONDED_SIGHT_NAME = "BDX_RANGEFINDER_BONDED_SIGHT_NAME";

	public static final String KEY_BDX_SIGHT_NAME = "BDX_SIGHT_NAME";
	
	public static final String KEY_BDX_SIGHT_ADDRESS = "sightAddress";
	public static final String KEY_BDX_RANGEFINDER_NAME = "BDX_RANGEFINDER_NAME";
	public static final String KEY_BDX_RANGEFINDER_ADDRESS = "rangefinderAddress";
	
	static String PREFS_STRING = "SIG_BDX_PREFS_30";
	
		public static String user_email = "";
		
		public static String[] saved_rangefinder_devices;
		public static String[] saved_sight_devices;

	/**
	 * save_*_name, the is_a_saved_* lookups, saveSettings and loadSettings all index these arrays,
	 * so they throw while the arrays are still null.
	 */
	public static void initialize_saved_devices()	{
			saved_rangefinder_devices = new String[Global.MAX_DEVICES];
			saved_sight_devices = new String[Global.MAX_DEVICES];
			for (int i = 0; i < Global.MAX_DEVICES; i++){
				saved_rangefinder_devices[i] = ".";
				saved_sight_devices[i] = ".";
			}
		}

	public static int getScopeUnits() {
		// With no loaded profile this reports MILS, and saveSettings writes that value at index 8.
		return Global.curProfile != null ? Global.curProfile.scope_units : MILS;
	}

	public static void save_rangefinder_name(String name) {
			boolean isExists = false;
			for ( int i=0; i<Global.MAX_DEVICES; i++)
			{
				// Takes the first slot that is empty or already holds this name, so a name saved
				// before keeps its slot instead of being added again.
				if (saved_rangefinder_devices[i].equals(".") || saved_rangefinder_devices[i].equals(name))	{
					saved_rangefinder_devices[i] = name;
					isExists = true;
					Log.d(TAG, "---> SAVED THE DEVICE ---> " + i + " Name: "  + name);
					break;
				}
			}
			// When every slot holds some other name, the list is wiped rather than shifted,
			// leaving this name as the only saved rangefinder.
			if (!isExists)	{
				// Reset The Array
				for ( int i=0; i<Global.MAX_DEVICES; i++)	{
					saved_rangefinder_devices[i] = ".";
				}
				saved_rangefinder_devices[0] = name;
				Log.d(TAG, "---> SAVED THE DEVICE ---> 0 Name: " + name);
			}
		// Persists the whole settings array, not only the device list.
		saveSettings();
	}

	public static void set_active_rangefinder(String name) {
		Save(KEY_BDX_ACTIVE_RANGEFINDER_NAME, name);
		// Stores the current time as epoch milliseconds in text, which
		// get_rangefinder_last_active_date parses back.
		Save(KEY_BDX_LASTACTIVE, Long.toString(new Date().getTime()));
	}

	public static String get_active_rangefinder(){
		return Load(KEY_BDX_ACTIVE_RANGEFINDER_NAME);
	}
	
	public static void set_active_rangefinder_devicetype(String deviceType) {
		Save(KEY_BDX_ACTIVE_RANGEFINDER_DEVICETYPE, deviceType);
	}

	public static String get_active_rangefinder_devicetype(){
		return Load(KEY_BDX_ACTIVE_RANGEFINDER_DEVICETYPE);
	}
	
	public static Date get_rangefinder_last_active_date() {
		// The epoch is also returned when no time was stored (Load gives "") or when the stored
		// text is not a number.
		Date date = new Date(0);
		
		try {
			String last = Load(KEY_BDX_LASTACTIVE);
			
			if (!last.equals("")) {
				date = new Date(Long.parseLong(last));
			}
		} catch (Exception e) {
			date = new Date(0);
		}
		
		return date;
	}

	public static void save_sight_name(String name) {
		boolean isExists = false;
			for ( int i=0; i< Global.MAX_DEVICES; i++)
			{
				// Only empty slots are taken here, and an equal name is not matched. Saving the
				// same sight twice therefore fills two slots, until the list is full and gets
				// wiped to hold only the newest name.
				if (saved_sight_devices[i].equals(".")) 
				{
					saved_sight_devices[i] = name;
					isExists = true;
					Log.d(TAG, "---> SAVED THE SIGHT ---> " + i + " Name: "  + name);
					break;
				}
			}
			if (!isExists)
			{
				// Reset The Array
				for ( int i=0; i< Global.MAX_DEVICES; i++)
				{
					saved_sight_devices[i] = ".";
				}
				saved_sight_devices[0] = name;
				Log.d(TAG, "---> SAVED THE SIGHT ---> 0 Name: "  + name);
			}
		saveSettings();
	}

	public static boolean is_a_saved_rangefinder(String name) {
		boolean bExists = false;
		for ( int i=0; i< Global.MAX_DEVICES; i++)	{
			// Matches by substring, so "BDX-1" is found inside a stored "BDX-12". An empty name
			// matches any slot, and a null name throws.
			if (saved_rangefinder_devices[i].contains(name))	{
				bExists = true;
				break;
			}
		}

		
		if (bExists) {
			Log.d(TAG, "---> SAVED DEVICE ---> " + name);
		} else {
			Log.d(TAG, "---> NEW DEVICE   ---> " + name);
		}
		return bExists;
	}	

	public static boolean is_a_saved_sight(String name)	{
		boolean bExists = false;

		for ( int i=0; i<Global.MAX_DEVICES; i++)	{
			if (saved_sight_devices[i].contains(name))
			{
				bExists = true;
				break;
			}
		}

		
		if (bExists)
		{
			Log.d(TAG, "---> SAVED SIGHT ---> " + name);
		}
		else
		{	
			Log.d(TAG, "---> NEW SIGHT   ---> " + name);
		}
		return bExists;
	}

	public static void saveSettings()
	{
		String strResult = "";
		JSONArray myJSONArray = new JSONArray();
		try
		{
			// The positions are fixed. Index 0 is version, 1 to 7 are the unit fields, 8 is scope
			// units, 9 is gun parameter units and 10 is hold type. Then come 8 entries each of
			// hold status, gun ranges, crossbow ranges and holds (11 to 42), then the two device
			// lists and four trailing ints.
			myJSONArray.put(0, version);
			myJSONArray.put(1, application_range_units);
			myJSONArray.put(2, application_wind_speed_units);
			myJSONArray.put(3, application_mv_units);
			myJSONArray.put(4, application_bd_units);
			myJSONArray.put(5, application_bw_units);
			myJSONArray.put(6, application_temp_units);
			myJSONArray.put(7, application_alt_units);
			// Written so later positions stay fixed, although loadSettings only steps over it.
			myJSONArray.put(8, getScopeUnits());
			myJSONArray.put(9, application_gun_parameters);
			myJSONArray.put(10, sight_hold_type);
			
			int index = 11;
			for (int status : sightHoldStatus) {
				myJSONArray.put(index++, status);
			}
			
			for (double range : gunSightHoldRanges) {
				// JSONArray.put rejects NaN and infinite doubles with a JSONException, which
				// leaves strResult empty.
				myJSONArray.put(index++, range);
			}
			
			for (double range : crossbowSightHoldRanges) {
				myJSONArray.put(index++, range);
			}
			
			for (double hold : sightHolds) {
				myJSONArray.put(index++, hold);
			}

			for (int i=0; i<Global.MAX_DEVICES; i++){
				myJSONArray.put(index++, saved_rangefinder_devices[i]);
			}
			
			for (int i=0; i<Global.MAX_DEVICES; i++){
				myJSONArray.put(index++, saved_sight_devices[i]);
			}

			myJSONArray.put(index++, isSkipDeviceSetup);
			myJSONArray.put(index++, usingTargetsOverlay);
			myJSONArray.put(index++, application_profile_sort);
			myJSONArray.put(index++, application_waypoint_export);
			
			strResult = myJSONArray.toString();			
	   } 	
		catch (JSONException je) 
		{
			// After a failure strResult is still "", and that empty string is stored. The next
			// loadSettings then treats the settings as never saved and writes the current values
			// again.
			Log.e(TAG, je);
		} 

		SharedPreferences.Editor prefsEditor = Global.prefs.edit();
		prefsEditor.putString(PREFS_STRING, strResult);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		prefsEditor.apply();
	}

	
	private static void Save(String name, String save_data)	{
		SharedPreferences.Editor prefsEditor = Global.prefs.edit();
		prefsEditor.putString(name, save_data);
		prefsEditor.apply();
	}

	private static String Load(String name) {
		// A key that was never saved reads as the empty string.
		return Global.prefs.getString(name,"");
	}
	
	static void loadSettings() {
		String res = Global.prefs.getString(PREFS_STRING, "");
		// With nothing stored yet, the current field values (the defaults on a first run) are
		// saved and kept.
		if ("".equals(res))	{
			saveSettings();
			return;
		}
		
		try 	{
			JSONArray myJSONArray = new JSONArray(res);
			Log.d("LOAD", String.valueOf(myJSONArray.length()));

			version = myJSONArray.getInt(0);
			application_range_units = myJSONArray.getInt(1);
			application_wind_speed_units = myJSONArray.getInt(2);
			application_mv_units = myJSONArray.getInt(3);
			application_bd_units = myJSONArray.getInt(4);
			application_bw_units = myJSONArray.getInt(5);
			application_temp_units = myJSONArray.getInt(6);
			application_alt_units = myJSONArray.getInt(7);

			myJSONArray.getInt(8); // scope units are not restored here

			// A saved array of 92 entries has no gun parameter units.
			int index = 9;
			// Length 92 marks the layout without index 9. From the hold type onward, each value is
			// then read one position earlier than saveSettings now writes it.
			if (myJSONArray.length() != 92){
				application_gun_parameters = myJSONArray.getInt(index++);
			}

			sight_hold_type = myJSONArray.getInt(index++);
			
			for (int i = 0; i < NUMBER_OF_HOLDS; i++) {
				sightHoldStatus[i] = myJSONArray.getInt(index++);
			}

			for (int i = 0; i < NUMBER_OF_HOLDS; i++) {
				gunSightHoldRanges[i] = myJSONArray.getDouble(index++);
			}
			
			for (int i = 0; i < NUMBER_OF_HOLDS; i++) {
				crossbowSightHoldRanges[i] = myJSONArray.getDouble(index++);
			}
			
			for (int i = 0; i < NUMBER_OF_HOLDS; i++) {
				sightHolds[i] = myJSONArray.getDouble(index++);
			}

			for (int i=0; i<Global.MAX_DEVICES; i++){
				saved_rangefinder_devices[i] = myJSONArray.getString(index++);
			}
			
			for (int i=0; i<Global.MAX_DEVICES; i++){
				saved_sight_devices[i] = myJSONArray.getString(index++);
			}

			isSkipDeviceSetup = myJSONArray.getInt(index++);
			usingTargetsOverlay = myJSONArray.getInt(index++);
			application_profile_sort = myJSONArray.getInt(index++);
			application_waypoint_export = myJSONArray.getInt(index++);
		} 
		catch (JSONException e) {
			// Fields read before the failure keep their loaded values and the rest keep their
			// previous ones. That mix is then written over the stored array.
			saveSettings();
			Log.e(TAG, e);
		} 
	}
	
	static boolean isSkipDeviceSetup()	{
		return (isSkipDeviceSetup==ON);
	}

	public static boolean isApplicationScopeUnitsMoa() {
		return (getScopeUnits()==MOA);
	}
	
	
	// Non-Elite devices only switch between onX and off; Elite devices cycle through all settings.
	public static void toggleWaypoint() {
		if (!Global.isElite()) {
			// Off goes to onX phone. Every other value, including a Google or LRF value left from
			// Elite use, goes to off.
			if (application_waypoint_export == WAYPOINT_OFF) {
				application_waypoint_export = WAYPOINT_ONXPHONE;
			} else {
				application_waypoint_export = WAYPOINT_OFF;
			}

		} else {
			// Elite cycles through 0 onX phone, 1 onX LRF, 2 Google and 3 off, then back to 0, and
			// any value above 3 also wraps to 0. The new value is stored only when saveSettings
			// runs.
			application_waypoint_export++;
			if (application_waypoint_export > WAYPOINT_OFF) {
				application_waypoint_export = WAYPOINT_ONXPHONE;
			}
		}
	}
	
	public static String getWaypointString() {
		
		if(application_waypoint_export == WAYPOINT_OFF) {
			return "OFF";
		}
		
		if (Global.isElite()) {
			
			if(application_waypoint_export == WAYPOINT_ONXLRF) {
				return "onX LRF Compass";
			} else if(application_waypoint_export == WAYPOINT_ONXPHONE) {
				return "onX APP Compass";
			} else if(application_waypoint_export == WAYPOINT_GOOGLE) {
				return "Google Maps";
			}
		} else {
			return "onX";
		}

		return "Unknown";
	}

	public static boolean isApplicationAltitudeUnitsFeet() {
		return (application_alt_units == ALT_FT);
	}
	
	public static boolean isApplicationBulletDiameterUnitsInches() {
		return (application_bd_units==BD_IN);
	}
	
	public static boolean isApplicationBulletWeightUnitsGrains() {
		return (application_bw_units == BW_GR);
	}
	
	public static boolean isApplicationGunParametersInches() {
		return (application_gun_parameters==Preferences.GP_IN);
	}
	
	public static boolean isApplicationMuzzleVelocityUnitsFps() {
		return (application_mv_units==MV_FPS);
	}
	
	public static boolean isApplicationRangeUnitsYards() {
		return (application_range_units==Preferences.YARDS);
	}

	public static boolean isUsingTargetsOverlay() {
		return usingTargetsOverlay != 0;
	}	
	
	public static boolean isWaypointOff() {
		return application_waypoint_export == Preferences.WAYPOINT_OFF;
	}	
	
	public static boolean isApplicationTemperatureUnitsFahrenheit() {
		return (application_temp_units == TEMP_F);
	}	
	
	public static void setUsingTargetsOverlay(boolean b) {
		Preferences.usingTargetsOverlay = b ? 1 : 0;
	}
	
	public static String yesOrNo(int isOrNot) {
		// 0 gives "No"; any other number, negatives included, gives "Yes".
		return isOrNot==0 ? "No" : "Yes";
	}
	
	public static boolean isWaypointONX() {
		// On a non-Elite device every value but off counts as onX, even a stored Google value.
		return (Preferences.application_waypoint_export == WAYPOINT_ONXLRF) || (Preferences.application_waypoint_export == WAYPOINT_ONXPHONE) ||
				(!Global.isElite() && Preferences.application_waypoint_export != WAYPOINT_OFF);
	}	
	
	public static boolean isWaypointONXPhone() {
		return (Preferences.application_waypoint_export == WAYPOINT_ONXPHONE) || (!Global.isElite() && Preferences.application_waypoint_export != WAYPOINT_OFF);
	}	
	
	public static boolean isWaypointGoogle() {
		// Google counts only on Elite; elsewhere that value reads as onX phone through the checks
		// above.
		return Global.isElite() && (Preferences.application_waypoint_export == WAYPOINT_GOOGLE);
	}	
}
