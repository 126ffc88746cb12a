/*
 * Stores message part 1 as both manualrange and range, and flags a refresh and a range
 * notification. The parseDouble call throws if part 1 is missing or not a number.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;

public class RangeMessage extends RxMessage
{
    public RangeMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        DeviceData.manualrange = Double.parseDouble(messageParts.get(1));
        DeviceData.refreshDisplay = true;
        DeviceData.range = loadDouble(1);
        DeviceData.receivedRangeNotification = true;
    }
}
