/*
 * Collects timestamped log lines in one static in-memory list shared across the process, without
 * writing them anywhere else. Every level method funnels into capture, which formats and appends a
 * line as "time TAG [level]: message" and then trims the list to keep it bounded.
 */
package com.telradex.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Log
{
  private static final boolean LOG = false;
  private static final int MAX_LOGS = 25000;
  private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
  private static List<String> captureLog = new ArrayList<>();

  public static void clearCaptureLog()
  {
    captureLog.clear();
  }

  public static void i(String TAG, String message)
  {
    capture(TAG, message, "I");
  }

  public static void e(String TAG, String message)
  {
    capture(TAG, message, "E");
  }

  /**
   * Uses "Error" as the text when the exception carries no message.
   */
  public static void e(String TAG, Exception e)
  {
    capture(TAG, e.getMessage() != null ? e.getMessage() : "Error", "E");
  }

  public static void d(String TAG, String message)
  {
    capture(TAG, message, "D");
  }

  public static void v(String TAG, String message)
  {
    capture(TAG, message, "V");
  }

  public static void w(String TAG, String message)
  {
    capture(TAG, message, "W");
  }

  private static void capture(String TAG, String message, String logLevel)
  {
    String log = String.format("%s %s [%s]: %s", dateFormatter.format(new Date()), TAG, logLevel, message);
    captureLog.add(log);

    rotateLogsInHalfIfGreaterThanMaxLogsSize();
  }

  /**
   * Once the list exceeds MAX_LOGS, only the newer half is kept: at 25001 entries the sublist from
   * index 12500 survives, leaving 12501.
   */
  private static void rotateLogsInHalfIfGreaterThanMaxLogsSize () {
    if (captureLog.size() > MAX_LOGS) {
      // Copy the newer half so the dropped entries can be released
      captureLog = new ArrayList<>(captureLog.subList(captureLog.size() / 2, captureLog.size()));
    }
  }

  /**
   * Returns the live list, not a copy; after a trim captureLog points to a new list, so a
   * reference returned earlier no longer receives entries.
   */
  public static List<String> getCaptureLog()
  {
    return captureLog;
  }
}
