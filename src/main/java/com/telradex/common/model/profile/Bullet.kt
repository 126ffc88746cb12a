/*
 * Models a bullet's ballistic and catalog data as a Jackson-annotated bean with mutable fields for
 * dimensions, drag coefficients, calibration and vendor text. Computed getters build display
 * strings from those fields: desc and vendorAndBrand from BRAND and MODEL, type and
 * caliberAndGrains from BD and BW, and getBulletName from the unit codes in PreferencesManager. DC
 * selects the drag model, and both DCDisplay and the BC accessor branch on it, so BC reads and
 * writes G1 or G7 depending on DC.
 */
package com.telradex.common.model.profile

import com.fasterxml.jackson.annotation.JsonProperty
import com.telradex.common.Convert
import com.telradex.common.PreferencesManager
import java.util.Locale

class Bullet : Cloneable {
    @JsonProperty("RTR")
    var RTR = 0.0
    @JsonProperty("LAFT")
    var LAFT = 0.0
    @JsonProperty("NOSE")
    var NOSE = 0.0
    @JsonProperty("G1")
    var G1 = 0.0
    @JsonProperty("A_AFT")
    var A_AFT = 0.0
    @JsonProperty("I7")
    var I7 = 0.0
    @JsonProperty("MEPLAT")
    var MEPLAT = 0.0
    @JsonProperty("OriginalID")
    var OriginalID = 0
    @JsonProperty("CalcedMV")
    var CalcedMV = 0f
    @JsonProperty("PowderTemp")
    var PowderTemp = 0f
    @JsonProperty("MVTempSensitivity")
    var MVTempSensitivity = 0.0
    @JsonProperty("GROOVES")
    var GROOVES: Double? = null
    @JsonProperty("BW")
    var BW = 175.0
    @JsonProperty("BD")
    var BD = .308
    @JsonProperty("BL")
    var BL = 1.24
    @JsonProperty("Revision")
    var Revision = 0
    @JsonProperty("IsSystem")
    var IsSystem = false
    @JsonProperty("ID")
    var ID = 0
    @JsonProperty("G7")
    var G7 = .243
    @JsonProperty("DC")
    var DC = 0

    // Drag function code: 0 = G1, 1 = G7, 10 = ABE, anything else ABX
    val DCDisplay: String
        get() {
            return if (DC == 0) {
                "G1"
            } else if (DC == 1) {
                "G7"
            } else if(DC == 10) {
                "ABE"
            } else {
                "ABX"
            }
        }
    @JsonProperty("CalibrationEnabled")
    var CalibrationEnabled = false
    @JsonProperty("SOURCE_DIMS")
    var SOURCE_DIMS: String? = null
    @JsonProperty("SOURCE_LF")
    var SOURCE_LF: String? = null
    @JsonProperty("BTL")
    var BTL: Float? = 0f
    @JsonProperty("bta")
    var bta: Float? = 0f
    @JsonProperty("MP")
    var MP: Float? = 0f
    @JsonProperty("BLSG")
    var BLSG: Float? = 0f
    @JsonProperty("IXX")
    var IXX: Float? = 0f
    @JsonProperty("IYY")
    var IYY: Float? = 0f
    @JsonProperty("")
    var CLAO: String? = "CLAO"
    @JsonProperty("")
    var CMAO: String? = "CMAO"
    @JsonProperty("")
    var Slope: String? = "Slope"

    @JsonProperty("BRAND")
    var BRAND: String? = ""
    @JsonProperty("MODEL")
    var MODEL: String? = ""
    @JsonProperty("DESCRIPTION")
    var DESCRIPTION: String? = ""
    @JsonProperty("LOT")
    var LOT: String? = ""
    @JsonProperty("ProductID")
    var ProductID: String = ""
    @JsonProperty("SSF")
    var SSF: String? = ""
    @JsonProperty("SSFMach")
    var SSFMach: String? = ""
    @JsonProperty("CalRange")
    var CalRange: String? = ""
    @JsonProperty("CalDrop")
    var CalDrop: String? = ""
    @JsonProperty("BulletID")
    var BulletID: Int = 0
    @JsonProperty("NOTES")
    var NOTES: String? = null
    /**
     * Starts as 32 zeros, the same length as the CD table below.
     */
    @JsonProperty("MACH")
    var MACH = DoubleArray(32)

    @JsonProperty("CD")
    var CD = DoubleArray(32)

    /**
     * Uses %s, so a null BRAND or MODEL appears as the text null in the result.
     */
    val desc: String
        get() {
            return String.format(Locale.US, "%s %s", BRAND, MODEL)
        }

    /**
     * Locale.US keeps a dot as the decimal separator, so the default BD of 0.308 gives "0.308" on
     * any device.
     */
    val type: String
        get() {
            return String.format(Locale.US, "%.3f", BD)
        }

    val vendorAndBrand: String
        get() {
            return BRAND + " " + MODEL
        }

    //
    // Summary:
    //     Returns a concatenated version of Diameter and Grain weight (e.g. 0.308 175gr)
    val caliberAndGrains: String
        get() {
            // With the defaults this gives "0.308 175gr"; %.0f rounds the weight to whole grains,
            // so 175.6 would show as 176gr.
            return String.format("%s %.0fgr", type, BW)
        }

    /**
     * DimUnits 1 prints inches and 2 centimetres, while BWUnits 1 prints grains and 2 grams. Only
     * the pairs (1,1), (1,2) and (2,1) are matched explicitly; any other pair, including unknown
     * codes, falls to centimetres and grams. With the defaults and codes 1 and 1 the result is
     * 0.308" 175.0 gr followed by a space, because the empty Name is appended at the end.
     */
    fun getBulletName(prefs: PreferencesManager): String {
        var Name = ""
        if (prefs.getDimUnits() == 1 && prefs.getBWUnits() == 1)
            Name = String.format("%.3f\" %3.1f gr %s", BD, BW, Name)
        else if (prefs.getDimUnits() == 1 && prefs.getBWUnits() == 2)
            Name = String.format("%.3f\" %.1f gm %s", BD, Convert.gr2gm(BW), Name)
        else if (prefs.getDimUnits() == 2 && prefs.getBWUnits() == 1)
            Name = String.format("%.3f cm %.1f gr %s", Convert.in2cm(BD), BW, Name)
        else
            Name = String.format("%.3f cm %.1f gm %s", Convert.in2cm(BD), Convert.gr2gm(BW), Name)

        return Name
    }

    /**
     * A null BRAND yields false; otherwise the literal marker {PDM} may appear anywhere in the
     * brand text.
     */
    val isPDM: Boolean
        get() {
            return if (BRAND != null) {
                BRAND!!.contains("{PDM}")
            } else false
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // The MACH and CD arrays are copied, so the clone does not share them with the original.
        val c = super.clone() as Bullet
        c.MACH = MACH.clone()
        c.CD = CD.clone()
        return c
    }

    /**
     * Reads and writes G1 when DC is 0 and G7 when DC is 1. For any other DC, such as 10, reading
     * gives 1.0 and a write is ignored, leaving both coefficients unchanged.
     */
    var BC: Double
        get() {
            return when(DC){
                0 -> G1
                1 -> G7
                else -> 1.0
            }
        }
        set(bc) {
            when(DC){
                0 -> G1 = bc
                1 -> G7 = bc
            }
        }
}
