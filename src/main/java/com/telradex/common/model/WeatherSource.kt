/*
 * Numbered weather sources; fromInt returns the matching entry and throws NoSuchElementException
 * for unknown codes.
 */
package com.telradex.common.model

enum class WeatherSource(val value: Int) {
    Unknown(0),
    Online(1),
    Device(2),
    Manual(3);

    companion object {
        fun fromInt(value: Int) = WeatherSource.values().first { it.value == value }
    }
}
