/*
 * Holds one queued message: text to send, expected ack substring, timeout in milliseconds and
 * remaining retries.
 */
package com.telmerel.bdx.BLE.Library;

class BluetoothCommType_t
{
	String sndMsg;
	String ackStr;
	int    timeout;
	int    retries;

	BluetoothCommType_t(String sndMsg, String ackStr, int timeout, int retries)
	{
		this.sndMsg  = sndMsg  ;
		this.ackStr  = ackStr  ;
		this.timeout = timeout ;
		this.retries = retries ;
	}
}
