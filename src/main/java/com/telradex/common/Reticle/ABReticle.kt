/*
 * Holds one reticle's centre, scale, zoom range, drop data and labels in mutable fields. Equality
 * and hashing use id alone, so instances with the same id but different data collapse in a set.
 */
package com.telradex.common.Reticle

class ABReticle {
    var revision = 0

    var id = 0

    var centerx = 0

    var centery = 0

    var ppm = 0.0

    var yposData: List<Int>? = null

    var name = ""

    var brand = ""

    var scope = ""

    var base_zoom: Double? = null

    var max_zoom: Double? = null

    var min_zoom: Double? = null

    var isSecondFocalPlane = 0

    var reticle = ""

    var scopeunits = 1

    var dropData: MutableList<Double> = ArrayList()

    var tags: String? = ""

    var active = true
    override fun hashCode(): Int {
        return id
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        // Requires an exact class match, so a subclass instance never equals an ABReticle, even
        // with the same id.
        if (o == null || javaClass != o.javaClass) return false
        val reticle = o as ABReticle
        return id == reticle.id
    }
}
