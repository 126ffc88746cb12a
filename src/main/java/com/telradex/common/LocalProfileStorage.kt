/*
 * Stores a list of profiles as one JSON array in shared preferences and reads it back in the same
 * order. saveProfiles wraps each Profile in a ProfileJSONObject that records its list position as
 * weight and an active flag. loadProfiles sorts the stored entries on that weight. Both calls set
 * BluetoothLeService.sync_needed.
 */
package com.telradex.common

import android.content.Context
import com.google.gson.Gson
import com.telradex.common.bluetooth.BluetoothLeService
import com.telradex.common.model.Profile
import com.telradex.common.model.ProfileJSONObject

class LocalProfileStorage(context: Context): ManagerBase(context) {


    val KEY_PROFILES = "ABCTLLOCALPROFILES"

    fun saveProfiles(localData: MutableList<Profile>, activeProfile: Int){

        val profs = mutableListOf<ProfileJSONObject>()
        localData.forEachIndexed { index, profile ->

            val p = ProfileJSONObject()

            // Only the entry at activeProfile is flagged, so an index outside the list, such as
            // -1, leaves every entry inactive.
            if (index == activeProfile)
                p.active = true

            // Storing the position lets loadProfiles restore the order; three profiles get weights
            // 0, 1 and 2.
            p.weight = index
            p.type = profile.jsonType
            p.profileJSON = profile.ProfileToJson()

            profs.add(p)
        }

        val gson  = Gson()
        val json = gson.toJson(profs)

        // The whole array replaces any earlier value under KEY_PROFILES, and apply() writes it in
        // the background.
        editPreferences().putString(KEY_PROFILES, json).apply()

        BluetoothLeService.sync_needed = true

    }

    fun loadProfiles(): MutableList<ProfileJSONObject>{

        val string: String? = preferences().getString(KEY_PROFILES, null)

        // Before anything has been saved, this returns an empty list.
        if (string == null)
            return mutableListOf<ProfileJSONObject>()

        val obj = Gson().fromJson<Array<ProfileJSONObject>>(string, Array<ProfileJSONObject>::class.java)

        val list = obj.toMutableList()

        if (list.size > 1)
            // sortBy is stable and sorts ascending by weight.
            list.sortBy{it.weight}

        BluetoothLeService.sync_needed = true

        return list as MutableList<ProfileJSONObject>
    }




}
