/*
 * Sends BLE messages one at a time and waits for each reply. SendElement queues a message and
 * calls SendNextElement, which writes the head of the queue and schedules ReceiveRunnable. That
 * runnable polls every 20 ms until the received text contains the element's ack string or its
 * timeout passes. It then reports through the callback and starts the next element. The isWriting,
 * isSendingAgain and currSendElement fields carry the in-flight state between these methods, and a
 * failed write drops the whole queue and reports a critical failure.
 */
package com.telmerel.bdx.BLE.Library;

import android.os.Handler;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;

import java.util.LinkedList;

public class BluetoothCommQueue
{
	private final static String   TAG = BluetoothCommQueue.class.getSimpleName();
	private final LinkedList<BluetoothCommType_t> writeQueue = new LinkedList<>();

	private BluetoothCommType_t currSendElement;

	/**
	 * isWriting makes SendNextElement return while a reply is awaited; isSendingAgain makes it
	 * resend currSendElement instead of polling the queue.
	 */
	private Boolean isWriting       = false;
	private Boolean isSendingAgain  = false;
	private String  RecString = "";

	private long   startTime    = 500;

	private BluetoothLeService mBleService;

	final Handler sendTimer = new Handler();
	BluetoothCommQueueCallback btCallback;

	public BluetoothCommQueue(BluetoothCommQueueCallback btCallback, BluetoothLeService mBleService)
	{
		this.btCallback  = btCallback;
		this.mBleService = mBleService;

	}

	Runnable ReceiveRunnable = new Runnable() {
		@Override
		public void run() {

			if (mBleService != null)
			{
				RecString = BluetoothLeService.rx_string_raw_comm_queue;
			}

			// A substring match is enough, so the ack may arrive with other text around it.
			if (RecString.contains(currSendElement.ackStr))
			{
				isWriting = false;
				btCallback.commQueueReceiveCallback(currSendElement.sndMsg, RecString, true);
				SendNextElement();
			} else//COMMUNICATION_TIMEOUT
			{
				long currTime = System.currentTimeMillis();
				if ((currTime - startTime) > currSendElement.timeout)
				{
					isWriting  = false;

					// With retries 2 the element is written three times before the false callback;
					// after either branch SendNextElement moves on.
					if (currSendElement.retries == 0)
					{
						Log.e(TAG,"Receive Timed Out " +
								" Snd: " + currSendElement.sndMsg +
							    " Ak: "  + currSendElement.ackStr);

						isSendingAgain  = false;
						btCallback.commQueueReceiveCallback(currSendElement.sndMsg, RecString, false);
					} else
					{
						Log.e(TAG,"Receive Timed Out - Retrying - " +
								" Snd: " + currSendElement.sndMsg +
								" Ak: "  + currSendElement.ackStr);
						currSendElement.retries--;
						isSendingAgain = true;
					}
					SendNextElement();
				} else {
					sendTimer.postDelayed(this, 20);
				}
			}
		}
	};

	public void close()
	{
		sendTimer.removeCallbacks(ReceiveRunnable);
		writeQueue.clear();
	}

	private void SendCriticalFail()
	{
		btCallback.commQueueReceiveCallback("$CRITICAL-FAIL$", "", false);
	}

	private boolean WriteRawOverBle(String data)
	{
		if(data == null )
		{
			Log.e(TAG, "WriteRawOverBle sending null string!");
			return false;
		}

		if (mBleService != null)
		{
			if (Global.btConnected)
			{
				mBleService = Global.mBluetoothLeService;
				// Both buffers are emptied before writing so text left from an earlier reply
				// cannot match this element's ack.
				RecString = "";
				BluetoothLeService.rx_string_raw_comm_queue = "";

				boolean success = mBleService.writeExtended(data);
				if (!success)
				{
					return false;
				}
				return true;
			} else
			{
				Log.e(TAG,"WriteRawOverBle found BLE disconnected");
				// Returning false after this makes SendNextElement clear the queues again and
				// report the critical failure.
				writeQueue.clear();
				mBleService.clearQueue();
			}
		}

		return false;
	}

	/**
	 * Appends to the text ReceiveRunnable matches against; while a service is held, each poll
	 * replaces that text with the service's buffer.
	 */
	public void receiveDataBuffer(String data)
	{
		this.RecString += data;
	}

	public void SendElement(String sndMsg, String ackStr, int timeout, int retries)
	{
		BluetoothCommType_t queueElement = new BluetoothCommType_t(sndMsg, ackStr, timeout, retries);
		// Example: a timeout of 30 becomes 50.
		if(queueElement.timeout < 50) {queueElement.timeout = 50;}

		writeQueue.add(queueElement);
		SendNextElement();
	}

	private void SendNextElement()
	{
		if(isWriting) { return; }

		if ((writeQueue.size() == 0) && (!isSendingAgain))
		{
			isWriting = false;
			return;
		}

		if (!isSendingAgain)
		{
			currSendElement = writeQueue.poll();
		} else
		{
			isSendingAgain = false;
		}

		if (currSendElement == null)
		{
			return;
		}

		// Cancels any pending poll so only one ReceiveRunnable is scheduled for the element now
		// being sent.
		sendTimer.removeCallbacks(ReceiveRunnable);

		boolean rawSend = WriteRawOverBle(currSendElement.sndMsg);
		if (rawSend)
		{
			sendTimer.postDelayed(ReceiveRunnable, 20);
			isWriting         = true;
			startTime         = System.currentTimeMillis();

			Log.i(TAG,"Sending: " + currSendElement.sndMsg);
		} else
		{
			writeQueue.clear();
			if (mBleService != null)
			{
				mBleService.clearQueue();
			}
			SendCriticalFail();
		}
	}
}
