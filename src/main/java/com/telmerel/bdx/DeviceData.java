/*
 * Holds the app-wide state of the connected rangefinder or sight in static fields and updates it
 * from comma-separated text lines received over BLE. parseRxData first offers each line to
 * RxMessageFactory; only lines the factory does not turn into a command are split on commas and
 * matched by their leading tag, each tag filling a group of fields and raising Global flags.
 * Version replies classify the device by reported type name or by firmware number range and set
 * upgrade flags and targets from the LATEST_* constants. License replies hash the device ID with
 * one of three validators, compare the result against deviceKey, and on a mismatch start a worker
 * thread that fetches a key from the server and asks the BLE service to send it. The fields are
 * plain statics with no locking; only rangefinder_power_mode is volatile.
 */
package com.telmerel.bdx;

import com.telmerel.bdx.BLE.DeviceUpgradeIgnore.DeviceUpgradeIgnore;
import com.telmerel.bdx.BLE.RxCommands.RxMessage;
import com.telmerel.bdx.BLE.RxCommands.RxMessageFactory;
import com.telmerel.bdx.Profiles.GunProfile;

import java.util.Random;
import java.util.StringTokenizer;

public class DeviceData
{
   private static final String TAG = "DeviceData";
   public static String lastReceivedString;
   //rangefinder data
   static int device_id;
   /**
    * Firmware number with the dots removed by the :VR handler, so a reported "16.170" is stored as
    * 16170 and compared against the integer LATEST_* constants.
    */
   public static int mcu_fw_version;
   static int abm_version;
   /**
    * Within this class these flags are only ever set to true, except the K22SPMU branch of :VR,
    * which clears mcu_upgrade_needed.
    */
   public static boolean mcu_upgrade_needed;
   public static boolean wifi_upgrade_needed;
   public static boolean ble_upgrade_needed;
   /**
    * Version the :VR handler compares mcu_fw_version against; -1 when the device type is not
    * recognised.
    */
   public static int mcu_fw_version_target;
   /**
    * Copy of mcu_fw_version taken in :VR before any branch runs.
    */
   public static int _mcu_fw_version;
   /**
    * The reported BLE version plus 0.0002, set by :RB, so that a reported value equal to a target
    * never compares below it as a double.
    */
   public static double ble_fw_version;
   /**
    * Raw BLE version from :RB without the 0.0002 offset.
    */
   public static double _ble_fw_version;
   public static double ble_fw_version_target;
   public static String device_type;

   /**
    * Type strings the :VR handler compares device_type against, by equals or contains, and also
    * writes back so the stored type is normalised.
    */
   public static final String DEVICE_TYPE_KILO_1600TOLED = "K1600-TOLED";
   public static final String DEVICE_TYPE_KILO_2200TOLED = "K2200-TOLED";
   public static final String DEVICE_TYPE_KILO_2800TOLED = "K2800-TOLED";
   static final String DEVICE_TYPE_WARP = "NAMEREPORTEDBYDEVICE";
   static final String DEVICE_TYPE_KILO_10K = "KILO-10KABS";
   static final String DEVICE_TYPE_KILO_10K_GEN2 = "K10KGEN2";
   static final String DEVICE_TYPE_KILO_8K = "KILO-8K";
   static final String DEVICE_TYPE_KILO_5K = "KILO-5KABS";
   public static final String DEVICE_TYPE_KILO_4K = "KILO-4KABS";
   public static final String DEVICE_TYPE_KILO_3K = "K3KBDX";
   public static final String DEVICE_TYPE_KILO_3000BE = "KILO-3000BE";
   public static final String DEVICE_TYPE_KILO_6K = "KILO-6K";
   public static final String DEVICE_TYPE_KILO_6KHD = "KILO-6K-10X";
   public static final String DEVICE_TYPE_KILO_6KHDX = "KILO-6KHDX";
   /**
    * The int targets are compared with mcu_fw_version in its dotless form, and the double ones
    * with ble_fw_version.
    */
   public static final double LATEST_KILO_BLE_VERSION = 1.125;
   public static final int LATEST_KILO_1400_VERSION = 14169;
   public static final int LATEST_KILO_1600_VERSION = 16170;
   public static final int LATEST_KILO_1600TOLED_VERSION = 100012;
   public static final int LATEST_KILO_1800_VERSION = 18170;
   public static final int LATEST_KILO_2200_VERSION = 22169;
   public static final int LATEST_KILO_2200TOLED_VERSION = 100012;
   public static final int LATEST_KILO_2800TOLED_VERSION = 100019;
   public static final int LATEST_KILO_2400_VERSION = 24170;
   public static final int LATEST_KILO_3000_VERSION = 32170; //this is for 3K-1000 ONLY!!! THE 1800 IS TARGETED AT 18170!!!
   public static final int LATEST_KILO_1000_VERSION = 10170;
	public static final int LATEST_KILO_22LR_VERSION = 22562;
   public static final int LATEST_KILO_10K_VERSION = 13122;
   public static final int LATEST_KILO_10KG2_VERSION = 44022;
   public static final int LATEST_KILO_8K_VERSION = 11122;
   public static final int LATEST_KILO_6K_VERSION = 16028;
   public static final int LATEST_KILO_5K_VERSION = 14059;
   public static final int LATEST_KILO_4K_VERSION = 24028;
   public static final int LATEST_KILO_3K_VERSION = 17020;
   public static final int LATEST_KILO_3000BE_VERSION = 29008;
   public static final int LATEST_KILO_6KHD_VERSION = 27021;
   public static final int LATEST_KILO_6KHDX_VERSION = 41004;


	//warp units
   public static final int LATEST_WARP_VERSION = 0;
   /**
    * Compared in :RB with ble_fw_version, which already includes 0.0002, so a reported 5.32
    * becomes 5.3202 and is not flagged for upgrade.
    */
   static final double LATEST_SIERRA_8X_VERSION = 5.32;
   static final double LATEST_SIERRA_10X_VERSION = 5.32;
   static final double LATEST_SIERRA_14X_VERSION = 5.32;
   static final double LATEST_SIERRA_20X_VERSION = 5.32;
   static final double LATEST_SIERRA6_12X_BT_VER = 6.32;
   static final double LATEST_SIERRA6_18X_BT_VER = 6.32;
   static final double LATEST_SIERRA6_30X_BT_VER = 6.32;
   
   static final double LATEST_ECHO3_VERSION = 10.19;

    public static final double LATEST_ECHO6_VERSION = 1.015;

   /**
    * Target used by the :RB fallback path only when the BLE version lies strictly between 2.0 and
    * 2.99.
    */
   public static final double LATEST_RAYTAC_OTA = 2.004;

   /**
    * CIR and BEST serve as the fallbacks :DS applies when the reticle mode or target mode arrives
    * as 0.
    */
   public static final int CIR = 1;
   public static final int BEST = 2;

   /**
    * Last measured and solution values; range comes from :AR, incl from :AI, and :DS zeroes
    * several of them when the scope units change.
    */
   public static double range;

   public static double incl;
   public static double wd, wd1;
   public static double ws;
   public static double alt;
   public static double el;
   public static double azimuth;
   public static double energy;
   public static double velocity;

   public static double manualrange;

   static final int POWER_MODE_SAVE = 1;
   static final int POWER_MODE_LONG_RANGE = 0;

   /**
    * Written only by the :PWR handler, which takes the first value after the tag.
    */
   public static volatile int rangefinder_power_mode;
   public static int rangefinder_mode = 2;
   public static int rangefinder_range_units = 2;
   public static int rangefinder_sleep_time = 4;
   public static int rangefinder_arrow_speed = 200;
   public static int rangefinder_reticle_grid;
   /**
    * Evaluated once at class initialisation, so Preferences must be usable by the first time
    * DeviceData is touched.
    */
   public static int rangefinder_milling_grid = Preferences.getScopeUnits();
   public static int rangefinder_signal_meter = 1;

   public static final int ECHO_TIMEOUT_5_30 = 0;
   public static final int ECHO_TIMEOUT_10_60 = 1;
   public static final int ECHO_TIMEOUT_60_60 = 2;
   public static final int ECHO_TIMEOUT_OFF = 3;

   public static final int ECHO_PALETTE_WHITEHOT = 0;
   public static final int ECHO_PALETTE_BLACKHOT = 1;
   public static final int ECHO_PALETTE_REDSCALE = 2;
   public static final int ECHO_PALETTE_REDHOT = 3;
   public static final int ECHO_PALETTE_EDGE = 4;
   public static final int ECHO_PALETTE_TYRIAN = 5;
   public static final int ECHO_PALETTE_IRON = 6;
   public static final int ECHO_PALETTE_FIRE = 7;
   


   public static final int MOTAC_OFF = 0;
   public static final int MOTAC_1MIN = 1;
   public static final int MOTAC_2MIN = 2;
   public static final int MOTAC_5MIN = 3;
   public static final int MOTAC_10MIN = 4;

   public static final int BALLISTIC_RETICLE_ON = 1;
   public static final int BALLISTIC_RETICLE_OFF = 0;

   public static final int S3_8X = 8;
   public static final int S3_10X = 10;
   public static final int S3_14X = 14;
   public static final int S3_20X = 20;
   public static final int S6_12X = 12;
   public static final int S6_18X = 18;
   public static final int S6_30X = 30;

   public static final int HARD_TIMEOUT_OFF = 0;
   public static final int HARD_TIMEOUT_30MIN = 1;
   public static final int HARD_TIMEOUT_60MIN = 2;
   public static final int HARD_TIMEOUT_2HRS = 3;
   public static final int HARD_TIMEOUT_4HRS = 4;
   public static final int HARD_TIMEOUT_8HRS = 5;

   public static final int LEVEL_PLEX_OFF = 0;
   public static final int LEVEL_PLEX_05DEG = 1;
   public static final int LEVEL_PLEX_1DEG = 2;
   public static final int LEVEL_PLEX_2DEG = 3;
   public static final int LEVEL_PLEX_3DEG = 4;
   public static final int LEVEL_PLEX_AUTO = 5;

   public static final int WIND_HOLDS_OFF = 0;
   public static final int WIND_HOLDS_DIR = 1;
   public static final int WIND_HOLDS_SYM = 2;

   public static final int BATTERY_SAVER_OFF = 0;
   public static final int BATTERY_SAVER_ON = 1;

   public static final int THRESHOLD_OFF = 0;
   public static final int THRESHOLD_ENERGY = 1;
   public static final int THRESHOLD_VELOCITY = 2;

   /**
    * Sight settings overwritten by the :SE and :E3G handlers; :E3G leaves the hard timeout, wind
    * holds and battery saver untouched.
    */
   public static int sight_levelplex_sensitivity = LEVEL_PLEX_OFF;
   public static int sight_motac_setting = MOTAC_OFF;
   public static int sight_hard_timeout = HARD_TIMEOUT_OFF;
   public static int sight_wind_holds = WIND_HOLDS_OFF;
   public static int sight_threshold_setting = THRESHOLD_OFF;
   public static int sight_energy_threshold = THRESHOLD_OFF;
   public static int sight_velocity_threshold = THRESHOLD_OFF;
   public static int sight_battery_saver_mode = BATTERY_SAVER_OFF;
   public static int sight_bdc_mode = 0;
   public static int echo3_palette = ECHO_PALETTE_WHITEHOT;

   /**
    * Value sight_type takes when the sight sends E3_NAME instead of a number; 99 does not collide
    * with the magnification codes 8 to 30 above.
    */
   public static final int E3 = 99;

   public static int sight_type = S3_10X;
   static final String E3_NAME = "ECHO3";

   public static double echo6_fw = -1; //Echo6 defaults to -1
   public static GunProfile echo6_profile; // the Echo6 sight's profile, as its :E6PG reply gives it

    /**
     * temp is overwritten by the :DP handler; the other weather values are not written in this
     * class.
     */
    public static double temp = 59; //default weather values
   public static double pressure = 29.92;
   public static double humidity = 50.00;
   public static double latitude = 40.00;

   public static boolean windModified = false;

   public static String windMeterName = "NOT-SET";
   public static boolean isWindMeterConnected = false;

   /**
    * Set by the :DS and :RA handlers.
    */
   public static boolean refreshDisplay = false;
   public static boolean receivedRangeNotification = false;

   public static String bonded_device = null;

   /**
    * Raw BLE version from the first field of :RB.
    */
   public static double bMDVersion = 0;

   public static int reticle_alignment_x = 0;
   public static int reticle_alignment_y = 0;

   /**
    * Set at the end of every line handled by the tag fallback in parseRxData, and also set early
    * by several handlers.
    */
   public static boolean ack_received = false;

   public static boolean receivedVersionRequest = false;

   /**
    * Several of these codes share numbers (ABE and XR are both 4, ABU and FULL are both 3), so a
    * raw value alone does not say which name applies.
    */
   static final int AMR = 1;
   static final int CIRP = 2;
   public static final int ABU = 3;
   static final int ABE = 4;
   static final int ARCH = 5;
   static final int XR = 4;
   static final int FULL = 3;

   static final int LOS = 2;
   static final int FOG = 5;

   public static int rangefinder_reticle_mode = LOS;

   /**
    * Brightness levels; AUTO equals the default rangefinder_brightness of 10 and the fallback :DS
    * uses when brightness arrives as 0.
    */
   static final int LO1 = 1;
   static final int LO2 = 2;
   static final int LO3 = 3;
   static final int MED1 = 4;
   static final int MED2 = 5;
   static final int MED3 = 6;
   static final int HI1 = 7;
   static final int HI2 = 8;
   static final int HI3 = 9;
   public static final int AUTO = 10;

   /**
    * Target-mode codes alongside BEST (2).
    */
   static final int LAST = 1;
   static final int FIRST = 3;

   /**
    * SLEEP30 is the fallback :DS applies when the sleep time arrives as 0.
    */
   public static final int SLEEP30 = 1;
   static final int SLEEP60 = 2;
   static final int SLEEP120 = 3;
   static final int SLEEP180 = 4;

   static final int GRID_OFF = 0;
   static final int GRID_FULL = 1;
   static final int GRID_HALF = 2;

   static final int SIGNAL_OFF = 0;
   static final int SIGNAL_ON = 1;

   /**
    * The :WFIUPD handler treats any first value other than this as a failed update.
    */
   static final String WIFI_UPDATE_COMPLETE = "C";

   public static int rangefinder_target_mode = BEST;
   public static int rangefinder_brightness = 10;

   /**
    * Placeholders until the :SK, :GI and :GK replies arrive; the validators parse deviceKey with
    * Integer.parseInt, so it must be a decimal integer by the time they run.
    */
   static String keyStatus = "---------";
   static String deviceID =  "---------";
   public static String deviceKey =  "---------";

   /**
    * Replaced by the first field of the provisioning server's response in runProvisioning.
    */
   public static String abKey = "-";

   /**
    * Started on a new thread by the :GK handler when the key fails validation, because it blocks
    * on the HTTP request.
    */
   protected static void runProvisioning()
   {
      //This method is executed in a worker thread

      //request provisioning data from the server
      ProvisioningHttpClient httpClient = new ProvisioningHttpClient();
      String response = httpClient.getProvisioningData();

      // No response means abKey keeps its old value and nothing is sent to the device.
      if(response == null)
      {
         return;
      }

      try
      {
         Log.d("PROVISIONING", "----> SERVER RESPONDED");
         // Splits on commas, carriage returns and newlines, so a response of the form key,rest
         // yields just key; an empty response makes nextToken throw, and the catch below handles
         // it.
         StringTokenizer sT = new StringTokenizer(response, ",\r\n");
         abKey = sT.nextToken();

         // Skipped whenever the response held no token, since nextToken throws first.
         Global.mBluetoothLeService.send_license_key();
      }
      catch (Exception e)
      {
         // Any failure, including one from the send, is logged and the thread ends without
         // retrying.
         Log.e("DeviceData", e);
      }


   }

	/**
	 * Treats the first 20 characters of the argument as ten hex byte pairs, folds them into an int
	 * hash forward and then backward, and compares five times the hash's absolute value with the
	 * static DeviceData.deviceKey; callers pass deviceID, and a shorter or non-hex argument throws
	 * StringIndexOutOfBoundsException or NumberFormatException to the caller.
	 */
	public static boolean check_license_key(String deviceKey)
   {
      int sum=0;
      String temp="";
      int i=0;
      int temporary=0;

      // Each step roughly doubles sum, so the int wraps after a few pairs; once sum is negative,
      // Java's % also returns a negative remainder.
      for(i=0;i<10;i++)
      {

         temp=deviceKey.substring(i*2,i*2+2);
         temporary = Integer.parseInt(temp,16);
         // First step example: with sum 0 and the pair "0A", which is 10, sum becomes (10 + 0 + 0
         // + 3) * 317 = 4121.
         sum+=(temporary+sum+(sum%12)*13 +3)*317 ;
      }

      // Walks the same ten pairs in reverse with different constants, so swapping two pairs
      // changes the result.
      for(i=9;i>=0;i--)
      {
         temp=deviceKey.substring(i*2,i*2+2);
         temporary = Integer.parseInt(temp,16);
         sum+=(temporary+sum+(sum%2)*13 +5)*2321 ;
      }

      int multipleAbsoluteValue = multipleAbsoluteForLicenseValue(sum);

      // Compares with the static field, not the argument, parsing it as a decimal int; a
      // non-numeric deviceKey throws NumberFormatException.
      if(Integer.parseInt(DeviceData.deviceKey) == multipleAbsoluteValue)
         return true;
      else
         return false;
   }

   //multiplies by 5 and returns the absolute value
	private static int multipleAbsoluteForLicenseValue(int sum)
   {
      // Example: a sum of -7 gives -35, which is flipped to 35; sum * -5 is the wrapped negation
      // of sum * 5, so a product that wrapped negative is flipped as well.
      int multipleAbsoluteValue;
      multipleAbsoluteValue = sum * 5;
      if (multipleAbsoluteValue < 0)
      {
         multipleAbsoluteValue = sum * -5;
      }
      return multipleAbsoluteValue;
   }

   //k-series license key validator
   public static boolean check_license_key_k5k(String deviceKey)
   {
      // Hashes every character's UTF-16 code of the argument, of any length; an empty string
      // leaves sum at 0, so the expected key is 0.
      int sum=0;

      char [] chars = deviceKey.toCharArray();

      for(char part : chars)
      {
         // Worked example for the single character '1' (code 49): forward gives (49 + 5) * 419 =
         // 22626; the backward step adds (49 + 22626 + 2 * 9 + 4) * 1776 = 40309872, for a total
         // of 40332498, so the expected key is 201662490.
         sum += ((part + sum + (sum % 11) * 12 + 5) * 419);
      }

      for(int i = chars.length-1; i >= 0; i--)
      {
         sum += ((chars[i] + sum + (sum % 7) * 9 + 4) * 1776);
      }

      // Shares the final scaling with the other two validators.
      int multipleAbsoluteValue = multipleAbsoluteForLicenseValue(sum);

      if(Integer.parseInt(DeviceData.deviceKey) == multipleAbsoluteValue)
         return true;
      else
         return false;
   }

   //elite license key validator
   public static boolean check_license_key_kilo_elite(String deviceKey)
   {
      // Same shape as check_license_key_k5k with only the multipliers 219 and 1976 changed, so one
      // ID yields a different expected key for each device family.
      int sum=0;

      char [] chars = deviceKey.toCharArray();

      for(char part : chars)
      {
         sum += ((part + sum + (sum % 11) * 12 + 5) * 219);
      }

      for(int i = chars.length-1; i >= 0; i--)
      {
         sum += ((chars[i] + sum + (sum % 7) * 9 + 4) * 1976);
      }

      int multipleAbsoluteValue = multipleAbsoluteForLicenseValue(sum);

      if(Integer.parseInt(DeviceData.deviceKey) == multipleAbsoluteValue)
         return true;
      else
         return false;
   }

   /**
    * Handles one received line: a command built by RxMessageFactory processes itself, and
    * otherwise the first comma-separated token selects a handler below. The handlers are separate
    * ifs on distinct tags, so at most one runs. Handlers without a try, and :DP or :VR on lines
    * that are too short, let exceptions escape to the caller; an empty line makes the first
    * nextToken throw.
    */
   public static void parseRxData(String incomingData)
   {
      Log.d("BLE", "Rx: " + incomingData);
      // Lines the factory handles skip everything below, including the final ack_received.
      RxMessage command =  RxMessageFactory.buildRxCommand(incomingData);
      if(command != null)
      {
         command.process();
      }
      else
      {
         StringTokenizer sT = new StringTokenizer(incomingData, ",");
         String type = sT.nextToken();
         // Rangefinder settings dump. After the tag come mode, target mode, brightness, reticle
         // mode, range units and wind speed units, then three ignored fields, then temperature,
         // altitude and scope units, sleep time and four trailing fields.
         if (type.equals(":DS"))
         {
            // The connection flags are set before the checksum check, so even a line that fails
            // the checksum marks the rangefinder as connected.
            Global.btConnected = true;
            Global.device_connecting = false;
            Global.connected_device_type = 1;
            // Any exception, such as a line with too few fields, is swallowed, leaving the fields
            // parsed before it updated and the rest unchanged.
            try
            {
               // The checksum covers the whole line, while the tokenizer has already consumed the
               // tag, so the reads below start at the first value.
               if(DeviceData.VerifyChecksum(incomingData))
               {

                  rangefinder_mode = Integer.parseInt(sT.nextToken());
                  rangefinder_target_mode = Integer.parseInt(sT.nextToken());
                  rangefinder_brightness = Integer.parseInt(sT.nextToken());
                  rangefinder_reticle_mode = Integer.parseInt(sT.nextToken());

                  int range_units = Integer.parseInt(sT.nextToken());
                  rangefinder_range_units = range_units;
                  // Range units are copied to the application preferences for every device, while
                  // the other unit fields apply only to elite devices.
                  Preferences.application_range_units = range_units;

                  int ws_units = Integer.parseInt(sT.nextToken());

                  //skip over these
                  sT.nextToken();
                  sT.nextToken();
                  sT.nextToken();

                  int t_units = Integer.parseInt(sT.nextToken());
                  int a_units = Integer.parseInt(sT.nextToken());
                  int su_units = Integer.parseInt(sT.nextToken());



                  if(Global.isElite())
                  {
                     Preferences.application_wind_speed_units = ws_units;
                     Log.w(":DS", String.format("rx %d", t_units));
                     Preferences.application_temp_units = t_units;
                     Preferences.application_alt_units = a_units;


                     // When the device's scope units differ from the current profile's, the last
                     // range and solution values are zeroed rather than converted.
                     if(su_units != Global.curProfile.scope_units)
                     {
                        DeviceData.el = 0;
                        DeviceData.wd1 = 0;
                        DeviceData.range = 0;
                        DeviceData.incl = 0;
                        DeviceData.energy = 0;
                        DeviceData.velocity = 0;
                     }
                  }

                  rangefinder_sleep_time = Integer.parseInt(sT.nextToken());

                  // The last four fields are read at the same positions either way; only K-series
                  // elite devices store the grid and signal meter settings, and the others keep
                  // just the arrow speed.
                  if (Global.isKSeries() && Global.isElite())
                  {
                     //new msg format for k-series elite
                     rangefinder_reticle_grid = Integer.parseInt(sT.nextToken());
                     rangefinder_milling_grid = Integer.parseInt(sT.nextToken());
                     rangefinder_signal_meter = Integer.parseInt(sT.nextToken());
                     rangefinder_arrow_speed = Integer.parseInt(sT.nextToken());
                  }
                  else
                  {
                     //skip over these
                     sT.nextToken();
                     sT.nextToken();
                     sT.nextToken();
                     rangefinder_arrow_speed = Integer.parseInt(sT.nextToken());
                  }
                  refreshDisplay = true;

                  //reset invalid zero values to usable defaults
                  if(rangefinder_mode == 0)
                  {
                     rangefinder_mode = 1;
                     Log.w(TAG, "Invalid rangefinder mode detected.");
                  }

                  if(rangefinder_target_mode == 0)
                  {
                     rangefinder_target_mode = DeviceData.BEST;
                     Log.w(DeviceData.TAG, "Invalid rangefinder target mode detected.");
                  }

                  if(rangefinder_brightness == 0)
                  {
                     rangefinder_brightness = 10;
                     Log.w(TAG, "Invalid rangefinder brightness mode detected.");
                  }

                  // Worked case: a reticle mode of 0 becomes CIR (1), and a target mode of 0
                  // becomes BEST (2) above.
                  if(rangefinder_reticle_mode == 0)
                  {
                     rangefinder_reticle_mode = DeviceData.CIR;
                     Log.w(DeviceData.TAG, "Invalid rangefinder reticle mode detected.");
                  }

                  if(rangefinder_sleep_time == 0)
                  {
                     rangefinder_sleep_time = DeviceData.SLEEP30;
                     Log.w(DeviceData.TAG, "Invalid rangefinder sleep time detected.");
                  }
               }
            }
            catch (Exception ex)
            {
               //ignore malformed data
            }
         }

         // Environmental dump: five ignored fields, then temperature, altitude, wind speed and
         // wind direction, then two more ignored fields.
         if (type.equals(":DP"))
         {
            // dpRecieved and the connection flags are set before the checksum check.
            Global.dpRecieved = true;
            Global.btConnected = true;
            Global.device_connecting = false;
            Global.connected_device_type = 1;
            try
            {
               if(DeviceData.VerifyChecksum(incomingData))
               {
                  sT.nextToken();
                  sT.nextToken();
                  sT.nextToken();
                  sT.nextToken();
                  sT.nextToken();
                  // Writes the static weather temp, replacing its default of 59.
                  temp = Double.parseDouble(sT.nextToken());
                  alt = Double.parseDouble(sT.nextToken());
                  ws = Double.parseDouble(sT.nextToken());
                  wd = Double.parseDouble(sT.nextToken());
                  sT.nextToken();
                  sT.nextToken();
                  // Set only after all eleven values have been read, so a line that is too short
                  // never raises this flag.
                  Global.received_rangefinder_data_dump = true;
               }
            }
            catch (NumberFormatException nfe)
            {
               Log.e(TAG, nfe);
            }
         }

         if(type.equals(":PWR"))
         {
            // Not guarded, so a missing or non-numeric value throws to the caller.
            rangefinder_power_mode = Integer.parseInt(sT.nextToken());
         }

         // Version report: firmware version, a second version number, device id and type name.
         if (type.equals(":VR"))
         {
            Global.btConnected = true;
            Global.device_connecting = false;
            Global.connected_device_type = 1;
            // These flags are set before the checksum check, so they stay set even when the else
            // branch below asks for a ballistics dump.
            receivedVersionRequest = true;
            Global.received_rangefinder_data_dump = true;
            try
            {

               if(DeviceData.VerifyChecksum(incomingData))
               {

                  // Dots are removed before parsing, so "10.170" becomes 10170, which is in the
                  // same form as the LATEST_* int constants.
                  String mcu_fw_version_temp = sT.nextToken().replace(".", "");
                  DeviceData.mcu_fw_version = Integer.parseInt(mcu_fw_version_temp);

                  abm_version = Integer.parseInt(sT.nextToken());
                  device_id = Integer.parseInt(sT.nextToken());
                  device_type = sT.nextToken();
                  DeviceData._mcu_fw_version = DeviceData.mcu_fw_version;
                  // Stays true in every branch except K22SPMU and decides whether the rangefinder
                  // is removed from or saved to DeviceUpgradeIgnore after classification.
                  boolean ignore = true;
                  // The order of this chain matters: type-name tests and firmware-range tests are
                  // interleaved and the first match wins, so a version inside an earlier range
                  // decides the type before any later name test is tried. For example, 22600 with
                  // an unlisted name becomes K22LR.
                  if (device_type.toLowerCase().contains("10k"))
                  {
                     // The 10K test ignores case, but these two checks are case-sensitive;
                     // anything else containing 10k becomes KILO-10KABS.
                     if(device_type.contains("G2") || device_type.contains("GEN2"))
                     {
                        device_type = "K10KGEN2";
                     }
                     else
                        device_type = "KILO-10KABS";
                     if(device_type == "K10KGEN2")
                     {
                        if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_10KG2_VERSION)
                        {
                           // The branches matched by type name set ble_upgrade_needed, while the
                           // firmware-range branches further down set mcu_upgrade_needed.
                           DeviceData.ble_upgrade_needed = true;
                        }
                        mcu_fw_version_target = DeviceData.LATEST_KILO_10KG2_VERSION;
                     }
                     else
                     {
                        if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_10K_VERSION)
                        {
                           DeviceData.ble_upgrade_needed = true;
                        }
                        mcu_fw_version_target = DeviceData.LATEST_KILO_10K_VERSION;
                     }
                  }
                  else if (device_type.equals("KILO-8K"))
                  {
                     device_type = "KILO-8K";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_8K_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_8K_VERSION;
                  }
                  else if (device_type.equals("KILO-6K"))
                  {
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_6K_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_6K_VERSION;
                  }
                  else if (device_type.equals(DEVICE_TYPE_KILO_6KHD))
                  {
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_6KHD_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_6KHD_VERSION;
                  }
                  else if (device_type.equals(DEVICE_TYPE_KILO_6KHDX))
                  {
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_6KHDX_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_6KHDX_VERSION;
                  }
                  else if (device_type.equals("KILO-5KABS"))
                  {
                     device_type = "KILO-5KABS";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_5K_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_5K_VERSION;
                  }
                  else if (device_type.equals("KILO-4KABS"))
                  {
                     device_type = "KILO-4KABS";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_4K_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_4K_VERSION;
                  }
                  else if (device_type.equals("K3KBDX"))
                  {
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_3K_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_3K_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 10000 && DeviceData.mcu_fw_version < 10999) //1k-1000
                  {
                     device_type = "K1000";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_1000_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_1000_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 14000 && DeviceData.mcu_fw_version <= 14999)//14000 K1400-1000
                  {
                     device_type = "K1400";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_1400_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_1400_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 16000 && DeviceData.mcu_fw_version < 16999) //16k K1600-100x...
                  {
                     //k1600-1000
                     device_type = "K1600";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_1600_VERSION)
                     {
                        DeviceData.mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_1600_VERSION;
                  }
                  else if (device_type.contains(DEVICE_TYPE_KILO_1600TOLED))//16k k1600toled
                  {
                     device_type = DEVICE_TYPE_KILO_1600TOLED;
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_1600TOLED_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_1600TOLED_VERSION;
                  }
                  else if (device_type.contains(DEVICE_TYPE_KILO_2800TOLED))//k2800toled
                  {
                     device_type = DEVICE_TYPE_KILO_2800TOLED;
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_2800TOLED_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_2800TOLED_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 18000 && DeviceData.mcu_fw_version < 18999) //18k k1800-1000
                  {
                     device_type = "K1800";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_1800_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_1800_VERSION;

                  }
                  else if (DeviceData.mcu_fw_version > 22000 && DeviceData.mcu_fw_version < 22499) //22k k2200-1000
                  {
                     device_type = "K2200";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_2200_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_2200_VERSION;
                  }
                  else if (device_type.contains(DEVICE_TYPE_KILO_2200TOLED))//22k k2200toled
                  {
                     device_type = DEVICE_TYPE_KILO_2200TOLED;
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_2200TOLED_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_2200TOLED_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 22500 && DeviceData.mcu_fw_version < 22700) //22.5k k22lr
                  {
                     device_type = "K22LR";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_22LR_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_22LR_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version >= 22700 && DeviceData.mcu_fw_version <= 22999) //k22spmu
                  {
                     device_type = "K22SPMU";
                     mcu_upgrade_needed = false;
                     mcu_fw_version_target = DeviceData.mcu_fw_version;
                     ignore = false;
                  }
                  else if (DeviceData.mcu_fw_version > 24000 && DeviceData.mcu_fw_version < 24999) //24k k2400-1000
                  {
                     device_type = "K2400";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_2400_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_2400_VERSION;
                  }
                  else if (device_type.contains(DeviceData.DEVICE_TYPE_KILO_3000BE))//30k
                  {
                     device_type = DeviceData.DEVICE_TYPE_KILO_3000BE;
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_3000BE_VERSION)
                     {
                        DeviceData.ble_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_3000BE_VERSION;
                  }
                  else if (DeviceData.mcu_fw_version > 30000 && DeviceData.mcu_fw_version < 34999) //30k k3000-1000
                  {
                     device_type = "K3000";
                     if (DeviceData.mcu_fw_version < DeviceData.LATEST_KILO_3000_VERSION)
                     {
                        mcu_upgrade_needed = true;
                     }
                     mcu_fw_version_target = DeviceData.LATEST_KILO_3000_VERSION;
                  }
                  else
                  {
                     // An unrecognised device gets the label KXXXX and a target of -1, and no
                     // upgrade flag is set.
                     device_type = "KXXXX";
                     mcu_fw_version_target = -1;
                  }

                  //region Device Upgrade Ignore



                  if(ignore)
                  {
                     // Runs for every recognised type except K22SPMU, and also for KXXXX.
                     DeviceUpgradeIgnore.getInstance().removeDevice(Global.BDX_RANGEFINDER_NAME);
                  }
                  else
                  {
                     DeviceUpgradeIgnore.getInstance().saveDevice(Global.BDX_RANGEFINDER_NAME);
                  }
                  //endregion

                  Preferences.set_active_rangefinder(device_type);
                  // Both preferences receive the normalised type, and only after a successful
                  // checksum.
                  Preferences.set_active_rangefinder_devicetype(device_type);
               }
               else
               {
                  // A failed checksum skips all classification and requests a ballistics dump from
                  // the device instead.
                  Global.mBluetoothLeService.send_ballistics_dump();
               }
            }
            catch (NumberFormatException nfe)
            {
               Log.e(TAG, nfe);
            }
         }

         // No checksum check; the range is parsed as an int, then the ABE zero solution is
         // requested right after the dump flag is set.
         if (type.equals(":AR"))
         {
            try
            {
               range = Integer.parseInt(sT.nextToken());
               Global.received_ballistics_dump = true;


               Global.mBluetoothLeService.send_abe_zero_solution();
            }
            catch (NumberFormatException nfe)
            {
               Log.e(TAG, nfe);
            }
         }

         if (type.equals(":AI"))
         {
            try
            {
               // Only the first value after the tag is read; any further fields are ignored.
               incl = Double.parseDouble(sT.nextToken());
            }
            catch (NumberFormatException nfe)
            {
               Log.e(TAG, nfe);
            }
         }

         //reticle alignment dump
         if (type.equals(":RA"))
         {
            try
            {
               // Both offsets must parse before refreshDisplay is set; a missing field throws
               // NoSuchElementException out of parseRxData.
               reticle_alignment_x = Integer.parseInt(sT.nextToken());
               reticle_alignment_y = Integer.parseInt(sT.nextToken());
               refreshDisplay = true;
            }
            catch (NumberFormatException nfe)
            {
               Log.e(TAG, nfe);
            }
         }

         // BLE and sight report: BLE version, an ignored field, then the sight type. The version
         // parse is outside the try, so a bad version throws out of parseRxData after ack_received
         // has already been set.
         if (type.equals(":RB"))
         {
            ack_received = true;

            bMDVersion = Double.parseDouble(sT.nextToken());
            _ble_fw_version = bMDVersion;
            // Example: a reported 1.125 becomes 1.1252, which is not below
            // LATEST_KILO_BLE_VERSION, so no upgrade is flagged.
            DeviceData.ble_fw_version = bMDVersion + 0.0002;

            try
            {
               // A line with only the version makes this throw NoSuchElementException, which sends
               // control to the catch branch for BLE-module versions.
               sT.nextToken();

               if (sT.hasMoreTokens())
               {
                  String st = sT.nextToken();

                  try
                  {
                     // A non-numeric type keeps the previous sight_type, unless it equals E3_NAME,
                     // which maps to E3.
                     sight_type = Integer.parseInt(st);
                  }
                  catch (NumberFormatException nfe)
                  {
                     Log.w("DeviceData", "Sight Type not an Integer " + st);
                     if(E3_NAME.equals(st))
                     {
                        //the Echo3 reports its name instead of a number
                        sight_type = E3;
                     }
                  }

                  // A sight_type outside the listed codes leaves device_type and the upgrade
                  // target unchanged.
                  if (sight_type == S3_8X)
                  {
                     Log.d(TAG, "Found a Sierra S3-8x...");
                     device_type = "S3DBX-8";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA_8X_VERSION)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA_8X_VERSION;
                  }
                  else if (sight_type == S3_10X)
                  {
                     Log.d(TAG, "Found a Sierra S3-10x...");
                     device_type = "S3DBX-10";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA_10X_VERSION)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA_10X_VERSION;
                  }
                  else if (sight_type == S3_14X)
                  {
                     Log.d(TAG, "Found a Sierra S3-14x...");
                     device_type = "S3DBX-14";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA_14X_VERSION)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA_14X_VERSION;
                  }
                  else if (sight_type == S3_20X)
                  {
                     Log.d(TAG, "Found a Sierra S3-20x...");
                     device_type = "S3DBX-20";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA_20X_VERSION)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA_20X_VERSION;
                  }
                  else if (sight_type == S6_12X)
                  {
                     Log.d(TAG, "Found a Sierra S6-12x...");
                     device_type = "S6DBX-12";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA6_12X_BT_VER)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA6_12X_BT_VER;
                  }
                  else if (sight_type == S6_18X)
                  {
                     Log.d(TAG, "Found a Sierra S6-18x...");
                     device_type = "S6DBX-18";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA6_18X_BT_VER)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA6_18X_BT_VER;
                  }
                  else if (sight_type == S6_30X)
                  {
                     Log.d(TAG, "Found a Sierra S6-30x...");
                     device_type = "S6DBX-30";
                     if (DeviceData.ble_fw_version < LATEST_SIERRA6_30X_BT_VER)
                     {
                        ble_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_SIERRA6_30X_BT_VER;
                  }
                  else if (sight_type == E3)
                  {
                     Log.d(TAG, "Found a ECHO3...");
                     device_type = "ECHO3";
                     if (DeviceData.ble_fw_version < LATEST_ECHO3_VERSION)
                     {
                        // This sight type raises wifi_upgrade_needed rather than
                        // ble_upgrade_needed.
                        wifi_upgrade_needed = true;
                     }
                     ble_fw_version_target = LATEST_ECHO3_VERSION;
                  }
               }
               else
               {
                  Log.w(TAG, "No sight connected");
                  return;
               }
            }
            catch (Exception e)
            {
				Log.e(TAG, e);
               // Example: a reported 2.003 becomes 2.0032, which is below 2.004, so the upgrade
               // flag is set; a reported 1.0 falls to the else branch and is compared with 1.125.
               if (DeviceData.ble_fw_version > 2.0 && DeviceData.ble_fw_version < 2.99)
               {
                  if (DeviceData.ble_fw_version < LATEST_RAYTAC_OTA)
                  {
                     ble_upgrade_needed = true;
                  }
                  ble_fw_version_target = LATEST_RAYTAC_OTA;
               }
               else
               {
                  if (DeviceData.ble_fw_version < LATEST_KILO_BLE_VERSION)
                  {
                     ble_upgrade_needed = true;
                  }
                  ble_fw_version_target = LATEST_KILO_BLE_VERSION;
               }
            }
         }

         // Sight settings with no checksum and no try; all nine fields must be present and numeric
         // or the exception leaves parseRxData.
         if (type.equals(":SE"))
         {
            ack_received = true;
            Global.btConnected = true;
            Global.device_connecting = false;
            Global.connected_device_type = 2;
            sight_levelplex_sensitivity = Integer.parseInt(sT.nextToken());
            sight_motac_setting = Integer.parseInt(sT.nextToken());
            sight_hard_timeout = Integer.parseInt(sT.nextToken());
            sight_bdc_mode = Integer.parseInt(sT.nextToken());

            // Values above 1 are clamped to 1, while negative values are kept as they are.
            if (sight_bdc_mode > 1)
            {
               sight_bdc_mode = 1;
            }

            sight_wind_holds = Integer.parseInt(sT.nextToken());
            sight_threshold_setting = Integer.parseInt(sT.nextToken());
            sight_energy_threshold = Integer.parseInt(sT.nextToken());
            sight_velocity_threshold = Integer.parseInt(sT.nextToken());
            sight_battery_saver_mode = Integer.parseInt(sT.nextToken());
            Global.received_sight_data_dump = true;
            Global.refresh_sight_display = true;
         }

         // Settings for the E3 sight type, in a shorter order than :SE: levelplex, motac, BDC
         // mode, then the three threshold fields, with the palette as an optional seventh field.
         if(type.equals(":E3G"))
         {
            ack_received = true;
            Global.btConnected = true;
            Global.device_connecting = false;
            Global.connected_device_type = 2;
            sight_levelplex_sensitivity = Convert.toInt(sT.nextToken());
            sight_motac_setting = Convert.toInt(sT.nextToken());
            sight_bdc_mode = Convert.toInt(sT.nextToken());

            if (sight_bdc_mode > 1)
            {
               sight_bdc_mode = 1;
            }

            sight_threshold_setting = Convert.toInt(sT.nextToken());
            sight_energy_threshold = Convert.toInt(sT.nextToken());
            sight_velocity_threshold = Convert.toInt(sT.nextToken());
            // Without a seventh field the previous palette is kept.
            if(sT.hasMoreTokens())
            {
               echo3_palette = Convert.toInt(sT.nextToken());
            }

            Global.received_sight_data_dump = true;
            Global.refresh_sight_display = true;
         }


         if(type.equals(":WFICMD"))
         {
            ack_received = true;
         }

         if(type.equals(":WFIUPD"))
         {
            // These handlers only ever set the two flags and never clear them.
            String result = sT.nextToken();

            if(WIFI_UPDATE_COMPLETE.equals(result))
            {
               Global.wifiUpdateComplete = true;
            }
            else
            {
               Global.wifiUpdateFailed = true;
            }

         }

         if (type.equals(":RPG1"))
         {
            // The first field is stored as the bonded device name as it arrives.
            bonded_device = sT.nextToken();
            ack_received = true;
         }

         // Reads brightness; when the stored brightness was -10 before this reply, a new target
         // brightness is also chosen.
         if (type.equals(":GB"))
         {
            //if sight brightness is -10... we are pairing.
            boolean originalBrightnessIsAPairingValue = Global.cur_sight_brightness == -10;
            Global.cur_sight_brightness = Integer.parseInt(sT.nextToken());
            ack_received = true;
       		if(originalBrightnessIsAPairingValue)
            {
               do
               {
                  Random rand = new Random();
                  // nextInt(9) + 1 yields 1 to 9, and the loop repeats until the result differs
                  // from the reported brightness; if the reported value is outside 1 to 9, the
                  // first draw is kept.
                  Global.new_sight_brightness = rand.nextInt(9) + 1;

               } while (Global.new_sight_brightness == Global.cur_sight_brightness);
               Log.d("Pairing", "Generated a random brightness...");
            }
         }

         if (type.equals(":GI"))
         {
            deviceID =  sT.nextToken();
         }

         // Validates the key: the elite check runs first, then the K-series check, then the
         // generic one. Each hashes deviceID, so :GI must arrive before :GK or the placeholder ID
         // is hashed instead.
         if (type.equals(":GK"))
         {
            deviceKey =  sT.nextToken();

            boolean valid = false;

            if(Global.isElite())
            {
               valid = check_license_key_kilo_elite(deviceID);
            }
            else
            {
               if(Global.isKSeries())
               {
                  valid = check_license_key_k5k(deviceID);
               }
               else
                  valid = check_license_key(deviceID);
            }


            if (valid)
            {
               Log.d("PROVISIONING", "Device is properly provisioned...");
            }
            else
            {
               Log.d("PROVISIONING", "Device is NOT properly provisioned... requesting a license...");

               // Each failed :GK starts a new provisioning thread, so repeated failures can run
               // several at once.
               Thread thread = new Thread(()->runProvisioning());
               thread.start();
            }
         }

         if (type.equals(":SK"))
         {
            String k_str = sT.nextToken();
            // Any value containing the digit 1, such as "10", counts as VALID.
            if (k_str.contains("1"))
            {
               keyStatus = "VALID";
               Log.d("PROVISIONING", "KEY: VALID");
            }
            else
            {
               keyStatus = "INVALID";
               Log.d("PROVISIONING", "KEY: INVALID");
            }
         }

         if (type.equals(":EINFOG"))
         {            
            // The first field is skipped, and the second is parsed as a double, so a non-numeric
            // value throws to the caller.
            sT.nextToken();
            echo6_fw = Double.parseDouble(sT.nextToken());            
            Global.refresh_sight_display = true;
         }

         // Reached for every line handled here, including unrecognised tags, unless a handler
         // threw or :RB returned early.
         ack_received = true;
      }
   }

   /**
    * XORs every character except the last three, applies 0xA6, and compares the result as two
    * uppercase hex digits with the last two characters, so the third-to-last character (normally a
    * comma) is left out. Example: for "AB,A5", 'A' ^ 'B' is 0x03 and 0x03 ^ 0xA6 is 0xA5, so it
    * passes. Lowercase hex digits never match; a line shorter than two characters throws.
    */
   public static boolean VerifyChecksum(String parameter)
   {
      String checkstring;
      int checksum;
      int i;

      checksum=0;
      for(i=0;i<parameter.length()-3;i++)
      {
         checksum ^= parameter.charAt(i);
      }

      checksum ^= 0xA6;
      // A character above 0xFF can push the XOR above two hex digits, and such a string never
      // equals the two-character suffix.
      checkstring = String.format("%02X",checksum);
      if(checkstring.equals(parameter.substring(parameter.length()-2)))
      {
         return true;
      }
      else
      {
         Log.v(TAG, "Checksum error - Expected Checksum " + checkstring);
         return false;
      }
   }
}
