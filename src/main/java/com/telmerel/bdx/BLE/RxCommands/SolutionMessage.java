/*
 * Copies a ballistic solution reply into DeviceData; on a bad checksum it calls
 * send_ballistics_dump instead. Parts 2, 3 and 5 go to el, wd1 and range. Parts 6 and 8 go to ws
 * and wd only on K-series devices, and parts 9 and 10 go to energy and velocity. A 13-part reply
 * takes incl from part 11, while any other length takes incl and azimuth from parts 14 and 15.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;

public class SolutionMessage extends RxMessage
{
    public SolutionMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        if(!isValidChecksum())
        {
            warnInvalidChecksum();
            Global.mBluetoothLeService.send_ballistics_dump();
            return;
        }

        int    cdStat = loadInt(1);
        DeviceData.el         = loadDouble(2);
        DeviceData.wd1        = loadDouble(3);
        DeviceData.range      = loadDouble(5);

        if (BtDeviceNames.isKSeries(Global.BDX_DEVICE))
        {
            DeviceData.ws      = loadDouble(6);
            DeviceData.wd      = loadDouble(8);
        }

        DeviceData.energy     = loadDouble(9);
        DeviceData.velocity   = loadDouble(10);

        if (messageParts.size() == 13)
        {
            DeviceData.incl = loadDouble(11);
        } else
        {
            DeviceData.incl     = loadDouble(14);
            DeviceData.azimuth  = loadDouble(15);
        }

        Global.received_ballistics_dump = true;
        DeviceData.refreshDisplay = true;

        DeviceData.receivedRangeNotification = true;
    }
}
