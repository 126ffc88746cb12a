/*
 * Keeps log messages in memory instead of printing them. Each level method passes a one-letter
 * level to capture. capture adds the current local time, the tag and that level to the message and
 * appends the result to one shared static list. When that list grows past MAX_LOGS, it is cut to
 * its newer half.
 */
package com.telmerel.bdx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Log {
	private static final boolean LOG = false;
	private static List<String> captureLog = new ArrayList<>();
	private static final int MAX_LOGS = 25000;
	
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	
	public static void clearCaptureLog() {
		captureLog.clear();
	}
	
	public static void i(String tag, String msg) {
		capture(tag, msg, "I");
	}
	
	public static void e(String tag, String msg) {
		capture(tag, msg, "E");
	}
	
	public static void e(String tag, Exception msg) {
		// An exception without a message is recorded as "Error".
		String message = msg.getMessage() != null ? msg.getMessage() : "Error";
		
		capture(tag, message, "E");
	}
	
	public static void d(String tag, String msg) {
		capture(tag, msg, "D");
	}

	public static void v(String tag, String msg) {
		capture(tag, msg, "V");
	}	
	
	public static void w(String tag, String msg) {
		capture(tag, msg, "W");
	}	

	private static void capture(String tag, String msg, String type) {
		
		String output = String.format("%s %s [%s]: %s", dateFormatter.format(new Date()), tag, type, msg);
		
		captureLog.add(output);
		
		rotateLogsInHalfIfGreaterThanMaxLogsSize();
	}

	// Keeps the newer half of the entries once more than MAX_LOGS are stored.
	private static void rotateLogsInHalfIfGreaterThanMaxLogsSize() {
		// At 25001 entries the copy starts at index 12500 and keeps 12501 entries. The copy
		// replaces the field, so a list returned earlier by getCaptureLog gets no further entries.
		if(captureLog.size() > MAX_LOGS) {
			captureLog = new ArrayList<>(captureLog.subList(captureLog.size() / 2, captureLog.size()));
		}
	}
	
	public static List<String> getCaptureLog() {
		return captureLog;
	}
}
