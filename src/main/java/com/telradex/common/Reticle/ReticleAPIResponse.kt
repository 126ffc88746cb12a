/*
 * Carries a reticle download response: the ReticleResult rows plus a success flag, error text and
 * release metadata. Only reticles has a public setter, so outside code can read every other field
 * but not assign it.
 */
package com.telradex.common.Reticle

class ReticleAPIResponse {
    var reticles: List<ReticleResult> ? = null

    var success  = 0
        private set

    var error : String? = null
        private set

    var Copyright : String? = null
        private set

    var ReleaseNotes : String? = null
        private set

    var LinkURL : String? = null
        private set

    var ZIP : String? = null
        private set

    var ReleaseDate : String? = null
        private set

    var DocumentNumber : String? = null
        private set

    var FileVersion  = 0
        private set
}
