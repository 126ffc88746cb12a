/*
 * Abstract base for sorting BLAmmoData that provides title-only and count-then-title orderings,
 * both case-insensitive. Subclasses still have to implement compare, choosing which helper to
 * call.
 */
package com.telradex.common.bulletlibrary

import com.telradex.common.model.BLAmmoData
import java.util.Comparator

abstract class BLAmmoDataComparator : Comparator<BLAmmoData> {

    open fun compareTitle(o1: BLAmmoData, o2: BLAmmoData): Int {
        return if (o1.title.compareTo(o2.title, true) > 0) 1
               else if (o1.title.compareTo(o2.title, true) < 0) -1
               else 0
    }

    /**
     * The count is compared as text, so "10" sorts before "9". Equal counts fall back to the
     * title.
     */
    open fun compareCount(o1: BLAmmoData, o2: BLAmmoData): Int {
        return if (o1.count.compareTo(o2.count, true) < 0) -1
               else if (o1.count.compareTo(o2.count, true) > 0) 1
               else if (o1.title.compareTo(o2.title, true) > 0) 1
               else if (o1.title.compareTo(o2.title, true) < 0) -1
               else 0
    }
}
