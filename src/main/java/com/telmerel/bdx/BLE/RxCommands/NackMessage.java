/*
 * Does nothing on process; clears ack_received after the superclass constructor set it true.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;

public class NackMessage extends NoOpMessage
{
    public NackMessage(String message)
    {
        super(message);
        DeviceData.ack_received = false;
    }
}
