/*
 * Keeps a library of gun profiles in preferences and reconciles it with a profiles web API. Local
 * edits go through createProfile, updateProfile and deleteProfile, which mark entries dirty (new
 * ones get negative ids) and save. doPush then sends creates, updates and deletes, and
 * syncProfiles pushes first, fetches the server list and replaces the cached copy while keeping
 * profiles still unsent. The parsed library lives in the companion field localData, shared by all
 * instances, and a Mutex keeps pushes from overlapping. A main-thread Handler can repeat
 * background syncs on an interval, and separate helpers store numbered GunProfile strings for the
 * device.
 */
package com.telradex.common

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telradex.common.auth.Firebase
import com.telradex.common.bluetooth.BluetoothLeService
import com.telradex.common.model.APIResponse
import com.telradex.common.model.GunProfile
import com.telradex.common.model.profile.Gun
import java.net.URLEncoder
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ProfileManager : ManagerBase {
    var context: Context
    private var mHandler: Handler? = null
    /**
     * Milliseconds between the end of one scheduled run and the next; 0 turns off startSync.
     */
    private var mInterval: Long = 60000 // 1 minute by default

    /**
     * Starts a background sync, then posts itself again on mHandler, so once startSync has run it
     * repeats every mInterval until stopSync removes it.
     */
    var mSyncTask: Runnable = object : Runnable {
        override fun run() {
            try {
                syncInBackground()
            } finally {
                // In finally so the next run is still scheduled if launching the sync throws; with
                // no handler yet, nothing is posted.
                mHandler?.postDelayed(this, mInterval)
            }
        }
    }

    /**
     * The first ProfileManager constructed becomes the shared instance; later ones leave it in
     * place.
     */
    init {
        if (instance== null) {
            instance = this
        }
    }


    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, pollingInterval: Long?) : this(context) {
        // A null, zero or negative interval becomes 0, so startSync does nothing for this manager;
        // e.g. -5 gives 0, while 30000 stays 30000.
        this.mInterval = if (pollingInterval != null && pollingInterval > 0) pollingInterval else 0
    }

    companion object {
        /**
         * Read on every use, so setting the system property changes the endpoint for later
         * requests.
         */
        private val APIPATH get() = System.getProperty("common.profiles.url", "https://profiles.example/api/GunProfile/")
        /**
         * Parsed library cached for the whole process; localProfiles fills it from preferences
         * when null, and save and cache replace it.
         */
        var localData: APIResponse<List<Gun>>? = null
        /**
         * Last profile JSON written by saveProfile, used to tell whether the device needs the data
         * sent again.
         */
        @JvmField
        var saved_profile_string: String = ""
        @JvmField
        var last_setting_string: String = ""
        /**
         * When not null, sent URL-encoded as the withTags query value on every fetch.
         */
        @JvmField
        var filterTags: String? = ""
        @JvmField
        var instance: ProfileManager? = null
        // One push at a time: two at once would each create the same new profile on the server.
        private val pushLock = Mutex()
    }

    suspend fun getProfileResponse(): String? {
        return withContext(Dispatchers.IO){
            // Tags are form-encoded before being appended, e.g. "a b" becomes "a+b".
            val url = if (filterTags != null)  APIPATH + "?withTags=" + URLEncoder.encode(filterTags, "utf-8")
                      else APIPATH
            getResponse(ctx, url)
        }
    }

    suspend fun createProfileResponse(gun: Gun): String? {
        return withContext(Dispatchers.IO){
            // serializeNulls makes null fields appear in the JSON body instead of being left out.
            val gson = GsonBuilder().serializeNulls().create()
            postResponse(ctx, APIPATH, gson.toJson(gun))
        }
    }
    suspend fun updateProfileResponse(gun: Gun): String? {
        return withContext(Dispatchers.IO){
            val gson = GsonBuilder().serializeNulls().create()
            // PUT to the same path with overwrite=1; the profile travels in the body.
            postResponse(ctx, APIPATH + "?overwrite=1", gson.toJson(gun), "PUT")
        }
    }
    suspend fun deleteProfileResponse(gun: Gun): String? {
        return withContext(Dispatchers.IO){
            // The id goes in the query string and no body is sent.
            postResponse(ctx, APIPATH + String.format("?gunProfileId=%d", gun.gunProfileID), null, "DELETE")
        }
    }

    suspend fun syncProfiles() : APIResponse<List<Gun>>? {
        // Held until the finally below, so a pushProfiles call waits for the whole sync, fetch
        // included.
        pushLock.lock()
        try {

            // Local changes are pushed before fetching because the fetched list replaces
            // localData. A profile still unsent after the push (made meanwhile, or its upload
            // failed) is carried over into the fetched list below.
            localProfiles()

            // Failures for single profiles are logged inside doPush and do not stop the fetch.
            doPush()

            getProfileResponse().let { response ->
                if (response == null) {
                    // No reply: listeners get the error broadcast and the cached library stays as
                    // it was.
                    ctx.sendBroadcast(Intent().apply {
                        action = "com.telradex.common.SYNC_PROFILES_ERROR"
                    })
                }
                else {
                    try {
                        val listType = object : TypeToken<APIResponse<List<Gun>>>() {}.type
                        val fetched = Gson().fromJson<APIResponse<List<Gun>>>(response, listType)
                        // A reply without a data list is treated as a failure, so it never
                        // replaces the local library.
                        if (fetched?.data == null) throw IllegalStateException("Server reply has no profile list")
                        val previous = localData?.data
                        localData = fetched
                        // Gson builds List fields as ArrayList, so the cast succeeds. Unsent
                        // profiles (negative id) from the old list are appended; e.g. server rows
                        // 4 and 7 plus local -2 give 4, 7, -2.
                        previous?.filter { it.gunProfileID < 0 }?.let { (fetched.data as MutableList<Gun>).addAll(it) }

                        localData?.let {
                            //ensure non-serverside profiles have GUIDs
                            localData?.data?.let { data ->
                                for (i in 0..data.size - 1) {
                                    // Server rows without a GUID get a random one so lookups and
                                    // the active-profile setting can find them. A GUID given to
                                    // the same row on an earlier sync is kept.
                                    if (data[i].GUID == null || data[i].GUID == "") {
                                        data[i].GUID = previous?.firstOrNull { it.gunProfileID == data[i].gunProfileID && !it.GUID.isNullOrEmpty() }?.GUID
                                            ?: UUID.randomUUID().toString()
                                    }
                                }

                            }
                            // Persists the merged list and a timestamp; success is broadcast only
                            // after the save.
                            save(localData!!)

                            ctx.sendBroadcast(Intent().apply {
                                action = "com.telradex.common.SYNC_PROFILES"
                            })

                        }
                    } catch (ex: Exception) {
                        // Parse, cast or save failures land here; if the failure came after the
                        // swap above, localData already holds the fetched list.
                        Log.e("Profiles", ex.localizedMessage)
                        ctx.sendBroadcast(Intent().apply {
                            action = "com.telradex.common.SYNC_PROFILES_ERROR"
                        })
                    }
                }
            }

            // Makes sure an active profile is set, choosing the first one when the stored GUID
            // matches nothing.
            getActiveProfile()
        }
        catch (ex: Exception) {
            // Errors are swallowed here; the caller still gets the current library.
            ex.localizedMessage
        }
        finally {
            pushLock.unlock()
        }

        // Read after the lock is released, from the cache.
        return localProfiles()
    }

    /**
     * Pushes local changes without fetching. Returns false only when doPush itself throws;
     * failures for single profiles are logged inside it and still give true.
     */
    suspend fun pushProfiles() : Boolean {
        pushLock.lock()
        try {
            doPush()
        }
        catch (ex: Exception) {
            ex.localizedMessage
            return false
        }
        finally {
            pushLock.unlock()
        }

        return true
    }


    /**
     * Expects pushLock to be held; both public callers take it first.
     */
    private suspend fun doPush() {
        val profiles = localProfiles()

        val gson = GsonBuilder().serializeNulls().create()

        if (profiles.data == null) return

        // Walks the cached list itself, so id and dirty changes land on the shared objects that
        // save writes out.
        profiles.data?.let { data ->
            for (i in 0..data.size - 1) {
                val gun = data[i]
                try {
                    // Profiles not yet on the server are created first; a positive id in the reply
                    // is adopted in place.
                    if (gun.gunProfileID < 0){
                        createProfileResponse(gun).let { response ->
                            val listType = object : TypeToken<APIResponse<Gun>>() {}.type
                            val newGun = gson.fromJson<APIResponse<Gun>>(response, listType)
                            newGun.data?.let {
                                if (it.gunProfileID > 0){
                                    gun.gunProfileID = it.gunProfileID
                                    // A profile created and then deleted before this push stays
                                    // dirty, so the branch below sends its DELETE in the same pass
                                    // once it has a server id.
                                    gun.dirty = gun.deleted
                                    cache(profiles)
                                }
                            }
                        }
                    }
                    // Profiles already on the server are sent only when dirty: deleted ones as a
                    // DELETE, others as a PUT.
                    if (gun.gunProfileID >= 0 && gun.dirty) {
                        if (gun.deleted) {
                            deleteProfileResponse(gun).let { response ->
                                val listType = object : TypeToken<APIResponse<Boolean>>() {}.type
                                val result = gson.fromJson<APIResponse<Boolean>>(response, listType)
                                result.data?.let {
                                    // Dirty is cleared whenever the reply carries a data value.
                                    gun.dirty = false
                                    cache(profiles)
                                }
                            }
                        } else {
                            updateProfileResponse(gun).let { response ->
                                val listType = object : TypeToken<APIResponse<Gun>>() {}.type
                                val newGun =
                                    gson.fromJson<APIResponse<Gun>>(response, listType)
                                newGun.data?.let {
                                    if (it.gunProfileID > 0) {
                                        // Only a reply with a positive id clears dirty; otherwise
                                        // the profile is sent again on the next push.
                                        gun.dirty = false
                                        cache(profiles)

                                    }
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // One profile failing, including a reply that can't be parsed, doesn't stop
                    // the rest; it stays pending for the next push.
                    Log.e("Error pushing profile", ex.toString())
                }
            }
        }
        // Saved once at the end; the cache calls above only keep localData pointing at this list.
        save(profiles)
    }

    /**
     * Sends a DELETE without changing the local library; true when the reply carries any data
     * value.
     */
    private suspend fun silentDelete(gun: Gun): Boolean {

        val gson = GsonBuilder().serializeNulls().create()

        deleteProfileResponse(gun)?.let { response ->
            val listType = object : TypeToken<APIResponse<Boolean>>() {}.type
            val result = gson.fromJson<APIResponse<Boolean>>(response, listType)
            result.data?.let {
                return true
            }
        }

        return false
    }

    /**
     * Creates the profile on the server without adopting the returned id or touching the local
     * library; true only for a positive id in the reply.
     */
    private suspend fun silentCreate(gun: Gun): Boolean {

        val gson = GsonBuilder().serializeNulls().create()


        createProfileResponse(gun)?.let { response ->
            val listType = object : TypeToken<APIResponse<Gun>>() {}.type
            val updatedgun = gson.fromJson<APIResponse<Gun>>(response, listType)
            updatedgun.data?.let {
                if (it.gunProfileID > 0) {
                    return true
                }
            }
        }

        return false
    }


    /**
     * True when any profile has not reached the server or has unsent changes; reads only the local
     * cache.
     */
    fun pushNeeded() : Boolean {
        val profiles = localProfiles()
        profiles.data?.let { data ->
            for (gun in data) {
                if (gun.gunProfileID < 0 || gun.dirty)
                    return true
            }
        }

        return false
    }

    /**
     * Fetches the server list without changing local data and returns rows whose Revision is
     * higher than their local copy, plus rows with no GUID. Rows whose GUID is not known locally
     * are left out, and a fetch or parse failure gives an empty list.
     */
    suspend fun getChangesFromServer() : MutableList<Gun> {
        val changes = mutableListOf<Gun>()
        getProfileResponse()?.let { response ->
            try {
                val listType = object : TypeToken<APIResponse<List<Gun>>>() {}.type
                val serverProfiles = Gson().fromJson<APIResponse<List<Gun>>>(response, listType)
                serverProfiles?.data?.let { data ->
                    for (i in 0..data.size-1){
                        val remoteProfile = data[i]
                        if (remoteProfile.GUID != null) {
                            val localVersion = getProfileByGuid(remoteProfile.GUID!!)
                            localVersion?.let {
                                if (remoteProfile.Revision > localVersion.Revision) {
                                    changes.add(remoteProfile)
                                }
                            }
                        } else {
                            changes.add(remoteProfile)
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }
        return changes
    }

    /**
     * Each call starts its own coroutine on the IO dispatcher and does nothing unless the user is
     * signed in; the mutex in syncProfiles serialises overlapping calls.
     */
    fun syncInBackground(){
        CoroutineScope(Dispatchers.IO).launch {
            if (Firebase.IsSignedIn()) {
                syncProfiles()
            }
        }
    }

    /**
     * Empties and saves the local library only; nothing is sent to the server.
     */
    fun clearLocal(){
        val profiles = localProfiles()
        profiles.data = mutableListOf()
        save(profiles)
    }

    /**
     * Never returns null: loads the stored JSON on first use and falls back to an empty mutable
     * list when nothing is stored or the stored object has no data.
     */
    fun localProfiles(): APIResponse<List<Gun>> {
        if (localData == null) {
            val library = preferences().getString("PROFILELIBRARY", "")
            if (library != null && library != "") {
                val listType = object : TypeToken<APIResponse<List<Gun>>>() {}.type
                localData = Gson().fromJson<APIResponse<List<Gun>>>(library, listType)
            }
        }

        if (localData == null || localData?.data == null) {
            localData = APIResponse<List<Gun>>()
            localData?.data = mutableListOf()
        }

        return localData as APIResponse<List<Gun>>
    }

    fun setActiveProfile(guid: String) {
        editPreferences().putString("PROFILE_ACTIVEGUID", guid).apply()
    }

    /**
     * Returns the profile with the stored active GUID; if none matches, the first profile becomes
     * active and is stored. Returns null only when the library is empty.
     */
    fun getActiveProfile(): Gun? {
        var result: Gun? = null
        val activeGUID = preferences().getString("PROFILE_ACTIVEGUID", "")

        activeGUID?.let {
            result = getProfileByGuid(activeGUID)
        }

        result ?: run {
            val profiles = localProfiles()
            profiles.data?.let { data ->
                if (data.size > 0)
                {
                    setActiveProfile(data[0].GUID!!)
                    result = data[0]
                }
            }
        }

        return result
    }

    /**
     * Writes the JSON and a timestamp as two separate edits, then points the cache at the same
     * object.
     */
    fun save(data: APIResponse<List<Gun>>) {
        editPreferences().putString("PROFILELIBRARY", Gson().toJson(data)).apply()
        editPreferences().putString("PROFILELIBRARY_VERSION", getISODate(Date())).apply()
        cache(data)
    }

    /**
     * Linear scan returning the first profile with this GUID, or null.
     */
    fun getProfileByGuid(gunid: String): Gun? {
        var gun_result:Gun? = null
        val profiles: APIResponse<List<Gun>> = localProfiles()

        profiles.data?.let {
            for (gun in it) {
                if (gun.GUID == gunid) {
                    gun_result = gun
                    break
                }
            }
        }

        return gun_result
    }

    /*
     * Creates a profile in local storage
     * @param Gun object
     */
    fun createProfile(gun: Gun, defer: Boolean = false) {
        // Picks an id below every negative id in the list, marking the profile as not yet on the
        // server; e.g. ids 5, -1, -3 move max to -2 and then -4, so the new profile gets -4, and
        // with no negative ids it gets -1.
        var max = -1
        var profiles = localProfiles()

        profiles.data?.let { data ->
            for (i in 0..data.size-1) {
                if (data[i].gunProfileID <= max) max = data[i].gunProfileID -1
            }
        }

        gun.gunProfileID = max
        // Dirty plus the negative id make doPush create it on the next push.
        gun.dirty = true

        (profiles.data as MutableList<Gun>?)?.add(gun)

        // Deferred calls only cache, so the new profile isn't persisted until a later save.
        if (!defer) {
            save(profiles)
            syncInBackground()
        }
        else {
            cache(profiles)
        }
    }


    /*
     * Updates a profile in local storage
     * @param Gun object with updated values
     */
    fun updateProfile(gun: Gun, defer: Boolean = false){
        val profiles = localProfiles()
        var found = false
        // Set on the argument before it replaces the stored entry, so the replacement is already
        // marked for the next push.
        gun.dirty = true

        // Needs a non-null GUID; the entry with the same GUID is swapped for the given object in
        // place.
        getProfileByGuid(gun.GUID!!)?.let {
            found = true
            (profiles.data as MutableList<Gun>?)?.let { data ->
                for (i in 0..data.size-1) {
                    if (data[i]?.GUID == gun.GUID) {
                        data[i] = gun
                        break
                    }
                }
            }

        }

        // An unknown GUID appends the profile and saves it at once, even for a deferred call.
        if (!found) {
            (profiles.data as MutableList<Gun>?)?.add(gun) //not found - treat as new
            save(profiles)
        }

        if (!defer) {
            save(profiles)
            syncInBackground()
        }
        else {
            cache(profiles)
        }
    }

    /**
     * Marks every profile deleted rather than removing it, so the next push sends a DELETE for
     * each, creating unsent ones first.
     */
    fun deleteAll(defer: Boolean = false) {
        var profiles = localProfiles()
        profiles.data?.let { data ->
            for (gun in data) {
                gun.deleted = true
                // Each profile is only cached through the deferred update. Nothing reaches
                // preferences until the save below, or for a deferred call, a later save.
                updateProfile(gun, true)
            }
        }

        if (!defer) {
            save(profiles)
            syncInBackground()
        }
    }

    /**
     * Sends a DELETE for each local profile straight away, without marking or removing them
     * locally; results are ignored.
     */
    fun liveDeleteAll(){
        CoroutineScope(Dispatchers.IO).launch {
            if (!Firebase.IsSignedIn()) return@launch
            localProfiles().data?.let { data->
                for (gun in data) {
                    silentDelete(gun)
                }
            }
        }
    }

    /**
     * Creates the profile on the server now, without waiting for a sync; the local entry keeps its
     * id.
     */
    fun liveCreate(gun: Gun) {
        CoroutineScope(Dispatchers.IO).launch {
            if (Firebase.IsSignedIn()) {
                silentCreate(gun)
            }
        }
    }

    /**
     * Flags the profile deleted and saves it through updateProfile, which also starts a background
     * sync; it stays in the list until a fetched list replaces it.
     */
    fun deleteProfile(gunid: String) {
        getProfileByGuid(gunid)?.let {
            it.deleted = true
            updateProfile(it)
        }
    }

    /**
     * Runs the first sync at once and schedules the rest on the main looper; does nothing when the
     * interval is 0.
     */
    fun startSync() {
        if (mInterval > 0) {
            if (mHandler == null) mHandler = Handler(Looper.getMainLooper())
            mSyncTask.run()
        }
    }

    /**
     * Removes only the pending repost; a sync already launched still finishes.
     */
    fun stopSync() {
        mHandler?.removeCallbacks(mSyncTask)
    }


    fun cache(data: APIResponse<List<Gun>>) {
        localData = data
    }


    /**
     * Saves the global current profile under the given number.
     */
    fun saveProfile(profileNum: Int): Boolean {
        return saveProfile(profileNum, Globals.curProfile)
    }

    fun saveProfile(profileNum: Int, profile: GunProfile?): Boolean {
        // The profile must not be null.
        val profile_string = profile!!.ProfileToJson()
        editPreferences().putString("profile$profileNum", profile_string).apply()
        if (saved_profile_string != profile_string) BluetoothLeService.sync_needed = true //Data needs to be re-sent to air device
        saved_profile_string = profile_string
        // Reloads the slot chosen in PreferencesManager into the global current profile, which may
        // differ from the slot just saved.
        loadProfile(PreferencesManager.curProfileNum)
        return true
    }

    fun loadProfile(profileNum: Int, gunProfile: GunProfile?) {
        // "0" marks an empty slot; in that case the given profile is left unchanged.
        val profile_string = preferences().getString("profile$profileNum", "0")
        if(profile_string != "0") {
            gunProfile!!.JSONToProfile(profile_string)
        }
    }

    fun loadProfile(profileNum: Int) {
        loadProfile(profileNum, Globals.curProfile)
    }

    /**
     * Loads into the global edit profile instead of the current one.
     */
    fun loadEditProfile(profileNum: Int) {
        loadProfile(profileNum, Globals.editProfile)
    }
}
