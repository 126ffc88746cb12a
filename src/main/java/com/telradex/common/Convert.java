/*
 * Static unit conversions and text-to-number parsing with no shared state besides the hex digit
 * table. Most conversions multiply by a fixed factor and pass the product through roundDouble,
 * usually to 5 decimals and to 2 for the speed and energy ones. The parse methods first strip text
 * down to digits, minus signs and dots through onlyNumbers.
 */
package com.telradex.common;

import com.google.android.gms.maps.model.LatLng;

public class Convert
{
  private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

  /**
   * Scales by 10^nDecimal, rounds to a whole number and scales back, e.g. 3.14159 with 2 gives
   * 314.159, then 314, then 3.14; Math.round rounds halves upward, so -2.5 at 0 decimals gives -2.
   */
  public static double roundDouble(double toBeRounded, int nDecimal)
  {
    double d = Math.pow(10, nDecimal);
    return ( Math.round(toBeRounded * d) / d );
  }

  public static double meters2feet(double meters)
  {
    return roundDouble(meters * 3.28083990, 5);
  }

  public static double feet2meters(double feet)
  {
    return roundDouble(feet * 0.3048, 5);
  }

  public static double cm2in(double cm)
  {
    return roundDouble(cm * 0.393700787, 5);
  }

  public static double in2cm(double in)
  {
    return roundDouble(in * 2.54, 5);
  }

  public static double in2mm(double in)
  {
    return roundDouble(in * 25.4, 5);
  }

  /**
   * Returns an int rounded to the nearest whole yard, e.g. 100 m gives 109.36 and then 109.
   */
  public static int meters2yards(double meters)
  {
    return (int)Math.round(meters * 1.0936133);
  }

  public static double fahr2celsius(double fahr)
  {
    return roundDouble(((fahr -32) * 5 ) / 9, 5);
  }

  public static double fahr2kelvin(double fahr)
  {
    return roundDouble((((fahr - 32) * 5) / 9) + 273.15, 5);
  }

  public static double kelvin2fahr(double kelvin)
  {
    return roundDouble(((kelvin - 273.15) * 1.8f) + 32, 5);
  }

  public static double hpa2inhg(double hpa)
  {
    return roundDouble(hpa * 0.0295333727, 5);
  }

  public static double inhg2hpa(double inhg)
  {
    return roundDouble(inhg * 33.86, 5);
  }

  public static double psi2inhg(double psi)
  {
    return roundDouble(psi * 2.03625437, 5);
  }

  public static double gm2gr(double gm)
  {
    return roundDouble(gm / 0.0647989, 5);
  }

  public static double gr2gm(double gr)
  {
    return roundDouble(gr * 0.0647989, 5);
  }

  public static double ftm2mph(double feetPerMinute)
  {
    return roundDouble(feetPerMinute * 0.0113636364, 5);
  }

  public static double kmh2mph(double kmh)
  {
    return roundDouble(kmh * 0.621371192, 5);
  }

  public static double mph2kmh(double mph)
  {
    return roundDouble(mph / 0.621371192, 5);
  }

  public static double knots2mph(double knots)
  {
    return roundDouble(knots * 1.15077945, 5);
  }

  public static double mps2mph(double mps)
  {
    return roundDouble(mps * 2.23693629, 2);
  }

  public static double mph2mps(double mph)
  {
    return roundDouble(mph*0.44704, 2);
  }

  public static double ftlbs2joules(double ftlbs)
  {
    return roundDouble(ftlbs * 1.35581795, 2);
  }

  public static double mil2mrad(double mil)
  {
    return roundDouble(mil * 0.981748, 5);
  }

  public static double mrad2mil(double mrad)
  {
    return roundDouble(mrad * 1.018592, 5);
  }

  /**
   * "12.5 ft" is stripped to "12.5" and parsed as 12.5; null, text without digits or a lone minus
   * gives 0.0, while leftovers such as "1.2.3" still reach parseDouble and throw
   * NumberFormatException.
   */
  public static double toDouble(String val)
  {
    val = onlyNumbers(val, true);

    if (val == null || val.equals("") || val.equals("-"))
      return 0.0;
    else
      return Double.parseDouble(val);
  }

  public static float toFloat(String val)
  {
    float f = 0.0f;

    val = onlyNumbers(val, true);

    if (val == null || val.equals("") || val.equals("-"))
      return f;
    else
    {
      f = Float.parseFloat(val);
      return f;

    }
  }

  /**
   * Parses as a double and truncates toward zero, so "7.9" gives 7 and "-7.9" gives -7.
   */
  public static int toInt(String val)
  {
    int i = 0;

    val = onlyNumbers(val, true);
    if (val == null || val.equals("") || val.equals("-"))
      return i;
    else
      i = (int) Double.parseDouble(val);

    return i;
  }

  /**
   * Keeps digits and every minus sign, plus dots when hasDecimal is true, in their original order;
   * a result of exactly "-" becomes null so callers fall back to zero.
   */
  private static String onlyNumbers(String val, boolean hasDecimal)
  {
    if (val == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < val.length() ; i++)
    {
      char currentChar = val.charAt(i);
      if (Character.isDigit(currentChar) || currentChar == '-' || (hasDecimal && currentChar == '.'))
        sb.append(currentChar);
    }

    if (sb.toString().equals("-"))
      return null;
    else
      return sb.toString();
  }

  /**
   * Converts the inHg reading to hPa and the Fahrenheit temperature to kelvin, scales the pressure
   * by exp(-altitude / (29.263 * kelvin)) and converts back to inHg; at altitude 0 the factor is 1
   * and the result is practically the input.
   */
  public static double barometric2station(double barometric, double temperature, double altitude)
  {
    double hPa = inhg2hpa(barometric);
    double k = fahr2kelvin(temperature);

    return hpa2inhg(roundDouble(hPa * Math.exp(-altitude / (29.263 * k) ), 5 ));
  }

  /**
   * Projects a point along a great circle with bearing in degrees, 0 moving north and 90 moving
   * east; the returned longitude is not wrapped, so it can fall outside -180..180.
   */
  public static LatLng locationWithBearing(double bearing, double distanceMeters, LatLng origin)
  {
    // Angular distance on a sphere of radius 6371797.6 m
    double distanceRad = distanceMeters / 6371797.6;
    double bearingRad = Math.PI * bearing / 180.0;

    double fromLatRad = Math.PI * origin.latitude / 180.0;
    double fromLngRad = Math.PI * origin.longitude / 180.0;

    double latRad = Math.asin(Math.sin(fromLatRad) * Math.cos(distanceRad) + Math.cos(fromLatRad) * Math.sin(distanceRad) * Math.cos(bearingRad));
    double lngRad = fromLngRad + Math.atan2(Math.sin(bearingRad) * Math.sin(distanceRad) * Math.cos(fromLatRad), Math.cos(distanceRad) - Math.sin(fromLatRad) * Math.sin(latRad));

    return new LatLng(latRad * 180.0 / Math.PI, lngRad * 180.0 / Math.PI);
  }

  /**
   * Writes two uppercase hex digits per byte, high nibble first; masking with 0xFF maps negative
   * bytes to 0..255, so (byte) -1 gives "FF" and an empty array gives "".
   */
  public static String bytesToHex(byte[] bytes)
  {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HEX_ARRAY[v >>> 4];
      hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Scales the range by the cosine of the angle in degrees, e.g. 100 at 60 degrees gives 50; the
   * sign of the angle makes no difference.
   */
  public static double getEHRRange(double engagementHitRange, double angle)
  {
    double rad = Math.abs(angle) * Math.PI / 180;

    return engagementHitRange * Math.cos(rad);
  }

  /**
   * Maps Beaufort numbers 1 to 12 to fixed mph values; 0 and any number outside that range give
   * 0.0.
   */
  public static double beaufort2mph(int beaufort)
  {
    double mph = 0.0;
    switch (beaufort)
    {
      case 1:
        mph = 2.0;
        break;
      case 2:
        mph = 5.0;
        break;
      case 3:
        mph = 10.0;
        break;
      case 4:
        mph = 15.5;
        break;
      case 5:
        mph = 21.5;
        break;
      case 6:
        mph = 28.0;
        break;
      case 7:
        mph = 35.0;
        break;
      case 8:
        mph = 42.5;
        break;
      case 9:
        mph = 50.5;
        break;
      case 10:
        mph = 59.0;
        break;
      case 11:
        mph = 68.0;
        break;
      case 12:
        mph = 73.0;
        break;
    }

    return mph;
  }

  /**
   * This and the two conversions below return unrounded results, unlike those that go through
   * roundDouble.
   */
  public static double celsius2fahr(double celsius)
  {
    return celsius * 1.8 + 32;
  }

  public static double rad2deg(double rad)
  {
    return rad * 180 / Math.PI;
  }

  public static double yards2meters(double yards) { return yards * 0.9144; }
}
