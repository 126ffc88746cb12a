/*
 * After the checksum passes, part 1 equal to 1 means a manual override. The selection switches to
 * manual if it was device, or to device when part 1 is anything else and the selection was not
 * already device. Part 2 is then stored as DeviceData.temp and a refresh is flagged.
 */
package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;

public class TemperatureOverrideMessage extends RxMessage
{
    public TemperatureOverrideMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        if(!isValidChecksum()) { warnInvalidChecksum(); return; }

        final boolean manualTemperatureOverride = (loadInt(1) == 1);

        if (!Global.isTemperatureOverrideSelectionDevice() && !manualTemperatureOverride)
            Global.setTemperatureOverrideSelection(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE);

        if (Global.isTemperatureOverrideSelectionDevice() && manualTemperatureOverride)
            Global.setTemperatureOverrideSelection(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_MANUAL);

        DeviceData.temp = loadDouble(2);
        DeviceData.refreshDisplay = true;
    }
}
