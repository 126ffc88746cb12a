package com.telmerel.bdx.BLE.RxCommands;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Profiles.GunProfile;

/**
 * Parses a profile reply into a new GunProfile, reading message parts 1 to 14, and keeps it in
 * DeviceData.echo6_profile. A missing part becomes 0 or an empty string.
 */
public class Echo6ProfileMessage extends RxMessage
{
    public Echo6ProfileMessage(String message)
    {
        super(message);
    }

    @Override
    public void process()
    {
        try
        {
            GunProfile gp = new GunProfile();

            gp.mv          = loadDouble(1);
            gp.bd          = loadDouble(2);
            gp.bw          = loadDouble(3);
            gp.bc          = loadDouble(4);
            // The drag curve is fixed to G7 and is not read from the message.
            gp.dc          = GunProfile.DC_G7;
            gp.zr          = loadDouble(5);
            // Wind values go straight to DeviceData, not into the profile.
            DeviceData.ws = loadDouble(6);
            DeviceData.wd = loadDouble(7);
            gp.proType     = loadInt(8);
            gp.shi         = loadDouble(9);
            gp.pro         = loadString(10);
            gp.echo_zero_x = loadInt(11);
            gp.echo_zero_y = loadInt(12);
            gp.echo_shape  = loadInt(13);
            gp.echo_color  = loadInt(14);
            DeviceData.echo6_profile = gp;

            // This is already true from the RxMessage constructor, and an exception leaves it
            // unchanged.
            DeviceData.ack_received   = true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
