package com.telradex.common;

import com.telradex.common.model.GunProfile;

/**
 * Process-wide state of the library: the device id, the profile in use and the one being edited,
 * and the refresh flags set when a device reports new settings.
 */
public class Globals {

    public static String androidId;
    public static GunProfile curProfile = new GunProfile();
    public static GunProfile editProfile = new GunProfile();
    public static boolean refresh_reticle = false;
    public static boolean settings_refresh_needed = false;
}
