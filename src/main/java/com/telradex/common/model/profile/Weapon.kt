package com.telradex.common.model.profile

/**
 * Weapon metadata which a user can share with the community.
 */
class Weapon : Cloneable {

    var WeaponID = 0 // unique ID
    var ZeroTemperature = 0.0 // outside air temperature when rifle was zeroed (degrees Farenheight)
    var ZeroPressure = 0.0 // outside air pressure when rifle was zeroed (hPa or inHg)
    var PressureIsAbsolute // true if interpreted as absolute, false relative to sea level
            = false
    var ZeroAltitude = 0.0 // altitude at which rifle was zeroed (feet)
    var ZeroHumidity = 0.0 // humidity when rifle was zeroed (percentage)
    var zr = 109.0
    var bt = 11.25
    var sd = 1.0
    var EnableZeroAtmosphere = false // should we apply zero conditions?
    var AtmosphereStd = 0
    var mv = 2650.0 // muzzle velocity at zero conditions (unless EnableZeroAtmosphere is false)
    var mv_temp = Array(2) { DoubleArray(6) } // max 6 chrono entries
    var Name /// user can name his rifle if he so desires
            : String? = null
    var Revision = 0 // optimistic lock
    var AccountID: Int? = null // owner, user ID
    var Sights: MutableList<Sight> = ArrayList<Sight>(1).apply { add(Sight()) }

    /**
     * Never fails on an empty list: a default Sight is added first, then Sights[0] is returned.
     */
    val sight: Sight
        get() {
            if (Sights == null) {
                Sights = ArrayList(1)
                Sights.add(Sight())
            }
            if (Sights.size <= 0) {
                Sights.add(Sight()) /// there should always be a sight
            }
            // Reading sight keeps only the first entry and swaps in a new list, so other sights
            // are dropped while a caller holding the old list still sees them.
            if (Sights.size > 1) {
                val sight = Sights[0]
                Sights = ArrayList(1)
                Sights.add(sight) // slice the sights to contain 1 entry as well
            }
            return Sights[0]
        }

    public override fun clone(): Any {
        val clone = super.clone() as Weapon
        clone.mv_temp = Array(mv_temp.size) { mv_temp[it].clone() }
        // the shallow copy shares the list, so the clone gets its own
        clone.Sights = ArrayList(0)
        // Only the first sight is copied, so a clone holds at most one.
        if (Sights.size > 0) {
            clone.Sights.add(Sights[0].clone() as Sight)
        }
        return clone
    }
}
