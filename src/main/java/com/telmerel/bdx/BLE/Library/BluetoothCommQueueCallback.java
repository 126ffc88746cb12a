package com.telmerel.bdx.BLE.Library;

/**
 * Called once per element when it succeeds or runs out of retries. It also receives
 * "$CRITICAL-FAIL$" as the message when a write fails or BLE is disconnected.
 */
public interface BluetoothCommQueueCallback
{
	/**
	 * Returns callback when receive has completed for a send. Flag true if successful, false if unsuccessful.
	 * @param message message sent
	 * @param recMsg message received
	 * @param flag true if successful, false if unsuccessful
	 */
	void commQueueReceiveCallback(String message, String recMsg, Boolean flag);
}
