/*
 * Orders profiles by ascending bd, the caliber field, and treats equal values as a tie so a stable
 * sort keeps their order.
 */
package com.telmerel.bdx.Model;

import java.util.Comparator;

// Used for sorting profiles based on caliber.
public class ProfileCaliberComparator implements Comparator<GunProfileMeta> {
    @Override
    public int compare(GunProfileMeta a, GunProfileMeta b) {
        if (a.Profile.bd < b.Profile.bd)
            return -1;
        else if (a.Profile.bd == b.Profile.bd)
            return 0;
        else
            return 1;
    }
}
