/*
 * Static helpers: error and info logging under one tag, active only when the debug flag is set,
 * and formatting of bytes as dash-separated hex text.
 */
package com.jalsazo.edopesdk;

import android.util.Log;

public class Common {
	private static final String		TAG						= "AppLog";
	private static final boolean	DEBUG_FLG				= false;

	/**
	 * ログ出力
	 */
	public static void addLoge(String message)
	{
		if(DEBUG_FLG){Log.e(TAG, message);}
	}

	/**
	 * ログ出力
	 */
	public static void addLogi(String message)
	{
		if(DEBUG_FLG){Log.i(TAG, message);}
	}

	/**
	 * 指定したbyte[]の内容の16進数文字列を返す
	 */
	public static String makeHexText(byte[] buffer)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<buffer.length; i++){
			if(i != 0){
				sb.append("-");
			}
			// Each byte prints as two uppercase digits, so {0x0A, -1} gives 0A-FF.
			sb.append(String.format("%02X", buffer[i]));
		}
		return sb.toString();
	}

	/**
	 * 空文字列を返す
	 */
	public static String makeHexTextD(byte[] buffer)
	{
		return "";
	}
}
