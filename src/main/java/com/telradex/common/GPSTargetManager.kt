package com.telradex.common

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.telradex.common.model.GPSTarget
import java.lang.reflect.Type
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class GPSTargetManager(context: Context) : ManagerBase(context) {

    val KEY_GPSHISTORY = "GPSTARGETHISTORY"

    /**
     * Adds a history class to the data and re-writes to preferences
     */
    fun addHistory(target: GPSTarget) {

        val localGPSTargetHistory = preferences().getString(KEY_GPSHISTORY, null) ?: null
        var localData: MutableList<GPSTarget> = mutableListOf()
        localGPSTargetHistory?.let {
            localData = getGson().fromJson(localGPSTargetHistory, Array<GPSTarget>::class.java).toMutableList()
        }
        localData.add(0, target)    // push at the top
        if (localData.size > 1) {
            // Sorted newest date first, so the entry just pushed to index 0 only stays on top if
            // its date is the latest.
            localData.sortWith { o1, o2 -> compareValues(o2.date, o1.date) }
        }

        // take the top few
        saveHistory(localData.take(5))
    }

    /**
     * Deletes the history entry at the index and re-writes to preferences
     */
    fun deleteIndex(index: Int) {

        val localGPSTargetHistory = preferences().getString(KEY_GPSHISTORY, null) ?: ""
        val localData: MutableList<GPSTarget> = getGson().fromJson(localGPSTargetHistory, Array<GPSTarget>::class.java).toMutableList()
        // An index past the end leaves the list unchanged, but it is still rewritten.
        if (localData.count() > index) {
            localData.removeAt(index)
        }
        saveHistory(localData)
    }
    /**
     * Re-writes the history data to preferences
     * @param localData the list of history Gps Targets
     */
    fun saveHistory(localData: List<GPSTarget>){
        val localGPSTargetHistory = getGson().toJson(localData)
        val myEditor = editPreferences()
        // apply() writes to disk in the background; reads through preferences() see the new value
        // at once.
        myEditor.putString(KEY_GPSHISTORY, localGPSTargetHistory).apply()
    }

    /**
     * Loads the history of GEO data
     * @return list of GPSTarget classes
     */
    fun loadHistory() : List<GPSTarget> {
        val localGPSTargetHistory = preferences().getString(KEY_GPSHISTORY, null) ?: return mutableListOf()
        var localData: MutableList<GPSTarget> = getGson().fromJson(localGPSTargetHistory, Array<GPSTarget>::class.java).toMutableList()
        if (localData.size > 1) {
            localData.sortWith { o1, o2 -> compareValues(o2.date, o1.date) }
        }
        // Also sorted and trimmed on read, so callers get at most five entries, newest first.
        return localData.take(5)
    }

    /**
     * A new Gson with both LocalDateTime adapters is built on every call.
     */
    fun getGson() : Gson {
        // Gson cannot easily handle the LocalDateTime field, so specifying the type adapters on the builder
        val gson: Gson = GsonBuilder().registerTypeAdapter(LocalDateTime::class.java, object : JsonDeserializer<LocalDateTime?> {
            @Throws(JsonParseException::class)
            override fun deserialize(json: JsonElement, type: Type?, jsonDeserializationContext: JsonDeserializationContext?): LocalDateTime {
                // Dates are read as epoch milliseconds and turned into local time in the device's
                // default zone.
                val instant = Instant.ofEpochMilli(json.asJsonPrimitive.asLong)
                return LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            }
        })
            .registerTypeAdapter(LocalDateTime::class.java, JsonSerializer<LocalDateTime> { src, typeOfSrc, context -> JsonPrimitive(src.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) })
            .create()
        return gson
    }
}
