/*
 * Base class for managers that gives access to one private preferences file and runs HTTP requests
 * on the IO dispatcher, returning the response body as text or null. Authenticated requests first
 * refresh a token through ABFirebaseTokenService and send it with the app name held in SSOApp, so
 * SSOApp should be set before any request. Failures are not thrown: they are caught, logged and
 * stored in the shared lastException. Callers therefore check for a null result and read
 * lastException to see why.
 */
package com.telradex.common

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.telradex.common.auth.ABFirebaseTokenService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

 open class ManagerBase {

     val ctx: Context

     constructor(context: Context){
        ctx = context
     }

    /**
     * Companion fields are shared by all instances of every subclass, so lastException holds only
     * the latest failure from any request.
     */
    companion object {
        @JvmField
        var lastException: Exception? = null
        @JvmField
        var SSOApp: String  = ""
    }

    /**
     * preferences() and editPreferences() open the same "ABCOMMONTOOLS" file, so keys from every
     * subclass share one namespace and must not collide.
     */
    fun preferences(): SharedPreferences {
        return ctx.getSharedPreferences(
            "ABCOMMONTOOLS",
            Context.MODE_PRIVATE
        )
    }

    fun editPreferences(): SharedPreferences.Editor {
        return ctx.getSharedPreferences(
            "ABCOMMONTOOLS",
            Context.MODE_PRIVATE
        ).edit()
    }

    /**
     * This overload always sends an authenticated request.
     */
    suspend fun getResponse(ctx: Context, url: String): String? {
        return withContext(Dispatchers.IO) {
            getResponse(ctx, url, true)
        }
    }

    suspend fun getResponse(ctx: Context, url: String, authenticated: Boolean): String? {
        return withContext(Dispatchers.IO) {
            var inputString : String? = null
            try {
                if (authenticated)
                    // The token is refreshed synchronously before the connection opens, so the
                    // header below carries a current token.
                    ABFirebaseTokenService.updateTokenSync(ctx)
                val url1 = URL(url)
                val conn = url1.openConnection() as HttpURLConnection
                conn.useCaches = false
                // The 10000 ms limit applies only to connecting; no read timeout is set, so a
                // stalled read can hold the IO thread.
                conn.connectTimeout = 10000
                conn.setRequestProperty("Connection", "Keep-Alive")
                if (authenticated)
                    conn.setRequestProperty("x-ssotoken", ABFirebaseTokenService.getToken(ctx!!))
                // The x-ssoapp header goes on every GET, authenticated or not, while postResponse
                // sends it only when authenticated.
                conn.setRequestProperty("x-ssoapp", SSOApp)

                val b1: String = Utilities.md5("YOUR_AUTH_APP_ID")
                val b2: String = Utilities.md5("YOUR_AUTH_APP_PASSWORD")

                val username = String.format("%s:%s", b1, b2)
                // The Basic credentials are the MD5 digests of two fixed strings joined by a
                // colon, then Base64-encoded without line breaks.
                val authHeader: String =
                    "Basic " + Base64.encodeToString(username.toByteArray(charset("UTF-8")), Base64.NO_WRAP)

                conn.setRequestProperty("Authorization", authHeader)

                conn.connect()

                val responseCode = conn.responseCode

                // For error status codes such as 404, reading inputStream throws, so the catch
                // runs and the method returns null.
                val inputStream = conn.inputStream

                inputString = convertInputStreamToString(inputStream)
            } catch (e: Exception) {
                // Error getting response
                lastException = e
                android.util.Log.e("Error getting response", e.localizedMessage)
            }

                inputString
            }
        }

    /**
     * method defaults to "POST"; callers may pass another verb such as "PUT", and the request is
     * always authenticated.
     */
    suspend fun postResponse(ctx: Context, url: String, jsonData: String?, method: String = "POST"): String?{
        return withContext(Dispatchers.IO) {
            postResponse(ctx, url, jsonData, method, true)
        }
    }

    suspend fun postResponse(
        ctx: Context,
        url: String,
        jsonData: String?,
        method: String = "POST",
        authenticated: Boolean
    ): String? {
        return withContext(Dispatchers.IO) {
            var inputString: String? = null
            try {
                if (authenticated)
                    ABFirebaseTokenService.updateTokenSync(ctx)
                val url1 = URL(url)
                var conn = url1.openConnection() as HttpURLConnection
                conn.doOutput = true
                conn.useCaches = false
                conn.connectTimeout = 10000
                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.requestMethod = method

                if (authenticated) {
                    conn.setRequestProperty("x-ssotoken", ABFirebaseTokenService.getToken(ctx))
                    conn.setRequestProperty("x-ssoapp", SSOApp)
                }

                // When jsonData is null, no body is written, even though doOutput is set.
                if (jsonData != null) {
                    // The body is sent as UTF-8 bytes, and use closes the output stream after
                    // writing.
                    conn.outputStream.use { outputStream ->
                        val input = jsonData.toByteArray(charset("utf-8"))
                        outputStream.write(input, 0, input.size)
                        outputStream.flush()
                    }
                }

                var inputStream: InputStream
                inputStream = conn.getInputStream()

                inputString = convertInputStreamToString(inputStream)
            } catch (e: Exception) {
                lastException = e
                android.util.Log.e("Error On Post", e.localizedMessage)
            }

            inputString
        }
    }

    fun getISODate(date: Date): String {
        //UTC is now zulu
        val tz = TimeZone.getTimeZone("UTC")
        // Seconds are dropped, so a time of 14:05:37 UTC ends in "T14:05Z".
        val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        return df.format(date)
    }

    @Throws(IOException::class, UnsupportedEncodingException::class)
    fun convertInputStreamToString(inputStream: InputStream?): String {
        // No charset is given, so the reader uses the platform default, which is UTF-8 on Android.
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var line: String?
        var result = ""
        val builder = StringBuilder()
        try {
            while ((bufferedReader.readLine().also { line = it }) != null) {
                // Every line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n": line endings are
                // normalised, and nonempty content always ends with a newline.
                builder.append(line + "\n")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // The exception is rethrown after printing, and the finally block still closes the
            // stream.
            throw e
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        result = builder.toString()
        return result
    }
}
