/*
 * After the checksum passes, copies parts of an environment reply into DeviceData. Part 1 goes to
 * temp only when the device is the temperature source, parts 2 and 3 go to pressure and humidity,
 * and parts 4 and 5 go to ws and wd on Elite devices unless windModified is set. A refresh is
 * flagged when a wind meter is connected, pressure was 0 before this reply, or the device is the
 * temperature source.
 */
package com.telmerel.bdx.BLE.RxCommands;

import android.util.Log;

import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;

public class EnvironmentGetMessage extends RxMessage
{
    public EnvironmentGetMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        if(!isValidChecksum()) { warnInvalidChecksum(); return; }

        // Read before pressure is overwritten below, so the first nonzero reading still triggers a
        // refresh.
        final boolean pressureWasNil = DeviceData.pressure == 0;
        final boolean temperatureOverrideSelectionIsDevice = Global.temperatureOverrideSelection.equals(Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE);

        if (temperatureOverrideSelectionIsDevice)
        {
            DeviceData.temp = loadDouble(1);
        }

        DeviceData.pressure       = loadDouble(2);
        DeviceData.humidity       = loadDouble(3);

        if (BtDeviceNames.isElite(Global.BDX_DEVICE) && !DeviceData.windModified)
        {
            String TAG = "Envirionment";
            Log.i(TAG,"Recived Wind Values.");
            DeviceData.ws   = loadDouble(4);
            DeviceData.wd   = loadDouble(5);
        }

        if (DeviceData.isWindMeterConnected || pressureWasNil || Global.isTemperatureOverrideSelectionDevice()) {
            DeviceData.refreshDisplay = true;
        }
    }
}
