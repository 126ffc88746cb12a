/*
 * Holds a sight's settings as mutable fields: per-axis click types and values, turret graduations,
 * reticle magnifications, correction factors, unit codes and nullable owner ids. Each field has a
 * fixed default; for example, the unit codes start at 1.
 */
package com.telradex.common.model.profile

class Sight : Cloneable {
    var AccountID: Int?= null
    var clickTypeE: Int = 0
    var clickValE: Int = 0
    var clickTypeW: Int = 0
    var clickValW: Int = 0
    var ElevationTurretGrad: Double = 0.toDouble()
    var FirstFocalPlane: Boolean = false
    var ReticleHighMagnification: Double = 0.toDouble()
    var ReticleLowMagnification: Double = 0.toDouble()
    var ReticleTrueMagnification: Double = 0.toDouble()
    var ElevationCorrectionFactor: Double = 0.toDouble()
    var SightID: Int = 0
    var SightOffset: Double = 0.toDouble()
    var Revision: Int = 0
    var WindageCorrectionFactor: Double = 0.toDouble()
    var WindageTurretGrad: Double = 0.toDouble()
    var zo: Double = 0.toDouble()
    var ou: Int = 1
    var eUnits: Int = 1
    var wUnits: Int = 1
    var LeadUnit: Int = 0
    var shi: Double = 1.5
    var ssfV: Double = 1.0
    var ssfH: Double = 1.0
    var zh: Double = 1.00
    var ReticleID: String? = ""
    var WeaponID: Int? = null
    var Name: String? = null

    /**
     * A field-by-field copy is enough here, since every field is a number, Boolean or String, so
     * the clone shares nothing mutable.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Applies one unit code to both elevation and windage, so afterwards the two axes hold the
     * same code.
     */
    fun setSightUnits(units: Int) {
        eUnits = units
        wUnits = units
    }
}
