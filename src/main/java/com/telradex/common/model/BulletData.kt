/*
 * Maps a JSON document of version metadata plus a bullet list onto fields, using Jackson property
 * names. The companion parses from a String or a File. Each call builds a fresh mapper that
 * ignores unknown properties, so extra keys are skipped and missing keys keep their defaults.
 */
package com.telradex.common.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.telradex.common.model.profile.Bullet
import java.io.File

class BulletData {
    @JsonProperty("success")
    var success: Int = 0
    @JsonProperty("error")
    var error: String = ""
    @JsonProperty("FileVersion")
    var FileVersion: Int = 0
    @JsonProperty("Copyright")
    var Copyright: String = ""
    @JsonProperty("DocumentNumber")
    var DocumentNumber: String = ""
    @JsonProperty("ReleaseDate")
    var ReleaseDate: String = ""
    @JsonProperty("ReleaseNotes")
    var ReleaseNotes: String = ""
    @JsonProperty("LinkURL")
    var LinkURL: String = ""
    /**
     * Stays null when the JSON has no "bullets" key.
     */
    @JsonProperty("bullets")
    var bullets: List<Bullet>? = null

    companion object {
        fun fromJsonString(data: String): BulletData {
            val mapper = jacksonObjectMapper().apply {
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            }
            // Malformed JSON makes Jackson throw, and the exception reaches the caller.
            return mapper.readValue(data, BulletData::class.java)
        }

        fun fromJsonFile(data: File): BulletData {
            val mapper = jacksonObjectMapper().apply {
                configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            }
            // File read errors are raised here as well as parse errors.
            return mapper.readValue(data, BulletData::class.java)
        }
    }
}
