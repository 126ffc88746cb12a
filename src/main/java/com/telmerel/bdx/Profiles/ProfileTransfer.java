/*
 * Builds the ordered command lines that transfer one profile: a slot header, the name, the :AP
 * data, the drag and Mach curves only for custom drag, the velocity table and the :AS terminator.
 * Every command built by GunProfile goes through BluetoothLeService.AppendCheckSum; the header,
 * name and terminator lines end only in a carriage return.
 */
package com.telmerel.bdx.Profiles;

import com.telmerel.bdx.BLE.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

public class ProfileTransfer {
    GunProfile profile;

    public ProfileTransfer(GunProfile profile) {
        this.profile = profile;
    }

    private int getTransferIndex() {
        // Adds 1 so that index 0 becomes slot 1, written as ":AU,01".
        return Profiles.getTransferIndex(profile)+1;
    }

    public List<String> generateCommandString()
    {
        List<String> list = new ArrayList<String>();
        list.add(String.format(":AU,%02d\r",getTransferIndex()));
        list.add(":AN," + profile.pro + "\r");
        list.add(BluetoothLeService.AppendCheckSum(profile.buildProfileCommand()));

        if (profile.isCustomDrag()) {
            list.add(BluetoothLeService.AppendCheckSum(profile.buildCustomCurveDragCommand()));
            list.add(BluetoothLeService.AppendCheckSum(profile.buildCustomCurveMachCommand()));
        }
        list.add(BluetoothLeService.AppendCheckSum(profile.buildMuzzleVelocityTempTableCommand()));
        list.add(":AS\r");

        return list;
    }
}
