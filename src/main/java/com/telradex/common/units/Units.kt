/*
 * Holds integer codes for unit choices, which FieldGrabber compares against preferences or
 * caller-supplied codes to pick a conversion. Codes are unique only within one group: TEMP_C, MPS,
 * MV_MPS and ALT_M are all 2, so a code is meaningful only alongside the setting it came from.
 */
package com.telradex.common.units

class Units {
    companion object {
        const val INCHES: Int = 0
        /**
         * Range input is converted from meters to yards only for this code.
         */
        const val METERS: Int = 2

        const val TEMP_C: Int = 2
        const val TEMP_F: Int = 1
        const val MPS = 2
        const val KPH = 3
        const val MV_MPS: Int = 2
        const val MV_FPS: Int = 1
        const val ALT_M: Int = 2
        const val ALT_FT: Int = 1
        const val PRES_MBAR: Int = 2
        const val PRES_INHG: Int = 1
        /**
         * Scope codes: TMOAS has no branch of its own in FieldGrabber, so it falls through to the
         * MOA conversion.
         */
        const val SMOAS: Int = 3
        const val TMOAS: Int = 2
        const val MPH: Int = 1
        const val MILS: Int = 1
        const val MOA: Int = 2
        const val DIM_IN: Int = 1
        const val DIM_CM: Int = 2
        const val DIM_MM: Int = 3
        const val BW_GR: Int = 1
        const val BW_GM: Int = 2
        const val HOLDS_FIXED: Int = 0
        const val HOLDS_BALLISTIC: Int = 1
        const val ON: Int = 1
        const val OFF: Int = 0

        const val ENERGY_JOULES: Int = 0
        const val ENERGY_FTLB: Int = 1
        const val YARDS: Int = 1
        const val OU_MILS: Int = 1
        const val OU_MOA: Int = 2
        const val CL4PMOA: Int = 4
        const val CL10PMIL: Int = 5
        const val CL20PMIL: Int = 6
        const val CM: Int = 7
        const val MM: Int = 8
        const val GP_IN: Int = 2
        const val GP_MM: Int = 3
        const val GP_CM: Int = 1;

        const val BD_IN: Int = 1
        const val BD_CM: Int = 2
        const val BD_MM: Int = 3
        /**
         * Shared by the angle and inclination settings; FieldGrabber treats any code other than
         * DEG or MIL as mrad.
         */
        const val ANGLE_DEG: Int = 0
        const val ANGLE_MIL: Int = 1
        const val ANGLE_MRAD: Int = 2

    }
}
