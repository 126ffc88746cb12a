/*
 * Holds a reticle record in its received form. Centre, scale, zoom and drop data are strings and
 * active is an Int, where ABReticle keeps numbers, a list and a Boolean.
 */
package com.telradex.common.Reticle

class ReticleResult {
    var id = 0

    var revision = 0

    var centerx = ""

    var yposData: String? = null

    var centery = ""

    var base_zoom: String? = null

    var isSecondFocalPlane = 0

    var name = ""

    var brand = ""

    var scope = ""

    var max_zoom: String? = null

    var min_zoom: String? = null

    var reticle = ""

    var scopeunits = 1

    var dropData = ""

    var ppm = ""

    var tags: String? = ""

    var active = 1
}
