/*
 * Parses the same version fields as BulletData, without the bullets, using Gson, which matches
 * JSON keys to property names and ignores extra keys.
 */
package com.telradex.common.model

import com.google.gson.Gson

class BulletVersionResponse {
    var success: Int = 0
    var error: String = ""
    var FileVersion: Int = 0
    var ReleaseDate: String = ""
    var ReleaseNotes: String = ""
    var LinkURL: String = ""

    companion object {
        fun fromJsonString(data: String): BulletVersionResponse {
            return Gson().fromJson(data, BulletVersionResponse::class.java)
        }
    }
}
