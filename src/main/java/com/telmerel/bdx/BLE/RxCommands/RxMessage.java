/*
 * Base of the parsed replies. The constructor splits the message on commas into messageParts and
 * sets DeviceData.ack_received, and subclasses then read parts by index in process. The load
 * helpers return an empty string or 0 when the index is past the end or the part does not parse,
 * so short or malformed replies do not throw from them.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Log;

import java.util.List;

public abstract class RxMessage
{
    private static final String TAG = "RxMessage";

    protected String message;
    protected List<String> messageParts;

    public RxMessage(String message)
    {
        this.message = message;
        this.messageParts = RxMessageFactory.splitMessage(message);
        // Set for every reply type; NackMessage resets it to false afterwards.
        DeviceData.ack_received = true;
    }

    public abstract void process();

    protected String loadString(int index)
    {
        String retValue = "";

        if (messageParts != null && index < messageParts.size())
            retValue = messageParts.get(index);

        return retValue;
    }

    protected int loadInt(int index)
    {
        int retValue = 0;

        if (messageParts != null && index < messageParts.size())
        {
            try
            {
                // Example: a part of "12.5" logs a warning and yields 0, since parseInt rejects
                // decimals.
                retValue = Integer.parseInt(messageParts.get(index));
            } catch (NumberFormatException e)
            {
                Log.w(TAG, "Could not parse int in loadInt - " +
                    messageParts.get(index));
            }
        }

        return retValue;
    }

    protected double loadDouble(int index)
    {
        double retValue = 0;

        if (messageParts != null && index < messageParts.size())
        {
            try
            {
                retValue = Double.parseDouble(messageParts.get(index));
            } catch (NumberFormatException e)
            {
                Log.w(TAG, "Could not parse double in loadDouble - " +
                    messageParts.get(index));
            }
        }

        return retValue;
    }

    protected boolean isValidChecksum()
    {
        // The whole raw message, command identifier included, is passed to the check.
        return DeviceData.VerifyChecksum(message);
    }

    protected void warnInvalidChecksum()
    {
        Log.w(TAG, "Invalid checksum from message - " + message.trim());
    }
}
