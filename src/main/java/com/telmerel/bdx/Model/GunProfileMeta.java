package com.telmerel.bdx.Model;

import com.telmerel.bdx.Profiles.GunProfile;

// A simple struct used to help sort the GunProfile items.
public class GunProfileMeta {
    /**
     * Comparators here read only Profile; Number is carried along untouched by sorting.
     */
    public GunProfile Profile;
    public int Number;
}
