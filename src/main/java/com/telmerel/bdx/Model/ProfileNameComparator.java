package com.telmerel.bdx.Model;

import java.util.Comparator;

// Used for sorting profiles based on name.
public class ProfileNameComparator implements Comparator<GunProfileMeta> {
    @Override
    public int compare(GunProfileMeta a, GunProfileMeta b) {
        // String comparison is case-sensitive, so "Zed" sorts before "alpha". A null pro on the
        // first argument throws.
        return a.Profile.pro.compareTo(b.Profile.pro);
    }
}
