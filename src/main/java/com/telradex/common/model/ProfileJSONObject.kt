package com.telradex.common.model

/**
 * the raw JSON for a profile
 */
class ProfileJSONObject {
    /**
     * Null until the raw profile JSON text is assigned.
     */
    var profileJSON: String? = null
    var type: String? = null
    var active: Boolean = false
    var weight: Int? = null
}
