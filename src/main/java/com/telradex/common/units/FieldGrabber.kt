package com.telradex.common.units

import android.util.Log
import android.widget.TextView
import com.telradex.common.PreferencesManager
import java.util.Locale

/**
 * Turns values typed in the user's units into fixed internal units: inches, grains, Fahrenheit,
 * feet, mils, fps, inHg, mph, ft-lbs, yards or degrees.
 */
class FieldGrabber {

    companion object {

        /**
         * Field type ids are the keys of the conversion switch, so each must stay distinct.
         * FIELD_EL_RAW and FIELD_WD_RAW are still converted to mils like EL and WD.
         */
        const val FIELD_RAW = 0
        const val FIELD_EL_RAW = 20
        const val FIELD_WD_RAW = 21
        const val FIELD_ANGLE = 25
        const val FIELD_ANGLE_NODEGREES = 28
        const val FIELD_INC_NODEGREES = 29;
        const val FIELD_WINDDIRREL = 17
        const val FIELD_RAWINT = 27;

        const val FIELD_BD = 1
        const val FIELD_BW = 2 //Bullet weight, grains
        const val FIELD_TEMP = 3 //Temperature
        const val FIELD_ALT = 4 //Altitude, meters
        const val FIELD_SCOPE = 5 //Scope adjustments, MoA or mil
        const val FIELD_WINDSPEED = 6 //Wind speed, Mph
        const val FIELD_RANGE = 7 //Range data, yards or meters
        const val FIELD_GP = 8 //Group or target dimensions, cm
        const val FIELD_MV = 9 //MV, fps or mps
        const val FIELD_PRESSURE = 10 // inHg or mbar
        const val FIELD_HUMIDITY = 11 //Humidity 0-100%
        const val FIELD_DEGREES = 12 //direction in degrees 0-360
        const val FIELD_BC = 13 //BC  = just a number between 0 and 2
        const val FIELD_EL = 14 //Elevation in scope units
        const val FIELD_WD = 15 //Windage in scope units
        const val FIELD_ENERGY = 16 //Energy, J or ft/lbs
        const val FIELD_BT = 18;
        const val FIELD_INC = 19;

        @JvmStatic
        fun SetLocale(l: Locale?) {
            LOCALE = l
        }

        var LOCALE: Locale? = null

        // returns the original value when the field still shows its formatted text
        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int, originalValue: Double): Double {

            var result: Double = 0.0;

            // FIELD_BT skips the unchanged-text check and always re-parses the text.
            if (fieldType != FieldGrabber.FIELD_BT) {
                // Unchanged text keeps the stored value exactly instead of taking it back from the
                // displayed string.
                if ((FieldFormatter.Format(originalValue, fieldType)) == et.text.toString())
                    return originalValue;
                else
                    result = FieldGrabber.GetValue(et, fieldType);
            } else {
                result = FieldGrabber.GetValue(et, FieldGrabber.FIELD_BT)
            }

            return result;
        }

        @JvmStatic
        fun GetValue(value: Double, fieldType: Int): Double {
            return GetValue(value, fieldType, null)
        }

        @JvmStatic
        fun GetValue(et: TextView, fieldType: Int): Double {
            var newval = et.text.toString().replace("°", "").replace(',', '.')
            // drop leading dots until at most one decimal separator remains
            while (true) {
                var dotcounter = 0
                for (a in newval)
                    if (a == '.') dotcounter++
                if (dotcounter <= 1)
                    break
                // For example, "1,234.5" becomes "1.234.5" after the comma swap, then "1234.5".
                newval = newval.replaceFirst(".", "")
            }
            var value = 0.0
            // Text that will not parse, including an empty field, is logged and read as 0.0. It is
            // then converted like a typed 0, so the result need not be 0.
            try {
                value = newval.toDouble()
            } catch (t: Exception) {
                Log.e("FieldGrabber Invalid", t.localizedMessage)
            }
            // With null units, each field uses its stored preference.
            return GetValue(value, fieldType, null)
        }


        @JvmStatic
        fun GetValueWithUnits(et: TextView, fieldType: Int, units: Int?): Double {
            var newval = et.text.toString().replace("°", "").replace(',', '.')
            // drop leading dots until at most one decimal separator remains
            while (true) {
                var dotcounter = 0
                for (a in newval)
                    if (a == '.') dotcounter++
                if (dotcounter <= 1)
                    break
                newval = newval.replaceFirst(".", "")
            }
            var value = 0.0
            try {
                value = newval.toDouble()
            } catch (t: Exception) {
                Log.e("FieldGrabber Invalid", t.localizedMessage)
            }
            return GetValue(value, fieldType, units)
        }


        /**
         * Null falls back to the stored preference. These getters throw if PreferencesManager has
         * no instance.
         */
        fun getDimUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getDimUnits()
            else userValue
        }

        fun getBWUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getBWUnits()
            else userValue
        }

        fun getTempUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getTempUnits()
            else userValue
        }

        fun getPressureUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getPressureUnits()
            else userValue
        }

        fun getAltUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getAltUnits()
            else userValue
        }

        fun getWindSpeedUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getWindSpeedUnits()
            else userValue
        }

        fun getRangeUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getRangeUnits()
            else userValue
        }

        fun getMVUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getMVUnits()
            else userValue
        }

        fun getEnergyUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getEnergyUnits()
            else userValue
        }

        fun getScopeUnits(userValue: Int?): Int {
            return if (userValue == null) PreferencesManager.getInstance()!!.getScopeUnits()
            else userValue
        }

        @JvmStatic
        fun GetValue(value: Double, fieldType: Int, units: Int?): Double {
            // Unknown field types give -1.0.
            return when (fieldType) {
                FIELD_WINDDIRREL -> value
                // value in degrees
                FIELD_DEGREES -> value
                // value in cm or inches -> units in cm or inches
                FIELD_BD -> if (getDimUnits(units) == Units.DIM_IN) value
                else if (getDimUnits(units) == Units.DIM_MM) Convert.mm2in(value)
                else Convert.cm2in(value)
                // value in grains -> units in grains or grams
                FIELD_BW -> if (getBWUnits(units) == Units.BW_GR) value else Convert.gm2gr(value)
                // value in celsius -> units in celsius or fahr
                FIELD_TEMP -> if (getTempUnits(units) == Units.TEMP_C) Convert.celsius2fahr(value) else value
                // value in meters -> units in meters or feet
                FIELD_ALT -> if (getAltUnits(units) == Units.ALT_M) Convert.meters2feet(value) else value
                // Angle and inclination units always come from preferences, even when units is
                // given. 0 is degrees, 1 is mil, and any other value is mrad.
                FIELD_ANGLE, FIELD_ANGLE_NODEGREES -> {
                    if (PreferencesManager.getInstance()!!.getAngleUnits() != Units.ANGLE_DEG) {
                        if (PreferencesManager.getInstance()!!.getAngleUnits() == Units.ANGLE_MIL) Convert.mil2deg(value) else Convert.mrad2deg(value)
                    } else value
                }
                FIELD_INC_NODEGREES, FIELD_INC -> {
                    if (PreferencesManager.getInstance()!!.getInclinationUnits() != Units.ANGLE_DEG) {
                        if (PreferencesManager.getInstance()!!.getInclinationUnits() == Units.ANGLE_MIL) Convert.mil2deg(value) else Convert.mrad2deg(value)
                    } else value
                }
                FIELD_EL, FIELD_WD, FIELD_EL_RAW, FIELD_WD_RAW -> {

                    // Results are in mils. Every scope unit except MILS and MM drops the sign
                    // through Math.abs. An unrecognised unit is read as MOA.
                    when (getScopeUnits(units)) {

                        Units.SMOAS -> Convert.moas2mils(Math.abs(value));
                        Units.MILS -> value;
                        Units.MOA -> Convert.moas2mils(Math.abs(value));
                        Units.CL4PMOA -> Convert.cl4pmoa2mils(Math.abs(value));
                        Units.CL10PMIL -> Convert.cl10pmil2mils(Math.abs(value));
                        Units.CL20PMIL -> Convert.cl20pmil2mils(Math.abs(value));
                        Units.INCHES -> Convert.inches2mils(Math.abs(value));
                        Units.CM -> Convert.cm2mils(Math.abs(value));
                        Units.MM -> Convert.mm2mils(value);
                        else -> Convert.moas2mils(Math.abs(value));
                    }
                }
                // value is in user specified units -> units are the same
                FIELD_SCOPE -> value
                // value is in user specified units -> units are the same
                FIELD_BC -> value
                // value in fps or mps -> units in fps or mps
                FIELD_MV -> if (getMVUnits(units) != Units.MV_FPS) Convert.meters2feet(value) else value
                // value in inHg or mbar -> units in inHg or mbar
                FIELD_PRESSURE -> if (getPressureUnits(units) == Units.PRES_INHG) value else Convert.hpa2inhg(value)
                // value is 0-100% -> units are the same
                FIELD_HUMIDITY -> value
                // value in Mph or Kph -> units in Mph or Kph
                FIELD_WINDSPEED -> {
                    if (getWindSpeedUnits(units) == Units.MPS) Convert.mps2mph(value)
                    else if (getWindSpeedUnits(units) == Units.KPH) Convert.kmh2mph(value)
                    else value
                }
                // Any unit other than ENERGY_FTLB is treated as joules.
                FIELD_ENERGY -> if (getEnergyUnits(units) != Units.ENERGY_FTLB) Convert.joules2ftlbs(value) else value
                // value in yards or meters -> units in yards or meters
                FIELD_RANGE -> if (getRangeUnits(units) == Units.METERS) Convert.meters2yards(value).toDouble() else value
                FIELD_RAWINT -> value
                FIELD_RAW -> value
                // value in cm or inches -> units in cm or inches
                FIELD_GP -> {
                    // Any dimension unit other than inches or mm is treated as cm.
                    if (getDimUnits(units) == Units.DIM_IN) value
                    else if (getDimUnits(units) == Units.DIM_MM) Convert.mm2in(value)
                    else Convert.cm2in(value)
                }

                FIELD_BT -> {
                    if (getDimUnits(units) == Units.DIM_IN) value
                    else if (getDimUnits(units) == Units.DIM_MM) Convert.mm2in(value)
                    else Convert.cm2in(value)
                }
                else -> -1.0
            }
        }

        /**
         * Returns one display-unit step expressed in internal units.
         */
        @JvmStatic
        fun GetNaturalStep(fieldType: Int): Double {

            return when (fieldType) {
                FIELD_PRESSURE -> if (PreferencesManager.getInstance()!!.getPressureUnits()
                    == Units.PRES_INHG) 0.01 else Convert.hpa2inhg(1.0)
                FIELD_TEMP -> if (PreferencesManager.getInstance()!!.getTempUnits()
                    == Units.TEMP_F) 1.0 else 1.8
                else -> GetValue(1.0, fieldType, null)
            }
        }

    }
}
