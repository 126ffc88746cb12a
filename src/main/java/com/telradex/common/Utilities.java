/*
 * Static helpers used across screens. They walk a view tree recursively to restyle text or collect
 * views by tag, convert between compass degrees and clock positions, and show main-thread toasts
 * that reuse the last one for a repeated message. Others estimate density altitude from weather
 * readings, produce lowercase-hex MD5 and SHA-256 digests, check the network, check profile names
 * and test for night mode. The only shared state is the last toast and its message, which
 * showExternalToast reads and writes on the main thread.
 */
package com.telradex.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telradex.common.model.Profile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Utilities {
  /**
   * Bound to the main looper, so runnables posted to it run on the UI thread.
   */
  public static Handler UIHandler = new Handler(Looper.getMainLooper());
  private static Toast lastToast = null;
  private static String lastToastMessage = null;

  /**
   * Walks all descendants depth-first and recurses into each group. Every other TextView,
   * including subclasses such as buttons and edit fields, gets the typeface and a size of 13 in
   * the scaled-pixel unit that setTextSize(float) uses. Groups themselves are not styled.
   */
  public static void applyCustomFont(ViewGroup parent, Typeface customFont) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (child instanceof ViewGroup)
        applyCustomFont((ViewGroup)child, customFont);
      else if (child instanceof TextView) {
        ((TextView)child).setTypeface(customFont);
        ((TextView)child).setTextSize(13);
      }
    }
  }

  public static void applyCustomFontWithoutChangingSize(ViewGroup parent, Typeface customFont) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (child instanceof ViewGroup) {
        applyCustomFontWithoutChangingSize((ViewGroup)child, customFont);
      } else if (child instanceof TextView) {
        ((TextView)child).setTypeface(customFont);
      }
    }
  }

  /**
   * Maps a bearing to the nearest half hour at 30 degrees per hour. A fractional hour below 0.25
   * rounds down, 0.25 up to 0.75 becomes .5, and 0.75 or more rounds up. So 100° is 3.333 and
   * gives 3.5, 80° is 2.667 and gives 2.5, and 355° is 11.833 and gives 12. floor keeps negatives
   * consistent, so -10° gives -0.5.
   */
  public static double degreesToOclock(double degrees) {
    double t = degrees / 30.0;
    double a = Math.floor(t);
    double baseOClock = a;
    double s = t - a;

    if (s < 0.25)
      return baseOClock;
    else if (s >= 0.25 && s < 0.75)
      return baseOClock + 0.5;
    else
      return baseOClock + 1.0;
  }
  /**
   * Anything above 359 degrees maps to 0, so 12 o'clock gives 0 and 11.5 gives 345; negative
   * values pass through unchanged.
   */
  public static double clock2Deg (double oClock) {
    double degree = oClock * 30;
    if(degree > 359){
      degree = 0;
    }

    return degree;
  }

  public static void showExternalToast(Activity context, String message) {
    showExternalToast(context, message, Toast.LENGTH_SHORT);
  }

  public static void showExternalToast(Activity context, String message, int length) {
    // Posting to the main looper lets callers use this from any thread and keeps lastToast and
    // lastToastMessage on the UI thread only. A null activity shows nothing.
    new Handler(Looper.getMainLooper()).post(() -> {
        if (context != null) {
          if (lastToast != null) {
            // the same message is still up: show it again instead of stacking a new toast
            if (lastToastMessage.equals(message)) {
              lastToast.show();
              return;
            }
            // A different message cancels the previous toast so only the newest one is visible.
            lastToast.cancel();
          }

          lastToast = Toast.makeText(context.getApplicationContext(), message, length);
          lastToastMessage = message;

          lastToast.show();
        }
      });
  }

  /**
   * Takes °F, inHg and relative humidity in percent, and returns feet. The Tetens vapour pressure,
   * scaled by humidity, is taken out of total pressure, and the dry and vapour parts over their
   * gas constants give air density in kg/m³. The standard-atmosphere formula then turns that
   * density into metres. For example, 59°F, 29.92 inHg and 0% humidity give about 1.225 kg/m³ and
   * roughly 0 ft.
   */
  public static double calc_density_altitude(double t, double p, double h)
  {
    double Tc, Td, Tk, Pw, Pa, Pd, Dinv;
    Pa = 100 * Convert.inhg2hpa(p);
    Tc = Convert.fahr2celsius(t);
    Tk = Tc + 273.15;
    Pw = 6.1078 * Math.pow(10, (7.5 * Tc / (Tc + 237.3)));
    Pw *= (h/100);
    Pw *= 100;
    Pd = Pa - Pw;

    Dinv = (Pd / (287.058 * Tk)) + (Pw / (461.495 * Tk));
    Td = 1000 * (44.3308 - Math.pow(Dinv, 0.234969) * 42.2665);

    // When all three inputs are 0, the result is 0 instead of the value computed above.
    if (t == 0.0 && p == 0.0 && h == 0.0)
      return 0.0;

    return Convert.meters2feet(Td);
  }

  /**
   * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
   * characters, or an empty string if MD5 is unavailable. Masking with 0xFF turns a signed byte
   * into 0 to 255, and single digits get a leading zero, so byte 10 becomes 0a and byte -1 becomes
   * ff.
   */
  public static String md5(String s)  {
    MessageDigest digest = null;
    try {
      digest = java.security.MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();

      StringBuilder hexString = new StringBuilder();
      for (byte b : messageDigest) {
        String h = Integer.toHexString(0xFF & b);
          while (h.length() < 2) {
            h = "0" + h;
          }
          hexString.append(h);
      }

      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * An interrupt ends the wait early and is only printed, so the caller cannot tell a full sleep
   * from an interrupted one.
   */
  public static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true while a network is still connecting as well as when it is connected. Returns
   * false when there is no connectivity service or no active network.
   */
  public static boolean hasInternet(final Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    return info != null && info.isConnectedOrConnecting();
  }

  public static String sha256(String s) {
    MessageDigest digest = null;
    try {
      digest = java.security.MessageDigest.getInstance("SHA-256");
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();
      return byteArrayToHex(messageDigest);
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }

  /**
   * %02x formats a negative byte as its unsigned value, so each byte gives exactly two lowercase
   * digits and a SHA-256 result is 64 characters.
   */
  private static String byteArrayToHex(byte[] a) {
    StringBuilder sb = new StringBuilder(a.length * 2);
    for(byte b: a)
      sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /**
   * Searches depth-first, adding a group's matching descendants before the group itself; root is
   * never checked. Tags are compared with equals against the string, so only tags equal to that
   * String match.
   */
  public static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
    ArrayList<View> views = new ArrayList<View>();
    final int childCount = root.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = root.getChildAt(i);
      if (child instanceof ViewGroup) {
        views.addAll(getViewsByTag((ViewGroup) child, tag));
      }

      final Object tagObj = child.getTag();
      if (tagObj != null && tagObj.equals(tag)) {
        views.add(child);
      }
    }
    return views;
  }

  /**
   * baseName2 is a format string that takes the index. Indices 1, 2, 3 and so on are tried until
   * no profile's pro equals the formatted name, compared case-sensitively. "Profile %d" with
   * Profile 1 and Profile 2 taken returns Profile 3, and an empty list returns index 1.
   */
  public static String getNextProfileName(String baseName2, List<Profile> profiles) {
    boolean isNameFree = false;
    int index = 0;

    while (!isNameFree) {
      index++;
      isNameFree = true;
      for (Profile profile : profiles) {
        if (profile.pro.equals(String.format(baseName2, index))) {
          isNameFree = false;
          break;
        }
      }
    }
    return String.format(baseName2, index);
  }

  /**
   * Compares case-insensitively against every profile except the one whose guid equals
   * claimedGuid. A profile that keeps its own name, even in a different case, is therefore not
   * reported as a duplicate.
   */
  public static boolean getIsDuplicateName(String newName, String claimedGuid, List<Profile> profiles) {
    for (Profile profile : profiles) {
      if (!profile.guid.equals(claimedGuid)) {
        if (profile.pro.toLowerCase().equals(newName.toLowerCase())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only UI_MODE_NIGHT_YES counts as night; no, undefined and any other value all give false.
   */
  public static boolean isNightMode(Context context) {
    int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (currentNightMode) {
      case Configuration.UI_MODE_NIGHT_NO:
      case Configuration.UI_MODE_NIGHT_UNDEFINED:
        return false;
      case Configuration.UI_MODE_NIGHT_YES:
        return true;
    }

    return false;
  }
}
