package com.telradex.common.model.profile

import java.util.Date

/**
 * Bullet metadata which a user can add and share with the community.
 */
class UserBullet {

    var BulletID = 0 // unique ID
    var AccountID //shareUserID
            : Int? = null
    var ID: Int? = null // optimistic lock

    var bType = 0
    var BRAND // bullet brand
            : String? = null
    var MODEL // consolidated type code
            : String? = null
    var DESCRIPTION // notes about this bullet
            : String? = null
    var NOTES // notes about this bullet
            : String? = null

    // length and dimensions
    var BW = 0f // bullet weight (Grains)
    var BL = 0f // bullet length (inches)
    var BD = 0f // bullet body diameter (inches)
    var I7 = 0f
    var LAFT = 0f // bearing surface length of full-taper (inches)
    var A_AFT = 0f // full-taper angle (degrees off axis)
    var NOSE = 0f //nose length (inches)
    var RTR = 0f //boat tail radius (inches)

    // misc bullet metadata for documentation purposes
    var CODE = 0
    var G1 = 0f
    var G7 = 0f
    var GROOVES //number of grooves
            : Float? = null
    var MEPLAT = 0f // nose diameter in inches
    /**
     * MACH and CD both start as 32 zeros; the comment pairs them into one curve, so resizing one
     * without the other breaks that pairing.
     */
    var MACH = FloatArray(32) // Mach X 100 for CD curve
    var CD = FloatArray(32) // bullet CD curve DRAG !!!
    var LOT // bullit production lot string
            : String? = null
    var SOURCE_LF // long reactangle image of bullet side, transparant gif
            : String? = null
    var SOURCE_DIMS // jpeg image of bullet dimensions with scale
            : String? = null
    /**
     * Null when the bullet was not branched from another.
     */
    var OriginalID // parent ID if branched
            : Int? = null
    var RevisionID // optimistic lock
            : Int? = null
    /**
     * Both dates stay null until set; nothing in this class fills them.
     */
    var CREATED: Date? = null
    var UPDATED: Date? = null
}
