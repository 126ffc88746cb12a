/*
 * Keeps a JSON list of paired Bluetooth devices in preferences, matched by address, and puts new
 * devices behind a PIN dialog. showPinEntry reads the list and skips the dialog for a known
 * device. Otherwise it starts pairing and asks for a PIN checked against
 * BluetoothLeService.pin_code, saving the device on a match. removeSavedDevice deletes from the
 * same list, and setupBluetooth requests the runtime permissions. Each change rewrites the whole
 * list with a synchronous commit.
 */
package com.telradex.common.bluetooth

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telradex.common.ManagerBase
import com.telradex.common.model.LanguageHandler

class BTService : ManagerBase {
    constructor(context: Context) : super(context) {}

    fun removeSavedDevice(device: BTDevice) {
        // A missing key falls back to an empty JSON array, so a fresh install parses to an empty
        // list.
        val gsonStrings = preferences().getString(PREF_BT_SAVEDDEVICES, "[]");
        val type = object : TypeToken<List<BTDevice>>() {
        }.type
        val savedDevices: MutableList<BTDevice> = Gson().fromJson(gsonStrings, type)

        var found: BTDevice? = null
        for (saved in savedDevices)
            // Devices match by address alone; only the first match is removed, and nothing is
            // written when none is found.
            if (saved.address == device.address) {
                found = saved
                break
            }

        if (found != null) {
            savedDevices.remove(found)
            editPreferences().putString(PREF_BT_SAVEDDEVICES, Gson().toJson(savedDevices)).commit()
        }
    }

    fun showPinEntry(activity: Activity, device: BTDevice, validPinEntered: () -> Unit, invalidPinEntered: () -> Unit, pinDismissed: () -> Unit) {
        val gsonStrings = preferences().getString(PREF_BT_SAVEDDEVICES, "[]");
        val type = object : TypeToken<List<BTDevice>>() {}.type
        val savedDevices: MutableList<BTDevice> = Gson().fromJson<MutableList<BTDevice>>(gsonStrings, type)

        var found: BTDevice? = null
        for (saved in savedDevices)
            if (saved.address == device.address) {
                found = saved;
                break
            }

        // A known device skips the dialog: its stored name is replaced with the current one before
        // validPinEntered runs.
        if (found != null) { //Device is paired, save the name
            found.name = device.name
            editPreferences().putString(PREF_BT_SAVEDDEVICES, Gson().toJson(savedDevices)).commit()

            validPinEntered()
            return
        }

        // Pairing starts before the PIN is typed, using the device name.
        BluetoothLeService.mBluetoothLeService.startPairing(device.name)

        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle(LanguageHandler.instance.getString("ct_bt_pin_title"))
        alertDialog.setMessage(LanguageHandler.instance.getString("ct_bt_pin_message"))
        val linearLayout = LinearLayout(activity)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL

        val etPinCode = EditText(activity)
        etPinCode.setSingleLine()
        etPinCode.inputType = InputType.TYPE_CLASS_NUMBER
        etPinCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        linearLayout.setPadding(80, 0, 80, 0)
        linearLayout.addView(etPinCode)


        alertDialog.setView(linearLayout)

        alertDialog.setPositiveButton(
            LanguageHandler.instance.getString("ct_bt_pin_ok")
        ) { dialog, which ->
            try {
                // Empty, non-numeric or out-of-Int-range text throws here and lands in the outer
                // catch as an invalid PIN; leading zeros are lost, so entering 0042 compares as
                // 42.
                val pinCode = etPinCode.text.toString().toInt()
                if (pinCode == BluetoothLeService.pin_code) { //Valid pin, remember the device
                    // Save failures are swallowed, so a correct PIN still reports validPinEntered.
                    try {
                        var dontSave = false
                        // Guards against adding a duplicate address to the list read when the
                        // dialog opened.
                        for (saved in savedDevices)
                            if (saved.address == device.address) {
                                dontSave = true; break
                            }

                        if (!dontSave) {
                            savedDevices.add(device)
                            editPreferences().putString(PREF_BT_SAVEDDEVICES, Gson().toJson(savedDevices)).commit()
                        }
                    } catch (e: Exception) {
                    }

                    validPinEntered()
                } else { //Invalid pin
                    invalidPinEntered()
                }
            } catch (e: Exception) { //Invalid pin
                invalidPinEntered()
            }
        }
        // Pressing the button also dismisses the dialog, so pinDismissed follows validPinEntered
        // or invalidPinEntered as well as firing on cancel.
        alertDialog.setOnDismissListener { dialog -> pinDismissed() }

        val dialog = alertDialog.create()
        val win = dialog.window // Show the keyboard together with the dialog
        // Asks for the keyboard to appear with the dialog; focus goes to the PIN field once it is
        // shown.
        win!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.setOnShowListener {
            etPinCode.requestFocus()
        }
        dialog.show()
        (dialog.findViewById<View>(android.R.id.message) as TextView).setTextSize(
            TypedValue.COMPLEX_UNIT_DIP,
            14f
        )
    }

    companion object {
        private val INITIAL_PERMS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_CONNECT
        )

        /**
         * Request code passed with the permission request; the activity's permission result
         * carries it back.
         */
        private const val INITIAL_PERMISSIONS_REQUEST = 1337
        const val PREF_BT_SAVEDDEVICES = "PREF_BT_SAVEDDEVICES"

        fun setupBluetooth(activity: Activity) {
            activity.requestPermissions(INITIAL_PERMS, INITIAL_PERMISSIONS_REQUEST)
        }
    }
}
