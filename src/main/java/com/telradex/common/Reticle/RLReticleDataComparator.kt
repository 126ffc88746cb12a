/*
 * Provides case-insensitive helpers for sorting RLReticleData, each reduced to -1, 0 or 1. compare
 * itself is left to subclasses, which choose between compareTitle and compareCount.
 */
package com.telradex.common.Reticle

import com.telradex.common.model.RLReticleData

abstract class RLReticleDataComparator : Comparator<RLReticleData> {
    open fun compareTitle(o1: RLReticleData, o2: RLReticleData): Int {
        // Case is ignored, so titles "Alpha" and "ALPHA" give 0.
        return if (o1.title.compareTo(o2.title, ignoreCase = true) > 0) 1 else if (o1.title.compareTo(
                o2.title,
                ignoreCase = true
            ) < 0
        ) -1 else 0
    }

    // Orders by count; equal counts fall back to the title order.
    open fun compareCount(o1: RLReticleData, o2: RLReticleData): Int {
        // count is compared as text, so "10" sorts before "9". With counts "5" and "5" and titles
        // "b" and "a", the result is 1.
        return if (o1.count.compareTo(o2.count, ignoreCase = true) > 0) 1 else if (o1.count.compareTo(
                o2.count,
                ignoreCase = true
            ) < 0
        ) -1 else if (o1.count.compareTo(o2.count, ignoreCase = true) >= 0 &&
            (o1.title.compareTo(o2.title, ignoreCase = true) > 0)
        ) 1 else if (o1.count.compareTo(o2.count, ignoreCase = true) >= 0 &&
            o1.title.compareTo(o2.title, ignoreCase = true) < 0
        ) -1 else 0
    }

}
