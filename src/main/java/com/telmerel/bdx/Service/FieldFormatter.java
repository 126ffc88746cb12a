/*
 * Formats stored ballistic values into display strings and unit labels for TextViews. For each
 * field type it decides whether to convert to another unit, using the static Preferences unit
 * codes or the current profile's scope setting. Format does the conversion and the number
 * formatting, and the Update overloads put its result into a view. UpdateUnits writes the matching
 * unit label on its own, so callers use both to fill a value and its label. Nothing is stored
 * here, and each result depends on the Preferences fields, Global.curProfile and
 * RangeCardActivity.gunProfile at the moment of the call.
 */
package com.telmerel.bdx.Service;

import android.widget.TextView;

import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Solutions.RangeCardActivity;

public class FieldFormatter
{
    /**
     * Field type codes passed as the type argument; each one selects a single switch branch.
     * FIELD_BT has a branch only in UpdateUnits, so Format returns an empty string for it. A code
     * outside 1–18 also gets an empty string from Format and leaves the view untouched in
     * UpdateUnits.
     */
    public static final int FIELD_BD = 1;
    public static final int FIELD_BW = 2;
    public static final int FIELD_TEMP = 3;
    public static final int FIELD_ALT = 4;
    public static final int FIELD_SCOPE = 5;
    public static final int FIELD_WINDSPEED = 6;
    public static final int FIELD_RANGE = 7;
    public static final int FIELD_GP = 8;
    public static final int FIELD_MV = 9;
    public static final int FIELD_PRESSURE = 10;
    public static final int FIELD_HUMIDITY = 11;
    public static final int FIELD_DEGREES = 12;
    public static final int FIELD_BC = 13;
    public static final int FIELD_EL = 14;
    public static final int FIELD_WD = 15;
    public static final int FIELD_ENERGY = 16;
    public static final int FIELD_WINDDIRREL = 17;
    public static final int FIELD_BT = 18;

    /**
     * Formats with conversion enabled and writes the text into view; like any TextView change,
     * this must run on the UI thread.
     */
    public static void Update(TextView view, double value, int type) {
        view.setText(Format(value, type));
    }

    /**
     * Same as above, but with convertValues false the value is printed in its stored units.
     */
    public static void Update(TextView view, double value, int type, boolean convertValues) {
        view.setText(Format(value, type, convertValues));
    }

    /**
     * Defaults convertValues to true, so the unit preferences decide the output.
     */
    public static String Format(double value, int type) {
        return Format(value, type, true);
    }

    /**
     * Each branch returns directly, so no case falls through. With convertValues false, each
     * branch prints the raw value. With it true, a branch converts only if its preference or scope
     * setting asks for it. String.format is called without a Locale, so the decimal separator
     * follows the device's default locale.
     */
    public static String Format(double value, int type, boolean convertValues) {
        switch(type) {
            case FIELD_BD:
                // Unit code 1 keeps the stored value and any other code converts with in2cm. The
                // same bd_units code also drives FIELD_BW below.
                if (convertValues && Preferences.application_bd_units != 1) {
                    // metric
                    return String.format("%1.3f", Convert.in2cm(value));
                } else {
                    // imperial
                    return String.format("%1.3f", value);
                }
            case FIELD_BW:
                if (convertValues && Preferences.application_bd_units != 1) {
                    // metric
                    return String.format("%.1f", Convert.gr2gm(value));
                } else {
                    // imperial
                    return String.format("%.1f", value);
                }
            case FIELD_TEMP:
                // Converts only when temp_units is 2; any other code prints the value as is,
                // rounded to whole degrees.
                if (!convertValues || Preferences.application_temp_units != 2) {
                    // imperial
                    return String.format("%.0f", value);
                } else {
                    // metric
                    return String.format("%.0f", Convert.fahr2celsius(value));
                }
            case FIELD_ALT:
                if(convertValues && Preferences.application_alt_units == 2) {
                    return String.format("%.0f", Convert.feet2meters(value));
                } else {
                    return String.format("%.0f", value);
                }
            case FIELD_SCOPE:
                return String.format("%.3f", value);
            case FIELD_BC:
                return String.format("%.3f", value);
            case FIELD_WINDSPEED:
                // Codes 2 and 3 select two different conversions and any other code prints the
                // stored value; all three round to a whole number.
                if(convertValues && Preferences.application_wind_speed_units == 2) {
                    return String.format("%.0f", Convert.mph2mps(value));
                } else if(convertValues && Preferences.application_wind_speed_units == 3) {
                    return String.format("%.0f", Convert.mph2kmh(value));
                } else {
                    return String.format("%.0f", value);
                }
            case FIELD_RANGE:
                // %3.0f pads to a width of three, so 50 prints as " 50" while 1200 prints as
                // "1200".
                if(convertValues && Preferences.application_range_units == 2) {
                    return String.format("%3.0f", Convert.yards2meters(value));
                } else {
                    return String.format("%3.0f", value);
                }
            case FIELD_GP:
                // Here code 2 prints the value unchanged and any other code converts with in2cm,
                // in step with the "in"/"cm" labels UpdateUnits gives FIELD_GP.
                if (convertValues && Preferences.application_gun_parameters != 2) {
                    // metric
                    return String.format("%1.2f", Convert.in2cm(value));
                } else {
                    // imperial
                    return String.format("%1.2f", value);
                }
            case FIELD_MV: {
                // The two branches use different patterns: a converted value keeps two decimals,
                // while an unconverted one is rounded and padded to a width of three.
                if (convertValues && Preferences.application_mv_units != 1) {
                    // metric
                    return String.format("%1.2f", Convert.feet2meters(value));
                } else {
                    // imperial
                    return String.format("%3.0f", value);
                }
            }
            case FIELD_PRESSURE:
                return String.format("%.2f", value);
            case FIELD_HUMIDITY:
                return String.format("%.0f", value);
            case FIELD_DEGREES:
                return String.format("%.0f", value);
            case FIELD_EL:
                // The value is converted with mils2moas only when the profile's scope is not MILS.
                // The sign picks the suffix and only the magnitude is printed: -1.5 in a MILS
                // profile gives "1.50 U", while 0 and positive values get "D".
                if (convertValues && !Global.curProfile.isScopeMILS()) {
                    if(value < 0) {
                        return String.format("%.2f U", Convert.mils2moas(Math.abs(value)));
                    } else {
                        return String.format("%.2f D", Convert.mils2moas(Math.abs(value)));
                    }
                } else {
                    if(value < 0) {
                        return String.format("%.2f U", Math.abs(value));
                    } else {
                        return String.format("%.2f D", Math.abs(value));
                    }
                }
            case FIELD_WD:
                // Same sign handling as FIELD_EL with other suffixes: negative values read R, and
                // zero or positive read L, so 0.8 in a MILS profile gives "0.80 L".
                if (convertValues && !Global.curProfile.isScopeMILS()) {
                    if(value < 0) {
                        return String.format("%.2f R", Convert.mils2moas(Math.abs(value)));
                    } else {
                        return String.format("%.2f L", Convert.mils2moas(Math.abs(value)));
                    }
                } else {
                    if(value < 0) {
                        return String.format("%.2f R", Math.abs(value));
                    } else {
                        return String.format("%.2f L", Math.abs(value));
                    }
                }
            case FIELD_ENERGY:
                // Energy follows the muzzle velocity unit code, not a preference of its own, so
                // the two fields switch units together.
                if (convertValues && Preferences.application_mv_units != 1) {
                    // metric
                    return String.format("%.0f", Convert.ftlbs2joules(value));
                } else {
                    // imperial
                    return String.format("%.0f", value);
                }
            case FIELD_WINDDIRREL:
                // Rounds to the nearest 30-degree clock hour. For example, 95 / 30 = 3.17 rounds
                // to 3 and prints "3:00", and 345 / 30 = 11.5 rounds to 12. A result of 0, a
                // negative one or one above 12 falls to the default and also reads "12:00".
                int wnd_dir = (int)Math.round(value / 30);
                switch (wnd_dir) {
                    case 12: return "12:00";
                    case 1: return "1:00";
                    case 2: return "2:00";
                    case 3: return "3:00";
                    case 4: return "4:00";
                    case 5: return "5:00";
                    case 6: return "6:00";
                    case 7: return "7:00";
                    case 8: return "8:00";
                    case 9: return "9:00";
                    case 10: return "10:00";
                    case 11: return "11:00";
                    default: return "12:00";
                }
            default:
                return "";
        }
    }

    /**
     * Has no convertValues parameter, so the label follows the current preferences even where
     * Format was called with conversion off. FIELD_SCOPE, FIELD_BC and unknown codes leave the
     * view's text unchanged.
     */
    public static void UpdateUnits(TextView view, int type) {
        switch(type) {
            case FIELD_BD:
                if (Preferences.application_bd_units == 1) {
                    view.setText("in");
                } else {
                    view.setText("cm");
                }
                break;
            case FIELD_BW:
                // Weight shares the bd_units code with FIELD_BD, matching the choice Format makes.
                if (Preferences.application_bd_units == 1) {
                    view.setText("gr");
                } else {
                    view.setText("gm");
                }
                break;
            case FIELD_TEMP:
                if (Preferences.application_temp_units == 2) {
                    view.setText("c");
                } else {
                    view.setText("f");
                }
                break;
            case FIELD_ALT:
                if (Preferences.application_alt_units == 2) {
                    view.setText("m");
                } else {
                    view.setText("f");
                }
                break;
            case FIELD_SCOPE:
                break;
            case FIELD_BC:
                break;
            case FIELD_WINDSPEED:
                if (Preferences.application_wind_speed_units == 2) {
                    view.setText("mps");
                } else if (Preferences.application_wind_speed_units == 3) {
                    view.setText("kph");
                } else {
                    view.setText("mph");
                }
                break;
            case FIELD_RANGE:
                if (Preferences.application_range_units == 2) {
                    view.setText("m");
                } else {
                    view.setText("y");
                }
                break;
            case FIELD_GP:
                // Code 2 gives the unconverted label here, the reverse of most other fields,
                // matching the FIELD_GP branch in Format.
                if (Preferences.application_gun_parameters == 2) {
                    view.setText("in");
                } else {
                    view.setText("cm");
                }
                break;
            case FIELD_MV:
                if (Preferences.application_mv_units == 1) {
                    view.setText("fps");
                } else {
                    view.setText("mps");
                }
                break;
            case FIELD_PRESSURE:
                view.setText("\"hg");
                break;
            case FIELD_HUMIDITY:
                view.setText("%");
                break;
            case FIELD_DEGREES:
                view.setText("°");
                break;
            case FIELD_BT:
                String bc_type;
                // The sign of the gun profile's bt picks the suffix: a positive value gives "r"
                // and zero or negative gives "l", as in "in-r". RangeCardActivity.gunProfile must
                // not be null when this case runs.
                if(RangeCardActivity.gunProfile.bt > 0) {
                    bc_type = "r";
                } else {
                    bc_type = "l";
                }
                if(Preferences.isApplicationGunParametersInches()) {
                    view.setText("in" + "-" + bc_type);
                } else {
                    view.setText("cm" + "-" + bc_type);
                }
                break;
            case FIELD_EL:
                // Reads Global.curProfile, which must not be null here, as Format's EL and WD
                // branches also require when convertValues is true.
                if (Global.curProfile.isScopeMILS()) {
                    view.setText("MILS");
                } else {
                    view.setText("MOA");
                }
                break;
            case FIELD_WD:
                if (Global.curProfile.isScopeMILS()) {
                    view.setText("MILS");
                } else {
                    view.setText("MOA");
                }
                break;
            case FIELD_ENERGY:
                if (Preferences.application_mv_units == 1) {
                    view.setText("ft-lb");
                } else {
                    view.setText("J");
                }
                break;
            default:
                break;
        }
    }
}
