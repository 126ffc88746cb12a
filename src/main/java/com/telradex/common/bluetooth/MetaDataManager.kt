/*
 * Fetches and uploads device metadata as JSON arrays of MetaDataField, keyed by a device ID
 * appended to BASE_URL. The suspend functions make the request on Dispatchers.IO and return the
 * raw response string. getMetadata and setMetadata run those functions in a new IO coroutine,
 * decode the reply with Gson and pass the array, or null, to MetaDataCallback.onComplete. The
 * companion holds the first manager constructed as a shared instance.
 */
package com.telradex.common.bluetooth

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.telradex.common.ManagerBase
import com.telradex.common.model.MetaDataCallback
import com.telradex.common.model.MetaDataField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MetaDataManager(context: Context) : ManagerBase(context) {
    var context: Context


    companion object {
        /**
         * The getter runs on every access, so setting the common.metadata.url system property
         * changes the endpoint; the device ID is concatenated directly onto the end.
         */
        val BASE_URL get() = System.getProperty("common.metadata.url", "https://metadata.example/DeviceMetaData.php?A!9R=KEY_PLACEHOLDER&c22Z=SECRET_PLACEHOLDER&devID=")

        const val BC_METADATARECEIVED = "com.telradex.common.METADATA_RECEIVED"

        @JvmField
        var instance: MetaDataManager? = null
    }

    init {
           this.context = context
            // The first manager created becomes the shared instance.
            Companion.instance ?: run {
                Companion.instance = this
            }
        }



    suspend fun getMetaDataResponse(deviceID: String): String? {
        return withContext(Dispatchers.IO) {
            val url = "$BASE_URL$deviceID"

            val response = getResponse(ctx, url, false)
            response
        }
    }

    suspend fun setMetaDataResponse(
        deviceID: String,
        values: Array<MetaDataField>
    ): String? {
        return withContext(Dispatchers.IO) {

            val url = "$BASE_URL$deviceID"
            val toSend:String

            // serializeNulls writes null properties into the posted JSON as explicit nulls instead
            // of leaving them out.
            val gson = GsonBuilder().serializeNulls().create()
            toSend = gson.toJson(values)
            val response = postResponse(ctx, url, toSend, "POST", false)
            response
        }
    }

    fun getMetadata(deviceID: String, callback: MetaDataCallback) {
        // The coroutine runs in a fresh scope that nothing here cancels, and the callback is
        // invoked on an IO thread rather than the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {

            val gson = GsonBuilder().serializeNulls().create()

            val response = getMetaDataResponse(deviceID)
            val decodedFields: Array<MetaDataField>?
            val f_type = object : TypeToken<Array<MetaDataField>?>() {}.type

            // A null response makes Gson return null, and malformed JSON is caught and also gives
            // null, so callers get the same null in both cases.
            decodedFields = try { gson.fromJson<Array<MetaDataField>>(response, f_type) } catch (e: JsonParseException) { null }

            callback.onComplete(decodedFields)
        }
    }

    /**
     Method called with the closure for calling when the response has come back.
     */

    fun setMetadata(deviceID: String, fields: Array<MetaDataField>, callback: MetaDataCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = setMetaDataResponse(deviceID, fields)

            val f_type = object : TypeToken<Array<MetaDataField>?>() {}.type

            var decodedFields:Array<MetaDataField>?

            val gson = GsonBuilder().serializeNulls().create()

            // Decodes the reply to the POST the same way getMetadata does, so onComplete receives
            // whatever field array the reply holds, or null.
            decodedFields = try { gson.fromJson<Array<MetaDataField>>(response, f_type) } catch (e: JsonParseException) { null }

            callback.onComplete(decodedFields)
        }
    }



}
