package com.telmerel.bdx.Model;

import java.util.Comparator;

// Used for sorting profiles based on creation date.
public class ProfileCreatedComparator implements Comparator<GunProfileMeta> {
    @Override
    public int compare(GunProfileMeta a, GunProfileMeta b) {
        // Uses created's own ordering; a null created on the first argument throws
        // NullPointerException.
        return a.Profile.created.compareTo(b.Profile.created);
    }
}
