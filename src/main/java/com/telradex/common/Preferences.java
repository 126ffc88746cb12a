/*
 * Holds the app's settings as static fields and persists them as one positional JSON array string
 * under a single SharedPreferences key. saveSettings first caps curProfileNum for the current
 * solver_level, then writes every field by fixed index. It raises BluetoothLeService.sync_needed
 * when the serialized text differs from the last one saved here. loadSettings reads the same
 * indices back, writes defaults when nothing is stored, and applies a 30-day check on last_login
 * that can reset solver_level. Because the fields are static, every instance shares one set of
 * settings, and toAmplitudeJSON builds a named-key copy of most of them.
 */
package com.telradex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.telradex.common.bluetooth.BluetoothLeService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences extends ManagerBase {
  /**
   * Unit codes only mean something within their own group, and values repeat across groups (MPH,
   * BW_GR, TEMP_F and YARDS are all 1), so a units field must be compared only against its own
   * group's constants.
   */
  public final static int MPH = 1;
  public final static int KPH = 3;
  public final static int MPS = 2;
  public final static int CM = 7;
  public final static int INCHES = 6;
  public final static int BW_GR = 1;
  public final static int BW_GM = 2;
  public final static int BD_IN = 1;
  public final static int BD_CM = 2;
  public final static int TEMP_F = 1;
  public final static int TEMP_C = 2;
  public final static int ALT_FT = 1;
  public final static int ALT_M = 2;
  public final static int GP_IN = 1;
  public final static int GP_CM = 2;
  /**
   * Not assigned in this class, so it holds Java's default 0 until set; loadSettings expires only
   * solver levels above it.
   */
  public static int SOLVER_MINLEVEL;
  public final static int WEATHER_SOURCE_AUTO = 1;
  public final static int WEATHER_SOURCE_MANUAL = 2;
  public final static int WEATHER_SOURCE_DEVICE = 3;
  final static int ALTITUDE_SOURCE_AUTO = 1;
  final static int ALTITUDE_SOURCE_MANUAL = 2;

  static int altitude_source = 1;
  static double longitude = 0d;
  /**
   * loadSettings overwrites this with whatever number it finds at index 0, while the storage key
   * below stays fixed, so the stored number never selects a different key.
   */
  public static int version = 101;
  private static final String PREFS_STRING = "PREFS-101";
  public static int rc_range_min = 100;
  public static int rc_range_max = 800;
  public static int rc_range_step = 50;
  public static int alt_units = ALT_FT;
  public static int temp_units = TEMP_F;
  public static int bw_units = BW_GR;
  public static int bd_units = BD_IN;
  public static int mv_units = Preferences.MV_FPS;
  public static int range_units = Preferences.YARDS;
  static int pressure_units = Preferences.PRES_INHG;
  public static int wind_speed_units = MPH;
  public static int gp_units = GP_IN;
  public static double tc_range_1 = 100d;
  public static double tc_range_2 = 200d;
  public static double tc_range_3 = 300d;
  public static double tc_range_4 = 400d;
  public static double tc_range_5 = 500d;
  public static int curProfileNum = 1;
  public static final int YARDS = 1;
  public static final int METERS = 2;
  public static final int MV_FPS = 1;
  public static final int MV_MPS = 2;
  public static final int MAIN_RETICLE = 1;
  public static final int MAIN_RC = 2;
  public static final int MAIN_TARGETS = 3;
  public static final int MILS = 1;
  public static final int MOA = 2;
  public static final int QUARTER_MOA = 3;
  public static final int HALF_CM_CLICK = 5;
  public static final int ONE_CM_CLICK = 4;
  public static final int PRES_INHG = 1;
  public static final int PRES_MBAR = 2;
  public static final int MIN1 = 20;
  public static final int MIN2 = 25;
  public static final int MIN3 = 100;
  public static final int MIN4 = 200;
  public static final int MIN5 = 300;
  public static final int INC1 = 5;
  public static final int INC2 = 10;
  public static final int INC3 = 20;
  public static final int INC4 = 25;
  public static final int INC5 = 50;
  public static final int INC6 = 100;
  public static double inclination = 0d;
  private static int bypass_startup = 0;
  public static int old_solver_level = 0;
  private static final int MAX6 = 800;
  public static double azimuth = 0d;
  public static double altitude = 0d;
  public static double humidity = 50.0;
  public static double pressure = 29.92;
  public static double temperature = 59.0;
  public static int solution_view = MAIN_RETICLE;
  public static boolean solver_changed = false;
  public static double wd = 0d; // wind dir
  public static double ws = 5.0; // wind speed
  public static double targetSpeed = 0d;
  /**
   * deviceID and the two tokens are persisted at indices 41 to 43 but are left out of
   * toAmplitudeJSON.
   */
  public static String deviceID = "";
  private static String refresh_token = "";
  static boolean show_sfp_warning = true;
  public static int solver_level;
  public static final int SOLVER_UNKNOWN = 0;
  public static final int SOLVER_COMM = 1;
  public static final int SOLVER_ABU = 2;
  public static final int SOLVER_SPORT = 3;
  public static final int SOLVER_ELITE = 4;
  public static final int SOLVER_ABPLUS = 5;
  private static boolean skip_login = false;
  public static String last_login = "";
  private static final int MAX_DAYS = 30;
  public static boolean date_expired = false;
  public static double latitude = 40.0;
  private static String access_token = "";
  /**
   * Holds the last JSON text written by saveSettings. It starts empty and loadSettings never sets
   * it, so the first save in a process differs from it and flags a sync even when the settings did
   * not change.
   */
  private static String saved_str = "";
  public static int weather_source = WEATHER_SOURCE_AUTO;
  /**
   * These weather display strings start as placeholders and are persisted at indices 30 to 32 and
   * 36.
   */
  static String weather_report = "---";
  static String weather_city = "Pull Down to Refresh";
  static String weather_gps = "---";
  static String weather_icon = "";

  public static Preferences instance = null;

  /**
   * The first Preferences constructed becomes instance, and later constructions keep the earlier
   * one; every instance still reads and writes the same static fields.
   */
  public Preferences(Context context) {
    super(context);
    if (instance == null) {
      instance = this;
    }
  }

  /**
   * Caps curProfileNum to what the solver level allows before writing: levels 1 and below allow
   * only profile 1, level 2 allows 1 to 5, level 3 allows 1 to 10, and any other level is left
   * alone. An out-of-range number falls back to 1, so profile 7 at level 2 becomes 1.
   */
  public void saveSettings() {
    if ((solver_level <= 1) && (curProfileNum > 1))
      curProfileNum = 1;
    if ((solver_level == 2) && (curProfileNum > 5))
      curProfileNum = 1;
    if ((solver_level == 3) && (curProfileNum > 10))
      curProfileNum = 1;

    // Each index is a fixed slot that loadSettings reads with the same number and type. A new
    // setting must take the next free index (46) in both methods, and existing indices must never
    // be reordered or reused.
    JSONArray sett_ar = new JSONArray();
    String s = "";

    try {
      sett_ar.put(0, version);
      sett_ar.put(1, curProfileNum);
      sett_ar.put(2, temperature);
      sett_ar.put(3, pressure);
      sett_ar.put(4, humidity);
      sett_ar.put(5, azimuth);
      sett_ar.put(6, inclination);
      sett_ar.put(7, altitude);
      sett_ar.put(8, wd);
      sett_ar.put(9, ws);
      sett_ar.put(10, targetSpeed);
      sett_ar.put(11, latitude);
      sett_ar.put(12, range_units);
      sett_ar.put(13, mv_units);
      sett_ar.put(14, bd_units);
      sett_ar.put(15, bw_units);
      sett_ar.put(16, temp_units);
      sett_ar.put(17, alt_units);
      sett_ar.put(18, wind_speed_units);
      sett_ar.put(19, solution_view);
      sett_ar.put(20, rc_range_min);
      sett_ar.put(21, rc_range_max);
      sett_ar.put(22, rc_range_step);
      sett_ar.put(23, tc_range_1);
      sett_ar.put(24, tc_range_2);
      sett_ar.put(25, tc_range_3);
      sett_ar.put(26, tc_range_4);
      sett_ar.put(27, tc_range_5);
      sett_ar.put(28, bypass_startup);
      sett_ar.put(29, weather_source);
      sett_ar.put(30, weather_report);
      sett_ar.put(31, weather_city);
      sett_ar.put(32, weather_gps);
      sett_ar.put(33, altitude_source);
      sett_ar.put(34, longitude);
      sett_ar.put(35, pressure_units);
      sett_ar.put(36, weather_icon);
      sett_ar.put(37, solver_level);
      sett_ar.put(38, skip_login);
      sett_ar.put(39, last_login);
      sett_ar.put(40, date_expired);
      sett_ar.put(41, deviceID);
      sett_ar.put(42, access_token);
      sett_ar.put(43, refresh_token);
      sett_ar.put(44, show_sfp_warning);
      sett_ar.put(45,gp_units);
      // If any put throws, s stays the empty string, and that empty string is what gets stored.
      s = sett_ar.toString();
    } catch (JSONException je) {
      je.printStackTrace();
    }

    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // this call does not block on storage.
    SharedPreferences.Editor se = editPreferences();
    se.putString(PREFS_STRING, s);
    se.apply();

    // A sync is flagged only when the text differs from the previous save in this process, so
    // repeated saves of unchanged settings do not raise it again.
    if (!saved_str.equals(s)) {
      BluetoothLeService.sync_needed = true;
    }
    saved_str = s;
  }

  /**
   * Reads the array written by saveSettings. When nothing is stored, the current defaults are
   * saved instead and nothing is read.
   */
  public void loadSettings() {
    SharedPreferences sp = preferences();
    String s = sp.getString(PREFS_STRING, "");

    if ("".equals(s)) {
      saveSettings();
      return;
    }

    JSONArray sett_ar;
    try {
      // Values are read in index order and assigned as they go. If a getter throws partway on a
      // missing or mistyped slot, earlier fields hold stored values and later fields keep their
      // current ones, and the expiry check and profile caps below are skipped.
      sett_ar = new JSONArray(s);
      version = sett_ar.getInt(0);
      curProfileNum = sett_ar.getInt(1);
      temperature = sett_ar.getDouble(2);
      pressure = sett_ar.getDouble(3);
      humidity = sett_ar.getDouble(4);
      azimuth = sett_ar.getDouble(5);
      inclination = sett_ar.getDouble(6);
      altitude = sett_ar.getDouble(7);
      wd = sett_ar.getDouble(8);
      ws = sett_ar.getDouble(9);
      targetSpeed = sett_ar.getDouble(10);
      latitude = sett_ar.getDouble(11);
      range_units = sett_ar.getInt(12);
      mv_units = sett_ar.getInt(13);
      bd_units = sett_ar.getInt(14);
      bw_units = sett_ar.getInt(15);
      temp_units = sett_ar.getInt(16);
      alt_units = sett_ar.getInt(17);
      wind_speed_units = sett_ar.getInt(18);
      solution_view = sett_ar.getInt(19);
      rc_range_min = sett_ar.getInt(20);
      rc_range_max = sett_ar.getInt(21);
      rc_range_step = sett_ar.getInt(22);
      tc_range_1 = sett_ar.getDouble(23);
      tc_range_2 = sett_ar.getDouble(24);
      tc_range_3 = sett_ar.getDouble(25);
      tc_range_4 = sett_ar.getDouble(26);
      tc_range_5 = sett_ar.getDouble(27);
      bypass_startup = sett_ar.getInt(28);
      weather_source = sett_ar.getInt(29);
      weather_report = sett_ar.getString(30);
      weather_city = sett_ar.getString(31);
      weather_gps = sett_ar.getString(32);
      altitude_source = sett_ar.getInt(33);
      longitude = sett_ar.getDouble(34);
      pressure_units = sett_ar.getInt(35);
      weather_icon = sett_ar.getString(36);
      solver_level = sett_ar.getInt(37);
      skip_login = sett_ar.getBoolean(38);
      last_login = sett_ar.getString(39);
      date_expired = sett_ar.getBoolean(40);
      deviceID = sett_ar.getString(41);
      access_token = sett_ar.getString(42);
      refresh_token = sett_ar.getString(43);
      show_sfp_warning = sett_ar.getBoolean(44);
      // An array of only 45 slots has no index 45, and getInt then throws, so gp_units falls back
      // to GP_IN instead of aborting the whole load.
      try {
        gp_units = sett_ar.getInt(45);
      } catch (Exception e) {
        gp_units = Preferences.GP_IN;
      }
      

      // An empty or one-character last_login is replaced by today's date, which makes the day
      // difference below 0 and keeps the solver level.
      if (last_login == null || last_login.length() <= 1) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        last_login = sdf.format(new Date());
      }

      // Both dates use the dd/MM/yyyy form without a time, so getDateDiff measures from midnight
      // to midnight in the default time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
      String current_date = dateFormat.format(new Date());
      long diff = getDateDiff(new SimpleDateFormat("dd/MM/yyyy", Locale.US), last_login, current_date);
      // With a last_login 30 days before today, diff is 30 and meets MAX_DAYS, so a level above
      // SOLVER_MINLEVEL drops to 0 and date_expired is set; at 29 days nothing changes. Levels at
      // or below SOLVER_MINLEVEL are never reset.
      if (diff >= MAX_DAYS && solver_level > SOLVER_MINLEVEL) {
        solver_level = 0;
        date_expired = true;
      }

      // These are the same caps saveSettings applies for levels 2 and 3, run after any reset
      // above. A level reset to 0 here has its profile capped only at the next save.
      if ((solver_level == 2) && (curProfileNum > 5))
        curProfileNum = 1;
      if ((solver_level == 3) && (curProfileNum > 10))
        curProfileNum = 1;
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Applies the same curProfileNum caps as saveSettings, so calling it can change that static
   * field. The result is keyed by field name rather than by index, and it leaves out latitude,
   * longitude, gp_units and both tokens. Returns null if any put fails, so callers must handle
   * null.
   */
  public static JSONObject toAmplitudeJSON() {
    if ((solver_level <= 1) && (curProfileNum > 1))
      curProfileNum = 1;
    if ((solver_level == 2) && (curProfileNum > 5))
      curProfileNum = 1;
    if ((solver_level == 3) && (curProfileNum > 10))
      curProfileNum = 1;

    JSONObject sett_ar = new JSONObject();

    try {
      sett_ar.put("version",version);
      sett_ar.put("curProfileNum",curProfileNum);
      sett_ar.put("temperature",temperature);
      sett_ar.put("pressure",pressure);
      sett_ar.put("humidity",humidity);
      sett_ar.put("azimuth",azimuth);
      sett_ar.put("inclination",inclination);
      sett_ar.put("altitude",altitude);
      sett_ar.put("wd",wd);
      sett_ar.put("ws",ws);
      sett_ar.put("targetSpeed",targetSpeed);
      sett_ar.put("range_units",range_units);
      sett_ar.put("mv_units",mv_units);
      sett_ar.put("bd_units",bd_units);
      sett_ar.put("bw_units",bw_units);
      sett_ar.put("temp_units",temp_units);
      sett_ar.put("alt_units",alt_units);
      sett_ar.put("wind_speed_units",wind_speed_units);
      sett_ar.put("solution_view",solution_view);
      sett_ar.put("rc_range_min",rc_range_min);
      sett_ar.put("rc_range_max",rc_range_max);
      sett_ar.put("rc_range_step",rc_range_step);
      sett_ar.put("tc_range_1",tc_range_1);
      sett_ar.put("tc_range_2",tc_range_2);
      sett_ar.put("tc_range_3",tc_range_3);
      sett_ar.put("tc_range_4",tc_range_4);
      sett_ar.put("tc_range_5",tc_range_5);
      sett_ar.put("bypass_startup",bypass_startup);
      sett_ar.put("weather_source",weather_source);
      sett_ar.put("weather_report",weather_report);
      sett_ar.put("weather_city",weather_city);
      sett_ar.put("weather_gps",weather_gps);
      sett_ar.put("altitude_source",altitude_source);
      sett_ar.put("pressure_units",pressure_units);
      sett_ar.put("weather_icon",weather_icon);
      sett_ar.put("solver_level",solver_level);
      sett_ar.put("skip_login",skip_login);
      sett_ar.put("last_login",last_login);
      sett_ar.put("date_expired",date_expired);
      sett_ar.put("deviceID",deviceID);
      sett_ar.put("show_sfp_warning",show_sfp_warning);
    } catch (JSONException je) {
      je.printStackTrace();
      return null;
    }
    return sett_ar;
  }

  /**
   * Returns whole days from previousDate to currentDate, negative if previousDate is later, and
   * truncated toward zero by TimeUnit. Two dates 10 days apart differ by 864,000,000 ms, which
   * converts to 10. Returns 0 if either string fails to parse.
   */
  private static long getDateDiff(SimpleDateFormat format, String previousDate, String currentDate)
  {
    try
    {
      long diff = Objects.requireNonNull(format.parse(currentDate)).getTime() - Objects.requireNonNull(format.parse(previousDate)).getTime();
      return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }
    catch (ParseException e)
    {
      e.printStackTrace();
    }
    return 0;
  }
}
