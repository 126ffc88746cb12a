/*
 * Holds app-wide mutable state in static fields: connection status, device names and addresses,
 * current and tracked gun profiles, sync flags and activity codes. Helpers here read or write that
 * state. Profiles persist in SharedPreferences as JSON strings under keys "profile0" upward,
 * written with apply(). Every save path dereferences prefs, so prefs must be assigned first.
 * Device names are classified by substring tests, case-sensitive except where lowercased, so one
 * name can satisfy several model checks. The remaining helpers are stateless: density altitude,
 * archery range correction, CRC-16, a wrap-around counter and display formatting.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.BulletLibrary.Bullet;
import com.telmerel.bdx.Echo.EchoWifiData;
import com.telmerel.bdx.Profiles.GunProfile;

/**
 * Extends Activity, yet every member shown is static and is reached as Global.name.
 */
public class Global extends Activity
{
    private static final String TAG = "Global";

    public static final String PREF_EULA_ACCEPT_DEF = "EULA-ACCEPT-2";
    public static final String EULA_VERSION = "1";

    public static final int INITIAL_PERMISSIONS_REQUEST = 1337;

    public static final int AMR_MODE = 50;

    public static BluetoothLeService mBluetoothLeService;
    public static EchoWifiData  mEchoWifiData;
    public static boolean       btConnected = false;

    public static boolean wifiUpdateFailed = false;
    public static boolean wifiUpdateComplete = false;

    public static boolean DEV = false;

    public static int saveProfileNumber = -1; // -1 refers to a new profile not overwriting and existing profile.

    public static int MAX_DEVICES = 25;
    /**
     * Number of slots scanned by saveNewProfileToDB, so with 30 the keys run from profile0 through
     * profile29.
     */
    public static int MAX_PROFILES = 30;

    public static GunProfile  trackedGunProfile = new GunProfile();

    public static final int DEVICE_NONE = 0;
    public static final int DEVICE_RANGEFINDER = 1;
    public static final int DEVICE_SIGHT = 2;
    public static int connected_device_type = DEVICE_NONE;

    public static int HOME_ACTIVITY                             = 0;
    public static int RANGEFINDER_SETTINGS_ACTIVITY             = 2;
    public static int RANGEFINDER_ACTIVITY                      = 3;
    public static int PAIRING_ACTIVITY                          = 4;
    public static int SIGHT_ACTIVITY                            = 5;
    public static int SIGHT_SETTINGS_ACTIVITY                   = 6;
    public static int PROFILE_LIST_ACTIVITY                     = 7;
    public static int PROFILE_EDITOR_ACTIVITY                   = 8;
    public static int APPLICATION_SETTINGS_ACTIVITY             = 9;
    public static int DFU_ACTIVITY                              = 10;
    public static int SIGHT_ECHO_SETTINGS_ACTIVITY              = 11;
    public static int ECHO_REVIEW_LIST_ACTIVITY                 = 12;
    public static int ECHO_STREAM_ACTIVITY                      = 13;
    public static int ECHO_DFU_ACTIVITY                         = 14;
    public static int RANGECARD_ACTIVITY                        = 15;
    public static int RANGECARDSETTINGS_ACTIVITY                = 16;
    public static int WINDSELECT_ACTIVITY                       = 17;
    public static int RANGEFINDER_RETICLE_DIMENSIONS_ACTIVITY   = 18;
    public static int RANGEFINDER_RETICLE_ALIGNMENT_ACTIVITY    = 19;
    public static int RANGEFINDER_CALIBRATION_ACTIVITY          = 20;
    public static int ECHO6_STREAM_ACTIVITY                     = 21;
    public static int ECHO6_PICTURE_ACTIVITY                    = 22;
    public static int ECHO6_VIDEO_ACTIVITY                      = 23;

    public static boolean app_went_to_background = false;
    public static int running_activities;

    public static int ActivityNumber = HOME_ACTIVITY;
    public static boolean isRangefinderActivity = false;

    public static boolean rangefinder_settings_bg_task_running = false;
    public static boolean should_display_another_update_is_coming = false;

    public static boolean ammoSelected = false;

    public static boolean received_rangefinder_data_dump = false;

    public static boolean received_ballistics_dump = false;

    public static boolean received_sight_data_dump = false;
    public static boolean refresh_sight_display = false;
    public static boolean shouldSync = false;

    public static String BDX_SIGHT_NAME;
    public static final String EMPTY = "";

    public static String BDX_RANGEFINDER_BONDED_SIGHT_NAME;
    public static final String NOT_SET_BODED_DEVICE = "NOT-SET";

    /**
     * The literal four-letter text "null", compared by isRangefinderBondedToSight; it is distinct
     * from a Java null reference.
     */
    public static final String NULL_BODED_DEVICE = "null";
    public static final String EMPTY_BODED_DEVICE = "---";

    public static String BDX_RANGEFINDER_NAME;

    public static final String NO_BONDING_MESSAGE = "( Not Yet Connected to Sight )";

    public static String rangefinderAddress = null;
    public static String sightAddress       = null;

    public static final String COLOR_DISABLED_GRAY = "#b5b5b5";
    public static final String COLOR_ENABLED_WHITE = "#FFFFFF";

    public static String androidId = "";

    public static boolean device_connecting = false;
    public static boolean dpRecieved = false;

    public static boolean isBricked = false;

    public static GunProfile curProfile;
    public static SharedPreferences prefs;

    public static boolean isEcho3 = false;
    public static boolean isEcho6 = false;

    /**
     * Not final, so calculatedSubtensions copies its value into all eight entries once at class
     * load; later changes to this field leave those entries unchanged.
     */
    public static double SUBTENSION_OFF = 1000.0;

    public static int BLE_PACKET_SIZE = 20;
    public static final boolean isDemoMode = false;
    public static final boolean isBLEDebugMode = false;

    public static final int BAD_PIN = -10;
    /**
     * pin_code and both brightness fields start at BAD_PIN.
     */
    public static int pin_code = BAD_PIN;

    public static int cur_sight_brightness = BAD_PIN;
    public static int new_sight_brightness = BAD_PIN;

    public static boolean deviceRecovered = false;

    public static Bullet selectedBullet = new Bullet();
    public static double calculatedSubtensions[] = {SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF,SUBTENSION_OFF };
    public static boolean profileJustSaved = false;
    public static boolean returnToRangefinderActivity = false;
    public static boolean hasReceivedWindMeter = false;

    public static String BDX_DEVICE = "";

    public static final int MAX_AVAILABLE_DEVICES = 5;
    public static final int MAX_BLE_PACKET_SIZE = 244;

    public static String PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION = "k-temperature-override-selection";
    public static String PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE = "device";
    public static String PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_WEATHER = "weather";
    public static String PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL = "manual";
    public static String PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEFAULT = PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE;

    /**
     * Starts null. The three isTemperatureOverrideSelection checks call equals on it and throw
     * until it is assigned, for example through setTemperatureOverrideSelection.
     */
    public static String temperatureOverrideSelection = null;

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background
     * without reporting failure; an unassigned prefs throws here.
     */
    public static void savePreference(String key, String value)
    {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Stores the profile's JSON under "profile" plus index, so index 3 writes "profile3". Unlike
     * saveValidProfile, it leaves the valid flag as the profile has it.
     */
    public static void saveProfile(int index, GunProfile profile)
    {
        SharedPreferences.Editor editor = prefs.edit();

        String s = profile.ProfileToJson();
        editor.putString("profile" + index, s);
        editor.apply();
    }


    /**
     * Sets valid on the caller's object, then writes it to the slot named by its own storageIndex.
     * If that slot matches the current profile's slot, curProfile is replaced by this object so
     * memory and storage agree. curProfile must be non-null, or the comparison throws after the
     * write is queued.
     */
    public static void saveValidProfile(GunProfile p)
    {
        SharedPreferences.Editor editor = prefs.edit();

        p.valid = 1;
        String s = p.ProfileToJson();
        editor.putString("profile" + p.storageIndex, s);
        editor.apply();

        if(p.storageIndex == curProfile.storageIndex)
        {
            curProfile = p;
        }
    }

    /**
     * Same write and valid flag as above, but into the explicit index. The profile's storageIndex
     * is ignored and curProfile is left untouched.
     */
    public static void saveValidProfile(int index, GunProfile profile)
    {
        SharedPreferences.Editor editor = prefs.edit();

        profile.valid = 1;
        String s = profile.ProfileToJson();
        editor.putString("profile" + index, s);
        editor.apply();
    }

    /**
     * Writes the static curProfile to the slot; serialising a null curProfile throws.
     */
    public static void saveProfile(int index)
    {
        saveProfile(index, curProfile);
    }

    /**
     * The local curProfile hides the static field; each slot is parsed into a fresh object.
     * The profile goes into the first of the MAX_PROFILES slots that parses with valid == 0; if
     * none does, nothing is written and no error is reported.
     */
    public static void saveNewProfileToDB(GunProfile profile)
    {
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < MAX_PROFILES; i++)
        {
            String s = prefs.getString("profile" + i, null);

            GunProfile curProfile = new GunProfile();
            curProfile.JSONToProfile(s);

            if(curProfile.valid == 0)
            {
                // valid and checked are set on the caller's object before serialising, so the
                // caller sees both changed.
                profile.valid = 1;
                profile.checked = 0;
                String z = profile.ProfileToJson();
                editor.putString("profile" + i, z);
                editor.apply();
                break;
            }
        }
    }

    @Deprecated
    public static void saveProfileToDB()
    {
        GunProfile curProfile = new GunProfile();
        SharedPreferences.Editor editor = prefs.edit();

        // The local curProfile shadows the static field, so both branches name Global.curProfile
        // explicitly. A value of -1 sends it to the first free slot; any other value overwrites
        // that slot and marks it valid.
        if (saveProfileNumber == -1)
        {
            // This is a new profile, not an overwrite, so save it to the first free entry in the database.
            saveNewProfileToDB(Global.curProfile);
        }
        else
        {
            // overwite existing profile in the database
            saveValidProfile(saveProfileNumber, Global.curProfile);
        }
    }

    /**
     * An interruption or other exception is logged through Log.e and the method returns early
     * instead of throwing.
     */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
    }

    /**
     * Case-sensitive, so a name containing only "warp" in lowercase does not match.
     */
    public static boolean isWARP(String deviceName)
    {
        if(deviceName != null && deviceName.contains("WARP"))
        {
            return true;
        }
        return false;
    }
    /**
     * btConnected is cleared before the service calls. If mBluetoothLeService is null or either
     * call throws, the error is logged and app_went_to_background is not set, because that
     * assignment comes last.
     */
    public static void handleAppWentToBackground()
    {
        try
        {
            Global.btConnected = false;
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            Global.app_went_to_background = true;
        }
        catch(Exception e)
        {
            Log.e(TAG,e);
        }

    }

    /**
     * True when no sight name is known at all. Otherwise, the rangefinder name must be known and
     * its bonded-sight name must equal the sight name and not be the text "null". For example, a
     * sight named "S3BDX-1" and a bonded name "S3BDX-1" give true, while a bonded name "NOT-SET"
     * gives false.
     */
    public static boolean isRangefinderBondedToSight()
    {
        return   (BDX_RANGEFINDER_NAME != null && BDX_RANGEFINDER_BONDED_SIGHT_NAME != null && !BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals(NULL_BODED_DEVICE) && BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals(BDX_SIGHT_NAME)) || BDX_SIGHT_NAME == null;
    }

    /**
     * A null name returns false before any test. Otherwise each clause is a case-sensitive
     * substring check, and || stops at the first match. The name counts if it contains a listed
     * model code or passes any per-model helper, including isWARP.
     */
    public static boolean isRangefinder(String deviceName)
    {

        if(deviceName != null)
        {

            return deviceName.contains("K1400BDX") ||
                    deviceName.contains("K1800BDX") ||
                    deviceName.contains("K2200BDX") ||
                    deviceName.contains("K22LRBDX") ||
                    deviceName.contains("K2400BDX") ||
                    deviceName.contains("K3000BDX") ||
                    deviceName.contains("K1000BDX") ||
                    deviceName.contains("K1600BDX") ||
                    deviceName.contains("K2800BDX") ||
                    isK3BE(deviceName) ||
                    isK3K(deviceName) ||
                    isK4K(deviceName) ||
                    isK5K(deviceName) ||
                    isK6KHDX(deviceName) ||
                    isK6K(deviceName) ||
                    isK6KHD(deviceName) ||
                    isK8K(deviceName) ||
                    isK10K(deviceName) ||
                    isK10KG2(deviceName) ||
                    isWARP(deviceName);
        }
        return false;
    }

    /**
     * Names containing "G2" or "GEN2" anywhere are excluded, so "K10KG2" is false here and true in
     * isK10KG2.
     */
    public static boolean isK10K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K10K") && !deviceName.contains("G2") && !deviceName.contains("GEN2") )
        {
            return true;
        }
        return false;
    }

    public static boolean isK10KG2(String deviceName)
    {
        if(deviceName != null && (deviceName.contains("K10KG2") || deviceName.contains("K10KGEN2")))
        {
            return true;
        }
        return false;
    }

    public static boolean isK8K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K8K"))
        {
            return true;
        }
        return false;
    }

    /**
     * Also true for HD and HDX names, since both contain "K6K".
     */
    public static boolean isK6K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K6K"))
        {
            return true;
        }
        return false;
    }

    /**
     * Every name containing "K6KHDX" also contains "K6KHD", so callers that must tell the two
     * apart need to test isK6KHDX first.
     */
    public static boolean isK6KHD(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K6KHD"))
        {
            return true;
        }
        return false;
    }

    public static boolean isK6KHDX(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K6KHDX"))
        {
            return true;
        }
        return false;
    }

    public static boolean isK5K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K5K"))
        {
            return true;
        }
        return false;
    }


    public static boolean isK4K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K4K"))
        {
            return true;
        }
        return false;
    }

    public static boolean isK3K(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K3K"))
        {
            return true;
        }
        return false;
    }

    public static boolean isK3BE(String deviceName)
    {
        if(deviceName != null && deviceName.contains("K3000BE"))
        {
            return true;
        }
        return false;
    }

    /**
     * Lowercases first, so "Echo", "ECHO" and "echo" all match.
     */
    public static boolean isEchoCVorSV(String deviceName)
    {
        if(deviceName != null && (deviceName.toLowerCase()).contains("echo"))
        {
            return true;
        }
        return false;
    }

    /**
     * Compares DeviceData.device_type by exact equality, which is why "KILO-6K-10X" and
     * "KILO-6KHDX" need their own entries; a null type gives false.
     */
    public static boolean isKSeries()
    {
        return (DeviceData.device_type != null) && (DeviceData.device_type.equals("K3KBDX")       ||
                                                    DeviceData.device_type.equals("KILO-4KABS")   ||
                                                    DeviceData.device_type.equals("KILO-5KABS")   ||
                                                    DeviceData.device_type.equals("KILO-6K")      ||
                                                    DeviceData.device_type.equals("KILO-6K-10X")  ||
                                                    DeviceData.device_type.equals("KILO-6KHDX")   ||
                                                    DeviceData.device_type.equals("KILO-8K")      ||
                                                    DeviceData.device_type.equals("KILO-10KABS")  ||
                                                    DeviceData.device_type.equals("K10KGEN2"));
    }

    /**
     * Uses substring matching instead of equality, so any name containing "KILO-6K", including the
     * 10X and HDX variants, already matches.
     */
    public static boolean isKSeries(String deviceName)
    {
        if(deviceName == null)
        {
            return false;
        }
        return (deviceName.contains("K3KBDX") || deviceName.contains("KILO-4KABS") || deviceName.contains("KILO-5KABS") || deviceName.contains("KILO-6K") || deviceName.contains("KILO-6K-10X") || deviceName.contains("KILO-6KHDX") || deviceName.contains("KILO-8K") || deviceName.contains("KILO-10KABS") || deviceName.contains("K10KGEN2"));
    }

    /**
     * Substring checks, so a name containing "K10K" counts, including "K10KG2" and "K10KGEN2", as
     * does any "KILO-8K" variant.
     */
    public static boolean isElite(String deviceName)
    {
        if(deviceName == null)
        {
            return false;
        }
        return (deviceName.contains("KILO-8K") || deviceName.contains("KILO-10KABS") || deviceName.contains("K10KGEN2") || deviceName.contains("K8K") || deviceName.contains("K10K"));
    }

    /**
     * Judges only the stored rangefinder name and returns false while it is null; a connected
     * sight's name plays no part.
     */
    public static boolean isElite()
    {
        if(BDX_RANGEFINDER_NAME != null)
        {
            return isElite(BDX_RANGEFINDER_NAME);
        }
        return false;
    }

    /**
     * Any name containing "echo" in any case counts, so every name isEchoCVorSV accepts is also a
     * sight.
     */
    public static boolean isSight(String deviceName)
    {
        if(deviceName != null)
        {
            return (deviceName.contains("S3BDX") ||
                    deviceName.contains("E6BDX") ||
                    deviceName.contains("S6BDX") ||
                    isEcho3Sights(deviceName)    ||
                    (deviceName.toLowerCase()).contains("echo"));
        }
        return false;
    }

    public static boolean isEcho3Sights(String deviceName)
    {
        return deviceName != null && deviceName.contains("E3BDX");
    }

    public static boolean isTemperatureOverrideSelectionManual()
    {
        return (temperatureOverrideSelection.equals(PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL));
    }

    public static boolean isTemperatureOverrideSelectionWeather()
    {
        return (temperatureOverrideSelection.equals(PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_WEATHER));
    }

    public static boolean isTemperatureOverrideSelectionDevice()
    {
        return (temperatureOverrideSelection.equals(PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE));
    }

    /**
     * Updates the in-memory selection first, then persists it under
     * PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION with apply().
     */
    public static void setTemperatureOverrideSelection(String type)
    {
        temperatureOverrideSelection = type;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION, type);

        editor.apply();
    }

    public static double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Takes °F, inHg and percent relative humidity and returns feet rounded to five decimals. It
     * converts to SI units, computes moist-air density, then maps density to an altitude.
     */
    public static double calc_density_altitude(double temp_fahr, double barometer_inhg, double humidity_percent)
    {
        double density_altitude;
        double temperature_kelvin;
        double temperature_celcius;
        double epsilon;
        double vapour_pressure;
        double dry_pressure;
        double pressure;
        double altitude;

        // A zero barometer returns 0 immediately, before any division by temperature or power of
        // density is attempted.
        if(barometer_inhg == 0)
        {
            return 0;
        }
        temperature_celcius = Convert.fahr2celsius(temp_fahr);
        temperature_kelvin = temperature_celcius + 273.15;
        pressure = Convert.inhg2hpa(barometer_inhg) * 100.0;
        // Saturation vapour pressure in hPa from an exponential fit in °C; at 15 °C it is about
        // 17.05 hPa.
        vapour_pressure = 6.1078 * Math.pow(10.0, (7.5 * temperature_celcius) / (237.3 + temperature_celcius));
        // Scales the saturation pressure by relative humidity and by 100 to get Pa; 50 % humidity
        // at 15 °C gives about 852 Pa.
        vapour_pressure = (humidity_percent / 100.0) * vapour_pressure * 100.0;
        dry_pressure = pressure - vapour_pressure;
        epsilon = 0.234969;
        // This variable holds air density in kg/m³. Dry and vapour partial pressures in Pa are
        // each divided by their specific gas constant (287.058 and 461.495 J/(kg·K)) times kelvin
        // temperature.
        density_altitude = (dry_pressure / (287.058 * temperature_kelvin)) + (vapour_pressure / (461.495 * temperature_kelvin));

        // Maps density to altitude in km by a power-law fit with exponent epsilon. At 59 °F, 29.92
        // inHg and 0 % humidity, density is about 1.2248, giving roughly 0.0018 km, or about 6 ft.
        altitude = 44.3308 - 42.2665 * (Math.pow(density_altitude, epsilon));
        altitude *= 1000.0; /* km to meters */

        if(temp_fahr == 0 && barometer_inhg == 0 && humidity_percent == 0)
        {
            altitude = 0;
        }
        return Convert.meters2feet(altitude);
    }

    /**
     * Takes yards along the line of sight, tilt in degrees and speed in ft/s. It returns, in
     * yards, the level distance that needs the same launch angle above the line of sight.
     */
    public static double calc_archery_distance(double yards_val, double tilt_angle, double velocity)//Velocity is in feet/second
    {
        yards_val *= 3; //Convert to feet
        tilt_angle = deg2rad(tilt_angle);
        double hor_dist = yards_val * Math.cos(tilt_angle);
        double vert_dist = yards_val * Math.sin(tilt_angle);
        double g = 32.174;
        // a, b and c come from the quadratic in tan(theta) for a shot at speed v through the point
        // (hor_dist, vert_dist). Subtracting the root from v² picks the lower, flatter of the two
        // launch angles.
        double a = Math.pow(velocity,4);
        double b =(hor_dist*hor_dist*g)+(2*vert_dist*Math.pow(velocity,2));
        double c = g*b;
        // If the target is out of reach, a is smaller than c, the square root is NaN, and so is
        // the result.
        double t = Math.sqrt((a-c));
        double theta = Math.atan((velocity*velocity-t)/(hor_dist*g));
        double Xtarget = velocity*velocity * Math.sin(2*(theta-tilt_angle))/g;
        // For 30 yards, 0° and 300 ft/s, theta is about 0.01609 rad, Xtarget about 89.98 ft, and
        // the result about 29.99 yards.
        Xtarget = Xtarget/3; //Convert back to yards

        return Xtarget;
    }

    /**
     * Starts from 0xFFFF over the whole array with polynomial 0x1021, the CRC-16/CCITT-FALSE
     * variant, whose check value for ASCII "123456789" is 0x29B1; data must be non-null.
     */
    public static int generateCrc16(byte[] data)
    {
        /** The CRC parameters. Currently configured for CRC-CCITT. */
        return generateCrc16(data, data.length, 0xFFFF);
    }

    /**
     * The same CRC over the first length bytes of data, starting from crc.
     */
    public static int generateCrc16(byte[] data, int length, int crc)
    {
        // Each byte is XORed into the top of the 16-bit register, then shifted out bit by bit.
        // Passing an earlier result as crc continues over the next chunk, and length must not
        // exceed data.length.
        for (int j = 0; j < length; j++)
        {
            crc ^= (data[j] & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
            {
                if ((crc & 0x8000) > 0)
                    crc = ((crc << 1) ^ CRC_POLYNOMIAL);
                else
                    crc <<= 1;
            }
        }
        // Bits pushed above bit 15 stay in the int but never flow back into the low 16 bits, so
        // one mask at the end is enough.
        return crc & 0xFFFF;
    }

    /**
     * Increments and wraps once it passes MAX_VALUE: (3, 5, 0) gives 4, while (5, 5, 0) gives 6
     * and then resets to 0.
     */
    public static int toggleValue(int valueToToggle, int MAX_VALUE, int RESET_TO)
    {
        valueToToggle++;
        if(valueToToggle > MAX_VALUE)
        {
            valueToToggle = RESET_TO;
        }
        return valueToToggle;
    }

    /**
     * XORed into the register in generateCrc16 whenever bit 15 is set before a shift.
     */
    private static final int CRC_POLYNOMIAL = 0x1021;

    /**
     * applyDimension returns a float, and the cast truncates, so 10 dp at density 2.625 gives
     * 26.25 and then 26.
     */
    public static int DPToPixel(int dp, DisplayMetrics metrics)// Converts density-independent pixels into actual pixels
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Builds a format such as "%1$5s", which pads on the left with spaces, so ("ab", 5) gives "
     * ab". Longer strings are not truncated, and a negative length such as -5 left-justifies to
     * "ab   ".
     */
    public static String fixedLengthString(String string, int length)
    {
        return String.format("%1$"+length+ "s", string);
    }

}
