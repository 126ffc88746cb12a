/*
 * Part 1 selects the reply kind. With "I", isWindMeterConnected is set from part 2. With "G", part
 * 2 is stored as the wind meter name, the connected flag is taken from part 3, and
 * hasReceivedWindMeter is set. Any other value changes nothing but the refresh flag, which is
 * always set.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.DeviceSetup.WindMeter;
import com.telmerel.bdx.Global;

public class WindMeterMessage extends RxMessage
{
    public WindMeterMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        String connectedOrGetCmd = loadString(1);
        if (connectedOrGetCmd.equals("I"))
        {
            DeviceData.isWindMeterConnected = (loadInt(2) == 1);
        }
        else if (connectedOrGetCmd.equals("G"))
        {
            Global.hasReceivedWindMeter = true;
            String name = loadString(2);
            WindMeter windMeter = WindMeter.getInstance(Global.prefs);
            windMeter.setWindMeterName(name);

            DeviceData.isWindMeterConnected = (loadInt(3) == 1);
        }

        DeviceData.refreshDisplay = true;
    }
}
