package com.telradex.common.units

object Convert {
    /**
     * Scales by 10^places, rounds with Math.round and scales back: roundDouble(1.234567, 5) gives
     * 123456.7, then 123457, then 1.23457. Halves round up, so -2.5 at 0 places gives -2.
     * Math.round returns a Long, so at 5 places magnitudes past about 9.2e13 clamp.
     */
    fun roundDouble(d: Double, places: Int): Double {
        return Math.round(d * Math.pow(10.0, places.toDouble())) / Math.pow(10.0, places.toDouble())
    }

    /**
     * Convert meters to feet.
     */
    fun meters2feet(m: Double): Double {
        return roundDouble(m * 3.2808399, 5)
    }

    /**
     * Convert feet to meters.
     */
    fun feet2meters(f: Double): Double {
        return roundDouble(f * 0.3048, 5)
    }

    /**
     * Convert centimeters to inches.
     */
    fun cm2in(cm: Double): Double {
        return roundDouble(cm * 0.393700787, 5)
    }

    /**
     * Convert inches to centimeters.
     */
    fun in2cm(Lin: Double): Double {
        return roundDouble(Lin * 2.54, 5)
    }

    /**
     * Convert inches to millimeters.
     */
    fun in2mm(Lin: Double): Double {
        return roundDouble(Lin * 25.4, 5)
    }

    /**
     * Convert millimeters to inches.
     */
    fun mm2in(mm: Double): Double {
        return roundDouble(mm / 25.4, 5)
    }

    /**
     * Convert meters to yards.
     */
    fun meters2yards(m: Double): Int {
        // Rounds to a whole number of yards: 100 m gives 109.
        return Math.round(m * 1.0936133).toInt()
    }

    /**
     * Convert Fahrenheit to Celsius.
     */
    fun fahr2celsius(f: Double): Double {
        return roundDouble((f - 32) * 5 / 9, 5)
    }

    /**
     * Convert Fahrenheit to Kelvin.
     */
    fun fahr2kelvin(f: Double): Double {
        return roundDouble((f + 459.67) * 5 / 9, 5)
    }

    /**
     * Convert Kelvin to Fahrenheit.
     */
    fun kelvin2fahr(k: Double): Double {
        return roundDouble(k * 9 / 5 - 459.67, 5)
    }

    /**
     * Convert hpa to inhg.
     */
    fun hpa2inhg(hpa: Double): Double {
        return roundDouble(hpa * 0.0295333727, 5)
    }

    /**
     * Convert inhg to hpa.
     */
    fun inhg2hpa(inhg: Double): Double {
        return roundDouble(inhg * 33.86, 5)
    }

    /**
     * Convert PSI to inhg.
     */
    fun psi2inhg(p: Double): Double {
        return roundDouble(p * 2.03625437, 5)
    }

    /**
     * Convert grams to grains.
     */
    fun gm2gr(p: Double): Double {
        return roundDouble(p / 0.0647989, 5)
    }

    /**
     * Convert grains to grams.
     */
    fun gr2gm(p: Double): Double {
        return roundDouble(p * 0.0647989, 5)
    }

    /**
     * to convert between fpm and mph
     */
    fun ftm2mph(f: Double): Double {
        // 88 ft/min gives 1.0 mph.
        return roundDouble(f * 0.0113636364, 5)
    }

    /**
     * to convert between km/h and mph
     */
    fun kmh2mph(k: Double): Double {
        return roundDouble(k * 0.621371192, 5)
    }

    /**
     * to convert between mph and km/h
     */
    fun mph2kmh(k: Double): Double {
        return roundDouble(k / 0.621371192, 5)
    }

    /**
     * to convert between knots and mph
     */
    fun knots2mph(k: Double): Double {
        return roundDouble(k * 1.15077945, 5)
    }

    /**
     * to convert between degrees and mils
     */
    fun deg2mil(k: Double): Double {
        return roundDouble(k * (1600.0 / 90), 5)
    }

    fun deg2mrad(k: Double): Double {
        return roundDouble(k * (1570.75 / 90), 5)
    }

    /**
     * to convert between mils and degrees
     */
    fun mil2deg(k: Double): Double {
        return roundDouble(k / (1600.0 / 90), 5)
    }

    fun mrad2deg(k: Double): Double {
        return roundDouble(k / (1570.75 / 90), 5)
    }

    /**
     * to convert between mils and moas
     */
    fun mils2moas(k: Double): Double {
        return roundDouble(k * 3.43775, 5)
    }

    fun moas2mils(k: Double): Double {
        return roundDouble(k / 3.43775, 5)
    }

    /**
     * Additional conversions for optics
     */
    fun mils2cl4pmoa(k: Double): Double {
        // 1 mil gives 3.43775 × 4 = 13.751.
        return roundDouble(k * 3.43775 * 4, 5)
    }

    fun cl4pmoa2mils(k: Double): Double {
        return roundDouble(k / 3.43775 / 4, 5)
    }

    fun mils2cl10pmil(k: Double): Double {
        return roundDouble(k * 10, 5)
    }

    fun cl10pmil2mils(k: Double): Double {
        return roundDouble(k / 10, 5)
    }

    fun mils2cl20pmil(k: Double): Double {
        return roundDouble(k * 20, 5)
    }

    fun cl20pmil2mils(k: Double): Double {
        return roundDouble(k / 20, 5)
    }

    fun mils2inches(k: Double): Double {
        return roundDouble(k / 1000, 5)
    }

    fun inches2mils(k: Double): Double {
        return roundDouble(k * 1000, 5)
    }

    fun mils2cm(k: Double): Double {
        // Divides by 1000 before in2cm rounds, so only the final value is rounded.
        return in2cm(k / 1000)
    }

    fun mils2mm(k: Double): Double {
        return in2mm(k / 1000)
    }

    fun cm2mils(k: Double): Double {
        // cm2in already rounds to 5 places, so the result keeps about 2 decimals: 1 cm gives
        // 0.3937 × 1000 = 393.7.
        return roundDouble(cm2in(k) * 1000, 5)
    }

    fun mm2mils(k: Double): Double {
        return roundDouble(mm2in(k) * 1000, 5)
    }

    fun mps2mph(m: Double): Double {
        // Rounds to 2 places, unlike the 5 used by most conversions here.
        return roundDouble(m * 2.23693629, 2)
    }

    /**
     * to convert mph to m/s
     */
    fun mph2mps(m: Double): Double {
        return roundDouble(m * 0.44704, 2)
    }

    /**
     * to convert ft.lbs to joules
     */
    fun ftlbs2joules(f: Double): Double {
        return roundDouble(f * 1.35581795, 2)
    }

    /**
     * to convert joules to ft.lbs
     */
    fun joules2ftlbs(f: Double): Double {
        return roundDouble(f / 1.35581795, 2)
    }

    /**
     * The following function is the same as Double.parseDouble() except that it can deal
     * with empty strings and the "-" character.
     */
    fun toDouble(str: String?): Double {
        // onlyNumbers keeps digits, '-' and '.', so "12.5 ft" parses as 12.5 and "1,000" as 1000,
        // but "1e5" becomes "15". Null, empty, a lone '-' or anything still unparseable such as
        // "1.2.3" or "5-3" yields 0.0.
        val dStr = onlyNumbers(str, true)
        var d = 0.0
        if (dStr != null && dStr != "" && dStr != "-") {
            try {
                d = dStr.toDouble()
            } catch (e: NumberFormatException) {
                // ignore
            }
        }
        return d
    }

    /**
     * The following function is the same as Float.parseFloat() except that it can deal
     * with empty strings and the "-" character.
     */
    fun toFloat(str: String?): Float {
        val dStr = onlyNumbers(str, true)
        var d = 0.0f
        if (dStr != null && dStr != "" && dStr != "-") {
            try {
                d = dStr.toFloat()
            } catch (e: NumberFormatException) {
                // ignore
            }
        }
        return d
    }

    /**
     * Convenience function to parse Integer from string. Basically casting from string -> double -> int...
     */
    fun toInt(str: String?): Int {
        // Truncates toward zero: "2.9" gives 2 and "-2.9" gives -2; doubles outside the Int range
        // saturate at Int.MIN_VALUE or Int.MAX_VALUE.
        return toDouble(str).toInt()
    }

    /**
     * Convenience function to parse Long from string. Basically casting from string -> double -> long...
     */
    fun toLong(str: String?): Long {
        // Parses through Double, so integers beyond about 2^53 lose precision.
        return toDouble(str).toLong()
    }

    private fun onlyNumbers(s: String?, decimalAllowed: Boolean): String? {
        if (s == null) {
            return null
        }
        val buf = StringBuffer()
        for (i in 0 until s.length) {
            val c = s[i]
            if (Character.isDigit(c) || c == '-') {
                buf.append(c)
            } else if (decimalAllowed && c == '.') {
                buf.append(c)
            }
        }
        // A lone '-' becomes null; callers also reject it.
        return if (buf.toString() == "-") null else buf.toString()
    }

    /**
     * Convert beaufort to mph.
     */
    fun beaufort2mph(b: Int): Double {
        // Numbers outside 1..12, including 0 and negatives, fall through to 0.0.
        var mph: Double = 0.0
        when (b) {
            1 -> mph = 2.0
            2 -> mph = 5.0
            3 -> mph = 10.0
            4 -> mph = 15.5
            5 -> mph = 21.5
            6 -> mph = 28.0
            7 -> mph = 35.0
            8 -> mph = 42.5
            9 -> mph = 50.5
            10 -> mph = 59.0
            11 -> mph = 68.0
            12 -> mph = 73.0
        }
        return mph
    }

    /**
     * Utility function.
     */
    fun celsius2fahr(c: Double): Double {
        // No rounding here, unlike fahr2celsius.
        return c * (9.0 / 5.0) + 32
    }

    /**
     * Utility function.
     */
    fun rad2deg(rad: Double): Double {
        return rad * 180.0 / Math.PI
    }

    fun yards2meters(y: Double): Double {
        return y * 0.9144
    }
}
