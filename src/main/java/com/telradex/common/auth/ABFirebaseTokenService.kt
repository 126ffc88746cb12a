/*
 * Caches the signed-in Firebase user's ID token in the private "ABCOMMONTOOLS" preferences under
 * FBAUTH_TOKEN and reads it back. updateToken writes the token only once its asynchronous request
 * succeeds, so getToken may still return the older value right after the call. updateTokenSync
 * blocks on the same request and also returns the token. The messaging callbacks only defer to the
 * base class.
 */
package com.telradex.common.auth

import android.content.Context

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.ExecutionException

class ABFirebaseTokenService : FirebaseMessagingService() {
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        // This messaging token is not stored: the key FBAUTH_TOKEN holds the sign-in ID token
        // that getToken returns.
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
    }

    companion object {

        fun getToken(context: Context): String? {
            val pref = context.getSharedPreferences("ABCOMMONTOOLS", MODE_PRIVATE)
            // Returns "empty" when no token has been stored yet.
            return pref.getString("FBAUTH_TOKEN", "empty")
        }
        fun updateToken(context: Context) {
            if (Firebase.IsSignedIn()) {
                val currentUser = FirebaseAuth.getInstance().currentUser!!
                // Passing false reuses the cached token instead of forcing a refresh.
                val idToken = currentUser.getIdToken(false)
                idToken.addOnSuccessListener { result: GetTokenResult ->
                    val pref = context.getSharedPreferences("ABCOMMONTOOLS", MODE_PRIVATE)
                    pref.edit().putString("FBAUTH_TOKEN", result.token).apply()
                }
            }
        }
        fun updateTokenSync(context: Context):String? {
            // There is no sign-in check here, so with no current user the !! throws.
            val currentUser = FirebaseAuth.getInstance().currentUser!!
            val idToken = currentUser.getIdToken(false)


            try {
                // Tasks.await blocks the calling thread, so call this off the main thread.
                val result = Tasks.await(idToken)
                val pref =
                    context.getSharedPreferences("ABCOMMONTOOLS", MODE_PRIVATE)
                pref.edit().putString("FBAUTH_TOKEN", result.token).apply()
                return result.token
            }
            catch (e: ExecutionException) {
                // Both a failed request and an interruption surface as IllegalArgumentException.
                throw IllegalArgumentException("")
            }
            catch (e: InterruptedException) {
                throw IllegalArgumentException("")
            }

        }
    }
}
