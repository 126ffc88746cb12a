/*
 * Holds a flat set of gun, sight and bullet values with defaults and turns them into the nested
 * Gun, Weapon, Sight and Bullet model. The constructor must fill the lateinit arrays, because
 * GetProfileV2 reads all of them. DC stores pairs per row, and getMach and getVel split its two
 * columns into separate arrays for the bullet. dc picks which bullet field receives bc.
 */
package com.telradex.common.model

import com.telradex.common.model.profile.Bullet
import com.telradex.common.model.profile.Gun
import com.telradex.common.model.profile.Sight
import com.telradex.common.model.profile.Weapon

class ABGunProfile{
        var pro: String? = "User Gun"
        var pro_ammo: String? = ""
        var WeaponID:Int? = null
        var BulletID:Int? = null
        var GunProfileID:Int = 0

        var sUnits: Int = 0
        var zo: Double = 0.0
        var zh: Double = 0.0
        /**
         * GetProfileV2 reads this: 1 stores bc as G7, 0 stores it as G1, and any other value
         * stores it as neither.
         */
        var dc:Int = 0
        var bc: Double = 0.475
        var mv: Double = 2600.0
        var CUSTOM_BULLET: String = "Custom"
        var CUSTOM_AMMO: Int = -1
        var ammo_id: Int = -1
        var scope: String? = null
        var reticle: String? = null
        var bd: Double = 0.308
        var bl: Double = 1.24
        var bw: Double = 175.0
        var bt: Double = 10.0
        var sd: Double = 1.0
        var zr: Double = 100.0
        var shi: Double = 2.0
        lateinit var DC: Array<DoubleArray> // DC table for mach to v
        lateinit var dsf: DoubleArray
        lateinit var vl: DoubleArray
        lateinit var mv_temp: Array<DoubleArray>

        var scopeFamilyID:Int = 18
        var scopeID:Int = 0
        var reticleID:Int = 16
        var ssfV: Double = 1.0
        var ssfH: Double = 1.0
        var scopeFamily:String? = null

        constructor(){
            // The precedence gives j + 1.0, so every one of the 32 rows is [0.001, 0.002].
            DC = Array(32){ i -> DoubleArray(2){ j -> (j+1.toDouble() ) / 1000 }}
            dsf = DoubleArray(6){i->1.0}
            vl = DoubleArray(6) {i->0.0}
            // Two rows of six zeros each.
            mv_temp = Array(2) { DoubleArray(6) {i->0.0} }
        }



        fun GetProfileV2():Gun{
            val Gun:Gun = Gun()
            Gun.gunProfileID = GunProfileID
            Gun.AccountID = null
            Gun.Name = pro
            Gun.WeaponID = WeaponID
            Gun.BulletID = BulletID
            // Arrays are assigned by reference, so changes to the profile's dsf or mv_temp arrays
            // also show up in the returned Gun.
            Gun.dsf = dsf
            Gun.dsfi=0
            var lW:Weapon = Weapon()
            // When WeaponID is null, the Weapon and Sight keep whatever WeaponID they were
            // constructed with.
            if( WeaponID!= null) lW.WeaponID = WeaponID!!
            lW.Name = pro
            lW.zr = zr
            lW.bt = bt
            lW.sd = sd
            lW.mv = mv
            lW.mv_temp = mv_temp
            var lS:Sight = Sight()
            if( WeaponID!= null) lS.WeaponID = WeaponID!!
            lS.Name = pro
            lS.shi = shi
            lS.ssfV = ssfV
            lS.ssfH = ssfH
            lS.zo = zo
            lS.zh = zh
            // These sight unit and click settings are fixed constants and do not come from any
            // profile field.
            lS.ou = 1
            lS.eUnits = 1
            lS.wUnits = 1
            lS.clickTypeE = 0
            lS.clickTypeW = 0
            lS.clickValE = 0
            lS.clickValW = 0
            // The weapon gets a list holding exactly this one sight.
            var ls = ArrayList<Sight>(1)
            ls.add(lS)
            lW.Sights = ls
            var lB = Bullet()
            lB.BRAND = ""
            lB.MODEL = ""
            lB.BW = bw
            lB.BD = bd
            lB.BL = bl
            if( dc == 1) lB.G7 = bc
            else if( dc == 0) lB.G1 = bc
            lB.MACH = getMach()
            lB.CD = getVel()
            Gun.Weapon = lW
            Gun.Bullet = lB
            return Gun
        }

        public fun getMach(): DoubleArray {
            // Takes column 0 of each DC row. With the default table this gives 32 copies of 0.001,
            // and getVel gives 32 copies of 0.002.
            val row = DoubleArray(DC.size) { i -> DC[i][0] }
            return row
        }

        public fun getVel(): DoubleArray {
            val row = DoubleArray(DC.size) { i -> DC[i][1] }
            return row
        }

        fun DoubleArray.toFloatArray() : FloatArray = FloatArray(size) {this[it].toFloat() }
        fun Array<DoubleArray>.toFloatArray(s2:Int) : Array<FloatArray> = Array(size) { this[it].toFloatArray()}


    }
