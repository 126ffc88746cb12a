package com.telradex.common.model.profile

import com.telradex.common.ABCore
import com.google.gson.annotations.SerializedName
import java.util.UUID

class Gun : Cloneable {
	/**
	 * Each new instance gets a fresh random GUID, and Diff reports it when two instances differ.
	 */
	var GUID: String? = UUID.randomUUID().toString()
	@SerializedName("GunProfileID") var gunProfileID = 0
	var AccountID: Int? = null
	var WeaponID: Int? = null
	var BulletID: Int? = null
	var LegacyTag: String? = null
	var Name: String? = null
	var Revision = 0
	var extra: String? = null
	var tags: String? = null
	var deleted = false
	var dirty = false

	var zTemp = 0.0 //Zero Temperature
	var zPres = 0.0 //Zero Pressure
	var zHum = 0.0 //Zero Humidity
	var zFar = 0.0 //Zero FAR
	var Weapon: Weapon? = null
	var Bullet: Bullet? = null

	/**
	 * Six entries, indexed 0..5 by clearDSF. The defaults are 1.0 for dsf and 0.0 for vl.
	 */
	var dsf: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0, 1.0, 1.0, 1.0) //initial value is 1.0
	var vl: DoubleArray = DoubleArray(6) //initial values are zero
	var dsfi = 0

	/**
	 * Resets dsf and vl to their construction defaults. dsfi is left unchanged.
	 */
	fun clearDSF() {
		for (index in 0..5) {
			dsf[index] = 1.0
			vl[index] = 0.0
		}
	}

	/**
	 * Runs after the property initializers, so a new Gun always starts with a non-null Weapon and
	 * Bullet.
	 */
	init {
		Weapon = Weapon()
		Bullet = Bullet()
	}

	val profileName: String
		get() {
			if (Bullet != null) {
				// Drag curve codes from 10000 up take brand and name from the core bullet library
				if (Bullet!!.DC >= 10000) {
					var btName = String.format(
							"(%s %s)",
							ABCore.corex.abx_get_bullet_brand(Bullet!!.DC),
							ABCore.corex.abx_get_bullet_name(Bullet!!.DC)
					)
					return "$Name $btName"
				}
			}

			val btName: String? = Name
			// Both BRAND and MODEL must be non-empty to be added. Otherwise the result is just
			// Name, or "" when Name is null.
			if (Bullet != null && Bullet!!.BRAND != null && Bullet!!.BRAND != "") {
				if (Bullet!!.MODEL != null && Bullet!!.MODEL != "") return "$btName " + String.format(
						"(%s %s)",
						Bullet!!.BRAND,
						Bullet!!.MODEL
				)
			}
			return btName ?: ""
		}

	/**
	 * Like the getters below, this replaces a null Weapon or Bullet with a default instance. A
	 * read therefore never throws, but it can change the object.
	 */
	val sight: Sight
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight
		}

	val SHI: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight.shi
		}
	val SSFV: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight.ssfV
		}
	val SSFH: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight.ssfH
		}
	val ZH: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight.zh
		}
	val ZO: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sight.zo
		}

	val BT: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.bt
		}
	val BD: Double
		get() {
			if (Bullet == null) Bullet = Bullet()
			return Bullet!!.BD
		}
	val BW: Double
		get() {
			if (Bullet == null) Bullet = Bullet()
			return Bullet!!.BW
		}
	val BL: Double
		get() {
			if (Bullet == null) Bullet = Bullet()
			return Bullet!!.BL
		}
	val MVTemp: Array<DoubleArray>
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.mv_temp
		}
	val ZR: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.zr
		}
	val DC: Int
		get() {
			if (Bullet == null) Bullet = Bullet()
			return Bullet!!.DC
		}
	val MV: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.mv
		}
	val BC: Double
		get() {
			if (Bullet == null) Bullet = Bullet()
			return Bullet!!.BC
		}
	val SD: Double
		get() {
			if (Weapon == null) Weapon = Weapon()
			return Weapon!!.sd
		}

	@Throws(CloneNotSupportedException::class)
	public override fun clone(): Any {
		// super.clone copies every field, including GUID, so the copy keeps the same GUID. Weapon
		// and Bullet are replaced with their own clone() results; a null one stays null.
		val copy = super.clone() as Gun
		copy.dsf = dsf.clone()
		copy.vl = vl.clone()
		copy.Weapon = Weapon?.clone() as Weapon?
		copy.Bullet = Bullet?.clone() as Bullet?

		return copy
	}

	companion object {
		/**
		 * Builds the list of differences between two profiles. Reading ZR, BT, SD, MV, MVTemp,
		 * SHI, SSFH, SSFV, ZO, ZH or sight gives either argument a default Weapon if its own is
		 * null, so both inputs can change.
		 */
		fun Diff(local: Gun, remote: Gun): List<ProfileDiff> {
			val diffs: MutableList<ProfileDiff> = ArrayList(0)

			if (local.GUID != remote.GUID)
				diffs.add(ProfileDiff("GUID", local.GUID ?: "", remote.GUID ?: ""))

			if (local.Revision != remote.Revision)
				diffs.add(ProfileDiff("Revision", local.Revision.toString(), remote.Revision.toString()))

			if (local.Name != remote.Name)
				diffs.add(ProfileDiff("Name", local.Name ?: "", remote.Name ?: ""))

			// A change to dsfi alone also counts as a DSF change. The array entries show fixed
			// labels rather than values.
			if (!local.dsf.contentEquals(remote.dsf) || local.dsfi != remote.dsfi) {
				diffs.add(ProfileDiff("DSF", "Current", "Changed"))
			}

			if (!local.vl.contentEquals(remote.vl)) {
				diffs.add(ProfileDiff("VL", "Current", "Changed"))
			}

			if (local.zTemp != remote.zTemp)
				diffs.add(ProfileDiff("Zero Temperature", local.zTemp.toString(), remote.zTemp.toString()))
			if (local.zPres != remote.zPres)
				diffs.add(ProfileDiff("Zero Pressure", local.zPres.toString(), remote.zPres.toString()))
			if (local.zHum != remote.zHum)
				diffs.add(ProfileDiff("Zero Humidity", local.zHum.toString(), remote.zHum.toString()))
			if (local.zFar != remote.zFar)
				diffs.add(ProfileDiff("Zero FAR", local.zFar.toString(), remote.zFar.toString()))

			if (local.ZR != remote.ZR)
				diffs.add(ProfileDiff("Zero Range", local.ZR.toString(), remote.ZR.toString()))

			if (local.BT != remote.BT)
				diffs.add(ProfileDiff("Bullet Twist", local.BT.toString(), remote.BT.toString()))

			if (local.SD != remote.SD)
				diffs.add(ProfileDiff("Spin Drift", local.SD.toString(), remote.SD.toString()))

			if (local.MV != remote.MV)
				diffs.add(ProfileDiff("Muzzle Velocity", local.MV.toString(), remote.MV.toString()))

			if (!local.MVTemp.contentDeepEquals(remote.MVTemp))
				diffs.add(ProfileDiff("MV Temp Table", "Current", "Changed"))

			if (local.SHI != remote.SHI)
				diffs.add(ProfileDiff("Sight Height Index", local.SHI.toString(), remote.SHI.toString()))
			if (local.SSFH != remote.SSFH)
				diffs.add(ProfileDiff("Sight Scale Factor (H)", local.SSFH.toString(), remote.SSFH.toString()))
			if (local.SSFV != remote.SSFV)
				diffs.add(ProfileDiff("Sight Scale Factor (V)", local.SSFV.toString(), remote.SSFV.toString()))

			if (local.ZO != remote.ZO)
				diffs.add(ProfileDiff("Zero Offset (H)", local.ZO.toString(), remote.ZO.toString()))
			if (local.ZH != remote.ZH)
				diffs.add(ProfileDiff("Zero Height (V)", local.ZH.toString(), remote.ZH.toString()))

			if (local.sight.ou != remote.sight.ou)
				diffs.add(ProfileDiff("Sight Output Units", local.sight.ou.toString(), remote.sight.ou.toString()))

			if (local.sight.eUnits != remote.sight.eUnits)
				diffs.add(ProfileDiff("Sight Elevation Units", local.sight.eUnits.toString(), remote.sight.eUnits.toString()))
			if (local.sight.wUnits != remote.sight.wUnits)
				diffs.add(ProfileDiff("Sight Windage Units", local.sight.wUnits.toString(), remote.sight.wUnits.toString()))

			if (local.sight.clickTypeE != remote.sight.clickTypeE)
				diffs.add(ProfileDiff("Sight Click Type (E)", local.sight.clickTypeE.toString(), remote.sight.clickTypeE.toString()))
			if (local.sight.clickTypeW != remote.sight.clickTypeW)
				diffs.add(ProfileDiff("Sight Click Type (W)", local.sight.clickTypeW.toString(), remote.sight.clickTypeW.toString()))

			if (local.sight.clickValE != remote.sight.clickValE)
				diffs.add(ProfileDiff("Sight Click Value (E)", local.sight.clickValE.toString(), remote.sight.clickValE.toString()))
			if (local.sight.clickValW != remote.sight.clickValW)
				diffs.add(ProfileDiff("Sight Click Value (W)", local.sight.clickValW.toString(), remote.sight.clickValW.toString()))

			//Check differences in the Bullet.BRAND property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.BRAND != remote.Bullet?.BRAND)
				diffs.add(ProfileDiff("Bullet Brand", local.Bullet?.BRAND.toString(), remote.Bullet?.BRAND.toString()))

			//Check differences in the Bullet.MODEL property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.MODEL != remote.Bullet?.MODEL)
				diffs.add(ProfileDiff("Bullet Model", local.Bullet?.MODEL.toString(), remote.Bullet?.MODEL.toString()))

			//Check differences in the Bullet.DESCRIPTION property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.DESCRIPTION != remote.Bullet?.DESCRIPTION)
				diffs.add(ProfileDiff("Bullet Description", local.Bullet?.DESCRIPTION.toString(), remote.Bullet?.DESCRIPTION.toString()))

			//Check differences in the Bullet.LOT property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.LOT != remote.Bullet?.LOT)
				diffs.add(ProfileDiff("Bullet LOT", local.Bullet?.LOT.toString(), remote.Bullet?.LOT.toString()))

			//Check differences in the Bullet.DC property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.DC != remote.Bullet?.DC)
				// The entry shows DCDisplay rather than the raw DC code.
				diffs.add(ProfileDiff("Drag Curve Type", local.Bullet?.DCDisplay ?: "", remote.Bullet?.DCDisplay ?: ""))

			//Check differences in the Bullet.CD and Bullet.MACH properties, if the properties are different then add a new ProfileDiff to the list
			if (!local.Bullet?.CD.contentEquals(remote.Bullet?.CD) || !local.Bullet?.MACH.contentEquals(remote.Bullet?.MACH))
				diffs.add(ProfileDiff("Custom Drag Curve", "Current", "Changed"))

			//Check differences in the Bullet.BW property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.BW != remote.Bullet?.BW)
				diffs.add(ProfileDiff("Bullet Width", local.Bullet?.BW.toString(), remote.Bullet?.BW.toString()))

			//Check differences in the Bullet.BD property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.BD != remote.Bullet?.BD)
				diffs.add(ProfileDiff("Bullet Diameter", local.Bullet?.BD.toString(), remote.Bullet?.BD.toString()))

			//Check differences in the Bullet.BL property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.BL != remote.Bullet?.BL)
				diffs.add(ProfileDiff("Bullet Length", local.Bullet?.BL.toString(), remote.Bullet?.BL.toString()))

			//Check differences in the Bullet.G1 property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.G1 != remote.Bullet?.G1)
				diffs.add(ProfileDiff("G1 BC", local.Bullet?.G1.toString(), remote.Bullet?.G1.toString()))

			//Check differences in the Bullet.G7 property, if the properties are different then add a new ProfileDiff to the list
			if (local.Bullet?.G7 != remote.Bullet?.G7)
				diffs.add(ProfileDiff("G7 BC", local.Bullet?.G7.toString(), remote.Bullet?.G7.toString()))

			//Gun metadata (tags, extras, etc), this is to indicate that metadata was changed
			if (diffs.size == 0)
				diffs.add(ProfileDiff("Metadata", "Changed", "Changed"))

			return diffs
		}
	}
}
