/*
 * Holds a target's distance, range, coordinates text and a number defaulting to "-".
 */
package com.telradex.common.model

class GPSTargetSolution(target: GPSTarget, solution: Solution) {
    var distance: Double = 0.0
    var range: Double = 0.0
    var number: String = "-"
    var coordinates: String = ""
}
