package com.telradex.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.telradex.common.Eula.EulaActivity
import kotlin.jvm.JvmStatic

class EulaManager(val eulaVersion: Int, var eulaPath: String, val context: Context) :
    ManagerBase(context) {

    companion object {

        @JvmStatic
        var instance: EulaManager? = null
        var launchedEula = false
    }

    val PREF_EULA_VERSION: String = "AB_EULA_LASTACCEPTEDVERSION"  // the preference of the EULA Last Accepted Version

    init {
        // Only the first instance built becomes the shared one; later instances never replace it.
        if (EulaManager.instance == null)
            EulaManager.instance = this
    }

    /**
     * Check the shared preferences for the last accepted EULA version, if it is accepted, just return false, if not then launch the EULA
     * @return true if checking EULA, finish like this:
     *```
     *if (!accepted) {
     *  super.onPause();
     *  finish();
     *}
     *```
     */
    fun checkAndLaunchEula(activity: Activity) : Boolean {

        val preferences : SharedPreferences? = PreferencesManager.getInstance()?.preferences()

        // get the eula accepted version
        var eulaVersionAccepted: Int? = null
        // -1 when nothing was ever accepted; stays null when there are no preferences, which also
        // counts as not accepted.
        preferences?.let { eulaVersionAccepted = preferences.getInt(PREF_EULA_VERSION, -1) }

        // set the static info so repeat calls won't have to be done
        EulaActivity.EULA_Resource = eulaPath
        EulaActivity.PREF_EULA_KEY = PREF_EULA_VERSION
        EulaActivity.EULA_VERSION = eulaVersion

        // log the versions for debugging and traceability
        val info = String.format("Current EULA Version: %d. Last Accepted: %d", eulaVersion, eulaVersionAccepted)
        Log.i("EULA", info)

        // if NOT accepted and if a new version
        if (!EulaActivity.accepted && (eulaVersionAccepted == null || !eulaVersionAccepted!!.equals(eulaVersion)) ) {
            if (EulaActivity.EULADeclined) {
                Log.i("EULA","EULA Declined, closing")
                activity.finishAndRemoveTask();         // finish and remove the app's task, also from the recent apps
                activity.finishAffinity();              // finish the other activities of this affinity
                activity.finish()                         // close this screen
                EulaManager.launchedEula = false
                // Cleared after closing, so a later check does not close the app again.
                EulaActivity.EULADeclined = false   // reset the declined flag
            }
            else {
                // Prevents a second EulaActivity while one is pending; the flag is cleared only on
                // decline.
                if (!EulaManager.launchedEula) {
                    EulaManager.launchedEula = true
                    //  launch the EULA window
                    activity.startActivity(Intent(activity, EulaActivity::class.java))
                }
            }
            // gotta wait till it's done
            return true
        }
        // can proceed
        return false
    }

}
