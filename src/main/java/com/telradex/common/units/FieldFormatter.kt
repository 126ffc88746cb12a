/*
 * Converts numbers held in fixed base units into the units picked in PreferencesManager, turns
 * them into text, and supplies the matching unit labels from LanguageHandler. Callers pass a
 * field-kind constant. Convert picks the conversion, FormatActual picks a pattern and calls
 * Convert, Format strips a negative-zero sign, FormatUnits picks the label, and FormatWithUnits
 * and the Update methods join these or write them into a TextView. Preferences are read again on
 * every call, so a changed setting shows on the next call. The mutable dynamic_range is shared by
 * all callers. Some methods take a units override, which replaces the scope preference when given.
 */
package com.telradex.common.units

import android.widget.TextView
import com.telradex.common.PreferencesManager
import com.telradex.common.model.LanguageHandler

class FieldFormatter {
    companion object {

        /**
         * Each constant is only a key for the when blocks in Convert, FormatActual and
         * FormatUnits, and all 33 values are distinct. A new constant needs a branch in each of
         * the three. Otherwise Convert returns 0.0, FormatActual returns "" and FormatUnits
         * returns "" through their else branches.
         */
        const val FIELD_RAW = 0
        const val FIELD_BD = 1
        const val FIELD_BW = 2
        const val FIELD_TEMP = 3
        const val FIELD_ALT = 4
        const val FIELD_SCOPE = 5
        const val FIELD_WINDSPEED = 6
        const val FIELD_RANGE = 7
        const val FIELD_GP = 8
        const val FIELD_MV = 9
        const val FIELD_PRESSURE = 10
        const val FIELD_HUMIDITY = 11
        const val FIELD_DEGREES = 12
        const val FIELD_BC = 13
        const val FIELD_EL = 14
        const val FIELD_WD = 15
        const val FIELD_ENERGY = 16
        const val FIELD_WINDDIRREL = 17
        const val FIELD_BT = 18
        const val FIELD_INC = 19
        const val FIELD_EL_RAW = 20
        const val FIELD_WD_RAW = 21
        const val FIELD_DROP = 22
        const val FIELD_DRIFT = 23
        const val FIELD_RANGEDYNAMIC = 24
        const val FIELD_ANGLE = 25
        const val FIELD_STRING = 26
        const val FIELD_RAWINT = 27
        const val FIELD_ANGLE_NODEGREES = 28
        const val FIELD_INC_NODEGREES = 29
        const val FIELD_INC_FULL = 30

        /**
         * FIELD_RANGE_FULL converts and formats like FIELD_RANGE and differs only in its label
         * keys. FIELD_RIFLE_PRECISION has a branch only in FormatUnits, so Convert gives 0.0 and
         * Format gives "" for it.
         */
        const val FIELD_RANGE_FULL = 31
        const val FIELD_RIFLE_PRECISION = 32

        /**
         * This is the threshold in converted units for FIELD_RANGEDYNAMIC: values below it get one
         * decimal, the rest none. It is a shared companion var, so a change affects every later
         * format call in the process.
         */
        var dynamic_range = 100.0

        /**
         * Converts with conversion on and units -1, which means the scope preference is read.
         */
        @JvmStatic
        fun Convert(value: Double, fieldType: Int): Double {
            return Convert(value, fieldType, true, -1)
        }

        @JvmStatic
        fun Convert(value: Double, fieldType: Int, convert: Boolean): Double {
            return Convert(value, fieldType, convert, -1)
        }

        /**
         * The units argument is read only by FIELD_EL, FIELD_WD, FIELD_DROP and FIELD_DRIFT, where
         * -1 means use the preference. Every other branch reads its own preference. When convert
         * is false, each branch keeps the stored value, though several still drop its sign.
         */
        @JvmStatic
        fun Convert(value: Double, fieldType: Int, convert: Boolean, units: Int): Double {
            // This shadows the parameter so branches can reassign it and fall through to the
            // shared return at the end.
            var value = value
            when (fieldType) {
                // Raw kinds pass through unchanged.
                FIELD_RAW, FIELD_RAWINT -> {
                }

                // Dimension code 1 keeps inches and code 3 gives millimetres. Every other code,
                // including unknown ones, gives centimetres. For example, 0.308 with code 3 is
                // returned as in2mm(0.308).
                FIELD_BD -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getDimUnits() == 1) {

                            // inches stored
                        } else if (PreferencesManager.getInstance()!!.getDimUnits() == 3) {
                            value = Convert.in2mm(value)
                        } else {
                            value = Convert.in2cm(value)
                        }
                    } else {
                        // inches stored
                    }
                }

                // Code 1 keeps grains, and any other code converts to grams.
                FIELD_BW -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getBWUnits() == 1) {
                            // grains stored
                        } else value = Convert.gr2gm(value)
                    } else {
                        // grains stored
                    }
                }

                // Code 1 keeps Fahrenheit, and any other code converts to Celsius.
                FIELD_TEMP -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getTempUnits() == 1) {
                            // fahrenheit stored
                        } else value = Convert.fahr2celsius(value)
                    } else {
                        // fahrenheit stored
                    }
                }

                // Here only code 2 converts, so unknown codes keep feet. This is the reverse of
                // FIELD_BD and FIELD_BW, where unknown codes convert.
                FIELD_ALT -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getAltUnits() == 2) {
                            value = Convert.feet2meters(value)
                        } else {
                            // feet stored
                        }
                    } else {
                        // feet stored
                    }
                }

                // These kinds are never converted. Only their format patterns differ.
                FIELD_SCOPE, FIELD_BC -> {
                }

                // Code 2 gives metres per second and code 3 gives km/h. Any other code keeps mph.
                FIELD_WINDSPEED -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getWindSpeedUnits() == 2) {
                            value = Convert.mph2mps(value)
                        } else if (PreferencesManager.getInstance()!!.getWindSpeedUnits() == 3) {
                            value = Convert.mph2kmh(value)
                        } else {
                            // mph stored
                        }
                    } else {
                        // mph stored
                    }
                }

                // Only range code 2 converts, to metres.
                FIELD_RANGE, FIELD_RANGE_FULL -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getRangeUnits() == 2) {
                            value = Convert.yards2meters(value)
                        } else {
                            // yards stored
                        }
                    } else {
                        // yards stored
                    }
                }

                // Same rule as FIELD_BD: code 1 keeps inches, code 3 gives millimetres, and any
                // other code gives centimetres.
                FIELD_GP -> {
                    if (convert) {
                        // inches stored
                        if (PreferencesManager.getInstance()!!.getDimUnits() == 1) {
                            // inches stored
                        } else if (PreferencesManager.getInstance()!!.getDimUnits() == 3) {
                            value = Convert.in2mm(value)
                        } else {
                            value = Convert.in2cm(value)
                        }
                    } else {
                        // inches stored
                    }
                }

                // Feet per second becomes metres per second by the same factor as feet to metres,
                // so feet2meters serves here.
                FIELD_MV -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getMVUnits() == 1) {
                            // fps stored
                        } else {
                            value = Convert.feet2meters(value)
                        }
                    } else {
                        // fps stored
                    }
                }

                // Code 1 keeps inHg, and any other code converts to hPa.
                FIELD_PRESSURE -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getPressureUnits() == 1) {
                            // inHg stored
                        } else {
                            value = Convert.inhg2hpa(value)
                        }
                    } else {
                        // inHg stored
                    }
                }

                // Humidity and plain degrees pass through unchanged.
                FIELD_HUMIDITY -> {}
                FIELD_DEGREES -> {}

                // This branch returns directly and always gives a non-negative number. The sign is
                // read by FormatActual, which chooses an up or down text before calling Convert.
                FIELD_EL -> {
                    val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                    // Only -1 falls back to the preference. Any other value, even one outside the
                    // codes below, is used as given.
                    val scopeUnits = if (units == -1) unit else units
                    // Code 1 is the stored unit, so it and convert=false both skip conversion.
                    if (convert == true && scopeUnits != 1) {
                        if (scopeUnits == 0) {
                            return Convert.mils2inches(Math.abs(value))
                        } else if (scopeUnits == 7) {
                            return Convert.mils2cm(Math.abs(value))
                        } else if (scopeUnits == 8) {
                            return Convert.mils2mm(Math.abs(value))
                        } else if (scopeUnits == 4) {
                            return Convert.mils2cl4pmoa(Math.abs(value))
                        } else if (scopeUnits == 5) {
                            return Convert.mils2cl10pmil(Math.abs(value))
                        } else if (scopeUnits == 6) {
                            return Convert.mils2cl20pmil(Math.abs(value))
                        } else {
                            // Codes 2 and 3 and any unknown code go through mils2moas.
                            return Convert.mils2moas(Math.abs(value))
                        }
                    } else {
                        return Math.abs(value)
                    }
                }

                // The raw variant only drops the sign and ignores both convert and units.
                FIELD_EL_RAW -> return Math.abs(value)
                // Follows FIELD_EL code for code. FormatActual picks the left or right text from
                // the sign before this drops it.
                FIELD_WD -> {
                    val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                    val scopeUnits = if (units == -1) unit else units
                    if (convert == true && scopeUnits != 1) {
                        if (scopeUnits == 0) {
                            return Convert.mils2inches(Math.abs(value))
                        } else if (scopeUnits == 7) {
                            return Convert.mils2cm(Math.abs(value))
                        } else if (scopeUnits == 8) {
                            return Convert.mils2mm(Math.abs(value))
                        } else if (scopeUnits == 4) {
                            return Convert.mils2cl4pmoa(Math.abs(value))
                        } else if (scopeUnits == 5) {
                            return Convert.mils2cl10pmil(Math.abs(value))
                        } else if (scopeUnits == 6) {
                            return Convert.mils2cl20pmil(Math.abs(value))
                        } else {
                            return Convert.mils2moas(Math.abs(value))
                        }
                    } else {
                        return Math.abs(value)
                    }
                }

                // Code 1 keeps ft-lbs, and any other code converts to joules.
                FIELD_ENERGY -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getEnergyUnits() == 1) {
                            // ft-lbs stored
                        } else {
                            value = Convert.ftlbs2joules(value)
                        }
                    } else {
                        // ft-lbs stored
                    }
                }

                // Divides by 30 and rounds to the nearest whole number, ties upward: 45 gives 1.5
                // and so 2.0, and 40 gives 1.0. FormatActual does not use this. It divides the raw
                // value by 15 on its own.
                FIELD_WINDDIRREL -> value = Math.round(value / 30).toDouble()
                // Only the sign is dropped, with no unit conversion.
                FIELD_WD_RAW -> return Math.abs(value)
                // Returns the magnitude only. FormatUnits shows the side by choosing ct_bt_r for a
                // positive value and ct_bt_l otherwise.
                FIELD_BT -> {
                    if (convert) {
                        // inches stored
                        if (PreferencesManager.getInstance()!!.getDimUnits() == 1) {
                            // inches stored
                            return Math.abs(value)
                        } else if (PreferencesManager.getInstance()!!.getDimUnits() == 3) {
                            return Convert.in2mm(Math.abs(value))
                        } else {
                            return Convert.in2cm(Math.abs(value))
                        }
                    } else {
                        // inches stored
                        return Math.abs(value)
                    }
                }

                // Inclination code 0 keeps degrees and code 1 gives deg2mil. Every other code
                // gives deg2mrad.
                FIELD_INC, FIELD_INC_NODEGREES, FIELD_INC_FULL -> {
                    if (convert) {
                        // degrees stored
                        if (PreferencesManager.getInstance()!!.getInclinationUnits() == 0) {
                            // degrees stored
                        } else if (PreferencesManager.getInstance()!!.getInclinationUnits() == 1) {
                            value = Convert.deg2mil(value)
                        } else {
                            value = Convert.deg2mrad(value)
                        }
                    } else {
                        // degrees stored
                    }
                }

                // Unlike FIELD_EL, code 0 here is the stored unit, inches. Code 8 gives
                // millimetres, and every other code, including 1, gives centimetres. The result is
                // always the magnitude.
                FIELD_DROP -> {
                    val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                    val scopeUnits = if (units == -1) unit else units
                    if (convert == true && scopeUnits != 0) {
                        if (scopeUnits == 8) {
                            return Convert.in2mm(Math.abs(value))
                        } else {
                            return Convert.in2cm(Math.abs(value))
                        }
                    } else {
                        // inches stored
                        return Math.abs(value)
                    }
                }

                // Same rules as FIELD_DROP, with the magnitude returned.
                FIELD_DRIFT -> {
                    val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                    val scopeUnits = if (units == -1) unit else units
                    if (convert == true && scopeUnits != 0) {
                        if (scopeUnits == 8) {
                            return Convert.in2mm(Math.abs(value))
                        } else {
                            return Convert.in2cm(Math.abs(value))
                        }
                    } else {
                        // inches stored
                        return Math.abs(value)
                    }
                }

                // Converts the same way as FIELD_RANGE. Only FormatActual treats this kind
                // differently.
                FIELD_RANGEDYNAMIC -> {
                    if (convert) {
                        if (PreferencesManager.getInstance()!!.getRangeUnits() == 2) {
                            value = Convert.yards2meters(value)
                        } else {
                            // yards stored
                        }
                    } else {
                        // yards stored
                    }
                }

                // Angle code 0 keeps degrees and code 1 gives deg2mil. Every other code gives
                // deg2mrad.
                FIELD_ANGLE, FIELD_ANGLE_NODEGREES -> {
                    if (convert) {
                        // degrees stored
                        if (PreferencesManager.getInstance()!!.getAngleUnits() == 0) {
                            // degrees stored
                        } else if (PreferencesManager.getInstance()!!.getAngleUnits() == 1) {
                            value = Convert.deg2mil(value)
                        } else {
                            value = Convert.deg2mrad(value)
                        }
                    } else {
                        // degrees stored
                    }
                }

                else -> return 0.0
            }
            // Reached by branches that changed value or left it unchanged. Unknown kinds,
            // including FIELD_STRING and FIELD_RIFLE_PRECISION, already returned 0.0.
            return value
        }

        /**
         * Formats with conversion on, no custom pattern and units -1.
         */
        @JvmStatic
        fun Format(value: Double, fieldType: Int): String {
            return Format(value, fieldType, true)
        }

        /**
         * Conversion is always on here. Only the pattern and scope override come from the caller.
         */
        @JvmStatic
        fun Format(value: Double, fieldType: Int, customFormat: String?, units: Int): String {
            return Format(value, fieldType, true, customFormat, units)
        }

        /**
         * No custom pattern and units -1, so the preferences decide the scope unit.
         */
        @JvmStatic
        fun Format(value: Double, fieldType: Int, convert: Boolean): String {
            return Format(value, fieldType, convert, null, -1)
        }

        /**
         * Only a whole result of a minus, a zero and an optional dot with zeros matches. So
         * "-0.00" becomes "0.00", while "-0.01" or "-0 mph" keep their sign.
         */
        @JvmStatic
        fun Format(value: Double, fieldType: Int, convert: Boolean, customFormat: String?, units: Int): String {
            // strips the minus sign from negative zero results such as "-0" or "-0.00"
            return FormatActual(value, fieldType, convert, customFormat, units).replace("^-(?=0(\\.0*)?$)".toRegex(), "")
        }

        /**
         * A non-null customFormat replaces the default pattern and must accept one floating-point
         * argument; "%d" would make String.format throw. String.format uses the default locale, so
         * the decimal separator follows the device. Only the scope branches pass units on to
         * Convert.
         */
        @JvmStatic
        private fun FormatActual(value: Double, fieldType: Int, convert: Boolean, customFormat: String?, units: Int): String {
            when (fieldType) {
                // Three decimals, for example 1.23456 gives "1.235".
                FIELD_RAW -> {
                    val format = customFormat ?: "%1.3f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // No decimals, so the %f rounding gives whole numbers, for example 2.7 gives "3".
                FIELD_RAWINT -> {
                    val format = customFormat ?: "%1.0f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                FIELD_BD -> {
                    val format = customFormat ?: "%1.3f"
                    // inches stored
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // The decimal count follows the weight preference, not the convert flag. With
                // grams preferred and convert=false, grains still get two decimals.
                FIELD_BW -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return if (PreferencesManager.getInstance()!!.getBWUnits() == 1) {
                            String.format("%.1f", Convert(value, fieldType, convert))
                        } else {
                            String.format("%.2f", Convert(value, fieldType, convert))
                        }
                    }
                }

                // Whole degrees, in whichever unit Convert produced.
                FIELD_TEMP -> {
                    val format = customFormat ?: "%.0f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Whole feet or metres.
                FIELD_ALT -> {
                    val format = customFormat ?: "%.0f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // For example, 0.4621 gives "0.462".
                FIELD_BC -> {
                    val format = customFormat ?: "%.3f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Three decimals, with no conversion in Convert.
                FIELD_SCOPE -> {
                    val format = customFormat ?: "%.3f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Whole numbers in the speed unit Convert chose.
                FIELD_WINDSPEED -> {
                    val format = customFormat ?: "%.0f"
                    // mph stored
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Whole yards or metres.
                FIELD_RANGE, FIELD_RANGE_FULL -> {
                    val format = customFormat ?: "%.0f"
                    // yards stored
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Two decimals after the dimension conversion.
                FIELD_GP -> {

                    val format = customFormat ?: "%1.2f"
                    // inches stored
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // Code 1 shows whole feet per second, and any other code shows metres per second
                // with one decimal.
                FIELD_MV -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return if (PreferencesManager.getInstance()!!.getMVUnits() == 1) {
                            String.format("%.0f", Convert(value, fieldType, convert))
                        } else {
                            String.format("%1.1f", Convert(value, fieldType, convert))
                        }
                    }
                }

                // The convert check keeps two decimals when conversion is off, since the value is
                // then still inHg even if hPa is preferred. Converted hPa values are shown as
                // whole numbers.
                FIELD_PRESSURE -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return if (convert == true && PreferencesManager.getInstance()!!.getPressureUnits() != 1) {
                            String.format("%.0f", Convert(value, fieldType, convert))
                        } else {
                            String.format("%.2f", Convert(value, fieldType, convert))
                        }
                    }
                }

                // Shown as a whole number, and Convert leaves it unchanged.
                FIELD_HUMIDITY -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return String.format("%.0f", Convert(value, fieldType, convert))
                    }
                }

                FIELD_DEGREES -> {
                    val format = customFormat ?: "%.0f"
                    return String.format(format, Convert(value, fieldType, convert))
                }

                // The direction text is chosen from the sign of the unconverted value, and Convert
                // then supplies the magnitude. Zero counts as the down case. The string
                // LanguageHandler returns for the key is used as the format pattern. Scope codes
                // 1, 2 or 3 use the plain keys, and other codes use the _int keys.
                FIELD_EL, FIELD_DROP -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                        val scopeUnits = if (units == -1) unit else units
                        // Infinite or NaN input returns "--" before any key lookup or conversion.
                        // This check exists only in the path without a custom pattern.
                        val format = if (!value.isInfinite() && !value.isNaN()) {
                            if (value < 0) {
                                if (scopeUnits == 1 || scopeUnits == 2 || scopeUnits == 3 || scopeUnits == 2) {
                                    LanguageHandler.instance.getString("ct_el_up")
                                } else {
                                    LanguageHandler.instance.getString("ct_el_up_int")
                                }
                            } else {
                                if (scopeUnits == 1 || scopeUnits == 2 || scopeUnits == 3 || scopeUnits == 2)
                                    LanguageHandler.instance.getString("ct_el_down")
                                else
                                    LanguageHandler.instance.getString("ct_el_down_int")
                            }
                        } else {
                            return "--"
                        }
                        // Passing units here lets an override reach Convert. Without it, Convert
                        // would read the preference again.
                        return String.format(format, Convert(value, fieldType, convert, units))
                    }
                }

                // A degree sign is added only when angle code 0 keeps degrees. Mils and mrad are
                // shown as bare whole numbers.
                FIELD_ANGLE -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return if (PreferencesManager.getInstance()!!.getAngleUnits() == 0) {
                            String.format("%1.0f°", Convert(value, fieldType, convert))
                        } else {
                            String.format("%1.0f", Convert(value, fieldType, convert))
                        }
                    }
                }

                // Same numbers as FIELD_ANGLE, but never with a degree sign.
                FIELD_ANGLE_NODEGREES -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return String.format("%1.0f", Convert(value, fieldType, convert))
                    }
                }

                // Negative values take the right text, and zero or positive values take the left
                // text. Scope codes 1, 2 or 3 use the plain keys, and others use the _int keys.
                FIELD_WD, FIELD_DRIFT -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                        val scopeUnits = if (units == -1) unit else units
                        val format = if (!value.isInfinite() && !value.isNaN()) {
                            if (value < 0) {
                                if (scopeUnits == 1 || scopeUnits == 2 || scopeUnits == 3 || scopeUnits == 2) {
                                    LanguageHandler.instance.getString("ct_wd_right")
                                } else {
                                    LanguageHandler.instance.getString("ct_wd_right_int")
                                }
                            } else {
                                if (scopeUnits == 1 || scopeUnits == 2 || scopeUnits == 3 || scopeUnits == 2) {
                                    LanguageHandler.instance.getString("ct_wd_left")
                                } else {
                                    LanguageHandler.instance.getString("ct_wd_left_int")
                                }
                            }
                        } else {
                            return "--"
                        }
                        // As with FIELD_EL, units is forwarded so an override controls both the
                        // pattern choice and the conversion.
                        return String.format(format, Convert(value, fieldType, convert, units))
                    }
                }

                // Whole ft-lbs or joules.
                FIELD_ENERGY -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return String.format("%.0f", Convert(value, fieldType, convert))
                    }
                }

                // The raw value is split into 24 steps of 15, rounded half up. For example, 45
                // gives index 3 and so ct_wind_1.5. Values from -7.5 up to 7.5 give index 0.
                FIELD_WINDDIRREL -> return when (Math.round(value / 15).toInt()) {
                    0 -> LanguageHandler.instance.getString("ct_wind_12")
                    1 -> LanguageHandler.instance.getString("ct_wind_12.5")
                    2 -> LanguageHandler.instance.getString("ct_wind_1")
                    3 -> LanguageHandler.instance.getString("ct_wind_1.5")
                    4 -> LanguageHandler.instance.getString("ct_wind_2")
                    5 -> LanguageHandler.instance.getString("ct_wind_2.5")
                    6 -> LanguageHandler.instance.getString("ct_wind_3")
                    7 -> LanguageHandler.instance.getString("ct_wind_3.5")
                    8 -> LanguageHandler.instance.getString("ct_wind_4")
                    9 -> LanguageHandler.instance.getString("ct_wind_4.5")
                    10 -> LanguageHandler.instance.getString("ct_wind_5")
                    11 -> LanguageHandler.instance.getString("ct_wind_5.5")
                    12 -> LanguageHandler.instance.getString("ct_wind_6")
                    13 -> LanguageHandler.instance.getString("ct_wind_6.5")
                    14 -> LanguageHandler.instance.getString("ct_wind_7")
                    15 -> LanguageHandler.instance.getString("ct_wind_7.5")
                    16 -> LanguageHandler.instance.getString("ct_wind_8")
                    17 -> LanguageHandler.instance.getString("ct_wind_8.5")
                    18 -> LanguageHandler.instance.getString("ct_wind_9")
                    19 -> LanguageHandler.instance.getString("ct_wind_9.5")
                    20 -> LanguageHandler.instance.getString("ct_wind_10")
                    21 -> LanguageHandler.instance.getString("ct_wind_10.5")
                    22 -> LanguageHandler.instance.getString("ct_wind_11")
                    // Index 23 covers 337.5 up to 352.5. From 352.5 upward the index is 24 or
                    // more, and below -7.5 it is negative. Both reach the else label, so 390 gives
                    // ct_wind_12 rather than wrapping.
                    23 -> LanguageHandler.instance.getString("ct_wind_11.5")
                    else -> LanguageHandler.instance.getString("ct_wind_12")
                }

                // Two decimals of the magnitude. The side appears only in the FormatUnits label.
                FIELD_BT -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return String.format("%1.2f", Convert(value, fieldType, convert))
                    }
                }
                // Convert returns only the magnitude for these kinds, so units affects only the
                // decimal count: codes 1 to 3 get one decimal, and other codes get none.
                FIELD_EL_RAW, FIELD_WD_RAW -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        if (value.isInfinite() || value.isNaN()) return "--"
                        val unit = PreferencesManager.getInstance()!!.getScopeUnits()
                        val scopeUnits = if (units == -1) unit else units
                        val format =
                            if (scopeUnits == 1 || scopeUnits == 2 || scopeUnits == 3 || scopeUnits == 2)
                                "%.1f"
                            else
                                "%.0f"
                        return String.format(format, Convert(value, fieldType, convert, units))
                    }
                }

                // The threshold is compared after conversion. With dynamic_range at 100.0, 57.34
                // gives "57.3" and 250.6 gives "251". Any negative value is below the threshold
                // and gets one decimal.
                FIELD_RANGEDYNAMIC -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        val num = Convert(value, fieldType, convert)
                        return if (num < dynamic_range) String.format("%1.1f", num)
                        else String.format("%.0f", num)
                    }
                }

                // A degree sign is added only when inclination code 0 keeps degrees.
                FIELD_INC, FIELD_INC_FULL -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return if (PreferencesManager.getInstance()!!.getInclinationUnits() == 0) {
                            String.format("%1.0f°", Convert(value, fieldType, convert))
                        } else {
                            String.format("%1.0f", Convert(value, fieldType, convert))
                        }
                    }
                }

                // Same numbers as FIELD_INC, never with a degree sign.
                FIELD_INC_NODEGREES -> {
                    if (customFormat != null) {
                        return String.format(customFormat, Convert(value, fieldType, convert))
                    } else {
                        return String.format("%1.0f", Convert(value, fieldType, convert))
                    }
                }

                // Text fields have no numeric form here, and unknown kinds also give "".
                FIELD_STRING -> return ""
                else -> return ""
            }
        }

        /**
         * The label comes from FormatUnits with value 0.0, so FIELD_BT always gets the ct_bt_l
         * label and FIELD_BC the drag_G1 label here, whatever value is. A space-separated label is
         * added only if it is non-empty and not already in the formatted text. For example,
         * humidity 45.4 gives "45 %".
         */
        @JvmStatic
        fun FormatWithUnits(value: Double, fieldType: Int): String {
            val units = FormatUnits(fieldType)
            val format = Format(value, fieldType)
            if (units.isNotEmpty() && !format.contains(units)) {
                return String.format("%s %s", format, units)
            }
            return String.format("%s", format)
        }

        /**
         * Writes the converted text into the view, using the preferences for the scope unit.
         */
        @JvmStatic
        fun Update(et: TextView, value: Double, fieldType: Int) {
            et.text = Format(value, fieldType, null, -1)
        }

        /**
         * The units argument overrides the scope preference for the scope kinds.
         */
        @JvmStatic
        fun Update(et: TextView, value: Double, fieldType: Int, units: Int) {
            et.text = Format(value, fieldType, null, units)
        }

        /**
         * A null customFormat falls back to the default pattern for the kind.
         */
        @JvmStatic
        fun Update(et: TextView, value: Double, fieldType: Int, customFormat: String?) {
            et.text = Format(value, fieldType, customFormat, -1)
        }

        /**
         * Conversion can be turned off, which shows the stored unit with the default pattern.
         */
        @JvmStatic
        fun Update(et: TextView, value: Double, fieldType: Int, convert: Boolean) {
            et.text = Format(value, fieldType, convert)
        }

        /**
         * Uses value 0.0, which decides the FIELD_BT and FIELD_BC labels.
         */
        @JvmStatic
        fun UpdateUnits(et: TextView, fieldType: Int) {
            UpdateUnits(et, fieldType, 0.0)
        }

        /**
         * The value only matters for FIELD_BT (side) and FIELD_BC (drag model code).
         */
        @JvmStatic
        fun UpdateUnits(et: TextView, fieldType: Int, value: Double) {
            et.text = FormatUnits(fieldType, value)
        }

        /**
         * Sets the view to the number and label joined by FormatWithUnits.
         */
        @JvmStatic
        fun UpdateWithUnits(et: TextView, value: Double, fieldType: Int) {
            et.text = FormatWithUnits(value, fieldType)
        }

        /**
         * No region suffix, and units null, so preferences decide.
         */
        @JvmStatic
        fun FormatUnits(fieldType: Int): String {
            return FormatUnits(fieldType, 0.0)
        }

        @JvmStatic
        fun FormatUnits(fieldType: Int, value: Double): String {
            return FormatUnits(fieldType, value, "")
        }

        /**
         * The region is appended to the 10MIL and 20MIL keys, and an empty region means no suffix.
         */
        @JvmStatic
        fun FormatUnits(fieldType: Int, region: String): String {
            return FormatUnits(fieldType, 0.0, region)
        }

        /**
         * In this family null, not -1, means use the preference. An explicit -1 is passed on as a
         * code, and in the scope branch it reaches the last label, ct_MOA.
         */
        @JvmStatic
        fun FormatUnits(fieldType: Int, region: String, units: Int): String {
            return FormatUnits(fieldType, 0.0, region, units)
        }

        /**
         * A null units means every helper below reads its preference.
         */
        @JvmStatic
        fun FormatUnits(fieldType: Int, value: Double, region: String): String {
            return FormatUnits(fieldType, value, region, null)
        }

        /**
         * Each get...Units helper returns the caller's code when given and reads
         * PreferencesManager only when it is null.
         */
        fun getDimUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getDimUnits()
        }
        fun getBWUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getBWUnits()
        }
        fun getTempUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getTempUnits()
        }

        fun getPressureUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getPressureUnits()
        }
        fun getAltUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getAltUnits()
        }
        fun getWindSpeedUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getWindSpeedUnits()
        }
        fun getRangeUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getRangeUnits()
        }

        fun getMVUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getMVUnits()
        }

        fun getEnergyUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getEnergyUnits()
        }

        fun getScopeUnits(userValue: Int?): Int {
            return userValue ?: PreferencesManager.getInstance()!!.getScopeUnits()
        }

        /**
         * The labels follow the same codes as Convert for most kinds. FIELD_INC and FIELD_ANGLE
         * read their preferences directly and ignore units.
         */
        @JvmStatic
        fun FormatUnits(fieldType: Int, value: Double, region: String, units: Int?): String {
            when (fieldType) {
                // These kinds have no label.
                FIELD_RAW, FIELD_EL_RAW, FIELD_WD_RAW, FIELD_RAWINT, FIELD_RIFLE_PRECISION -> {
                    return ""
                }
                // Code 1 gives ct_in, code 3 gives ct_mm, and any other code gives ct_cm.
                FIELD_BD -> {
                    if (getDimUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_in")
                    } else if (getDimUnits(units) == 3) {
                        return LanguageHandler.instance.getString("ct_mm")
                    } else {
                        return LanguageHandler.instance.getString("ct_cm")
                    }
                }
                // Code 1 gives ct_gr, and any other code gives ct_gm.
                FIELD_BW -> {
                    if (getBWUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_gr")
                    } else {
                        return LanguageHandler.instance.getString("ct_gm")
                    }
                }
                // Only code 2 gives the Celsius label, and every other code gives ct_f.
                FIELD_TEMP -> {
                    if (getTempUnits(units) == 2) {
                        return LanguageHandler.instance.getString("ct_c")
                    } else {
                        return LanguageHandler.instance.getString("ct_f")
                    }
                }
                // Only code 2 gives ct_meters, and every other code gives ct_feet.
                FIELD_ALT -> {
                    if (getAltUnits(units) == 2) {
                        return LanguageHandler.instance.getString("ct_meters")
                    } else {
                        return LanguageHandler.instance.getString("ct_feet")
                    }
                }
                // Code 2 gives ct_mps and code 3 gives ct_kph. Any other code gives ct_mph.
                FIELD_WINDSPEED -> {
                    if (getWindSpeedUnits(units) == 2) {
                        return LanguageHandler.instance.getString("ct_mps")
                    } else if (getWindSpeedUnits(units) == 3) {
                        return LanguageHandler.instance.getString("ct_kph")
                    } else {
                        return LanguageHandler.instance.getString("ct_mph")
                    }
                }
                // Only code 2 gives ct_meters, and every other code gives ct_yards.
                FIELD_RANGE -> {
                    if (getRangeUnits(units) == 2) {
                        return LanguageHandler.instance.getString("ct_meters")
                    } else {
                        return LanguageHandler.instance.getString("ct_yards")
                    }
                }
                // Same codes as FIELD_RANGE, but with the units_ keys.
                FIELD_RANGE_FULL -> {
                    if (getRangeUnits(units) == 2) {
                        return LanguageHandler.instance.getString("units_meters")
                    } else {
                        return LanguageHandler.instance.getString("units_yards")
                    }
                }
                FIELD_GP -> {
                    if (getDimUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_in")
                    } else if (getDimUnits(units) == 3) {
                        return LanguageHandler.instance.getString("ct_mm")
                    } else {
                        return LanguageHandler.instance.getString("ct_cm")
                    }
                }
                // Code 1 gives ct_fps, and any other code gives ct_mps.
                FIELD_MV -> {
                    if (getMVUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_fps")
                    } else {
                        return LanguageHandler.instance.getString("ct_mps")
                    }
                }
                // Code 1 gives ct_inhg, and any other code gives ct_hpa.
                FIELD_PRESSURE -> {
                    if (getPressureUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_inhg")
                    } else {
                        return LanguageHandler.instance.getString("ct_hpa")
                    }
                }
                // The percent sign is a literal, not a LanguageHandler key.
                FIELD_HUMIDITY -> return "%"
                // A single localized degree label.
                FIELD_DEGREES -> return LanguageHandler.instance.getString("ct_deg")
                // Here value is a drag model code, not the number itself. toInt truncates, so 1.9
                // picks drag_G7, and codes other than 0, 1 and 10 get no label.
                FIELD_BC -> {
                    when (value.toInt()) {
                        0 -> return LanguageHandler.instance.getString("drag_G1")
                        1 -> return LanguageHandler.instance.getString("drag_G7")
                        10 -> return LanguageHandler.instance.getString("drag_CC")
                        else -> return ""
                    }
                }
                // Code 1 gives ct_ftlb, and any other code gives ct_j.
                FIELD_ENERGY -> {
                    if (getEnergyUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_ftlb")
                    } else {
                        return LanguageHandler.instance.getString("ct_j")
                    }
                }
                // The wind text from FormatActual needs no label.
                FIELD_WINDDIRREL -> return ""
                // The result is the dimension label, a dash, then the side text. For example,
                // value 0.3 with dimension code 1 gives the ct_in text, "-", and the ct_bt_r text.
                // Zero and negative values take ct_bt_l.
                FIELD_BT -> {
                    val handler = LanguageHandler.instance
                    val s = if (value > 0) "ct_bt_r" else "ct_bt_l"
                    val string1 = handler.getString(s)
                    val string2 = if (getDimUnits(units) == 1) {
                        LanguageHandler.instance.getString("ct_in")
                    } else if (getDimUnits(units) == 3) {
                        LanguageHandler.instance.getString("ct_mm")
                    } else {
                        LanguageHandler.instance.getString("ct_cm")
                    }
                    return string2 + "-" + string1
                }
                // Degrees use ct_deg_full only for FIELD_INC_FULL. Code 1 gives ct_MILS, and any
                // other code gives ct_MRAD.
                FIELD_INC, FIELD_INC_FULL -> {
                    if (PreferencesManager.getInstance()!!.getInclinationUnits() == 0) {
                        if(fieldType == FIELD_INC_FULL) {
                            return LanguageHandler.instance.getString("ct_deg_full")
                        } else {
                            return LanguageHandler.instance.getString("ct_deg")
                        }
                    } else if (PreferencesManager.getInstance()!!.getInclinationUnits() == 1) {
                        return LanguageHandler.instance.getString("ct_MILS")
                    } else {
                        return LanguageHandler.instance.getString("ct_MRAD")
                    }
                }
                // The same scope codes label FIELD_DROP and FIELD_DRIFT, even though Convert
                // treats code 0 and code 1 differently for those two kinds.
                FIELD_SCOPE, FIELD_EL, FIELD_WD, FIELD_DROP, FIELD_DRIFT -> {
                    if (getScopeUnits(units) == 1) {
                        return LanguageHandler.instance.getString("ct_MILS_ELWD")
                    } else if (getScopeUnits(units) == 4) {
                        return LanguageHandler.instance.getString("ct_4MOA")
                    } else if (getScopeUnits(units) == 5) {
                        // A non-empty region picks a key ending in "_" plus the region, for
                        // example ct_10MIL_ followed by the region text.
                        return if (region == "") LanguageHandler.instance.getString(
                            "ct_10MIL"
                        ) else LanguageHandler.instance.getString("ct_10MIL_" + region)
                    } else if (getScopeUnits(units) == 6) {
                        return if (region == "") LanguageHandler.instance.getString(
                            "ct_20MIL"
                        ) else LanguageHandler.instance.getString("ct_20MIL_" + region)
                    } else if (getScopeUnits(units) == 0) {
                        return LanguageHandler.instance.getString("ct_in")
                    } else if (getScopeUnits(units) == 7) {
                        return LanguageHandler.instance.getString("ct_cm")
                    } else if (getScopeUnits(units) == 8) {
                        return LanguageHandler.instance.getString("ct_mm")
                    } else {
                        return LanguageHandler.instance.getString("ct_MOA")
                    }
                }
                // Code 0 gives ct_deg and code 1 gives ct_MILS. Any other code gives ct_MRAD.
                FIELD_ANGLE -> {
                    if (PreferencesManager.getInstance()!!.getAngleUnits() == 0) {
                        return LanguageHandler.instance.getString("ct_deg")
                    } else if (PreferencesManager.getInstance()!!.getAngleUnits() == 1) {
                        return LanguageHandler.instance.getString("ct_MILS")
                    } else {
                        return LanguageHandler.instance.getString("ct_MRAD")
                    }
                }
                else -> return ""
            }
        }
    }
}
