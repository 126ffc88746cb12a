/*
 * Static unit conversions, most rounded to five decimals through roundDouble (the speed and energy
 * ones to two), plus lenient parsing. The parsers strip a string down to digits, minus signs and
 * points before converting, and yield 0 for anything that still fails to parse.
 */
package com.telmerel.bdx;

public class Convert
{
	/**
	 * Scales by 10^decimals, rounds to a whole long, then scales back. For example,
	 * roundDouble(1.234567, 2) gives 123.4567, then 123, then 1.23. Math.round sends halves toward
	 * positive infinity, so -0.125 at two decimals becomes -12.5, then -12, then -0.12.
	 */
	public static final double roundDouble(double a, int decimals)
	{
		return Math.round(a * Math.pow(10, decimals)) / Math.pow(10, decimals);
	}

	public static final double meters2feet(double meters)
	{
		return roundDouble(meters * 3.2808399, 5);
	}

	public static final double feet2meters(double feet)
	{
		return roundDouble(feet * 0.3048, 5);
	}

	public static final double cm2in(double cm)
	{
		return roundDouble(cm * .393700787, 5);
	}

	public static final double in2cm(double in)
	{
		return roundDouble(in * 2.54, 5);
	}

	/**
	 * Rounds to the nearest whole yard and returns an int, so 100 m gives 109.36 and then 109.
	 */
	public static final int meters2yards(double meters)
	{
		return (int) Math.round(meters * 1.0936133);
	}

	public static final double yards2meters(double yards)
	{
		// Unlike most conversions here, the product is returned unrounded.
		return (yards * .9144);
	}

	public static final double fahr2celsius(double fahr)
	{
		return roundDouble((fahr - 32) * 5 / 9, 5);
	}

	public static final double celsius2fahr(double celsius)
	{
		// The result is returned unrounded, like yards2meters.
		return ((celsius * 1.8) + 32.0);
	}

	public static final double hpa2inhg(double hpa)
	{
		return roundDouble(hpa * 0.0295333727, 5);
	}

	public static final double inhg2hpa(double inhg)
	{
		return roundDouble(inhg * 33.86, 5);
	}

	public static final double psi2inhg(double psi)
	{
		return roundDouble(psi * 2.03625437, 5);
	}

	public static final double gm2gr(double gm)
	{
		return roundDouble(gm / 0.0647989, 5);
	}

	public static final double gr2gm(double gr)
	{
		return roundDouble(gr * 0.0647989, 5);
	}

	public static final double ftm2mph(double ftm)
	{
		return roundDouble(ftm * 0.0113636364, 5);
	}

	public static final double kmh2mph(double kmh)
	{
		return roundDouble(kmh * 0.621371192, 5);
	}

	public static final double mph2kmh(double mph)
	{
		return roundDouble(mph/0.621371192, 5);
	}

	/**
	 * A fixed table for levels 1 through 12; any other value, including 0 and negatives, falls
	 * through to the default and returns 0.
	 */
	public static final double beaufort2mph(int b)
	{
		double mph = 0;

		switch(b)
		{
			case 1 : mph = 2.0; break;
			case 2 : mph = 5.0; break;
			case 3 : mph = 10.0; break;
			case 4 : mph = 15.5; break;
			case 5 : mph = 21.5; break;
			case 6 : mph = 28.0; break;
			case 7 : mph = 35.0; break;
			case 8 : mph = 42.5; break;
			case 9 : mph = 50.5; break;
			case 10 : mph = 59.0; break;
			case 11 : mph = 68.0; break;
			case 12 : mph = 73.0; break;
			default : break;
		}

		return mph;
	}

	public static final double knots2mph(double knots)
	{
		return roundDouble(knots * 1.15077945, 5);
	}

	public static final double mils2moas(double mils)
	{
		return roundDouble((mils * 3.43775), 5);
	}

	public static final double moas2mils(double moas)
	{
		return roundDouble((moas / 3.43775), 5);
	}

	/**
	 * Rounded to two decimals, as are mph2mps and the energy conversions.
	 */
	public static final double mps2mph(double mps)
	{
		return roundDouble(mps * 2.23693629, 2);
	}

	public static final double mph2mps(double mph)
	{
		return roundDouble(mph * .44704, 2);
	}

	public static final double rad2deg(double val)
	{
		return (val * 180.0 / Math.PI);
	}

	public static final double ftlbs2joules(double ftlbs)
	{
		return roundDouble(ftlbs * 1.35581795, 2);
	}

	public static final double joules2ftlbs(double joules)
	{
		return roundDouble(joules/1.35581795, 2);
	}

	/**
	 * "1,234.5 ft" is filtered to "1234.5" and parses to 1234.5. A null, empty or lone "-" input
	 * returns 0. Leftovers that Double.parseDouble rejects, such as "--5" or "1-2", also return 0
	 * because the exception is swallowed.
	 */
	public static double toDouble(String value)
	{
		double num = 0d;

		value = onlyNumbers(value, true);

		if (value == null || value.equals("") || value.equals("-"))
		{
			return num;
		}

		try
		{
			num = Double.parseDouble(value);
		}
		catch (NumberFormatException ignored) {}

		return num;
	}

	static float toFloat(String value)
	{
		value = onlyNumbers(value, true);

		if (value == null || value.equals("") || value.equals("-"))
		{
			return 0;
		}

		try
		{
			return Float.parseFloat(value);
		}
		catch (NumberFormatException ignored)
		{
			return 0;
		}
	}

	/**
	 * The cast truncates toward zero, so "12.9" gives 12 and "-3.7" gives -3. Values beyond the
	 * int range saturate at Integer.MIN_VALUE or MAX_VALUE.
	 */
	public static int toInt(String value)
	{
		return (int)toDouble(value);
	}

	static long toLong(String value)
	{
		return (long)toDouble(value);
	}

	/**
	 * Keeps every digit, '-' and (if allowed) '.' wherever it appears, so "v1.2.3" becomes
	 * "1.2.3", which parsing then rejects. A null input returns null.
	 */
	private static String onlyNumbers(String value, boolean isAllowDecimalPoint)
	{
		if (value == null)
		{
			return null;
		}
		else
		{
			StringBuffer strbuff = new StringBuffer();
			char c;

			for (int i = 0; i < value.length(); i++)
			{
				c = value.charAt(i);

				if (Character.isDigit(c) || c == '-' || (isAllowDecimalPoint && c == '.'))
				{
					strbuff.append(c);
				}
			}

			if (strbuff.equals("-"))
			{
				return null;
			}

			return strbuff.toString();
		}
	}
}
