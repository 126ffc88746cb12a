/*
 * Lets the user scan for BLE rangefinders and sights, pick one of each, unlock a new device by a
 * shown pin code or a brightness check, and bond the chosen rangefinder to the chosen sight. A tap
 * sets static request flags (connect_to_kilo, connect_to_sight) and a pending bond_message, then
 * starts a scan. parseScanResults connects when the wanted address shows up. A background loop
 * started in onResume polls every 3 seconds; once Global.btConnected is true it runs the steps for
 * the pending bond_message and usually disconnects. Results go into Global and Preferences.
 * refreshDisplay redraws names, the bond icon and the scan slots, and opens follow-up dialogs from
 * flags that the loop sets.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.BLE.DeviceInformation;
import com.telmerel.bdx.BLE.Library.BleManagerCustom;
import com.telmerel.bdx.DeviceSetup.DeviceSetupActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class PairingActivity extends AppCompatActivity
{
	/**
	 * Background polling thread. The loop reads this field on each pass and stops once it is null,
	 * so clearing it in onDestroy ends the thread on a later pass.
	 */
	Thread commThread = null;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * What the user tapped in the scan lists. These are copied into Global only once unlock or
	 * selection succeeds. A null selected_rangefinder_name marks the current pin flow as a sight
	 * flow.
	 */
	private static String selected_rangefinder_name;
	private static String selected_sight_name;
	private static String selected_rangefinder_address;
	private static String selected_sight_address;
	/**
	 * Set when a rangefinder or sight is accepted; onPause writes only the Global values whose
	 * flag is set to shared preferences.
	 */
	private static boolean picked_sight = false;
	private static boolean picked_rangefinder = false;
	/**
	 * Starts true and is set true again on ACTION_GATT_READY; the comm loop runs the pin code and
	 * brightness steps only while it is true.
	 */
	boolean isUnlocked = true;
	/**
	 * Counts every scan result seen since the last scan start, before any filtering; scanLeDevice
	 * treats a running scan with zero results as stalled and restarts it.
	 */
	int scanCount = 0;

	/**
	 * Scan results keyed by advertised name, so a device seen again replaces its entry rather than
	 * adding a second one. The reset methods swap in empty maps, so entries disappear until the
	 * device advertises again.
	 */
	protected Map<String, DeviceInformation> sights = null;
	protected Map<String, DeviceInformation> rangefinders = null;

	private static boolean mScanning = false;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Codes for the command the comm loop should run on its next connected pass. Handlers usually
	 * reset bond_message to MESSAGE_NONE, and a pass that ends on MESSAGE_NONE disconnects.
	 */
	private static final int MESSAGE_NONE = 0;
	private static final int MESSAGE_CLEAR = 1;
	private static final int MESSAGE_BOND = 2;
	private static final int MESSAGE_CHECK = 3;
	private static final int MESSAGE_PINCODE = 4;
	private static final int MESSAGE_BRIGHTNESS = 5;
	private static final int MESSAGE_CHECKBRIGHT = 8;
	/**
	 * MESSAGE_WAIT is neither MESSAGE_NONE nor a handled command, so the loop keeps the sight
	 * connected while the user answers the brightness prompt.
	 */
	private static final int MESSAGE_WAIT = 9;
	private static final int MESSAGE_CHECKBRIGHTEASYSIGHT = 10;
	/**
	 * Bond states drawn by refreshDisplay as four different icons; once BOND_CLEARED is set,
	 * refreshDisplay keeps it until other code stores a different value.
	 */
	private static final int BOND_BLANK = 0;
	private static final int BOND_NOT_BONDED = 1;
	private static final int BOND_BONDED = 2;
	private static final int BOND_CLEARED = 3;

	private static final int STATE_NONE = 0;
	private static final int STATE_SCANNING = 1;

	private static int state = STATE_NONE;
	private static int bond_message = MESSAGE_NONE;
	private static int bonded = 0;

	private static final String TAG = "PairingActivity";

	/**
	 * One-shot connect requests read by parseScanResults, which clears the flag as soon as it
	 * starts a connection.
	 */
	private static boolean connect_to_kilo = false;
	private static boolean connect_to_sight = false;

	private ImageView iv_rangefinder_icon;
	private ImageView iv_sight_icon;
	private ImageView iv_bonded_icon;
	private ImageView iv_scan;
	/**
	 * Set by the comm thread and consumed by refreshDisplay, which clears each flag and opens the
	 * matching dialog, so the background thread can trigger UI without touching views itself.
	 */
	private static boolean prompt_user_for_pin = false;
	private static boolean prompt_user_for_brightness = false;
	private static boolean display_bricked_mcu = false;
	private ProgressDialog pinDialog;
	private ProgressDialog bondingDialog;
	private ProgressDialog brightnessDialog;
	private AlertDialog autoBondDialog;
	private AlertDialog pinEnterDialog;
	private AlertDialog enterBrightnessDialog;
	private AlertDialog pageLoadBondingDialog;

	private TextView tv_rangefinder_selected_name;
	private TextView tv_sight_selected_name;
	private TextView tv_rangefinder_bonded_sight_name;

	/**
	 * Five fixed name slots per device type; devices past the fifth in sorted order are neither
	 * shown nor clickable.
	 */
	private List<TextView> rangefindersScanList;
	private List<TextView> sightsScanList;
	private LinearLayout ll_rangefinder_bonded_sight_name;

	/**
	 * True while a user-level scan is active. It lets new devices into the lists and enables the
	 * periodic rescan; enableScanForDevices clears it, and disconnectBluetooth then starts a new
	 * scan.
	 */
	private boolean isScanPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);

		// Created up front so that later show, dismiss and set-up calls on these five dialogs have
		// an object to work on; the two AlertDialog fields get ProgressDialog instances, which are
		// AlertDialog subclasses.
		pinDialog = new ProgressDialog(this);
		bondingDialog = new ProgressDialog(this);
		brightnessDialog = new ProgressDialog(this);
		autoBondDialog = new ProgressDialog(this);
		pageLoadBondingDialog = new ProgressDialog(this);

		// Drops any connection left over in the shared service; because isScanPressed is still
		// false here, this also starts a scan.
		disconnectBluetooth();

		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Utilities.showExternalToast(this, "BLE is not supported...");
			finish();
		}

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null)
		{
			Utilities.showExternalToast(this, "BLE is not supported...");
			finish();
		}
		View pairingView = (View) findViewById(R.id.pairingView);

		iv_rangefinder_icon = (ImageView) findViewById(R.id.iv_rangefinder_icon);
		iv_sight_icon = (ImageView) findViewById(R.id.iv_sight_icon);
		iv_bonded_icon = (ImageView) findViewById(R.id.iv_bonded_icon);
		iv_scan = (ImageView) findViewById(R.id.iv_scan_status);

		tv_rangefinder_selected_name = (TextView) findViewById(R.id.tv_rangefinder_selected_name);
		tv_sight_selected_name = (TextView) findViewById(R.id.tv_sight_selected_name);
		tv_rangefinder_bonded_sight_name = (TextView) findViewById(R.id.tv_rangefinder_bonded_sight_name);
		ll_rangefinder_bonded_sight_name = (LinearLayout) findViewById(R.id.ll_rangefinder_bonded_sight_name);

		final TextView setupWizardView = (TextView) findViewById(R.id.tv_device_setup_wizard);

		// The index in each list is the on-screen slot; a click maps it to the same position in
		// the freshly sorted device list.
		rangefindersScanList = Arrays.asList(
				(TextView) findViewById(R.id.tv_r_1),
				(TextView) findViewById(R.id.tv_r_2),
				(TextView) findViewById(R.id.tv_r_3),
				(TextView) findViewById(R.id.tv_r_4),
				(TextView) findViewById(R.id.tv_r_5)
		);

		sightsScanList = Arrays.asList(
				(TextView) findViewById(R.id.tv_s_1),
				(TextView) findViewById(R.id.tv_s_2),
				(TextView) findViewById(R.id.tv_s_3),
				(TextView) findViewById(R.id.tv_s_4),
				(TextView) findViewById(R.id.tv_s_5)
		);

		Typeface hn = Typeface.createFromAsset(getAssets(), "hn.ttf");
		Utilities.applyCustomFont((ViewGroup) pairingView, hn);

		for (int i = 0; i < rangefindersScanList.size(); i++)
		{
			// Captures the slot number for the listener, since the loop variable itself cannot be
			// used inside the lambda.
			final int finalI = i;
			rangefindersScanList.get(i).setOnClickListener(view -> {
				scannedRangefinderClicked(finalI);
			});
		}

		for (int i = 0; i < sightsScanList.size(); i++)
		{
			final int finalI = i;
			sightsScanList.get(i).setOnClickListener(view -> {
				scannedSightClicked(finalI);
			});
		}

		setupWizardView.setOnClickListener(view -> {
			// Clears the skip flag and saves it before this screen is finished and the setup
			// wizard is opened.
			Preferences.isSkipDeviceSetup = 0;
			Preferences.saveSettings();
			finish();

			Intent newActivity = new Intent();
			newActivity.setClass(PairingActivity.this, DeviceSetupActivity.class);
			startActivityForResult(newActivity, 0);
		});

		ImageView logo = (ImageView) findViewById(R.id.iv_logo);
		logo.setOnClickListener(view -> finish());

		ImageView iv_help = (ImageView) findViewById(R.id.iv_help);
		iv_help.setOnClickListener(view -> Utilities.showHelpDialog(this, "Pairing"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Empty lists and a cleared connecting flag on each resume, so stale entries and a stuck
		// attempt from the last visit do not carry over.
		resetSightDeviceList();
		resetRangefinderDeviceList();
		isConnecting = false;
		// Starts the periodic rescan, first run after 8 s; onDestroy removes it.
		scanHandler.postDelayed(scanCallback, 8000);
		disconnectBluetooth();

		// One receiver handles four service broadcasts; onPause unregisters it.
		IntentFilter bluetoothActionDisconnectedIntent = new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED");
		registerReceiver(myReceiver, bluetoothActionDisconnectedIntent, RECEIVER_NOT_EXPORTED);

		IntentFilter bluetoothActionReadyIntent = new IntentFilter("com.telmerel.bdx.ACTION_GATT_READY");
		registerReceiver(myReceiver, bluetoothActionReadyIntent, RECEIVER_NOT_EXPORTED);

		IntentFilter bluetoothActionConnectedIntent = new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED");
		registerReceiver(myReceiver, bluetoothActionConnectedIntent, RECEIVER_NOT_EXPORTED);

		IntentFilter bluetoothActionConnectTimeoutIntent = new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT");
		registerReceiver(myReceiver, bluetoothActionConnectTimeoutIntent, RECEIVER_NOT_EXPORTED);

		if (pinDialog != null)
		{
			pinDialog.dismiss();
		}

		if (bondingDialog != null)
		{
			bondingDialog.dismiss();
		}

		if (brightnessDialog != null)
		{
			brightnessDialog.dismiss();
		}

		// Marks this screen as current; both the comm loop and parseScanResults do nothing unless
		// this is set.
		Global.ActivityNumber = Global.PAIRING_ACTIVITY;
		Global.app_went_to_background = false;
		// Forces an English locale on the resources for this screen.
		Locale locale = new Locale("en");
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// These statics outlive any single activity instance, so they are reset here to keep a
		// previous visit's request or bond state from firing.
		PairingActivity.state = STATE_NONE;
		PairingActivity.bonded = BOND_BLANK;
		PairingActivity.bond_message = MESSAGE_NONE;
		PairingActivity.connect_to_kilo = false;
		PairingActivity.connect_to_sight = false;
		// "---" is the placeholder meaning no bonded device has been reported; hasBondedValue and
		// the wait loops below test for it.
		DeviceData.bonded_device = "---";
		PairingActivity.selected_rangefinder_name = null;
		PairingActivity.selected_sight_name = null;
		refreshDisplay();

		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire off an intent to display a dialog asking the user to grant permission to enable it.
		if (mBluetoothAdapter != null)
		{
			// Asks the system to turn Bluetooth on; onActivityResult ignores a refusal.
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}

		// Starts a fresh user scan, then offers bonding if the saved rangefinder is bonded to a
		// sight other than the saved one.
		disconnectBluetooth();
		startScan();
		checkRangefinderBonding();

		// Only one loop per activity instance; after the first resume the field is set, so later
		// resumes reuse the running thread.
		if (commThread == null)
		{
			commThread = new Thread(() -> {
				// Gives this thread a Looper, which Android requires before a Handler can be
				// created on it.
				Looper.prepare();
				while (true)
				{
					if (commThread == null)
					{
						break;
					}

					try
					{
						if (commThread.isInterrupted())
						{
							throw new InterruptedException();
						}

						// All work is skipped while another screen is current, but the thread
						// keeps sleeping and checking.
						if (Global.ActivityNumber == Global.PAIRING_ACTIVITY)
						{
							if (!Global.btConnected)
							{

								// Restarts a stopped user scan unless a pin or brightness entry
								// dialog is open.
								if (!mScanning && isScanPressed && !isDialogShowing())
								{
									scanLeDevice(true);
								}

								// Global.btConnected was false just above, so the success log only
								// fires if the connection completes between the two reads;
								// otherwise scanning is restarted so parseScanResults can find the
								// rangefinder.
								if (connect_to_kilo)
								{
									if (Global.btConnected)
									{
										Log.d("Pairing", "SUCCESS - connected to KILO");
									}
									else
									{
										scanLeDevice(true);
									}
								}
							}
							else
							{
								Log.w("Pairing", "SUCCESS - connected to DEVICE");

								// Clears the rangefinder's bond, then reads back its bonded device
								// name and stores it as the bonded sight.
								if (bond_message == MESSAGE_CLEAR)
								{
									Global.mBluetoothLeService.send_clear_bonding_command();
									DeviceData.bonded_device = "---";
									Global.mBluetoothLeService.send_request_for_bonded_device();
									// Waits at most 10 × 100 ms (about 1 s) for the reply to
									// replace the "---" placeholder set just before the request;
									// on timeout "---" is stored, which shows as no bond.
									int clearRepSafety = 10;
									while ("---".equals(DeviceData.bonded_device) && clearRepSafety-- > 0)
									{
										Global.sleep(100);
									}
									Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
									Preferences.save_rangefinder_name(Global.BDX_RANGEFINDER_NAME);
									PairingActivity.bonded = BOND_CLEARED;
									bond_message = MESSAGE_NONE;
								}

								// Set by getRangefinderBondedDevice: reads the bonded sight name
								// with the same 1 s wait, then checkRangefinderBonding may offer
								// to bond.
								if (bond_message == MESSAGE_CHECK)
								{
									DeviceData.bonded_device = "---";
									Global.mBluetoothLeService.send_request_for_bonded_device();
									int checkRepSafety = 10;
									while ("---".equals(DeviceData.bonded_device) && checkRepSafety-- > 0)
									{
										Global.sleep(100);
									}
									Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
									Preferences.save_rangefinder_name(Global.BDX_RANGEFINDER_NAME);
									checkRangefinderBonding();
									PairingActivity.bonded = BOND_BLANK;
									bond_message = MESSAGE_NONE;
								}

								// Set from the not-bonded dialog: reads the rangefinder settings,
								// forces mode 3 if needed, sends the bond command and reads back
								// the bonded name.
								if (PairingActivity.bond_message == MESSAGE_BOND)
								{

									Global.mBluetoothLeService.send_rangefinder_data_dump();

									// Wait for the data dump so the rangefinder mode is known before bonding
									int dumpRepSafety = 10;
									// Waits up to about 1 s for the dump; if it never arrives the
									// mode check below is skipped and bonding goes ahead anyway.
									while (!Global.received_rangefinder_data_dump && dumpRepSafety-- > 0)
									{
										Global.sleep(100);
									}

									// 3 = ABU mode
									if (DeviceData.rangefinder_mode != 3 && Global.received_rangefinder_data_dump)
									{
										Log.w("PairingActivity", "Rangefinder not in ABU");
										// Changes the local copy first, because
										// send_rangefinder_settings pushes the settings held in
										// DeviceData.
										DeviceData.rangefinder_mode = 3;
										Global.mBluetoothLeService.send_rangefinder_settings();
										Utilities.showExternalToast(PairingActivity.this, "Rangefinder Mode set to ABU");
									}

									// The placeholder is set before the commands so the wait loop
									// can tell a fresh reply from an old value.
									DeviceData.bonded_device = "---";
									Global.mBluetoothLeService.send_bonding_command();
									Global.mBluetoothLeService.send_request_for_bonded_device();
									int repetitionSafety = 10;
									while ("---".equals(DeviceData.bonded_device) && repetitionSafety-- > 0)
									{
										Global.sleep(100);
									}
									Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
									Preferences.save_rangefinder_name(Global.BDX_RANGEFINDER_NAME);
									bonded = BOND_BLANK;
									bond_message = MESSAGE_NONE;
								}

								// Pin step after the user picked a new device; a null rangefinder
								// name means a sight was picked.
								if (PairingActivity.bond_message == MESSAGE_PINCODE && isUnlocked)
								{
									if (PairingActivity.selected_rangefinder_name == null)
									{
										// The sight path sends the pin request and asks for the
										// pin without checking firmware, and bond_message stays
										// MESSAGE_PINCODE.
										Global.mBluetoothLeService.send_rangefinder_pin_code(PairingActivity.selected_sight_name);
										prompt_user_for_pin = true;
									}
									else
									{
										DeviceData.bonded_device = "---";
										Global.mBluetoothLeService.send_rangefinder_pin_code(PairingActivity.selected_rangefinder_name);
										bonded = BOND_BLANK;
										bond_message = MESSAGE_NONE;

										// The firmware versions in DeviceData decide the outcome:
										// MCU 0 with a nonzero BLE version shows the firmware
										// update warning, BLE 0.0 means the device did not answer,
										// anything else asks for the pin.
										if (DeviceData.mcu_fw_version == 0 && DeviceData.ble_fw_version != 0.0)
										{
											// bricked
											display_bricked_mcu = true;
											prompt_user_for_pin = false;
											Log.d("MCU STATUS", "MCU REQUIRES REFLASH");
										}
										else if (DeviceData.ble_fw_version == 0.0)
										{
											Log.e(TAG, "send_rangefinder_pin_code() did not communicate with BT!");
											display_bricked_mcu = false;
											prompt_user_for_pin = false;
											Utilities.showExternalToastLong(PairingActivity.this, "Bluetooth Error: Please try again.");
											if (pinDialog != null)
												pinDialog.dismiss();
										}
										else
										{
											prompt_user_for_pin = true;
											display_bricked_mcu = false;
											Log.d("MCU STATUS", "MCU OK");

										}

										connect_to_kilo = false;
									}
									// Both paths disconnect after the pin request; the flags set
									// above are turned into dialogs by refreshDisplayExternal at
									// the end of this pass.
									disconnectBluetooth();
								}
								// Set by the OK button in tell_user_to_go_to_brightness; the sight
								// stayed connected through MESSAGE_WAIT.
								if (PairingActivity.bond_message == MESSAGE_CHECKBRIGHT)
								{
									verifyBrightness();
									bond_message = MESSAGE_NONE;
								}
								// First step for sights that are not pin sights: read the sight's
								// current brightness.
								if (PairingActivity.bond_message == MESSAGE_BRIGHTNESS && isUnlocked)
								{
									DeviceData.bonded_device = "---";
									// The do-while sends up to 7 requests 100 ms apart (the check
									// passes for 0 through 5), stopping early once
									// cur_sight_brightness leaves -10, the value
									// scannedSightClicked sets before connecting.
									int repetitionSafety = 0;
									do
									{
										Global.mBluetoothLeService.send_request_for_brightness(PairingActivity.selected_sight_name);
										Global.sleep(100);
									}
									while (repetitionSafety++ < 6 && Global.cur_sight_brightness == -10);

									if (Global.cur_sight_brightness == -10)
									{
										Log.e(TAG, "Sight Comm Error - did not get brightness!");
										if (brightnessDialog != null)
											brightnessDialog.dismiss();
										disconnectBluetooth();
									}
									else
									{
										// MESSAGE_WAIT keeps the connection open while the user is
										// prompted; prompt_user_for_brightness makes
										// refreshDisplay open the prompt.
										bonded = BOND_BLANK;
										PairingActivity.connect_to_sight = false;
										bond_message = MESSAGE_WAIT;

										prompt_user_for_brightness = true;
									}
								}
								if (PairingActivity.bond_message == MESSAGE_CHECKBRIGHTEASYSIGHT)
								{
									// Set by the OK button in ask_user_brightness, where the user
									// typed the value.
									verifyBrightnessEasySights();
									bond_message = MESSAGE_NONE;
								}
								else if (PairingActivity.bond_message == MESSAGE_NONE)
								{
									// Covers idle connections and every step above that reset
									// bond_message to MESSAGE_NONE. The easy-sight step is
									// excluded by the else, but its verify method disconnects by
									// itself.
									disconnectBluetooth();
								}

								refreshDisplayExternal();
							} // if (Global.btConnected)
						} // if ActivityID

						// Poll interval, so a command can start up to about 3 s after its
						// connection or button press.
						Global.sleep(3000);
					}
					catch (InterruptedException t)
					{
						// An interrupt ends the loop; any other exception is logged and the loop
						// continues with its next pass.
						Log.w(TAG, "GUI Thread interrupted");
						break;
					}
					catch (Exception e)
					{
						Log.e(TAG, e);
					}
				}
			});

			commThread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// User chose not to enable Bluetooth.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
		{
			// Declining to enable Bluetooth is silently ignored and the screen stays open.
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause()
	{
		SharedPreferences.Editor editor = Global.prefs.edit();
		try
		{
			unregisterReceiver(myReceiver);
		}
		catch (Exception e)
		{
			Log.e(TAG, e);
		}

		if (picked_rangefinder)
		{
			// "%s" turns a null value into the text "null", which hasBondedValue treats as no bond
			// when read back.
			editor.putString("BDX_RANGEFINDER_NAME", String.format("%s", Global.BDX_RANGEFINDER_NAME));
			editor.putString("rangefinderAddress", String.format("%s", Global.rangefinderAddress));
			editor.putString("BDX_RANGEFINDER_BONDED_SIGHT_NAME", String.format("%s", Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME));
			editor.apply();
		}
		if (picked_sight)
		{
			editor.putString("BDX_SIGHT_NAME", String.format("%s", Global.BDX_SIGHT_NAME));
			editor.putString("sightAddress", String.format("%s", Global.sightAddress));
			editor.apply();
		}

		super.onPause();

		// Drops pending connect requests so a scan result that arrives after leaving cannot start
		// a connection.
		PairingActivity.connect_to_kilo = false;
		PairingActivity.connect_to_sight = false;

		// Dismiss the dialog
		if (pinDialog != null)
		{
			if (pinDialog.isShowing())
			{
				pinDialog.dismiss();
			}
		}

		if (bondingDialog != null)
		{
			if (bondingDialog.isShowing())
			{
				bondingDialog.dismiss();
			}
		}

		if (brightnessDialog != null)
		{
			if (brightnessDialog.isShowing())
			{
				brightnessDialog.dismiss();
			}
		}

		if (enterBrightnessDialog != null)
		{
			if (enterBrightnessDialog.isShowing())
			{
				enterBrightnessDialog.dismiss();
			}
		}

		if (autoBondDialog != null)
		{
			if (autoBondDialog.isShowing())
			{
				autoBondDialog.dismiss();
			}
		}

		if (pageLoadBondingDialog != null)
		{
			if (pageLoadBondingDialog.isShowing())
			{
				pageLoadBondingDialog.dismiss();
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// App-wide count of started activities; when onStop brings it to 0 the app is treated as
		// sent to the background.
		Global.running_activities++;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Global.running_activities--;

		if (Global.running_activities == 0)
		{
			Global.handleAppWentToBackground();
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Stops scanning, closes the link, cancels both timers, and clears commThread so the
			// loop ends on its next pass.
			scanLeDevice(false);
			disconnectBluetooth();
			scanHandler.removeCallbacks(scanCallback);
			connectTimer.removeCallbacks(connectTimeoutCallback);
			commThread = null;
		}
		catch (Exception e)
		{
			Log.e(TAG, e);
		}
	}

	private void scannedRangefinderClicked(int index)
	{
		// Sorted the same way as refreshDisplay sorts it, so the tapped slot index picks the
		// device whose name is shown there.
		List<DeviceInformation> rangefinderDevices = getRangefindersDeviceInformationList();
		Collections.sort(rangefinderDevices);
		DeviceInformation rangefinder = getDeviceInformationAtIndex(index, rangefinderDevices);
		if (rangefinder == null || rangefinder.getName().isEmpty())
		{
			return;
		}

		disconnectBluetooth();

		PairingActivity.selected_rangefinder_name = rangefinder.getName();
		PairingActivity.selected_rangefinder_address = rangefinder.getAddress();


		// A name containing "-UPDATE-" is accepted as the rangefinder without a pin, and the
		// firmware warning is shown; its OK button closes this screen.
		if (selected_rangefinder_name != null && selected_rangefinder_name.contains("-UPDATE-"))
		{
			Global.BDX_RANGEFINDER_NAME = selected_rangefinder_name;
			Global.rangefinderAddress = selected_rangefinder_address;
			PairingActivity.picked_rangefinder = true;
			Global.isBricked = true;
			display_bricked_mcu();
			PairingActivity.prompt_user_for_pin = false;
			Log.i(TAG, "FW Update required");
			refreshDisplay();
		}
		else if (Preferences.is_a_saved_rangefinder(PairingActivity.selected_rangefinder_name))
		{
			// A saved rangefinder needs no pin: it is accepted at once and connected with
			// MESSAGE_CHECK to read back which sight it is bonded to.
			Global.BDX_RANGEFINDER_NAME = selected_rangefinder_name;
			Global.rangefinderAddress = selected_rangefinder_address;
			PairingActivity.picked_rangefinder = true;

			if (!Global.BDX_RANGEFINDER_NAME.contains("-UPDATE-"))
			{
				getRangefinderBondedDevice();
			}

			Utilities.showExternalToast(this, "Selected a saved device. Pin code entry is not required.");

			connectRangefinder();
			resetRangefinderDeviceList();
			refreshDisplay();
		}
		else if (Global.isRangefinder(rangefinder.getName()) && rangefinder.getName().contains("UPDATE"))
		{
			// Other rangefinder names containing "UPDATE" are accepted without any connection.
			Global.BDX_RANGEFINDER_NAME = selected_rangefinder_name;
			Global.rangefinderAddress = selected_rangefinder_address;
			PairingActivity.picked_rangefinder = true;
			resetRangefinderDeviceList();
			refreshDisplay();
		}
		else
		{
			// A new rangefinder: connect with MESSAGE_PINCODE so the comm loop asks it to display
			// its pin.
			PairingActivity.bond_message = MESSAGE_PINCODE;
			show_connecting_for_pin_dialog();
			connectRangefinder();
			resetRangefinderDeviceList();
			refreshDisplay();
		}
	}

	private void scannedSightClicked(int index)
	{
		DeviceInformation sight = getSightDeviceInformationAtIndex(index);
		if (sight == null)
		{
			return;
		}

		try
		{
			if (sight.deviceName == null)
			{
				return;
			}

			if (sight.getName().isEmpty())
			{
				return;
			}
		}
		catch (NullPointerException e)
		{
			android.util.Log.e(TAG, "scannedSightClicked: null point exception!" + e);
			return;
		}

		state = STATE_NONE;
		// -10 marks both brightness values as not yet known, so values from an earlier sight
		// cannot satisfy the check.
		Global.cur_sight_brightness = -10;
		Global.new_sight_brightness = -10;

		disconnectBluetooth();

		PairingActivity.selected_sight_name = sight.getName();
		PairingActivity.selected_sight_address = sight.getAddress();

		if (selected_sight_name.isEmpty())
		{
			return;
		}

		// A saved sight is accepted directly: scanning and connect requests stop and bonding with
		// the rangefinder is checked; Echo3 sights only change the toast wording.
		if (Preferences.is_a_saved_sight(selected_sight_name))
		{
			Global.BDX_SIGHT_NAME = selected_sight_name;
			Global.sightAddress = selected_sight_address;
			PairingActivity.picked_sight = true;
			String enterMessage = "Selected a saved device. Brightness entry not required.";
			if (Global.isEcho3Sights(selected_sight_name))
				enterMessage = "Selected a saved device. Pin code entry is not required.";
			enableScanForDevices();
			checkRangefinderBonding();
			Utilities.showExternalToast(PairingActivity.this, enterMessage);
		}
		else if (Global.isEcho3Sights(selected_sight_name))
		{
			// Pin sights: nulling the rangefinder name routes the comm loop, the dialogs and the
			// pin check to the sight branch.
			PairingActivity.selected_rangefinder_name = null;
			PairingActivity.bond_message = MESSAGE_PINCODE;
			show_connecting_for_pin_dialog();
			connectSights();
		}
		else if (Global.isEchoCVorSV(selected_sight_name))
		{
			PairingActivity.selected_rangefinder_name = null;
			PairingActivity.bond_message = MESSAGE_PINCODE;
			show_connecting_for_pin_dialog();
			connectSights();
		}
		else
		{
			// Every other sight is verified through brightness, starting with a read in the comm
			// loop.
			PairingActivity.bond_message = MESSAGE_BRIGHTNESS;
			show_connecting_for_brightness_dialog();
			connectSights();
		}

		resetSightDeviceList();
		refreshDisplay();
	}

	private void refreshDisplay()
	{
		if (Global.BDX_RANGEFINDER_NAME != null)
		{
			tv_rangefinder_selected_name.setText(Global.BDX_RANGEFINDER_NAME);
			iv_rangefinder_icon.setImageResource(R.mipmap.id_rangefinder_active);
		}
		else
		{
			tv_rangefinder_selected_name.setText("");
			iv_rangefinder_icon.setImageResource(R.mipmap.id_rangefinder_inactive);
		}
		if (Global.BDX_SIGHT_NAME != null)
		{
			tv_sight_selected_name.setText(Global.BDX_SIGHT_NAME);
			iv_sight_icon.setImageResource(R.mipmap.id_scope_active);
		}
		else
		{
			tv_sight_selected_name.setText("");
			iv_sight_icon.setImageResource(R.mipmap.id_scope_inactive);
		}

		// Decoded on each refresh; these two drawables are not used further in this method.
		Bitmap overlay_image_gray = BitmapFactory.decodeResource(getResources(), R.mipmap.id_bonding_button_gray);
		Drawable overlay_gray = new BitmapDrawable(getResources(), overlay_image_gray);
		Bitmap overlay_image_active = BitmapFactory.decodeResource(getResources(), R.mipmap.id_bonding_button);
		Drawable overlay_active = new BitmapDrawable(getResources(), overlay_image_active);

		// The bonded-sight row is shown only when hasBondedValue sees a real name.
		if (hasBondedValue())
		{
			ll_rangefinder_bonded_sight_name.setVisibility(View.VISIBLE);
			tv_rangefinder_bonded_sight_name.setText(Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME);
		}
		else
		{
			ll_rangefinder_bonded_sight_name.setVisibility(View.GONE);
			tv_rangefinder_bonded_sight_name.setText("");
		}

		// Bond icon state: with a sight selected, an equal bonded name gives BOND_BONDED,
		// otherwise BOND_NOT_BONDED. A null, "---" or "NOT-SET" bonded name then forces
		// BOND_BLANK, and a previous BOND_CLEARED overrides both. For example, sight "S1" with
		// bonded name "S1" gives BONDED, and with bonded name "---" gives BLANK.
		int old_bonded = PairingActivity.bonded;

		if (Global.BDX_SIGHT_NAME != null)
		{
			if (Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME != null && Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals(Global.BDX_SIGHT_NAME))
			{
				bonded = BOND_BONDED;
			}
			else
			{
				bonded = BOND_NOT_BONDED;
			}
		}

		if (Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME == null || Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("---") || Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("NOT-SET"))
		{
			bonded = BOND_BLANK;
		}

		if (old_bonded == BOND_CLEARED)
		{
			bonded = BOND_CLEARED;
		}

		if (bonded == BOND_BLANK)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_bonded_icon_blank);
		}
		else if (bonded == BOND_NOT_BONDED)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_not_bonded_icon);
		}
		else if (bonded == BOND_BONDED)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_bonded_icon);
		}
		else if (bonded == BOND_CLEARED)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_bonding_cleared_icon);
		}

		// Fills the five slots from the sorted lists and blanks the slots past the end of each
		// list.
		List<DeviceInformation> rangefinders = getRangefindersDeviceInformationList();
		Collections.sort(rangefinders);
		for (int i = 0; i < rangefindersScanList.size(); i++)
		{
			TextView rangefinderTextView = rangefindersScanList.get(i);
			DeviceInformation rangefinder = getDeviceInformationAtIndex(i, rangefinders);
			rangefinderTextView.setText(rangefinder != null ? rangefinder.getName() : "");
		}

		List<DeviceInformation> sights = getSightsDeviceInformationList();
		Collections.sort(sights);
		for (int i = 0; i < sightsScanList.size(); i++)
		{
			TextView sightTextView = sightsScanList.get(i);
			DeviceInformation sight = getDeviceInformationAtIndex(i, sights);
			sightTextView.setText(sight != null ? sight.getName() : "");
		}

		Log.d("PairingActivity", "STATE: " + state);
		Log.w("PairingActivity", "Bonded Device --> " + DeviceData.bonded_device);

		// Each prompt flag is cleared before its dialog opens, so a repeated refresh does not open
		// it twice.
		if (prompt_user_for_pin)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_bonded_icon_blank);
			prompt_user_for_pin = false;
			PairingActivity.connect_to_kilo = false;
			ask_user_for_pin_code();
		}

		// Accepts the rangefinder as selected and saves it before showing the firmware warning.
		if (display_bricked_mcu)
		{
			Global.BDX_RANGEFINDER_NAME = selected_rangefinder_name;
			Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
			Global.rangefinderAddress = selected_rangefinder_address;
			PairingActivity.picked_rangefinder = true;

			Preferences.save_rangefinder_name(selected_rangefinder_name);
			Preferences.saveSettings();

			resetRangefinderDeviceList();

			refreshDisplayExternal();
			display_bricked_mcu();
			display_bricked_mcu = false;
		}

		if (prompt_user_for_brightness)
		{
			iv_bonded_icon.setImageResource(R.mipmap.id_bonded_icon_blank);
			prompt_user_for_brightness = false;
			PairingActivity.connect_to_sight = false;
			// BDX_DEVICE is the name of the device last connected by parseScanResults; names
			// containing "E6" ask the user to type the current brightness, others tell the user
			// which level to set.
			if (Global.BDX_DEVICE.contains("E6"))
				ask_user_brightness();
			else
				tell_user_to_go_to_brightness();
		}

		// The scan icon is fully opaque only while a user scan is running.
		if (mScanning && isScanPressed)
		{
			iv_scan.setAlpha(1f);
		}
		else
		{
			iv_scan.setAlpha(0.3f);
		}

		// Every refresh closes the bonding spinner, so it stays up only until the comm loop's next
		// refreshDisplayExternal after the work ends.
		if (bondingDialog != null)
		{
			bondingDialog.dismiss();
		}
	}

	private boolean hasBondedValue()
	{
		// Rejects null and the three placeholder strings; "null" is what onPause writes for a
		// missing value.
		return Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME != null &&
				!Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("NOT-SET") &&
				!Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("null") &&
				!Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals("---");
	}

	private void refreshDisplayExternal()
	{
		// Runs refreshDisplay through Utilities.UIHandler; the comm thread and scan callbacks use
		// this rather than touching views themselves.
		Utilities.UIHandler.post(this::refreshDisplay);
	}

	private void resetRangefinderDeviceList()
	{
		// A new map replaces the old one, so anything still holding the previous map keeps its old
		// contents.
		rangefinders = new LinkedHashMap<>();
	}

	private void resetSightDeviceList()
	{
		sights = new LinkedHashMap<>();
	}

	private void connectRangefinder()
	{
		// Drops any current link first, then raises the request; the connection itself starts in
		// parseScanResults once the wanted address is scanned.
		disconnectBluetooth();
		PairingActivity.connect_to_kilo = true;

		scanLeDevice(true);
	}

	private void connectSights()
	{
		// Unlike connectRangefinder this does not disconnect first; scannedSightClicked has
		// already done so.
		PairingActivity.connect_to_sight = true;
		scanLeDevice(true);
	}

	private void getRangefinderBondedDevice()
	{
		// The order matters: refreshDisplay closes the bonding spinner, so the spinner is posted
		// after it to stay visible until the comm loop has read the bonded name.
		connectRangefinder();
		DeviceData.bonded_device = "---";

		bond_message = MESSAGE_CHECK;
		state = STATE_NONE;
		refreshDisplay();

		Utilities.UIHandler.post(this::show_checking_bond_dialog);
	}

	private void checkRangefinderBonding()
	{
		try
		{
			// Offers bonding only when both devices are chosen and the rangefinder reports a
			// different bonded sight; for example bonded "A" with sight "B" prompts. A null bonded
			// name or an Echo CV/SV sight gives no prompt.
			if (Global.BDX_RANGEFINDER_NAME != null && Global.BDX_SIGHT_NAME != null &&
					Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME != null &&
					!Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME.equals(Global.BDX_SIGHT_NAME) &&
					!Global.isEchoCVorSV(Global.BDX_SIGHT_NAME))
			{
				notify_user_kilo_and_sights_not_bonded();
			}
		}
		catch (Exception ignored)
		{

		}
	}

	private void enableScanForDevices()
	{
		// Stops scanning and clears all connect requests; used once a device is connected or
		// accepted so no further attempts start.
		Global.mBluetoothLeService.bluetoothLeScanner.stopScan(mLeScanCallback);
		mScanning = false;
		isScanPressed = false;

		state = STATE_NONE;
		PairingActivity.connect_to_sight = false;
		PairingActivity.connect_to_kilo = false;
	}

	private DeviceInformation getDeviceInformationAtIndex(int index, List<DeviceInformation> deviceInformationList)
	{
		// Returns null for a slot past the end of the list, which the click handlers and
		// refreshDisplay treat as an empty slot.
		return index < deviceInformationList.size() ? deviceInformationList.get(index) : null;
	}

	private DeviceInformation getSightDeviceInformationAtIndex(int index)
	{
		List<DeviceInformation> sightDevices = getSightsDeviceInformationList();
		Collections.sort(sightDevices);
		return index < sightDevices.size() ? sightDevices.get(index) : null;
	}

	private List<DeviceInformation> getRangefindersDeviceInformationList()
	{
		return getDeviceInformationList(rangefinders);
	}

	private List<DeviceInformation> getSightsDeviceInformationList()
	{
		return getDeviceInformationList(sights);
	}

	private List<DeviceInformation> getDeviceInformationList(Map<String, DeviceInformation> deviceInformationMap)
	{
		// Copies the map values into a new list, so sorting it leaves the map unchanged.
		return new ArrayList<>(deviceInformationMap.values());
	}

	private void display_rangefinder_upgrade_needed()
	{
		Utilities.UIHandler.post(() -> {
			AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(PairingActivity.this);
			pinDialogBuilder.setTitle("Update Rangefinder Firmware");
			pinDialogBuilder.setMessage("WARNING: It is has been detected that your rangefinder needs a critical firmware upgrade before performing any further action.  You must upgrade before proceeding.  Please go to the RANGEFINDERS page in this application and complete the upgrade process.");
			// Closes this screen as well, since the user must update the firmware on another
			// screen before going on.
			pinDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
				dialog.cancel();
				finish();
			});
			AlertDialog bootDialog = pinDialogBuilder.create();
			showDialog(bootDialog);
		});
	}

	private void display_not_in_abu_mode()
	{
		Utilities.UIHandler.post(() -> {
			AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(PairingActivity.this);
			pinDialogBuilder.setTitle("Attention");
			pinDialogBuilder.setMessage("The rangefinder must be in ABU mode (or ABE/ABX if pairing a KILO2400BDX or KILO3000BDX with a Kestrel or other device) in order for the BONDED rangefinder and sight to communicate with each other.  They will not be able to communicate with each other, even if BONDED, when the rangefinder is in LOS or AMR rangefinder modes or if the riflescope is in Ballistic Reticle mode.");
			// Only informs; pairing continues after OK.
			pinDialogBuilder.setPositiveButton("OK", (dialog, which) -> dialog.cancel());
			AlertDialog bootDialog = pinDialogBuilder.create();
			showDialog(bootDialog);
		});
	}

	private void display_bricked_mcu()
	{
		Utilities.UIHandler.post(() -> {
			AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(PairingActivity.this);
			pinDialogBuilder.setTitle("Update Rangefinder Firmware");
			pinDialogBuilder.setMessage("WARNING: It is has been detected that your rangefinder has not completed a firmware update.  You must finish this upgrade before proceeding.  You must go to the RANGEFINDERS page in this application and complete the upgrade process.");
			pinDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
				dialog.cancel();
				finish();
			});
			AlertDialog bootDialog = pinDialogBuilder.create();
			showDialog(bootDialog);
		});
	}

	private void ask_user_for_pin_code()
	{
		Utilities.UIHandler.post(() -> {
			// A null rangefinder name means the pin belongs to a sight.
			boolean editing_sight = selected_rangefinder_name == null;

			if (pinDialog != null)
			{
				pinDialog.dismiss();
			}

			if (pinEnterDialog != null)
			{
				pinEnterDialog.dismiss();
			}

			AlertDialog.Builder pinDialogBuilder = new AlertDialog.Builder(PairingActivity.this);
			pinDialogBuilder.setTitle("Pin Code Entry");
			String addition = editing_sight ? "sight" : "rangefinder";
			pinDialogBuilder.setMessage("Look through the selected " + addition + " and enter the 2-digit pin code that is displayed.  For example, if your " + addition + " shows PIN18, enter the number 18.");

			LinearLayout layout = new LinearLayout(PairingActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			final EditText input = new EditText(PairingActivity.this);
			input.setSingleLine();
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.setPadding(80, 0, 80, 0);
			layout.addView(input);
			pinDialogBuilder.setView(layout);

			pinDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
				try
				{
					// Non-numeric or empty input throws NumberFormatException and lands in the
					// catch as a wrong pin; "07" parses to 7.
					int entered_pin_code = Integer.parseInt(input.getText().toString());
					if (entered_pin_code == Global.pin_code)
					{
						Utilities.showExternalToast(PairingActivity.this, "Correct pin code entered.  Your " + addition + " is now unlocked. Press " + (editing_sight ? "any" : "the RANGE") + " button to clear the pin displayed.");

						// Stops scanning and clears connect requests before storing the device, so
						// no other connection starts.
						enableScanForDevices();

						if (!editing_sight)
						{
							Global.BDX_RANGEFINDER_NAME = selected_rangefinder_name;
							Global.rangefinderAddress = selected_rangefinder_address;
							// Copies whatever DeviceData.bonded_device holds at this point as the
							// rangefinder's bonded sight.
							Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
							PairingActivity.picked_rangefinder = true;

							Preferences.save_rangefinder_name(selected_rangefinder_name);
							Preferences.saveSettings();

							resetRangefinderDeviceList();
						}
						else
						{
							Global.BDX_SIGHT_NAME = selected_sight_name;
							Global.sightAddress = selected_sight_address;
							PairingActivity.picked_sight = true;

							Preferences.save_sight_name(selected_sight_name);
							Preferences.saveSettings();

							resetSightDeviceList();
						}

						// May open the bond offer right after unlocking, when a rangefinder and
						// sight are both set but not bonded.
						checkRangefinderBonding();
						refreshDisplayExternal();
						input.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
						{
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
						pinDialog.dismiss();
						pinDialog.cancel();
						refreshDisplayExternal();

						// The firmware warning takes priority over the mode warning; the mode
						// warning applies only to rangefinders.
						if (DeviceData.mcu_upgrade_needed == true || DeviceData.ble_upgrade_needed == true)
						{
							Log.d("NEW", "Upgrade needed...");
							display_rangefinder_upgrade_needed();
						}
						// 3 = ABU mode
						else if (!editing_sight && DeviceData.rangefinder_mode != 3)
						{
							Log.d("NEW", "Not in ABU...");
							display_not_in_abu_mode();
						}
					}
					else
					{
						Utilities.showExternalToast(PairingActivity.this, "Incorrect pin code entered.  Please re-scan for devices and re-select the " + addition + ".");
						input.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
						{
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
						refreshDisplayExternal();
						pinDialog.dismiss();
						pinDialog.cancel();
					}
				}
				catch (Exception e)
				{
					String msg = "Incorrect pin code entered.  Please re-scan for devices and re-select the " + addition + ".";
					Utilities.showExternalToast(PairingActivity.this, msg);
					input.onEditorAction(EditorInfo.IME_ACTION_DONE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
					{
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
					pinDialog.dismiss();
					pinDialog.cancel();
					refreshDisplayExternal();
				}
			});
			pinDialogBuilder.setOnCancelListener(dialogInterface -> {
				// Cancelling the pin entry resumes scanning so the user can pick again.
				scanLeDevice(true);
			});

			pinEnterDialog = pinDialogBuilder.create();
			Window window = pinEnterDialog.getWindow();
			if (window != null)
			{
				// Opens the keyboard together with the dialog.
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			showDialog(pinEnterDialog);
		});
	}


	private void tell_user_to_go_to_brightness()
	{
		Utilities.UIHandler.post(() -> {

			if (enterBrightnessDialog != null && enterBrightnessDialog.isShowing())
			{
				enterBrightnessDialog.dismiss();
			}

			AlertDialog.Builder brightBuilder = new AlertDialog.Builder(PairingActivity.this);
			brightBuilder.setTitle("Brightness Setting");
			// Asks the user to set the sight to Global.new_sight_brightness; verifyBrightness
			// later compares that value with what the sight reports.
			brightBuilder.setMessage(String.format("To confirm this is your sight, turn the brightness of your sight to %d and press OK.\n", Global.new_sight_brightness));

			if (brightnessDialog != null && brightnessDialog.isShowing())
			{
				brightnessDialog.dismiss();
			}

			// The sight is still connected under MESSAGE_WAIT; the comm loop picks up
			// MESSAGE_CHECKBRIGHT on its next pass.
			brightBuilder.setPositiveButton("OK", (dialog, which) -> {
				enterBrightnessDialog.setMessage("Verifying brightness level....");
				enterBrightnessDialog.invalidateOptionsMenu();
				bond_message = MESSAGE_CHECKBRIGHT;
			});

			// Cancel and back both drop the sight from the list and disconnect, ending the
			// brightness flow.
			brightBuilder.setNegativeButton("Cancel", (dialog, which) -> {
				brightnessDialog.dismiss();
				brightnessDialog.cancel();
				resetSightDeviceList();
				refreshDisplayExternal();
				disconnectBluetooth();
			});

			brightBuilder.setOnCancelListener(arg0 -> {
				if (brightnessDialog != null)
				{
					brightnessDialog.dismiss();
					brightnessDialog.cancel();
				}
				resetSightDeviceList();
				refreshDisplayExternal();
				disconnectBluetooth();
			});

			AlertDialog brightDialog = brightBuilder.create();
			// The field is assigned in the call so the OK handler can reach this dialog through
			// enterBrightnessDialog.
			showDialog(enterBrightnessDialog = brightDialog);
		});
	}

	private void ask_user_brightness()
	{
		Utilities.UIHandler.post(() -> {

			if (enterBrightnessDialog != null && enterBrightnessDialog.isShowing())
			{
				enterBrightnessDialog.dismiss();
			}

			AlertDialog.Builder brightBuilder = new AlertDialog.Builder(PairingActivity.this);
			brightBuilder.setTitle("Brightness Setting");
			brightBuilder.setMessage(String.format("To confirm this is your sight, enter the current brightness setting of your sight and press OK.\n"));

			if (brightnessDialog != null && brightnessDialog.isShowing())
			{
				brightnessDialog.dismiss();
			}

			LinearLayout layout = new LinearLayout(PairingActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			final EditText input = new EditText(PairingActivity.this);
			input.setSingleLine();
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.setPadding(80, 0, 80, 0);
			layout.addView(input);
			brightBuilder.setView(layout);

			brightBuilder.setPositiveButton("OK", (dialog, which) -> {
				enterBrightnessDialog.setMessage("Verifying brightness level....");
				enterBrightnessDialog.invalidateOptionsMenu();
				try
				{
					// The typed value becomes the expected brightness; non-numeric or empty input
					// is stored as -10.
					Global.new_sight_brightness = Integer.parseInt(input.getText().toString());
				}
				catch (NumberFormatException e)
				{
					Global.new_sight_brightness = -10;
				}
				bond_message = MESSAGE_CHECKBRIGHTEASYSIGHT;
			});

			brightBuilder.setNegativeButton("Cancel", (dialog, which) -> {
				brightnessDialog.dismiss();
				brightnessDialog.cancel();
				resetSightDeviceList();
				refreshDisplayExternal();
				disconnectBluetooth();
			});

			brightBuilder.setOnCancelListener(arg0 -> {
				if (brightnessDialog != null)
				{
					brightnessDialog.dismiss();
					brightnessDialog.cancel();
				}
				resetSightDeviceList();
				refreshDisplayExternal();
				disconnectBluetooth();
			});

			AlertDialog brightDialog = brightBuilder.create();
			showDialog(enterBrightnessDialog = brightDialog);
		});
	}

	private void show_connecting_for_pin_dialog()
	{
		// Same null test as the comm loop: no rangefinder name means a sight is being unlocked.
		String item = selected_rangefinder_name == null ? "sight" : "rangefinder";
		pinDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pinDialog.setMessage("Connecting and sending the pin.\n\nEnsure that the " + item + " is powered ON.\n\nPlease wait...");
		pinDialog.setIndeterminate(true);
		pinDialog.setCanceledOnTouchOutside(false);
		// Back while the spinner is up disconnects and closes it, abandoning the pin request.
		pinDialog.setOnKeyListener((dialog, keyCode, event) -> {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled())
			{
				if (pinDialog.isShowing())
				{
					disconnectBluetooth();
					pinDialog.dismiss();
					pinDialog.cancel();
				}
				return true;
			}
			return false;
		});
		pinDialog.setOnCancelListener(dialogInterface -> {
			disconnectBluetooth();
		});
		pinDialog.setOnDismissListener(dialogInterface -> {

		});
		showDialog(pinDialog);
	}

	private void notify_user_kilo_and_sights_not_bonded()
	{
		Utilities.UIHandler.post(() -> {

			AlertDialog.Builder brightBuilder = new AlertDialog.Builder(PairingActivity.this);
			brightBuilder.setTitle("Bond Sight to Rangefinder");
			brightBuilder.setMessage("The selected Rangefinder and Sight are not bonded. To bond them now press OK.\n");
			// Sets MESSAGE_BOND so that, once the rangefinder is connected, the comm loop sends
			// the bond command; show_set_bond_dialog raises the connect request again and shows
			// the spinner.
			brightBuilder.setPositiveButton("OK", (dialog, which) -> {
				connectRangefinder();
				bond_message = MESSAGE_BOND;
				refreshDisplay();
				show_set_bond_dialog();
				dialog.dismiss();
			});

			brightBuilder.setNegativeButton("Cancel", (dialog, which) -> {
				disconnectBluetooth();
				dialog.dismiss();
				dialog.cancel();
			});

			AlertDialog brightDialog = brightBuilder.create();
			showDialog(autoBondDialog = brightDialog);
		});
	}

	private void show_connecting_for_brightness_dialog()
	{
		// The spinner is closed by the brightness prompt, by a failed read in the comm loop, or by
		// a disconnect or timeout broadcast.
		brightnessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		brightnessDialog.setMessage("Connecting and receiving current brightness setting.\n\nEnsure that the sight is powered ON. Do not modify the brightness setting.\n\nPlease wait...");
		brightnessDialog.setIndeterminate(true);
		brightnessDialog.setCanceledOnTouchOutside(false);
		showDialog(brightnessDialog);
	}

	private void show_checking_bond_dialog()
	{
		// Dismissed first because the same dialog object is reused for the set-bond message.
		bondingDialog.dismiss();
		bondingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bondingDialog.setMessage("Checking the rangefinder's actively bonded sight.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
		bondingDialog.setIndeterminate(true);
		bondingDialog.setCanceledOnTouchOutside(false);
		showDialog(bondingDialog);
	}

	private void show_set_bond_dialog()
	{
		connectRangefinder();
		bondingDialog.dismiss();
		bondingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		bondingDialog.setMessage("Bonding the selected rangefinder and sight.\n\nEnsure that the rangefinder is powered ON.\n\nPlease wait...");
		bondingDialog.setIndeterminate(true);
		bondingDialog.setCanceledOnTouchOutside(false);
		showDialog(bondingDialog);
	}

	void verifyBrightness()
	{
		// No wait follows this request, so the comparison uses whatever
		// Global.cur_sight_brightness holds when the next line runs. For example, a target of 4
		// and a stored value of 4 accept and save the sight; a stored value of 3 shows the
		// mismatch message.
		Global.mBluetoothLeService.send_request_for_brightness(PairingActivity.selected_sight_name);

		if (Global.new_sight_brightness == Global.cur_sight_brightness)
		{
			Global.BDX_SIGHT_NAME = selected_sight_name;
			Global.sightAddress = selected_sight_address;
			PairingActivity.picked_sight = true;

			Preferences.save_sight_name(selected_sight_name);
			Preferences.saveSettings();

			resetSightDeviceList();
			refreshDisplayExternal();
			Utilities.showExternalToastLong(PairingActivity.this, "Your sight is now unlocked.");
			checkRangefinderBonding();
		}
		else
		{
			Log.e(TAG, String.format("Brightness mismatch - expected (%d) received (%d)", Global.new_sight_brightness, Global.cur_sight_brightness));
			Utilities.showExternalToastLong(PairingActivity.this, "Incorrect brightness level selected. Please re-scan for devices and re-select the sight.");

			resetSightDeviceList();
			refreshDisplayExternal();
			brightnessDialog.dismiss();
			brightnessDialog.cancel();
		}

		// Both outcomes end the connection that MESSAGE_WAIT kept open.
		disconnectBluetooth();
	}

	void verifyBrightnessEasySights()
	{
		// Same check as verifyBrightness, but the expected value is the one the user typed in
		// ask_user_brightness.
		Global.mBluetoothLeService.send_request_for_brightness(PairingActivity.selected_sight_name);

		if (Global.new_sight_brightness == Global.cur_sight_brightness)
		{
			Global.BDX_SIGHT_NAME = selected_sight_name;
			Global.sightAddress = selected_sight_address;
			PairingActivity.picked_sight = true;

			Preferences.save_sight_name(selected_sight_name);
			Preferences.saveSettings();

			resetSightDeviceList();
			refreshDisplayExternal();
			Utilities.showExternalToastLong(PairingActivity.this, "Your sight is now unlocked.");
			checkRangefinderBonding();
		}
		else
		{
			Log.e(TAG, String.format("Brightness mismatch - expected (%d) received (%d)", Global.new_sight_brightness, Global.cur_sight_brightness));
			Utilities.showExternalToastLong(PairingActivity.this, "Incorrect brightness level entered. Please re-scan for devices and re-select the sight.");

			resetSightDeviceList();
			refreshDisplayExternal();
			brightnessDialog.dismiss();
			brightnessDialog.cancel();
		}

		disconnectBluetooth();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread creating the activity, so the
	 * rescan runs on that thread.
	 */
	Handler scanHandler = new Handler();
	private final Runnable scanCallback = new Runnable()
	{
		@Override
		public void run()
		{

			// Every 8 s, restarts the user scan when nothing is connected or connecting and no
			// entry dialog is open; it reposts itself in every case.
			if (!Global.btConnected && !Global.device_connecting && !isConnecting && isScanPressed && !isDialogShowing())
			{

				scanLeDevice(true);
			}

			scanHandler.postDelayed(this, 8000);
		}
	};

	boolean isConnecting = false;
	/**
	 * Posted 5 s after each connect attempt; clearing both connecting flags lets scanning and new
	 * attempts resume if no connect or disconnect event came.
	 */
	Handler connectTimer = new Handler();
	private final Runnable connectTimeoutCallback = () -> {
		Global.device_connecting = false;
		isConnecting = false;
	};

	private boolean isDialogShowing()
	{
		// Only the pin and brightness entry dialogs count; the progress spinners do not block
		// scanning or connecting.
		return (pinEnterDialog != null && pinEnterDialog.isShowing()) ||
				(enterBrightnessDialog != null && enterBrightnessDialog.isShowing());
	}

	private void showDialog(Dialog dialog)
	{
		// Skips showing a window for an activity that is already finishing.
		if (!PairingActivity.this.isFinishing())
		{
			dialog.show();
		}
	}

	private void startScan()
	{
		scanLeDevice(true);
		isScanPressed = true;
		state = STATE_SCANNING;
		bonded = BOND_BLANK;
	}

	void disconnectBluetooth()
	{
		// Closes the service's link and marks the app unconnected before any new scan.
		Global.mBluetoothLeService.disconnect();
		Global.mBluetoothLeService.close();
		Global.btConnected = false;

		// If we disconnect and user did not scan, re-activate being able to scan.
		if (!isScanPressed)
		{
			// Paired with enableScanForDevices, which clears isScanPressed: the disconnect after a
			// finished step brings back a user scan.
			startScan();
		}
	}

	private final BroadcastReceiver myReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (action == null)
			{
				return;
			}

			if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECTED"))
			{
				// Connected: scanning stops and connect requests are cleared; the comm loop acts
				// once Global.btConnected is true.
				enableScanForDevices();
				Log.v(TAG, "Bluetooth Connected");
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"))
			{
				Log.d(TAG, "Connection:  disconnected <<-----");
				// Clearing isConnecting lets parseScanResults start a new attempt; only the first
				// open brightness dialog is closed.
				isConnecting = false;

				if (brightnessDialog != null && brightnessDialog.isShowing())
				{
					brightnessDialog.dismiss();
				}
				else if (enterBrightnessDialog != null && enterBrightnessDialog.isShowing())
				{
					enterBrightnessDialog.dismiss();
				}

				PairingActivity.connect_to_sight = false;
				scanLeDevice(true);
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_READY"))
			{
				isUnlocked = true;
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"))
			{
				Log.i(TAG, "Connect Timed out...");
				if (brightnessDialog != null && brightnessDialog.isShowing())
				{
					brightnessDialog.dismiss();
				}
				else if (enterBrightnessDialog != null && enterBrightnessDialog.isShowing())
				{
					enterBrightnessDialog.dismiss();
				}
				else if (pinDialog != null && pinDialog.isShowing())
				{
					// A timeout during the pin step is reported to the user; in every case
					// scanning resumes.
					Utilities.showExternalToast(PairingActivity.this, "Bluetooth error - retry");
					pinDialog.dismiss();
				}
				scanLeDevice(true);
			}
		}
	};

	ScanCallback mLeScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			parseScanResults(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);

			// Stop at the first result that starts a connection.
			for (ScanResult result : results)
			{
				// parseScanResults returns true once it starts a connection, and the rest of the
				// batch is skipped.
				if (parseScanResults(result))
				{
					break;
				}
			}
		}
	};

	boolean parseScanResults(ScanResult result)
	{
		// Results are dropped unless this screen is current and in the foreground, the device is a
		// named rangefinder or sight, nothing is connected, connecting or waiting on an entry
		// dialog, and a user scan or a connect request is active.
		BluetoothDevice device = result.getDevice();
		final String deviceAddress = result.getDevice().getAddress();
		final String deviceName = result.getDevice().getName();

		ScanRecord scanRecord = result.getScanRecord();
		List<ParcelUuid> uuids = scanRecord != null ? scanRecord.getServiceUuids() : null;
		int advertisedFlags = scanRecord != null ? scanRecord.getAdvertiseFlags() : 0;
		scanCount++;

		if (Global.ActivityNumber != Global.PAIRING_ACTIVITY)
		{
			return false;
		}

		if (Global.app_went_to_background)
		{
			return false;
		}

		if (deviceName == null)
		{
			return false;
		}

		// If it is not a Kilo or Sight, just move on
		if (!Global.isRangefinder(deviceName) && !Global.isSight(deviceName))
		{
			return false;
		}

		if (Global.btConnected || isConnecting || isDialogShowing())
		{
			return false;
		}

		if (!isScanPressed && !connect_to_kilo && !connect_to_sight)
		{
			return false;
		}

		if (Global.btConnected)
		{
			return false;
		}

		// Advertise flag 0x04: BR/EDR not supported
		if ((advertisedFlags & 4) == 4)
		{
			// Devices that set this flag are considered only if they also advertise service UUIDs.
			if (uuids == null)
			{
				return false;
			}
		}

		boolean resetUI = false;

		// The already selected device is left out of its own list, and lists grow only during a
		// user scan.
		if (Global.isRangefinder(deviceName) && !deviceName.equals(Global.BDX_RANGEFINDER_NAME) && isScanPressed)
		{
			DeviceInformation newDevice = new DeviceInformation(device, result.getRssi());
			newDevice.deviceName = deviceName;

			boolean isNewDevice = !rangefinders.containsKey(deviceName);
			rangefinders.put(deviceName, newDevice);

			if (isNewDevice)
			{
				resetUI = true;
				refreshDisplayExternal();
				Log.d("LE-Scan", "Found NEW Rangefinder: " + deviceName);
			}
		}
		if (Global.isSight(deviceName) && !deviceName.equals(Global.BDX_SIGHT_NAME) && isScanPressed)
		{
			DeviceInformation newDevice = new DeviceInformation(device, result.getRssi());
			boolean isNewDevice = !sights.containsKey(deviceName);
			resetUI = isNewDevice;
			newDevice.deviceName = deviceName;
			sights.put(deviceName, newDevice);

			if (isNewDevice)
			{
				refreshDisplayExternal();
				Log.d("LE-Scan", "Found NEW Sight: " + deviceName);
			}
		}

		// resetUI is true when a device was added to the lists.
		if (resetUI)
		{
			refreshDisplayExternal();
		}

		// Attempt to connect to the appropriate device, whether or not there was a change.
		if (connect_to_kilo && !Global.btConnected && !Global.device_connecting && !isConnecting)
		{
			// If the user has selected a Rangefinder for Pin entry.
			if (bond_message == MESSAGE_PINCODE && deviceAddress.equals(selected_rangefinder_address))
			{
				// For a pin request the rangefinder is matched on the tapped address; for any
				// other request it is matched on the saved Global.rangefinderAddress. Each attempt
				// clears connect_to_kilo and arms the 5 s timeout.
				Global.connected_device_type = 1;
				isConnecting = true;
				Global.BDX_DEVICE = deviceName;
				Global.mBluetoothLeService.connect(this, device);

				connectTimer.postDelayed(connectTimeoutCallback, 5000);
				Log.w(TAG, String.format("Attempting a connection to (%s)-(%s)", deviceName, deviceAddress));
				connect_to_kilo = false;
				return true;
			}
			// Otherwise connect to the saved rangefinder.
			else if (bond_message != MESSAGE_PINCODE && deviceAddress.equals(Global.rangefinderAddress))
			{
				Global.connected_device_type = 1;
				isConnecting = true;
				Global.BDX_DEVICE = deviceName;
				Global.mBluetoothLeService.connect(this, device);
				Log.w(TAG, String.format("Attempting a connection to (%s)-(%s)", deviceName, deviceAddress));

				connectTimer.postDelayed(connectTimeoutCallback, 5000);
				connect_to_kilo = false;
				return true;
			}

		}

		// A sight is matched only on the tapped address, whatever bond_message is.
		if (connect_to_sight && deviceAddress.equals(selected_sight_address) && !Global.btConnected && !Global.device_connecting && !isConnecting)
		{
			Global.connected_device_type = 2;
			isConnecting = true;
			Global.BDX_DEVICE = deviceName;
			Global.mBluetoothLeService.connect(this, device);
			Log.w("Pairing", String.format("Attempting a connection to (%s)-(%s)", deviceName, deviceAddress));
			connect_to_sight = false;
			connectTimer.postDelayed(connectTimeoutCallback, 5000);
			return true;
		}

		return false;
	}

	private void scanLeDevice(final boolean enable)
	{
		try
		{
			// Without a scanner there is nothing to scan with, so the user is told and the screen
			// closes.
			if (Global.mBluetoothLeService.bluetoothLeScanner == null)
			{
				Utilities.showExternalToastLong(PairingActivity.this, "Bluetooth scanning not enabled!");
				finish();
			}
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, e);
		}

		if (enable)
		{
			// Prevent scanning more than once at a time.
			if (mScanning && scanCount > 0)
			{
				// A running scan that has produced results is left alone; one with zero results
				// since its start is stopped and restarted. For example, a periodic call 8 s after
				// a start with scanCount 0 restarts, and one with scanCount 12 returns here.
				return;
			}
			else if (mScanning && scanCount == 0)
			{
				Global.mBluetoothLeService.bluetoothLeScanner.stopScan(mLeScanCallback);
			}
			try
			{

				Log.i("Pairing", "Scan for BLE started!");

				new ScanFilter.Builder()
						.setServiceUuid(new ParcelUuid(BleManagerCustom.KILO_UUID_SERVICE));
				new ScanFilter.Builder()
						.setServiceUuid(new ParcelUuid(BleManagerCustom.S3_UUID_SERVICE));

				// The filter list stays empty, so both branches report every advertising device
				// and parseScanResults does the filtering by name.
				Vector<ScanFilter> filters = new Vector<>();

				ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
				settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

				if (Global.mBluetoothLeService.mBluetoothAdapter.isOffloadedFilteringSupported())
				{
					// A report delay of 0 delivers each result right away through onScanResult
					// rather than in batches.
					settingsBuilder.setReportDelay(0);
					Global.mBluetoothLeService.bluetoothLeScanner.startScan(filters, settingsBuilder.build(), mLeScanCallback);
				}
				else
				{
					settingsBuilder.setReportDelay(0);
					Global.mBluetoothLeService.bluetoothLeScanner.startScan(mLeScanCallback);
				}
			}
			catch (NullPointerException e)
			{
				Utilities.showExternalToast(PairingActivity.this, "Bluetooth not enabled.");
				this.finish();
			}

			// Resets the stall counter for the new scan.
			scanCount = 0;
			mScanning = true;
		}
		else
		{
			try
			{
				Log.i("Pairing", "Scan for BLE Stopped!");
				if (mLeScanCallback != null)
				{
					Global.mBluetoothLeService.bluetoothLeScanner.stopScan(mLeScanCallback);
				}
			}
			catch (NullPointerException e)
			{
				Utilities.showExternalToast(PairingActivity.this, "Bluetooth not enabled.");
				this.finish();
			}
			// Marked stopped even when stopping fails, so the next enable call starts a new scan.
			mScanning = false;
		}
	}
}
