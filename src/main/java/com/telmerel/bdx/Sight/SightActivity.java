/*
 * Drives the sight screen: it scans over Bluetooth LE for the sight at Global.sightAddress,
 * connects to it, and keeps the holds, BDC mode, temperature and altitude on screen in step with
 * the device. onResume starts two worker threads, and they share volatile run flags with onPause.
 * One restarts scanning and raises firmware-upgrade prompts. The other sends settings when a UI
 * action sets isSendSettings, and otherwise polls the sight on every tenth 250 ms cycle. UI
 * handlers call waitOnReceive before an edit and setSendSettings after it, which pauses polling
 * and hands the change to the worker. refreshDisplay and refreshReticle turn hold ranges or MOA
 * values into dots on a reticle bitmap, and a chain of dialogs trues the muzzle velocity from a
 * missed shot.
 */
package com.telmerel.bdx.Sight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.ui.DialogService;
import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DFU.DfuActivity;
import com.telmerel.bdx.DFU.EchoDfuActivity;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Echo.Echo6OTAActivity;
import com.telmerel.bdx.Echo.Echo6PictureActivity;
import com.telmerel.bdx.Echo.Echo6StreamActivity;
import com.telmerel.bdx.Echo.Echo6VideoActivity;
import com.telmerel.bdx.Echo.EchoReviewListActivity;
import com.telmerel.bdx.Echo.EchoSettingsActivity;
import com.telmerel.bdx.Echo.EchoStreamActivity;
import com.telradex.common.environment.GPSTracker;
import com.telmerel.bdx.Global;
import com.telradex.common.environment.JSONWeatherParser;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.GunProfileListActivity;
import com.telmerel.bdx.Profiles.Profiles;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Solutions.RangeCardActivity;
import com.telmerel.bdx.Solutions.Targets;
import com.telmerel.bdx.Utilities;
import com.telradex.common.environment.Weather;
import com.telmerel.bdx.WeatherHttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONException;

/**
 * Extends BdxActivity, from which refreshDisplayExternal, buildAlertDialog, showDialog and
 * emptyResultLauncher are inherited; the overrides at the end supply the layout, root view, title
 * and activity number.
 */
public class SightActivity extends BdxActivity
{
	private static final String TAG = "SightActivity";

	// Display elements
	private TextView tv_device_name;
	private TextView tv_gun_profile_name;
	private TextView tv_yards_or_moa;
	private TextView tv_meters_or_mils;
	private ImageView iv_range_card;
	private ImageView iv_bdc_toggle;
	private ImageView iv_altitude;
	private ImageView iv_toggle_units;
	private EditText et_temp;
	private EditText et_alt;
	private ImageView iv_settings;
	private ImageView iv_sight_icon;
	private ImageView iv_temperature;
	private ImageView iv_cal_mv;
	private TextView tv_cal_mv;
	private TextView tv_targets_overlay;
	private LinearLayout ll_temperature;
	private LinearLayout ll_altitude;
	private LinearLayout ll_echo_review;
	private LinearLayout ll_targets;
	private ImageView iv_toggle_targets;
	private ImageView iv_hold_type;
	/**
	 * Eight hold entry fields in row order; index i pairs with holdToggles,
	 * Preferences.sightHoldStatus and every hold value array at the same index.
	 */
	private List<EditText> holds;
	private List<ImageView> holdToggles;

	/**
	 * Connection spinner shared with the broadcast receiver and the worker thread; being static,
	 * it refers to the dialog built by the latest onCreate, and the worker dismisses it once the
	 * sight answers a poll.
	 */
	public static ProgressDialog mDialog;

	// Threads and worker services.
	Thread backgroundThread = null;
	/**
	 * Loop flags for the two worker threads; onPause clears them and onResume sets them, and
	 * volatile lets the loops see the change without locking.
	 */
	volatile boolean isRunBackgroundThread = true;
	Thread sightConnectThread = null;
	volatile boolean isRunSightConnectionThread = true;
	private AlertDialog fw_update_dialog;
	private AlertDialog wifiUpdateDialog;
	/**
	 * Each firmware prompt is raised at most once per activity instance, because onResume does not
	 * reset these flags.
	 */
	private boolean upgradeDialogAlreadyShown = false;
	private boolean upgradeWifiDialogAlreadyShown = false;
	/**
	 * Cleared before opening the range card or Echo review screens, so onPause keeps the receiver
	 * registered and onDestroy leaves the link up; onResume sets it again.
	 */
	private boolean isDisconnectBluetooth = true;

	// Resume flag and connection dialog counter.
	public static boolean activity_just_resumed = false;
	/**
	 * Counts disconnected status updates; refreshConnectionStatusExternal shows the connecting
	 * dialog on every third one, and refreshDisplay resets it whenever it runs disconnected.
	 */
	public static int cnt = 0;

	// Reticle Control Variables.
	public static final int CAL_MILS = 1;
	/**
	 * Together with CAL_MILS above, codes for the miss-distance unit picked in cal_step_3;
	 * cal_step_4 converts MILS, inches and centimetres to MOA and leaves MOA as entered.
	 */
	public static final int CAL_MOAS = 2;
	public static final int CAL_INCHES = 3;
	public static final int CAL_CM = 4;

	/**
	 * Shot placement recorded in cal_step_2; SHOT_HIGH makes cal_step_4 negate the miss distance.
	 */
	public static final int SHOT_HIGH = 1;
	public static final int SHOT_LOW = 2;

	/**
	 * Calibration state shared by the cal_step dialogs, kept static between the posted dialog
	 * callbacks; m_range is in yards, the unit the ballistic hold arrays are stored in.
	 */
	public static int m_cal_miss_measurement = 0;
	public static int m_cal_shot_high_or_low = 0;
	public static int m_range = 0;

	/**
	 * m_cal_mv holds the trued muzzle velocity computed in cal_step_4; cal_step_0 zeroes it,
	 * together with the miss values, whichever button is pressed.
	 */
	public static double m_cal_mv = 0;
	public static double m_cal_miss_distance = 0;
	public static double m_inclination = 0;

	private static final int GRAY = 0;
	private static final int ORANGE = 1;

	/**
	 * Ballistic hold caps in yards used by getHoldRange; onResume raises gunMaxRng to 2000 when a
	 * valid Elite is present.
	 */
	private static final int crossbowMaxRng = 175;
	private static int gunMaxRng = 800;
	/**
	 * Toast texts shown when a typed temperature or altitude is clamped.
	 */
	private static final String MAX_STRING = "ERROR: Value entered is greater than the maximum allowed. Value has been set to the maximum.";
	private static final String MIN_STRING = "ERROR: Value entered is less than the minimum allowed. Value has been set to the minimum.";
	/**
	 * Colour of the last reticle drawn; draw_reticle compares against it to detect BDC mode
	 * switching on.
	 */
	private static int last_color_reticle_drawn = GRAY;
	/**
	 * Targets of the active profile, rebuilt in onResume; while the overlay preference is on,
	 * their ranges replace the stored hold ranges for both display and reticle.
	 */
	private Targets targets;
	/**
	 * True only with BDC mode on and the sight connected; refreshDisplay recomputes it and it
	 * gates the hold and target controls.
	 */
	private boolean isEnableHolds;
	/**
	 * Set while a control is being edited so the worker skips polling; setSendSettings and focus
	 * loss clear it.
	 */
	private boolean isWaitReceive = false;
	/**
	 * Set when settings change; the worker clears it and sends them, and receiveSightSettings
	 * starts no request while it is set.
	 */
	private boolean isSendSettings = false;

	// Missed BLE transaction processing.
	public static int missed_acks = 0;
	/**
	 * True while the worker is inside a poll; waitOnReceive spins on it so UI edits begin only
	 * between polls.
	 */
	private boolean isReceiveSettings = false;
	/**
	 * Counts 250 ms worker cycles between polls; the poll runs when it reaches 10, about every 2.5
	 * s plus work time, and waitOnReceive resets it.
	 */
	private int isReceiveCount = 0;
	/**
	 * The worker skips its send and poll cycle while this is false; ACTION_GATT_READY sets it
	 * true.
	 */
	boolean isUnlocked = true;

	/**
	 * isElite shows the Elite-only controls; hasValidElite also requires Global.isElite() and
	 * unlocks the range card, the Elite ballistics solver and the targets overlay.
	 */
	private boolean isElite = false;
	private boolean hasValidElite = false;
	/**
	 * Static, so the Echo6 firmware prompt in refreshDisplay appears at most once per process.
	 */
	public static boolean fwPrompted = false;

	// Activity has been paused..
	boolean isPaused = false;

	// Scan for Bluetooth Handler (8 Seconds)
	Handler scanHandler = new Handler();
	/**
	 * Reposts itself every 8000 ms whether or not it scanned, so once posted in onResume it keeps
	 * running until onPause removes it.
	 */
	private final Runnable scanCallback = new Runnable()
	{
		@Override
		public void run()
		{
			// The ActivityNumber test keeps a timer still posted from this screen from scanning
			// while another screen is current.
			if (!Global.btConnected &&
									!Global.device_connecting &&
									!isConnecting &&
									!Global.app_went_to_background &&
									Global.ActivityNumber == Global.SIGHT_ACTIVITY)
			{
				scanLeDevice(true);
			}

			scanHandler.postDelayed(scanCallback, 8000);
		}
	};
	/**
	 * Static scan state shared with scanLeDevice and the connection thread, which only restarts a
	 * scan while it is false.
	 */
	public static boolean mScanning = false;

	/**
	 * Results received since the last scan start; scanLeDevice restarts a running scan that has
	 * delivered none.
	 */
	private int scanCount = 0;

	/**
	 * Callback used by every scan scanLeDevice starts; with its 1000 ms report delay, results
	 * arrive as batches in onBatchScanResults.
	 */
	ScanCallback mNordicScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			parseBleScanResults(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);
			// Stops at the first result that starts a connection, so one batch never starts two
			// connects.
			for (ScanResult result : results)
			{
				boolean b = parseBleScanResults(result);
				if (b)
				{
					break;
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			Log.e(TAG, "Scan failed with error code " + errorCode);
		}
	};

	// Secondary scan callback; no scan is started with it.
	ScanCallback mLeScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			parseBleScanResults(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);
			for (ScanResult result : results)
			{
				boolean b = parseBleScanResults(result);
				if (b)
				{
					break;
				}
			}
		}
	};

	// Connection tracking variables.
	Handler connectTimer = new Handler();
	/**
	 * Posted 5 s after parseBleScanResults starts a connect; it clears both connecting flags so
	 * scanning may try again even if no GATT broadcast arrives.
	 */
	private final Runnable connectTimeoutCallback = new Runnable()
	{
		@Override
		public void run()
		{
			Global.device_connecting = false;
			isConnecting = false;
		}
	};
	/**
	 * Set when this screen starts a connect; cleared by the connect timer, the disconnect and
	 * timeout broadcasts, onResume and onPause.
	 */
	boolean isConnecting = false;

	// Bluetooth connection state updates.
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
				Log.v(TAG, "Bluetooth Connected");
				// The dialog text changes only while it is showing; in that case an Echo6 sight
				// also counts as connected and synchronized at GATT connect, without waiting for a
				// data dump.
				if (mDialog != null && mDialog.isShowing())
				{
					mDialog.setMessage("Setting up communication link...");
					if (Global.isEcho6)
					{
						Global.received_sight_data_dump = true;
						Global.btConnected = true;
					}
				}
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"))
			{
				Log.d(TAG, "Connection:  disconnected <<-----");
				// Clears the connection state and rescans immediately so the sight can be picked
				// up again.
				Global.btConnected = false;
				Global.device_connecting = false;
				scanLeDevice(true);
				isConnecting = false;
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_READY"))
			{
				Log.i(TAG, "Gatt Ready.");
				// Lets the worker thread resume its send and poll cycle.
				isUnlocked = true;
			}
			else if (action.contains("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"))
			{
				Log.i(TAG, "Connect Timed out...");
				// Redraws in the disconnected state and rescans; unlike the disconnect branch,
				// Global.device_connecting is not cleared here.
				refreshDisplayExternal();
				scanLeDevice(true);
				isConnecting = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isPaused = false;

		// Check for valid elite.
		isElite = BtDeviceNames.isElite(Global.BDX_RANGEFINDER_NAME);
		// Both values are set only here, so they stay fixed for the activity's life.
		hasValidElite = isElite && Global.isElite();

		// A new spinner per onCreate replaces the static one left by any earlier instance.
		mDialog = new ProgressDialog(this);
		// Check BLE is enabled.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
		if (btAdapter == null)
		{
			Utilities.showExternalToast(this, "BLE is not Enabled!");
			finish();
		}

		// Controls for Sight BLE Settings Screen.
		iv_range_card = findViewById(R.id.iv_range_card);
		iv_bdc_toggle = findViewById(R.id.iv_bdc_toggle);
		iv_sight_icon = findViewById(R.id.iv_sight_icon);

		iv_temperature = findViewById(R.id.iv_temperature);
		iv_altitude = findViewById(R.id.iv_altitude);
		iv_hold_type = findViewById(R.id.iv_hold_type);
		iv_toggle_units = findViewById(R.id.iv_toggle_units);

		et_temp = findViewById(R.id.et_temp);
		et_alt = findViewById(R.id.et_alt);

		tv_yards_or_moa = findViewById(R.id.tv_yards_or_moa);
		tv_meters_or_mils = findViewById(R.id.tv_meters_or_mils);

		tv_device_name = findViewById(R.id.tv_device_name);
		tv_gun_profile_name = findViewById(R.id.tv_gun_profile_name);

		ll_temperature = findViewById(R.id.ll_temperature);
		ll_altitude = findViewById(R.id.ll_altitude);

		ll_echo_review = findViewById(R.id.ll_echo_review);

		// Calibrate MV.
		iv_cal_mv = findViewById(R.id.iv_cal_mv);
		tv_cal_mv = findViewById(R.id.tv_cal_mv);

		tv_targets_overlay = findViewById(R.id.tv_targets_overlay);

		ll_targets = findViewById(R.id.ll_targets);
		iv_toggle_targets = findViewById(R.id.iv_toggle_targets);

		iv_settings = findViewById(R.id.iv_settings);

		// Arrays.asList gives fixed-size lists; their order matches on-screen rows 1 to 8 and
		// every per-hold preference array.
		holds = Arrays.asList(findViewById(R.id.et_hold_1),
										findViewById(R.id.et_hold_2),
										findViewById(R.id.et_hold_3),
										findViewById(R.id.et_hold_4),
										findViewById(R.id.et_hold_5),
										findViewById(R.id.et_hold_6),
										findViewById(R.id.et_hold_7),
										findViewById(R.id.et_hold_8));

		holdToggles = Arrays.asList(findViewById(R.id.iv_toggle_hold_1),
										findViewById(R.id.iv_toggle_hold_2),
										findViewById(R.id.iv_toggle_hold_3),
										findViewById(R.id.iv_toggle_hold_4),
										findViewById(R.id.iv_toggle_hold_5),
										findViewById(R.id.iv_toggle_hold_6),
										findViewById(R.id.iv_toggle_hold_7),
										findViewById(R.id.iv_toggle_hold_8));

		// Handlers are attached once; they read shared state at click time, so they stay valid
		// across resumes.
		setClickHandlers();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Per-visit state is reset here, including the upgrade-needed flags, so the connection
		// thread prompts only after something sets them again.
		Global.ActivityNumber = Global.SIGHT_ACTIVITY;
		isDisconnectBluetooth = true;
		isPaused = false;
		isConnecting = false;
		isRunBackgroundThread = true;
		isRunSightConnectionThread = true;
		Global.isRangefinderActivity = false;
		Global.app_went_to_background = false;

		DeviceData.mcu_upgrade_needed = false;
		DeviceData.ble_upgrade_needed = false;
		DeviceData.wifi_upgrade_needed = false;

		// The sight family comes from the stored sight name and selects the Echo3, Echo6 or
		// standard path in display, send and poll code.
		Global.isEcho3 = Global.isEcho3Sights(Global.BDX_SIGHT_NAME);
		Global.isEcho6 = Global.isEchoCVorSV(Global.BDX_SIGHT_NAME);

		// Setup connection callback handler.
		scanHandler.postDelayed(scanCallback, 8000);

		// Register for broadcast receiver events.
		registerReceiver(myReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_DISCONNECTED"), RECEIVER_NOT_EXPORTED);
		// With the registration above, all four GATT actions go to myReceiver;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		registerReceiver(myReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_READY"), RECEIVER_NOT_EXPORTED);
		registerReceiver(myReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECTED"), RECEIVER_NOT_EXPORTED);
		registerReceiver(myReceiver, new IntentFilter("com.telmerel.bdx.ACTION_GATT_CONNECT_TIMEOUT"), RECEIVER_NOT_EXPORTED);

		// Make sure Rangefinder service disconnects if not ran on proper screen.
		if (Global.btConnected == true && Global.connected_device_type != 2)
		{
			// The service is linked to another device type, so that link is dropped, with a 400 ms
			// pause, before scanning for the sight.
			Global.mBluetoothLeService.disconnect();
			Global.sleep(400);
		}

		// Load profiles so that they are up to date.
		Global.curProfile = Profiles.loadActiveProfile();

		if (Global.btConnected == false)
		{
			scanLeDevice(true);
		}

		// Obtain temperature and altitude.
		refreshTempAndAltitude();
		refreshDisplayExternal();
		// Cuts the connection thread's wait of about 3 s short so it rescans promptly.
		activity_just_resumed = true;

		// Forces the overlay off so the stored hold ranges, not targets, are shown and drawn.
		if (!hasValidElite)
		{
			Preferences.setUsingTargetsOverlay(false);
		}
		// Targets load from the active profile's storage slot, after the profile was reloaded
		// above.
		this.targets = new Targets(Global.prefs, Global.curProfile.storageIndex);
		gunMaxRng = hasValidElite ? 2000 : gunMaxRng;

		// Starts the worker threads unless they are still running from an earlier visit.
		startThreads();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// isPaused blocks connects from scan results until the connection thread sees window focus
		// again.
		isPaused = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The worker loops end at their next check; each thread then nulls its own field and
		// restarts if onResume has set the flags again.
		isRunBackgroundThread = false;
		isRunSightConnectionThread = false;

		// Stops the 8 s scan timer; a scan already running is not stopped here.
		scanHandler.removeCallbacks(scanCallback);

		try
		{
			// The receiver stays registered when leaving for the range card or Echo review
			// screens.
			if (isDisconnectBluetooth)
			{
				unregisterReceiver(myReceiver);
			}

			// Settings are saved on every pause.
			Preferences.saveSettings();

			// Remove any open dialogs...
			if (mDialog != null)
			{
				mDialog.dismiss();
			}

			isConnecting = false;
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Leaving through the range card or Echo review keeps the scan, the link and the receiver.
		if (!isDisconnectBluetooth)
		{
			return;
		}

		// Any exception here is logged so destruction completes.
		try
		{
			scanHandler.removeCallbacks(scanCallback);
			scanLeDevice(false);

			Global.mBluetoothLeService.disconnect();

			if (myReceiver != null)
			{
				unregisterReceiver(myReceiver);
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex);
		}
	}

	/**
	 * Every control that changes sight settings follows one pattern: waitOnReceive first, then
	 * edit the shared state, then setSendSettings and a redraw. The worker thread then sends the
	 * change instead of polling.
	 */
	private void setClickHandlers()
	{
		// Sight settings.
		iv_settings.setOnClickListener(v ->
		{
			// Settings need a live link and a finished data dump; Echo3 sights open their own
			// settings screen.
			if (Global.btConnected)
			{
				if (Global.received_sight_data_dump)
				{
					startActivity(Global.isEcho3 ? new Intent(this, EchoSettingsActivity.class) :
													new Intent(this, SightSettingsActivity.class));
				}
				else
				{
					Utilities.showExternalToast(this, "Please wait for the device to synchronize and try again...");
				}
			}
			else
			{
				Utilities.showExternalToast(this, "The device must be connected to access the settings...");
			}
		});

		// Gun profile list.
		tv_gun_profile_name.setOnClickListener(v ->
		{
			Intent intent = new Intent();
			intent.setClass(this, GunProfileListActivity.class);
			startActivity(intent);
		});

		// BDC mode toggle.
		iv_bdc_toggle.setOnClickListener(v ->
		{
			// Flips BDC mode between 1 and 0 and queues a send.
			waitOnReceive();
			if (DeviceData.sight_bdc_mode == 1)
			{
				DeviceData.sight_bdc_mode = 0;
			}
			else
			{
				DeviceData.sight_bdc_mode = 1;
			}
			setSendSettings();
			refreshDisplayExternal();
		});

		// Hold type toggle (MOA / ballistic).
		iv_hold_type.setOnClickListener(v ->
		{
			// Hold type 0 stores MOA holds and 1 ballistic range holds; switching changes how
			// refreshDisplay fills and labels the hold fields.
			waitOnReceive();
			if (Preferences.sight_hold_type == 0)
			{
				Preferences.sight_hold_type = 1;
			}
			else
			{
				Preferences.sight_hold_type = 0;
			}
			setSendSettings();
			refreshDisplayExternal();
		});

		// Hold toggles and values.
		for (int i = 0; i < 8; i++)
		{
			final int index = i;
			holdToggles.get(i).setOnClickListener(v ->
			{
				waitOnReceive();
				// Each toggle flips its own sightHoldStatus entry between 0 and 1; refreshReticle
				// draws disabled holds as Global.SUBTENSION_OFF.
				Preferences.sightHoldStatus[index] = toggleSightHoldStatus(Preferences.sightHoldStatus[index]);
				setSendSettings();
				refreshDisplayExternal();
			});

			EditText et = holds.get(i);
			et.setOnEditorActionListener((v, actionId, event) ->
			{
				// Only the Done action commits a hold; other editor actions return false for
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					waitOnReceive();
					// getHoldRange converts and clamps the text; the result goes into the array
					// for the current hold type and profile kind, e.g. a ballistic hold on a
					// crossbow profile goes into crossbowSightHoldRanges.
					double holdRange = getHoldRange(v);
					if (isBallisticGunHold())
					{
						Preferences.gunSightHoldRanges[index] = holdRange;
					}
					else if (isBallisticCrossbowHold())
					{
						Preferences.crossbowSightHoldRanges[index] = holdRange;
					}
					else
					{
						Preferences.sightHolds[index] = holdRange;
					}
					setSendSettings();
					return true;
				}

				return false;
			});
			// Focus pauses polling while the user types; losing focus resumes it.
			et.setOnFocusChangeListener((v, hasFocus) -> this.isWaitReceive = hasFocus);
		}

		// Temperature entry.
		et_temp.setOnEditorActionListener((v, actionId, event) ->
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				waitOnReceive();
				try
				{
					// Units 2 means the field is in Celsius while the stored value is Fahrenheit:
					// 70 °C becomes 158 °F, which is clamped to 150 with a toast.
					double value = Double.parseDouble(et_temp.getText().toString());
					if (Preferences.application_temp_units == 2)
					{
						DeviceData.temp = Convert.celsius2fahr(value);
					}
					else
					{
						DeviceData.temp = value;
					}

					if (DeviceData.temp > 150.0)
					{
						DeviceData.temp = 150.0;
						Utilities.showExternalToast(this, MAX_STRING);
					}

					if (DeviceData.temp < -40.0)
					{
						DeviceData.temp = -40.0;
						Utilities.showExternalToast(this, MIN_STRING);
					}

					refreshDisplayExternal();
				}
				catch (Exception ex)
				{
					// Unparseable text leaves DeviceData.temp unchanged, but the send below still
					// runs.
					Log.e(TAG, ex);
				}

				// Hide the keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
								Activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(et_temp.getWindowToken(), 0);

				setSendSettings();
				refreshDisplayExternal();
				return true;
			}

			return false;
		});
		et_temp.setOnFocusChangeListener((v, hasFocus) -> this.isWaitReceive = hasFocus);

		// Altitude entry.
		et_alt.setOnEditorActionListener((v, actionId, event) ->
		{
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				waitOnReceive();
				try
				{
					// Units 2 means metres while the stored altitude is feet: 7000 m is about
					// 22966 ft and is clamped to 20000.
					double value = Double.parseDouble(et_alt.getText().toString());
					if (Preferences.application_alt_units == 2)
					{
						DeviceData.alt = Convert.meters2feet(value);
					}
					else
					{
						DeviceData.alt = value;
					}

					if (DeviceData.alt > 20000.0)
					{
						DeviceData.alt = 20000.0;
						Utilities.showExternalToast(this, MAX_STRING);
					}

					if (DeviceData.alt < -1000.0)
					{
						DeviceData.alt = -1000.0;
						Utilities.showExternalToast(this, MIN_STRING);
					}

					refreshDisplayExternal();
				}
				catch (Exception ex)
				{
					Log.e(TAG, ex);
				}

				// Hide the keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
								Activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(et_alt.getWindowToken(), 0);

				setSendSettings();
				refreshDisplayExternal();
				return true;
			}

			return false;
		});
		et_alt.setOnFocusChangeListener((v, hasFocus) -> this.isWaitReceive = hasFocus);

		iv_temperature.setOnClickListener(v ->
		{
			waitOnReceive();
			// get_temperature starts an asynchronous lookup, so this send carries the current
			// DeviceData.temp. onPostExecute updates the value, queues another send and redraws.
			get_temperature(true);
			setSendSettings();
		});

		iv_altitude.setOnClickListener(v ->
		{
			waitOnReceive();
			// get_altitude stores the GPS altitude before returning, so unlike temperature this
			// send carries the new value.
			get_altitude(true);
			setSendSettings();
		});

		// Range units toggle.
		iv_toggle_units.setOnClickListener(v ->
		{
			// Range units apply only to ballistic holds; MOA holds follow
			// Preferences.getScopeUnits() instead.
			if (Preferences.sight_hold_type == 0)
			{
				Utilities.showExternalToast(this, "Holdover units can be modified in gun profile editor...");
			}
			else if (Preferences.application_range_units == 2)
			{
				Preferences.application_range_units = 1;
			}
			else
			{
				Preferences.application_range_units = 2;
			}
			refreshDisplayExternal();
		});

		// Calibrate MV.
		iv_cal_mv.setOnClickListener(v -> cal_instructions());
		tv_cal_mv.setOnClickListener(v -> cal_instructions());

		// Echo review options.
		TextView tvEchoImages = findViewById(R.id.tv_echo_images);
		TextView tvEchoVideos = findViewById(R.id.tv_echo_videos);
		TextView tvEchoRecoil = findViewById(R.id.tv_echo_recoil);
		TextView tvEchoStream = findViewById(R.id.tv_echo_stream);

		// Recoil review exists only for Echo3; refreshDisplay hides it for Echo6.
		tvEchoRecoil.setOnClickListener(v -> echo_review("recoil"));

		// Echo3 reviews go through echo_review, which keeps the link across that screen; Echo6
		// opens its own screen. Both set isPaused and stop scanning so no connect starts
		// meanwhile.
		tvEchoImages.setOnClickListener(v ->
		{
			if (Global.isEcho3)
			{
				echo_review("image");
			}
			else
			{
				startActivity(new Intent(this, Echo6PictureActivity.class));
			}
			isPaused = true;
			scanLeDevice(false);
		});

		tvEchoVideos.setOnClickListener(v ->
		{
			if (Global.isEcho3)
			{
				echo_review("video");
			}
			else
			{
				startActivity(new Intent(this, Echo6VideoActivity.class));
			}
			isPaused = true;
			scanLeDevice(false);
		});

		tvEchoStream.setOnClickListener(v ->
		{
			if (Global.isEcho3)
			{
				startActivity(new Intent(this, EchoStreamActivity.class));
			}
			else
			{
				startActivity(new Intent(this, Echo6StreamActivity.class));
			}
			isPaused = true;
			scanLeDevice(false);
		});

		// Range card (Elite only).
		iv_range_card.setOnClickListener(v ->
		{
			// Without a valid Elite, a dialog explains the rangefinder connection requirement
			// instead.
			if (!hasValidElite)
			{
				displayEliteConnectionRequired();
				return;
			}

			// Keeps the link and receiver across the range card screen, which gets the current
			// profile through its static field.
			isDisconnectBluetooth = false;
			RangeCardActivity.gunProfile = Global.curProfile;
			startActivity(new Intent(this, RangeCardActivity.class));
		});

		// Targets overlay toggle.
		iv_toggle_targets.setOnClickListener(v ->
		{
			// Toggling the overlay changes only what is shown and drawn; no send is queued here.
			waitOnReceive();
			Preferences.setUsingTargetsOverlay(!Preferences.isUsingTargetsOverlay());
			refreshDisplayExternal();
		});
	}

	/**
	 * Rebuilds every control from Global, DeviceData and Preferences and writes back state: BDC
	 * mode off while disconnected and on for Echo6, stored hold ranges re-sorted, and holds 5 to 8
	 * turned off on Echo sights. It clears Global.refresh_sight_display so the worker redraws
	 * again only on request.
	 */
	@Override
	public void refreshDisplay()
	{
		// Prompt once for an Echo6 firmware update.
		if (!fwPrompted &&
									(DeviceData.echo6_fw != -1.0) &&
									(DeviceData.echo6_fw < 1.015))
		{
			SightActivity.fwPrompted = true;
			Log.i(TAG, "Show fw dialog.");
			DialogService.showConfirmDialog(this,
											"Firmware Update Available",
											"A new firmware update is available. Press OK to update.",
											new DialogService.DialogResultInterface()
											{
												@Override
												public void onResult(int dialogResponse)
												{
												}
											},
											new DialogService.DialogResultInterface()
											{
												// Only OK acts, opening the Echo6 OTA screen;
												// Cancel's handler is empty.
												@Override
												public void onResult(int dialogResponse)
												{
													startEcho6OTA();
												}
											}, "Cancel", "OK");
		}

		if (Global.btConnected)
		{
			iv_altitude.setImageResource(R.mipmap.id_altitude_icon);
			iv_temperature.setImageResource(R.mipmap.id_temperature_icon);
			ll_altitude.setVisibility(View.VISIBLE);
			ll_temperature.setVisibility(View.VISIBLE);
		}
		else
		{
			// Not connected: turn BDC mode off.
			DeviceData.sight_bdc_mode = 0;
			// Restarts the count towards the next connecting dialog, which this method also shows
			// directly further down.
			cnt = 0;

			iv_altitude.setImageResource(R.mipmap.id_altitude_icon_inactive);
			iv_temperature.setImageResource(R.mipmap.id_temperature_icon_inactive);
			ll_altitude.setVisibility(View.GONE);
			ll_temperature.setVisibility(View.GONE);
		}

		TextView tvBdcOn = findViewById(R.id.tv_bdc_on);
		TextView tvBdcOff = findViewById(R.id.tv_bdc_off);
		TextView tvBallisticReticle = findViewById(R.id.tv_ballistic_reticle);

		if (Global.isEcho6)
		{
			tvBdcOn.setVisibility(View.GONE);
			tvBdcOff.setVisibility(View.GONE);
			tvBallisticReticle.setVisibility(View.GONE);
			iv_bdc_toggle.setVisibility(View.GONE);

			// The BDC controls are hidden for Echo6 and the mode is forced on at every refresh.
			DeviceData.sight_bdc_mode = 1;
		}
		else
		{
			tvBdcOn.setVisibility(View.VISIBLE);
			tvBdcOff.setVisibility(View.VISIBLE);
			tvBallisticReticle.setVisibility(View.VISIBLE);
			iv_bdc_toggle.setVisibility(View.VISIBLE);
		}

		// Draw reticle.
		refreshReticle();

		tv_device_name.setText(Global.fixedLengthString(Global.BDX_SIGHT_NAME, 12));

		// BDC mode toggle.
		if (DeviceData.sight_bdc_mode == 1)
		{
			iv_bdc_toggle.setImageResource(R.mipmap.id_toggle_on);
		}
		else
		{
			iv_bdc_toggle.setImageResource(R.mipmap.id_toggle_off);
		}

		// Visual toggle states for subtensions.
		for (int i = 0; i < 8; i++)
		{
			int toggleId = 0;
			if (Preferences.sightHoldStatus[i] == 1)
			{
				toggleId = R.mipmap.id_toggle_on;
			}
			else
			{
				toggleId = R.mipmap.id_toggle_off;
			}

			holdToggles.get(i).setImageResource(toggleId);
		}

		// Temperature.
		if (Preferences.application_temp_units == 2)
		{
			// Stored temperature is Fahrenheit; it is shown in Celsius when units are 2, rounded
			// to whole degrees.
			et_temp.setText(String.format("%.0f", Convert.fahr2celsius(DeviceData.temp)));
		}
		else
		{
			et_temp.setText(String.format("%.0f", DeviceData.temp));
		}

		// Altitude.
		if (Preferences.application_alt_units == 2)
		{
			et_alt.setText(String.format("%.0f", Convert.feet2meters(DeviceData.alt)));
		}
		else
		{
			et_alt.setText(String.format("%.0f", DeviceData.alt));
		}

		// Set reticle hold type.
		if (Preferences.sight_hold_type == 0)
		{
			// For MOA holds, scope units 2 shows the stored MOA values with two decimals;
			// otherwise they are converted to MILS with one decimal.
			iv_hold_type.setImageResource(R.mipmap.id_toggle_left);
			if (Preferences.getScopeUnits() == 2)
			{
				for (int i = 0; i < 8; i++)
				{
					holds.get(i).setText(String.format("%.2f", Preferences.sightHolds[i]));
				}

				iv_toggle_units.setImageResource(R.mipmap.id_toggle_left);
			}
			else
			{
				for (int i = 0; i < 8; i++)
				{
					holds.get(i).setText(String.format("%.1f", Convert.moas2mils(Preferences.sightHolds[i])));
				}

				iv_toggle_units.setImageResource(R.mipmap.id_toggle_right);
			}

			// Set text value.
			tv_yards_or_moa.setText("MOA");
			tv_meters_or_mils.setText("MILS");
		}
		else
		{
			iv_hold_type.setImageResource(R.mipmap.id_toggle_on);

			// Echo sights use four holds and others eight; a separate array lets just those be
			// sorted, e.g. {300, 100, 0, 200} becomes {0, 100, 200, 300}.
			double[] textHoldRanges = new double[(Global.isEcho3 || Global.isEcho6) ? 4 : 8];
			// These are the preference arrays themselves, so the write-back below changes stored
			// settings.
			double[] holdRanges = (Global.curProfile.isGun()) ? Preferences.gunSightHoldRanges : Preferences.crossbowSightHoldRanges;
			if (Preferences.isUsingTargetsOverlay())
			{
				holdRanges = this.targets.getTargetsAsArray();
			}

			textHoldRanges[0] = holdRanges[0];
			textHoldRanges[1] = holdRanges[1];
			textHoldRanges[2] = holdRanges[2];
			textHoldRanges[3] = holdRanges[3];
			if (!Global.isEcho3 && !Global.isEcho6)
			{
				textHoldRanges[4] = holdRanges[4];
				textHoldRanges[5] = holdRanges[5];
				textHoldRanges[6] = holdRanges[6];
				textHoldRanges[7] = holdRanges[7];
			}

			// Sort before displaying.
			Arrays.sort(textHoldRanges);
			// Without the overlay, the sorted order is written back so stored holds stay
			// ascending; overlay targets are left untouched.
			if (!Preferences.isUsingTargetsOverlay())
			{
				holdRanges[0] = textHoldRanges[0];
				holdRanges[1] = textHoldRanges[1];
				holdRanges[2] = textHoldRanges[2];
				holdRanges[3] = textHoldRanges[3];
				if (!Global.isEcho3 && !Global.isEcho6)
				{
					holdRanges[4] = textHoldRanges[4];
					holdRanges[5] = textHoldRanges[5];
					holdRanges[6] = textHoldRanges[6];
					holdRanges[7] = textHoldRanges[7];
				}
			}

			// Show shot ranges.
			if (Preferences.application_range_units == 1)
			{
				// Stored ranges are yards; units 2 shows metres, e.g. 300 yd as 274.
				for (int i = 0; i < 8; i++)
				{
					holds.get(i).setText(String.format("%.0f", holdRanges[i]));
				}

				iv_toggle_units.setImageResource(R.mipmap.id_toggle_left);
			}
			else
			{
				for (int i = 0; i < 8; i++)
				{
					holds.get(i).setText(String.format("%.0f", Convert.yards2meters(holdRanges[i])));
				}

				iv_toggle_units.setImageResource(R.mipmap.id_toggle_right);
			}

			tv_yards_or_moa.setText("Yards");
			tv_meters_or_mils.setText("Meters");
		}

		// Icon and name colour are lit only for device type 2; other connected types leave them
		// unchanged.
		if (!Global.btConnected)
		{
			iv_sight_icon.setImageResource(R.mipmap.id_scope_inactive);
			tv_device_name.setTextColor(Color.parseColor("#b5b5b5"));
		}
		else if (Global.connected_device_type == 2)
		{
			iv_sight_icon.setImageResource(R.mipmap.id_scope_active);
			tv_device_name.setTextColor(Color.parseColor("#00A0DE"));
		}

		// Show gun profile name.
		tv_gun_profile_name.setText(Global.fixedLengthString(Global.curProfile.pro, 20));

		// Enable or disable sight holds appropriately.
		isEnableHolds = (DeviceData.sight_bdc_mode == 1) && Global.btConnected;
		// Calibration is offered only when holds are enabled.
		boolean visible_mv = false;

		if (isEnableHolds)
		{
			// Enable all controls.
			setEnabledControls(true);

			for (int i = 0; i < 8; i++)
			{
				EditText et = holds.get(i);

				// Hold values are read-only while the targets overlay is in use.
				boolean isEnabled = !Preferences.isUsingTargetsOverlay();
				// Grey text marks the overlay values as read-only.
				int color = isEnabled ? Color.WHITE : Color.parseColor("#8B8F8F");

				et.setTextColor(color);
				et.setEnabled(isEnabled);
			}

			// Calibration is only offered for ballistic holds on non-Echo sights.
			visible_mv = (Preferences.sight_hold_type != 0 && !Global.isEcho3 && !Global.isEcho6);
		}
		else
		{
			// Disable all controls.
			setEnabledControls(false);

			for (int i = 0; i < 8; i++)
			{
				// Set range hold colors.
				holds.get(i).setTextColor(Color.parseColor("#8B8F8F"));

				if (Preferences.sightHoldStatus[i] == 1)
				{
					holdToggles.get(i).setImageResource(R.mipmap.id_toggle_off_right);
				}
			}

			if (Preferences.sight_hold_type == 0)
			{
				iv_hold_type.setImageResource(R.mipmap.id_toggle_off);

				if (Preferences.getScopeUnits() == 2)
				{
					iv_toggle_units.setImageResource(R.mipmap.id_toggle_off);
				}
				else
				{
					iv_toggle_units.setImageResource(R.mipmap.id_toggle_off_right);
				}
			}
			else
			{
				iv_hold_type.setImageResource(R.mipmap.id_toggle_off_right);

				if (Preferences.application_range_units == 1)
				{
					iv_toggle_units.setImageResource(R.mipmap.id_toggle_off);
				}
				else
				{
					iv_toggle_units.setImageResource(R.mipmap.id_toggle_off_right);
				}
			}
		}

		// Enable bdc toggle.
		iv_bdc_toggle.setEnabled(Global.btConnected);

		// Profile selection only with ballistic holds and BDC mode on.
		if (!Global.btConnected)
		{
			tv_gun_profile_name.setTextColor(Color.parseColor("#b5b5b5"));
			tv_gun_profile_name.setEnabled(false);
		}
		else if (Global.connected_device_type == 2)
		{
			// Profile choice only matters for ballistic holds with BDC on, so otherwise it is
			// greyed out and disabled.
			if (Preferences.sight_hold_type == 0 || DeviceData.sight_bdc_mode == 0)
			{
				tv_gun_profile_name.setTextColor(Color.parseColor("#b5b5b5"));
				tv_gun_profile_name.setEnabled(false);
			}
			else
			{
				tv_gun_profile_name.setTextColor(Color.parseColor("#ffffff"));
				tv_gun_profile_name.setEnabled(true);
			}
		}

		if (!Global.btConnected)
		{
			// A disconnected refresh always shows or re-shows the connecting dialog.
			show_connecting_dialog();
		}

		// Cleared after drawing, so the worker redraws only when something requests it again.
		Global.refresh_sight_display = false;

		iv_cal_mv.setVisibility(visible_mv ? View.VISIBLE : View.GONE);
		tv_cal_mv.setVisibility(visible_mv ? View.VISIBLE : View.GONE);

		// Echo sights hold only 4 marks.
		ll_echo_review.setVisibility(View.GONE);
		// Rows 5 to 8 are shown first and hidden again below for Echo sights, so switching to
		// another sight type restores them.
		for (int i = 4; i < 8; i++)
		{
			holds.get(i).setVisibility(View.VISIBLE);
			holdToggles.get(i).setVisibility(View.VISIBLE);
		}
		if (Global.isEcho3 || Global.isEcho6)
		{
			// Show the Echo review options.
			if (Global.btConnected)
			{
				ll_echo_review.setVisibility(View.VISIBLE);
				TextView tvEchoImages = findViewById(R.id.tv_echo_images);
				TextView tvEchoVideos = findViewById(R.id.tv_echo_videos);
				TextView tvEchoRecoil = findViewById(R.id.tv_echo_recoil);
				TextView tvEchoStream = findViewById(R.id.tv_echo_stream);

				if (Global.isEcho3)
				{
					tvEchoImages.setVisibility(View.VISIBLE);
					tvEchoVideos.setVisibility(View.VISIBLE);
					tvEchoRecoil.setVisibility(View.VISIBLE);
					tvEchoStream.setVisibility(View.VISIBLE);

					tvEchoImages.setText("Photos");
					tvEchoVideos.setText("Videos");
					tvEchoStream.setText("Stream");
				}
				else
				{
					tvEchoImages.setVisibility(View.VISIBLE);
					tvEchoVideos.setVisibility(View.VISIBLE);
					tvEchoRecoil.setVisibility(View.GONE);
					tvEchoStream.setVisibility(View.GONE);

					tvEchoImages.setText("Photos");
					tvEchoVideos.setText("Videos");
					tvEchoStream.setText("Stream");
				}
			}

			// Hide the marks and toggles for rows 5-8.
			for (int i = 4; i < 8; i++)
			{
				holds.get(i).setVisibility(View.GONE);
				holdToggles.get(i).setVisibility(View.GONE);

				// Explicitly turn off the unused holds.
				Preferences.sightHoldStatus[i] = 0;
			}
		}

		// Elite-only controls show for any Elite name; the range card icon looks active only with
		// a valid Elite.
		iv_range_card.setVisibility(isElite ? View.VISIBLE : View.GONE);
		ll_targets.setVisibility(isElite ? View.VISIBLE : View.INVISIBLE);
		tv_targets_overlay.setVisibility(isElite ? View.VISIBLE : View.INVISIBLE);
		iv_range_card.setEnabled(isElite);
		iv_range_card.setImageResource(hasValidElite ? R.mipmap.iv_solution : R.mipmap.iv_solution_inactive);

		// The overlay toggle looks on only when holds are enabled in ballistic mode, and it is
		// clickable under the same condition.
		boolean isBallistics = Preferences.sight_hold_type == 1;
		if (Preferences.isUsingTargetsOverlay())
		{
			iv_toggle_targets.setImageResource((isEnableHolds && isBallistics) ? R.mipmap.id_toggle_on : R.mipmap.id_toggle_off_right);
		}
		else
		{
			iv_toggle_targets.setImageResource(R.mipmap.id_toggle_off);
		}

		boolean isEnableTargets = (isEnableHolds && isBallistics);
		iv_toggle_targets.setEnabled(isEnableTargets);

		// Echo6 has no settings entry on this screen.
		if (Global.isEcho6)
		{
			iv_settings.setVisibility(View.GONE);
		}
		else
		{
			iv_settings.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the Echo review list for one media type; clearing isDisconnectBluetooth keeps the link
	 * and receiver across that screen.
	 */
	private void echo_review(String reviewType)
	{
		isDisconnectBluetooth = false;
		Intent intent = new Intent(this, EchoReviewListActivity.class);
		intent.putExtra("REVIEW_TYPE", reviewType);
		startActivity(intent);
	}

	/**
	 * Returns the value to store: MOA for hold type 0, yards for ballistic holds. Negative or
	 * unparseable input gives 0. MOA holds are capped at 35, ballistic ones at gunMaxRng for guns
	 * and 175 yd otherwise. Example: 300 typed with range units 2 means 300 m, about 328 yd. It
	 * also hides the keyboard and requests a redraw before returning.
	 */
	private double getHoldRange(TextView view)
	{
		double range = 0.0;

		try
		{
			double value = Double.parseDouble(view.getText().toString());

			if (Preferences.sight_hold_type != 1)
			{
				// MOA holds; entered in MILS when the scope uses MILS.
				if (Preferences.getScopeUnits() == 1)
				{
					value = Convert.mils2moas(value);
				}

				// A negative value leaves range at 0.
				if (!(value < 0.0))
				{
					range = value;
				}

				if (range > 35.0)
				{
					range = 35.0;
				}
			}
			else
			{
				// Ballistic holds are stored in yards.
				if (Preferences.application_range_units == 2)
				{
					value = Convert.meters2yards(value);
				}

				if (!(value < 0.0))
				{
					range = value;
				}

				if (Global.curProfile.isGun())
				{
					if (range > gunMaxRng)
					{
						range = gunMaxRng;
					}
				}
				else if (range > crossbowMaxRng)
				{
					range = crossbowMaxRng;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex);
		}

		// Hide the keyboard
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		refreshDisplayExternal();
		return range;
	}

	/**
	 * A ballistic hold on a gun profile goes to gunSightHoldRanges; the method below covers
	 * non-gun profiles.
	 */
	private boolean isBallisticGunHold()
	{
		return Preferences.sight_hold_type == 1 && Global.curProfile.isGun();
	}

	private boolean isBallisticCrossbowHold()
	{
		return Preferences.sight_hold_type == 1 && !Global.curProfile.isGun();
	}

	/**
	 * Each worker starts only if its field is null, so repeated calls do not duplicate threads.
	 * This method and the threads' exit blocks lock the same activity object, so the exit check
	 * and a restart from onResume cannot interleave.
	 */
	private synchronized void startThreads()
	{
		if (sightConnectThread == null)
		{
			sightConnectThread = new Thread(() ->
			{
				while (isRunSightConnectionThread)
				{
					try
					{
						// Clear the paused flag once the window has focus again.
						if (isPaused && hasWindowFocus())
						{
							isPaused = false;
						}

						if (!Global.btConnected)
						{
							// Rescans only when idle and no scan is running, after a 500 ms pause.
							if (!Global.device_connecting && !mScanning && !Global.app_went_to_background)
							{
								Global.sleep(500);
								scanLeDevice(true);
							}
						}

						// The prompt methods post their dialogs to the UI thread, so this thread
						// does not block on them.
						if (DeviceData.ble_upgrade_needed && !upgradeDialogAlreadyShown)
						{
							upgradeDialogAlreadyShown = true;

							choose_upgrade_fw();
						}

						if (DeviceData.wifi_upgrade_needed && !upgradeWifiDialogAlreadyShown)
						{
							upgradeWifiDialogAlreadyShown = true;

							chooseUpgradeWifi();
						}

						// Waits up to ten 300 ms steps, about 3 s, before the next round; onResume
						// cuts the wait short through activity_just_resumed.
						for (int i = 0; i < 10; i++)
						{
							Global.sleep(300);

							// Stop waiting early when the activity has just resumed.
							if (SightActivity.activity_just_resumed)
							{
								SightActivity.activity_just_resumed = false;
								break;
							}
						}
					}
					catch (Exception ex)
					{
						Log.e(TAG, ex);
					}
				}

				// If the activity resumed after the loop saw the flag but before this point, a new
				// thread is started here.
				synchronized (this)
				{
					sightConnectThread = null;
					if (isRunSightConnectionThread)
					{
						startThreads();
					}
				}
			});
			sightConnectThread.start();
		}

		if (backgroundThread == null)
		{
			backgroundThread = new Thread(() ->
			{
				// Gives this thread a Looper so code on it that creates a Handler for the current
				// thread has one; the loop itself is not run.
				Looper.prepare();

				while (isRunBackgroundThread)
				{
					try
					{
						// One cycle is about 250 ms plus any send or poll time.
						Global.sleep(250);

						// Bluetooth still flowing.
						if (!isUnlocked)
						{
							continue;
						}

						// Send sight settings because they changed...
						if (this.isSendSettings)
						{
							// Cleared before sending, so a change made during the send is sent
							// too; the holds go out once the refresh posted with the change (and
							// the reticle refresh it posts) has recomputed them.
							this.isSendSettings = false;
							java.util.concurrent.CountDownLatch refreshed = new java.util.concurrent.CountDownLatch(1);
							Utilities.UIHandler.post(() -> Utilities.UIHandler.post(refreshed::countDown));
							// The wait is capped at one second; sendSightSettings runs even if the
							// UI queue has not drained by then.
							refreshed.await(1, java.util.concurrent.TimeUnit.SECONDS);
							sendSightSettings();
						}
						else if (Global.btConnected &&
													Global.received_sight_data_dump)
						{
							// Dont receive settings if controls are being used...
							if (this.isWaitReceive)
							{
								continue;
							}

							// Poll only every 10th cycle.
							if (++this.isReceiveCount < 10)
							{
								continue;
							}
							this.isReceiveCount = 0;

							// Marks a poll in progress so waitOnReceive on the UI thread holds
							// edits back until it ends.
							this.isReceiveSettings = true;

							// Returns at once, because the requests are made on a thread it starts
							// itself.
							receiveSightSettings(false);

							// Echo6 counts as acknowledged on every poll. An acknowledged poll
							// closes a showing connecting dialog; for Echo6 it also marks the link
							// connected and synchronized.
							if (DeviceData.ack_received || Global.isEcho6)
							{
								// Dialog is visible...
								if (mDialog != null && mDialog.isShowing())
								{
									mDialog.dismiss();
									if (Global.isEcho6)
									{
										Global.btConnected = true;
										Global.received_sight_data_dump = true;
										refreshDisplayExternal();
									}
								}
								missed_acks = 0;
							}
							else
							{
								// Allow some missed acks before we disconnect and reset connection.
								if (missed_acks++ >= 1)
								{
									Log.w(TAG, "sight not acknowledging commands - disconnecting...");

									Global.mBluetoothLeService.disconnect();

									Global.mBluetoothLeService.close();

									missed_acks = 0;
									Global.btConnected = false;
									Global.refresh_sight_display = true;

									// Reactivate scanning to show sight is not connected anymore.
									scanLeDevice(true);
								}
							}

							// Echo6: request info until the firmware version is known, then push subtensions and profile.
							if (Global.isEcho6)
							{
								if (DeviceData.echo6_fw == -1.0)
								{
									// Until echo6_fw is read, each poll asks for device info;
									// after that, each poll also re-sends subtensions and the
									// profile.
									Global.mBluetoothLeService.send_echo_get_info();
								}
								else
								{
									Global.mBluetoothLeService.send_sight_subtensions(true);
									Global.mBluetoothLeService.send_echo_sight_set_profile();
								}
							}

							this.isReceiveSettings = false;
						}
						else if (Global.btConnected)
						{
							// Not yet synchronized: request a full data dump.
							receiveSightSettings(true);
							// A full dump is requested each cycle until
							// Global.received_sight_data_dump is set; missed acks are not counted
							// in this phase.
							missed_acks = 0;
						}

						// The connection icon updates every cycle; while disconnected, this drives
						// the connecting dialog through cnt.
						refreshConnectionStatusExternal();

						// Redraw only if necessary...
						if (Global.refresh_sight_display)
						{
							refreshDisplayExternal();
						}
					}
					catch (Exception ex)
					{
						// Clearing here releases waitOnReceive when a poll throws.
						this.isReceiveSettings = false;
						Log.e(TAG, ex);
					}
				}

				// If the activity resumed after the loop saw the flag but before this point, a new
				// thread is started here.
				synchronized (this)
				{
					backgroundThread = null;
					if (isRunBackgroundThread)
					{
						startThreads();
					}
				}
			});
			backgroundThread.start();
		}
	}

	/**
	 * While the OTA screen runs, isPaused and the stopped scan keep this screen from reconnecting.
	 */
	private void startEcho6OTA()
	{
		startActivity(new Intent(this, Echo6OTAActivity.class));
		isPaused = true;
		scanLeDevice(false);
	}

	/**
	 * Runs on the UI thread before an edit. It busy-waits in 10 ms steps while a poll is in
	 * progress, then restarts the poll count and sets isWaitReceive. The worker skips polling
	 * until setSendSettings or focus loss clears it.
	 */
	private void waitOnReceive()
	{
		// Only allow controls to come up if communications is not in progress in BG thread so that settings
		// can not interfere.
		while (this.isReceiveSettings)
		{
			Global.sleep(10);
		}

		this.isReceiveCount = 0;
		this.isWaitReceive = true;
	}

	/**
	 * Requests data on a new thread. Echo3 gets an Echo data dump, plus a Bluetooth version
	 * request on a full dump. Echo6 then asks for its profile, and every other sight, Echo3
	 * included, gets a sight data dump. Nothing is requested while disconnected or while a
	 * settings send is pending.
	 */
	private void receiveSightSettings(final boolean isFullDump)
	{
		if (!Global.btConnected || this.isSendSettings)
		{
			return;
		}

		new Thread(() ->
		{
			// Request subtensions and other basic echo specific settings.
			if (Global.isEcho3)
			{
				Global.mBluetoothLeService.send_echo_sight_data_dump(isFullDump);

				// Request BT version with the full dump.
				if (isFullDump)
				{
					Global.mBluetoothLeService.request_bt_version();
				}
			}

			// Request settings.
			if (Global.isEcho6)
			{
				Global.mBluetoothLeService.send_echo_sight_get_profile();
			}
			else
			{
				Global.mBluetoothLeService.send_sight_data_dump(isFullDump);
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. Echo3 sends subtensions and Echo settings; Echo6 sends
	 * subtensions, then its profile after a 100 ms pause; other sights send subtensions and sight
	 * settings. The subtension flag is true for both Echo families and false otherwise.
	 */
	private void sendSightSettings()
	{
		if (!Global.btConnected)
		{
			return;
		}

		if (Global.isEcho3)
		{
			Global.mBluetoothLeService.send_sight_subtensions(true);
			Global.mBluetoothLeService.send_sight_echo_settings();
		}
		else if (Global.isEcho6)
		{
			Global.mBluetoothLeService.send_sight_subtensions(true);
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
			}
			Global.mBluetoothLeService.send_echo_sight_set_profile();
		}
		else
		{
			Global.mBluetoothLeService.send_sight_subtensions(false);
			Global.mBluetoothLeService.send_sight_settings();
		}
	}

	/**
	 * Switches all hold, calibration, unit, hold-type and overlay controls together;
	 * refreshDisplay then overrides hold field enabling for the overlay and the overlay toggle's
	 * own state.
	 */
	public void setEnabledControls(boolean isEnable)
	{
		for (int i = 0; i < 8; i++)
		{
			holds.get(i).setEnabled(isEnable);
			holdToggles.get(i).setEnabled(isEnable);
		}

		iv_cal_mv.setEnabled(isEnable);
		tv_cal_mv.setEnabled(isEnable);

		iv_toggle_units.setEnabled(isEnable);
		iv_hold_type.setEnabled(isEnable);

		iv_toggle_targets.setEnabled(isEnable);
	}

	/**
	 * Non-manual lookups show no failure toasts, and their weather result queues no send; the
	 * altitude is stored but not sent.
	 */
	public void refreshTempAndAltitude()
	{
		Utilities.UIHandler.post(() ->
		{
			get_temperature(false);
			get_altitude(false);
		});
	}

	/**
	 * Runs on the UI thread. While disconnected, calls that find cnt at 0 or 1 only count; the
	 * call that finds 2 shows the dialog and resets cnt to 0, so every third call shows it.
	 */
	public void refreshConnectionStatusExternal()
	{
		Utilities.UIHandler.post(() ->
		{
			if (!Global.btConnected)
			{
				this.iv_sight_icon.setImageResource(R.mipmap.id_scope_inactive);
				tv_device_name.setTextColor(Color.parseColor("#b5b5b5"));

				// Show dialog if no BLE connection has ben established when refresh is called on this activity.
				if (SightActivity.cnt++ >= 2)
				{
					show_connecting_dialog();
					SightActivity.cnt = 0;
				}
			}
			else if (Global.connected_device_type == 2)
			{
				this.iv_sight_icon.setImageResource(R.mipmap.id_scope_active);
				tv_device_name.setTextColor(Color.parseColor("#00A0DE"));
			}
		});
	}

	/**
	 * Builds eight subtensions on the UI thread and draws them. Ballistic mode solves each hold
	 * range, with the Elite solver when valid; MOA mode uses the stored MOA holds. Disabled holds
	 * become Global.SUBTENSION_OFF, and the result is published as Global.calculatedSubtensions.
	 */
	public void refreshReticle()
	{
		Utilities.UIHandler.post(() ->
		{
			if (Preferences.sight_hold_type == 1)
			{
				double[] inputRanges = (Global.curProfile.isGun()) ? Preferences.gunSightHoldRanges :
																	Preferences.crossbowSightHoldRanges;
				double[] subtensions = new double[8];

				if (Preferences.isUsingTargetsOverlay())
				{
					inputRanges = this.targets.getTargetsAsArray();
				}

				int i = 0;
				// Each range fills the next slot, so the range array must hold at most eight
				// values.
				for (double range : inputRanges)
				{
					// distance for calcs
					if (this.hasValidElite)
					{
						Ballistics.calculate_ballistics_elite(Global.curProfile, range);
					}
					else
					{
						Ballistics.calculate_ballistics(range);
					}

					// abs places every dot below the centre whatever sign the solver returns.
					double validElevation = Math.abs(Ballistics.core.elevation);
					subtensions[i++] = validElevation;
				}

				Global.calculatedSubtensions = subtensions;

				for (int i2 = 0; i2 < 8; i2++)
				{
					if (Preferences.sightHoldStatus[i2] == 0)
					{
						subtensions[i2] = Global.calculatedSubtensions[i2] = Global.SUBTENSION_OFF;
					}
				}

				draw_reticle(subtensions);
			}
			else
			{
				double[] subtensions = new double[8];

				for (int i = 0; i < 8; i++)
				{
					subtensions[i] = Global.calculatedSubtensions[i] = Preferences.sightHolds[i];
					if (Preferences.sightHoldStatus[i] == 0)
					{
						subtensions[i] = Global.calculatedSubtensions[i] = Global.SUBTENSION_OFF;
					}
				}

				draw_reticle(subtensions);
			}
		});
	}

	/**
	 * Draws one dot per subtension below the centre on a copy of the background bitmap and sets it
	 * as the reticle background. Offset = subtension × (790 / divisor for DeviceData.sight_type) ×
	 * density; an unlisted type leaves the factor 0, stacking every dot on the centre. Example:
	 * type 8 at density 2 gives 790/43.2×2 ≈ 36.6 px per unit, so 5 units lands about 183 px below
	 * y = 410.
	 */
	@SuppressWarnings("deprecation")
	public void draw_reticle(double[] subtensions)
	{
		double[] scaledSubtensions = new double[subtensions.length];

		// Get resources and pixel size of display.
		final Resources res = getResources();
		final float scale = res.getDisplayMetrics().density;
		double scale_factor = 0.0;

		// Pixels per subtension unit for each sight type (790 pixel working height).
		if (DeviceData.sight_type == 8)
		{
			scale_factor = 790 / 43.2;
		}
		else if (DeviceData.sight_type == 10)
		{
			scale_factor = 790 / 34.77065552;
		}
		else if (DeviceData.sight_type == 14)
		{
			scale_factor = 790 / 24.82892014;
		}
		else if (DeviceData.sight_type == 20)
		{
			scale_factor = 790 / 17.36697729;
		}
		else if (DeviceData.sight_type == 12)
		{
			scale_factor = 790 / 47.41166666666667;
		}
		else if (DeviceData.sight_type == 18)
		{
			scale_factor = 790 / 31.641666666666666;
		}
		else if (DeviceData.sight_type == 30)
		{
			scale_factor = 790 / 18.971666666666668;
		}
		else if (DeviceData.sight_type == 99)
		{
			scale_factor = 790 / 40.666666666666664;
		}

		for (int i = 0; i < scaledSubtensions.length; i++)
		{
			scaledSubtensions[i] = subtensions[i] * (scale_factor * scale);
		}

		// Create a copy of the image bitmap and draw on it.
		Bitmap bm = BitmapFactory.decodeResource(res, R.mipmap.id_reticle_bg);
		// The decoded resource bitmap is immutable, so drawing goes onto a mutable copy; a null
		// config falls back to ARGB_8888.
		Bitmap bm_copy = bm.copy((bm.getConfig() == null) ? Bitmap.Config.ARGB_8888 : bm.getConfig(), true);
		Canvas canvas = new Canvas(bm_copy);

		// Draw the reticle on the copy bitmap.
		Paint paint = new Paint();
		int initial_subtensionColor = Color.parseColor("#FFC200");
		int initial_centerColor = Color.parseColor("#C5C5C5");
		int localColor = initial_subtensionColor;
		boolean revCenter = false;

		// Subtensions are orange with BDC mode on and gray otherwise; refresh the temperature when BDC mode was just turned on.
		if (DeviceData.sight_bdc_mode == 1)
		{
			// revCenter is true only on the first BDC-on draw after a gray one;
			// last_color_reticle_drawn is static, so the first BDC-on draw in a process counts
			// too. It triggers a manual temperature update below, which also queues a send.
			revCenter = (last_color_reticle_drawn == GRAY);
			last_color_reticle_drawn = ORANGE;
		}
		else
		{
			last_color_reticle_drawn = GRAY;
			localColor = initial_centerColor;
		}

		paint.setStyle(Paint.Style.FILL);

		// Draw the center.
		if (Global.isEcho3 || Global.isEcho6)
		{
			paint.setColor(initial_centerColor);
			// Only Echo sights get a centre dot drawn here.
			canvas.drawCircle(bm_copy.getWidth() / 2.0f, 205 * scale, 7 * scale, paint);
		}
		paint.setColor(localColor);

		// Draw the reticle.
		for (int k = 0; k < scaledSubtensions.length; k++)
		{
			// && binds before ||, so this reads: a non-Echo sight, or one of the first four slots.
			if (!Global.isEcho3 && !Global.isEcho6 || k <= 3)
			{
				// Only show subtensions that are less than 50 MOA.
				if (subtensions[k] < 50)
				{
					canvas.drawCircle(bm_copy.getWidth() / 2,
																(int) (scaledSubtensions[k] + 205 * scale),
																7 * scale,
																paint);
				}
			}
		}

		// Place it on top of the background reticle.
		LinearLayout ll_reticle = findViewById(R.id.ll_reticle);
		Drawable draw = new BitmapDrawable(getResources(), bm_copy);
		ll_reticle.setBackground(draw);

		if (revCenter)
		{
			this.iv_temperature.performClick();
		}
	}

	@Override
	protected String getActivityTitle()
	{
		String activitySight;

		// Elite wins over Echo: an Elite name gives "BDX Sight - Elite", a non-Elite Echo3 or
		// Echo6 name "BDX Sight - Echo", anything else "BDX Sight".
		activitySight = this.isElite ? "BDX Sight - Elite" :
										"BDX Sight";

		activitySight = (!this.isElite &&
						(Global.isEcho3Sights(Global.BDX_SIGHT_NAME) ||
						Global.isEchoCVorSV(Global.BDX_SIGHT_NAME))) ? "BDX Sight - Echo" :
																		activitySight;

		return activitySight;
	}

	@Override
	protected int getActivityNumber()
	{
		return Global.SIGHT_ACTIVITY;
	}

	private void displayEliteConnectionRequired()
	{
		AlertDialog builder = buildAlertDialog("In order to view Targets or Ranges, " +
																	"you must have connected to your " +
																	Global.BDX_RANGEFINDER_NAME +
																	" within the last 60 days.", false);
		showDialog(builder);
	}

	/**
	 * Reads the GPS position and starts a JSONWeatherTask, which sets the temperature later. A
	 * latitude or longitude of exactly 0 counts as no fix. Toasts appear only for manual triggers,
	 * and only manual triggers let the task queue a send.
	 */
	public void get_temperature(final boolean isManualTrigger)
	{
		GPSTracker gps = new GPSTracker(SightActivity.this);

		// Check if GPS enabled.
		if (gps.canGetLocation())
		{
			try
			{
				double latitude = gps.getLatitude();
				double longitude = gps.getLongitude();

				if (isManualTrigger)
				{
					Utilities.showExternalToast(this,
																	"Updating reticle based upon current atmospheric conditions..");
				}

				// GPS is stopped once the fix is read, before the network request starts.
				gps.stopUsingGPS();

				// Locale.US keeps a dot as the decimal separator in coordinates formatted to three
				// decimals.
				String s = String.format(Locale.US, "lat=%3.3f&lon=%3.3f&appid=<WEATHER_APP_ID>",
																latitude,
																longitude);

				if (latitude != 0 && longitude != 0)
				{
					JSONWeatherTask task = new JSONWeatherTask();
					task.isManualTrigger = isManualTrigger;
					task.execute(s);
				}
				else
				{
					if (isManualTrigger)
					{
						Utilities.showExternalToast(this,
																		"ERROR: Could not obtain temperature...  Please check your Internet connection.");
					}
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, ex);
			}
		}
		else
		{
			if (isManualTrigger)
			{
				Utilities.showExternalToast(this,
																"ERROR: Could not obtain coordinates of your location... " +
																								"Please check to ensure your GPS or Internet " +
																								"are enabled.");
			}
		}
	}

	/**
	 * Takes the altitude in metres from the GPS fix, stores it in DeviceData.alt as feet and
	 * updates the field at once, e.g. 1000 m becomes about 3281 ft. It sends nothing itself.
	 */
	public void get_altitude(final boolean isManualTrigger)
	{
		GPSTracker gps = new GPSTracker(SightActivity.this);

		if (gps.canGetLocation())
		{
			try
			{
				if (isManualTrigger)
				{
					Utilities.showExternalToast(this, "Obtaining altitude from your device...");
				}

				// Get altitude in meters and lat/long.
				double meters = gps.getAltitude();
				double feet = Convert.meters2feet(meters);

				Log.d("GPS", "Lat : " + gps.getLatitude());
				Log.d("GPS", "Long: " + gps.getLongitude());
				Log.d("GPS", "Alt : " + gps.getAltitude());

				DeviceData.alt = feet;

				if (Preferences.application_alt_units == 2)
				{
					et_alt.setText(String.format("%.0f", Convert.feet2meters(DeviceData.alt)));
				}
				else
				{
					et_alt.setText(String.format("%.0f", DeviceData.alt));
				}

				// Stop listener.
				gps.stopUsingGPS();
			}
			catch (Exception ex)
			{
				if (isManualTrigger)
				{
					Utilities.showExternalToast(this,
																	"ERROR: Could not obtain altitude from you device. " +
																									"Please check to ensure your GPS or Internet " +
																									"are enabled.");
				}

				Log.e(TAG, ex);
			}
		}
		else
		{
			if (isManualTrigger)
			{
				Utilities.showExternalToast(this,
																"ERROR: Could not obtain altitude from you device. " +
																								"Please check to ensure your GPS or Internet " +
																								"are enabled.");
			}
		}
	}

	/**
	 * Posts the firmware prompt to the UI thread unless one is already showing. Update maps
	 * DeviceData.sight_type to an UPDATE_SIGHTMAG extra for DfuActivity; an unlisted type shows an
	 * error and restores ActivityNumber. A listed type writes a command to the sight, clears the
	 * upgrade flags, then 750 ms later drops the link, stops scanning and launches the DFU screen.
	 */
	public void choose_upgrade_fw()
	{
		Utilities.UIHandler.post(() ->
		{
			// IF FW Update is already in progress - don't do it again!
			if (this.fw_update_dialog != null && this.fw_update_dialog.isShowing())
			{
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("An update is available for your device.\n\n" +
											"For best results, it is recommend that you first " +
											"put your phone into airplane mode, enable Bluetooth and " +
											"WiFi, then restart this application before upgrading.\n\n" +
											"Do you want to upgrade?\n");
			builder.setTitle("New Firmware Available");
			// ActivityNumber becomes DFU first, which also stops the scan timer and
			// parseBleScanResults from acting for this screen.
			builder.setPositiveButton("Update", (dialog, id) ->
			{
				Log.clearCaptureLog();

				// Set the Activity state to DFU.
				Global.ActivityNumber = Global.DFU_ACTIVITY;

				this.fw_update_dialog.dismiss();
				this.fw_update_dialog.cancel();

				// Prepare the DFU activity.
				Intent intent = new Intent(this, DfuActivity.class);
				intent.putExtra("UPDATE_TYPE", "UPDATE_TYPE_S3");
				intent.putExtra("UPDATE_BLE", true);
				intent.putExtra("UPDATE_MCU", false);

				if (DeviceData.sight_type == 8)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_8X");
				}
				else if (DeviceData.sight_type == 10)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_10X");
				}
				else if (DeviceData.sight_type == 14)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_14X");
				}
				else if (DeviceData.sight_type == 20)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_20X");
				}
				else if (DeviceData.sight_type == 12)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_S6_12X");
				}
				else if (DeviceData.sight_type == 18)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_S6_18X");
				}
				else if (DeviceData.sight_type == 30)
				{
					intent.putExtra("UPDATE_SIGHTMAG", "EXTRAS_UPDATE_SIGHTMAG_S6_30X");
				}
				else
				{
					Utilities.showExternalToast(this,
																	"Error: Incorrect sight found.  " +
																					"Please restart the app and try again.");
					Global.ActivityNumber = Global.SIGHT_ACTIVITY;
					return;
				}

				// The command is written while the link is still up, before the delayed
				// disconnect.
				Global.mBluetoothLeService.writeExtended(":RU,1,86\r");
				DeviceData.mcu_upgrade_needed = false;
				DeviceData.ble_upgrade_needed = false;
				Global.connected_device_type = 2;

				// Delay before disconnecting and launching the update.
				Handler fwHandler = new Handler();
				fwHandler.postDelayed(() ->
				{
					Global.mBluetoothLeService.disconnect();
					scanHandler.removeCallbacks(scanCallback);
					scanLeDevice(false);

					emptyResultLauncher.launch(intent);
				}, 750);
			});

			builder.setNegativeButton("Cancel", (dialog, id) -> Utilities.showExternalToast(this, "Firmware upgrade cancelled."));

			if (!isFinishing())
			{
				fw_update_dialog = builder.create();
				this.fw_update_dialog.show();
			}
		});
	}

	/**
	 * Same flow as choose_upgrade_fw but for the Echo DFU screen; only sight type 99 is accepted,
	 * and no command is written before the 750 ms delayed disconnect and launch.
	 */
	public void chooseUpgradeWifi()
	{
		Utilities.UIHandler.post(() ->
		{
			// IF FW Update is already in progress - don't do it again!
			if (this.wifiUpdateDialog != null && this.wifiUpdateDialog.isShowing())
			{
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("An update is available for your device.\n\n" +
											"For best results, it is recommend that you first " +
											"put your phone into airplane mode, enable Bluetooth and " +
											"WiFi, then restart this application before upgrading.\n\n" +
											"Do you want to upgrade?\n");
			builder.setTitle("New Firmware Available");
			builder.setPositiveButton("Update", (dialog, id) ->
			{
				Log.clearCaptureLog();
				this.wifiUpdateDialog.dismiss();
				this.wifiUpdateDialog.cancel();

				// Prepare the Echo DFU activity.
				Intent intent = new Intent(this, EchoDfuActivity.class);

				if (DeviceData.sight_type != 99)
				{
					Utilities.showExternalToast(this,
																	"Error: Incorrect sight found.  " +
																					"Please restart the app and try again.");
					return;
				}

				DeviceData.wifi_upgrade_needed = false;
				Global.connected_device_type = 2;

				// Delay before disconnecting and launching the update.
				Handler wifiHandler = new Handler();
				wifiHandler.postDelayed(() ->
				{
					Global.mBluetoothLeService.disconnect();
					scanHandler.removeCallbacks(scanCallback);
					scanLeDevice(false);

					emptyResultLauncher.launch(intent);
				}, 750);
			});

			builder.setNegativeButton("Cancel", (dialog, id) -> Utilities.showExternalToast(this, "Firmware upgrade cancelled."));

			if (!isFinishing())
			{
				wifiUpdateDialog = builder.create();
				wifiUpdateDialog.show();
			}
		});
	}

	/**
	 * First dialog of the calibration chain; Proceed continues with cal_step_0. Each step posts
	 * its dialog to the UI thread and passes data on through the static m_ fields.
	 */
	public void cal_instructions()
	{
		Utilities.UIHandler.post(() ->
		{
			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Calibrate Ballistic Reticle");
			builder.setMessage(	"Prior to performing a ballistic calibration, you must perform " +
											"the following steps first.\n\n" +
											"Step 1) Obtain the line-of-sight range and inclination " +
											"angle to a target at the maximum distance you plan to " +
											"shoot.\n\n" +
											"Step 2) Set the last active marker of your ballistic " +
											"reticle to this target range and ensure that hold is active. " +
											" You will use this hold to shoot at the target.\n");
			builder.setPositiveButton("Proceed", (dialog, id) -> cal_step_0());
			builder.setNegativeButton("Go Back", (dialog, id) -> dialog.cancel());
			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Uses the range of the last enabled hold: with holds 3 and 6 enabled at 200 and 400 yd,
	 * m_range is 400. Guns need at least 300 and other profiles 40, or the chain stops with a
	 * toast. The confirmation shows metres when range units are 2.
	 */
	public void cal_step_0()
	{
		Utilities.UIHandler.post(() ->
		{
			m_range = 0;

			if (Global.curProfile.isGun())
			{
				for (int i = 0; i < 8; i++)
				{
					if (Preferences.sightHoldStatus[i] == 1)
					{
						// Later enabled holds overwrite earlier ones; with none enabled, m_range
						// stays 0 and fails the minimum check.
						m_range = (int) Math.round(Preferences.gunSightHoldRanges[i]);
					}
				}
			}
			else
			{
				for (int i = 0; i < 8; i++)
				{
					if (Preferences.sightHoldStatus[i] == 1)
					{
						m_range = (int) Math.round(Preferences.crossbowSightHoldRanges[i]);
					}
				}
			}

			if (Global.curProfile.isGun())
			{
				if (m_range < 300)
				{
					Utilities.showExternalToast(this,
																	"The minimum target range for muzzle velocity " +
																									"calibration is 300 yards/meters.");
					return;
				}
			}
			else
			{
				if (m_range < 40)
				{
					Utilities.showExternalToast(this,
																	"The minimum target range for muzzle velocity " +
																									"calibration is 40 yards/meters.");
					return;
				}
			}

			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Confirm Range");

			String s = "";
			if (Preferences.application_range_units == 2)
			{
				// The cast truncates, e.g. 300 yd shows as 274 m.
				int meters = (int) Convert.yards2meters(m_range);
				s = String.format("Confirm that the target range is %d meters.\n", meters);
			}
			else
			{
				s = String.format("Confirm that the target range is %d yards.\n", m_range);
			}

			builder.setMessage(s);

			builder.setPositiveButton("Confirm", (dialog, id) ->
			{
				m_cal_mv = 0;
				m_cal_miss_distance = 0;
				m_cal_miss_measurement = 0;
				m_cal_shot_high_or_low = 0;

				cal_step_1();
			});

			builder.setNegativeButton("Cancel", (dialog, id) ->
			{
				m_cal_mv = 0;
				m_cal_miss_distance = 0;
				m_cal_miss_measurement = 0;
				m_cal_shot_high_or_low = 0;
				dialog.cancel();
			});

			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Asks for the inclination angle; the field accepts whole numbers only. The absolute value is
	 * kept, so -15 becomes 15; over 90 or unparseable input ends the chain with a toast, and a
	 * valid angle moves on to cal_step_2.
	 */
	public void cal_step_1()
	{
		Utilities.UIHandler.post(() ->
		{
			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Inclination Angle");

			String s = "Using the angle obtained from your rangefinder or angle" +
										"/cosine indicator on your rifle, enter the angle of inclination.";

			builder.setMessage(s);

			// Set up the input box.
			final EditText edit_tempValue = new EditText(SightActivity.this);
			edit_tempValue.setSingleLine();
			edit_tempValue.setInputType(InputType.TYPE_CLASS_NUMBER);

			LinearLayout mll = new LinearLayout(SightActivity.this);
			mll.setOrientation(LinearLayout.VERTICAL);
			mll.setGravity(Gravity.CENTER_HORIZONTAL);

			mll.setPadding(80, 0, 80, 0);
			mll.addView(edit_tempValue);
			builder.setView(mll);

			builder.setPositiveButton("Accept", (dialog, id) ->
			{
				try
				{
					m_inclination = Double.parseDouble(edit_tempValue.getText().toString());
					m_inclination = Math.abs(m_inclination);
					if (m_inclination > 90)
					{
						Utilities.showExternalToast(this,
																		"Incorrect angle entered.  " +
																						"Please try again.");

						// Hide the keyboard
						edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(
										Activity.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);
					}
					else
					{
						cal_step_2();

						// Hide the keyboard
						edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(
										Activity.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);
					}

					refreshDisplayExternal();
					dialog.dismiss();
					dialog.cancel();
				}
				catch (Exception ex)
				{
					Utilities.showExternalToast(this,
																	"Incorrect angle entered.  " +
																					"Please try again.");

					// Hide the keyboard
					edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(
									Activity.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

					refreshDisplayExternal();
					dialog.dismiss();
					dialog.cancel();
				}
			});

			builder.setNegativeButton("Cancel", (dialog, id) ->
			{
				// Hide the keyboard
				edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
								Activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

				refreshDisplayExternal();
				dialog.dismiss();
				dialog.cancel();
			});

			AlertDialog alert = builder.create();
			alert.show();

			Utilities.showKeyboard(SightActivity.this);
		});
	}

	/**
	 * Low records SHOT_LOW and High SHOT_HIGH before cal_step_3; Cancel, meant for an on-target
	 * shot, ends the chain.
	 */
	public void cal_step_2()
	{
		Utilities.UIHandler.post(() ->
		{
			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Shot Placement");

			String s = "Was your shot high or low?\n\n" +
										"If your shot was on target, press cancel to exit calibration.\n";

			builder.setMessage(s);
			builder.setNeutralButton("Cancel", (dialog, id) -> dialog.cancel());
			builder.setPositiveButton("Low", (dialog, id) ->
			{
				m_cal_shot_high_or_low = SHOT_LOW;
				cal_step_3();
			});

			builder.setNegativeButton("High", (dialog, id) ->
			{
				m_cal_shot_high_or_low = SHOT_HIGH;
				cal_step_3();
			});

			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Maps the list position to a CAL_ unit code and opens cal_step_4; the fifth item ends the
	 * chain.
	 */
	public void cal_step_3()
	{
		Utilities.UIHandler.post(() ->
		{
			AlertDialog.Builder builder1 = new AlertDialog.Builder(SightActivity.this);
			final CharSequence[] items = {"MILS", "MOA", "Inches", "Centimeters", "Cancel"};

			builder1.setTitle("Choose Miss Distance Units")
							.setItems(items, (dialog, which) ->
							{
								if (which == 0)
								{
									m_cal_miss_measurement = CAL_MILS;
									cal_step_4();
								}
								else if (which == 1)
								{
									m_cal_miss_measurement = CAL_MOAS;
									cal_step_4();
								}
								else if (which == 2)
								{
									m_cal_miss_measurement = CAL_INCHES;
									cal_step_4();
								}
								else if (which == 3)
								{
									m_cal_miss_measurement = CAL_CM;
									cal_step_4();
								}
								else
								{
									m_cal_miss_distance = 0;
								}

								dialog.dismiss();
								dialog.cancel();
							});

			AlertDialog alertPropertyType = builder1.create();
			alertPropertyType.show();
		});
	}

	/**
	 * Reads a miss distance strictly between 0 and 50 in the chosen unit, converts it to MOA,
	 * signs it and solves for a trued velocity. A result outside 50 to 5000 ends the chain with a
	 * toast; otherwise cal_step_5 shows it.
	 */
	public void cal_step_4()
	{
		Utilities.UIHandler.post(() ->
		{
			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Miss Distance");

			String s;
			String uom;
			if (m_cal_miss_measurement == CAL_MILS)
			{
				uom = "MILS";
			}
			else if (m_cal_miss_measurement == CAL_MOAS)
			{
				uom = "MOA";
			}
			else if (m_cal_miss_measurement == CAL_INCHES)
			{
				uom = "inches";
			}
			else
			{
				uom = "centimeters";
			}

			if (SightActivity.m_cal_shot_high_or_low == SHOT_HIGH)
			{
				s = String.format("How high was your shot relative to your point of aim?\n\n(Enter " +
												"number of %s)\n", uom);
			}
			else
			{
				s = String.format("How low was your shot relative to your point of aim?\n\n(Enter number" +
												" of %s)\n", uom);
			}

			builder.setMessage(s);

			// Set up the input box.
			final EditText edit_tempValue = new EditText(SightActivity.this);
			edit_tempValue.setSingleLine();
			edit_tempValue.setInputType(InputType.TYPE_CLASS_NUMBER |
											InputType.TYPE_NUMBER_FLAG_DECIMAL);

			LinearLayout mll = new LinearLayout(SightActivity.this);
			mll.setOrientation(LinearLayout.VERTICAL);
			mll.setGravity(Gravity.CENTER_HORIZONTAL);

			mll.setPadding(80, 0, 80, 0);
			mll.addView(edit_tempValue);
			builder.setView(mll);
			builder.setPositiveButton("Confirm", (dialog, id) ->
			{
				try
				{
					double d = Double.parseDouble(edit_tempValue.getText().toString());

					m_cal_miss_distance = d;

					if (!(m_cal_miss_distance < 50 &&
													m_cal_miss_distance > 0))
					{
						Utilities.showExternalToast(this,
																		"Incorrect data entered.  " +
																						"Please restart the calibration process, " +
																						"ensuring valid data is entered.");

						// Hide the keyboard
						edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(
										Activity.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

						dialog.dismiss();
						dialog.cancel();
					}
					else
					{
						// Convert everything to moas.
						Log.d("Calibration", "Value entered: " + d);

						// Hide the keyboard
						edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(
										Activity.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

						dialog.dismiss();
						dialog.cancel();

						if (m_cal_miss_measurement == CAL_MILS)
						{
							m_cal_miss_distance = Convert.mils2moas(m_cal_miss_distance);
							Log.d("Calibration", "MILS -> MOA: " + m_cal_miss_distance);
						}
						else if (m_cal_miss_measurement == CAL_INCHES)
						{
							// 1 MOA = 1.047 in @ 100 yards...
							double inches_per_moa = m_range * 1.047 / 100.0;

							// Example: at m_range 300, one MOA is 3.141 in, so a 6 in miss is
							// about 1.91 MOA.
							m_cal_miss_distance = m_cal_miss_distance / inches_per_moa;

							Log.d("Calibration", "Inches -> MOA: " + m_cal_miss_distance);
						}
						else if (m_cal_miss_measurement == CAL_CM)
						{
							// 1 MOA = 1.047 in @ 100 yards...
							// 1 INCH = 2.54 cm
							double inches = Convert.cm2in(m_cal_miss_distance);

							double inches_per_moa = m_range * 1.047 / 100.0;

							// Centimetres go through inches first: 10 cm is about 3.94 in, about
							// 1.25 MOA at 300 yd.
							m_cal_miss_distance = inches / inches_per_moa;

							Log.d("Calibration", "Centimeters -> MOA: " + m_cal_miss_distance);
						}

						if (SightActivity.m_cal_shot_high_or_low == SHOT_HIGH)
						{
							// A high shot becomes negative and shrinks the elevation used below; a
							// low shot enlarges it. With a 10 MOA solution, 2 MOA low gives 12 and
							// 2 MOA high gives 8.
							m_cal_miss_distance = -m_cal_miss_distance;
						}

						// Recomputes the solution at the calibration range with the standard
						// solver before truing.
						Ballistics.calculate_ballistics(m_range);
						Log.d("Calibration", "Elevation: (moa) " +
																				Ballistics.core.elevation +
																				"Elevation: (mils) " +
																				Convert.moas2mils(
																								Ballistics.core.elevation));

						Global.sleep(2);
						Log.d("Calibration", "Miss Distance after conversion: (moa)" +
																				m_cal_miss_distance);

						double elevation = Ballistics.core.elevation;
						// Velocity is trued for m_range against |elevation| plus the signed miss
						// distance.
						SightActivity.m_cal_mv = Ballistics.core.abm_get_trued_mv(m_range,
																														Math.abs(
																																		elevation) +
																																		m_cal_miss_distance);
						Log.d("Calibration", "Calibrated MV: " + SightActivity.m_cal_mv);
						Log.d("Calibration", "Elevation (base): " + elevation);
						Log.d("Calibration", "Elevation (plus): " +
																				(elevation + m_cal_miss_distance));
						Log.d("Calibration", "Computed MV: " + m_cal_mv);

						if (m_cal_mv > 5000 || m_cal_mv < 50)
						{
							Utilities.showExternalToast(this,
																			"Incorrect data entered.  " +
																							"Please restart the calibration " +
																							"process, ensuring valid data is entered.");
						}
						else
						{
							cal_step_5();
						}
					}
				}
				catch (Exception ex)
				{
					Utilities.showExternalToast(this,
																	"Incorrect data entered.  " +
																					"Please restart the calibration process, " +
																					"ensuring valid data is entered.");

					// Hide the keyboard
					edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
					InputMethodManager inputManager = (InputMethodManager) getSystemService(
									Activity.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

					dialog.dismiss();
					dialog.cancel();
				}
			});
			builder.setNegativeButton("Cancel", (dialog, id) ->
			{
				// Hide the keyboard
				edit_tempValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(
								Activity.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(edit_tempValue.getWindowToken(), 0);

				dialog.dismiss();
				dialog.cancel();
			});
			AlertDialog alert = builder.create();
			alert.show();

			Utilities.showKeyboard(SightActivity.this);
		});
	}

	/**
	 * Shows the trued velocity in fps, or in m/s when mv units are not 1 (2800 fps shows as 853
	 * m/s). Yes stores it in the current profile, saves the profile and settings, and sets
	 * isSendSettings so the worker sends settings again; No leaves the profile unchanged.
	 */
	public void cal_step_5()
	{
		Utilities.UIHandler.post(() ->
		{
			// Prepare the alert builder object.
			AlertDialog.Builder builder = new AlertDialog.Builder(SightActivity.this);

			builder.setTitle("Calibrated Muzzle Velocity");

			String msg = "";
			if (Preferences.application_mv_units == 1)
			{
				msg = String.format("Your computed muzzle velocity is %.0f fps.  If you accept " +
												"this value, your velocity will be automatically updated" +
												".\n\nAccept?\n", m_cal_mv);
			}
			else
			{
				msg = String.format("Your computed muzzle velocity is %.0f m/s.  If you accept " +
												"this value, your velocity will be automatically updated" +
												".\n\nAccept?\n", Convert.feet2meters(m_cal_mv));
			}

			builder.setMessage(msg);
			builder.setPositiveButton("Yes", (dialog, id) ->
			{
				Global.curProfile.mv = m_cal_mv;
				dialog.cancel();

				refreshDisplayExternal();

				// Enable sync of settings...
				Utilities.showExternalToastLong(this,
																"Your ballistic has been calibrated and your " +
																								"sight will be updated.  You may verify your " +
																								"reticle by using the last hold marker to " +
																								"shoot at the target you used for this " +
																								"calibration.");
				Profiles.saveProfile(Global.curProfile, true);
				Preferences.saveSettings();
				this.isSendSettings = true;
			});

			builder.setNegativeButton("No", (dialog, id) -> dialog.cancel());
			AlertDialog alert = builder.create();
			alert.show();
		});
	}

	/**
	 * Shows the connecting spinner 50 ms later, through a Handler on the calling thread, only
	 * while this screen is current and not finishing. A dialog already showing is shown again
	 * rather than reconfigured. Back pressed while it shows closes the activity.
	 */
	public void show_connecting_dialog()
	{
		if (Global.ActivityNumber != Global.SIGHT_ACTIVITY)
		{
			return;
		}

		if (mDialog == null)
		{
			return;
		}

		// Dialog is visible...
		if (mDialog.isShowing())
		{
			if (!isFinishing())
			{
				new Handler().postDelayed(() ->
				{
					mDialog.show();
					mDialog.invalidateOptionsMenu();
				}, 50);
			}

			return;
		}

		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setMessage("Waiting for a connection to " +
										Global.BDX_SIGHT_NAME +
										".\n\nPlease ensure that the sight is powered ON.");

		mDialog.setIndeterminate(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnKeyListener((DialogInterface arg0, int keyCode, KeyEvent event) ->
		{
			// Canceled key events are skipped, and Back is consumed whether or not the dialog is
			// showing.
			if (keyCode == KeyEvent.KEYCODE_BACK &&
													!event.isCanceled())
			{
				if (mDialog.isShowing())
				{
					// Close this activity
					finish();
				}

				return true;
			}

			return false;
		});

		if (!isFinishing())
		{
			new Handler().postDelayed(() ->
			{
				mDialog.show();
				mDialog.invalidateOptionsMenu();
			}, 50);
		}
	}

	/**
	 * Starts or stops the scan that uses mNordicScanCallback. A start while scanning is skipped if
	 * that scan has delivered results; a scan with none yet is restarted. Scans run in low-latency
	 * mode with 1000 ms batched reports and one empty filter, which matches every device, so
	 * parseBleScanResults does the name and address filtering.
	 */
	public void scanLeDevice(boolean enable)
	{
		// Finish this activity if the Bluetooth service is gone.
		if (Global.mBluetoothLeService == null)
		{
			finish();
		}

		if (enable)
		{
			if (mScanning && scanCount > 0)
			{
				return;
			}
			else if (mScanning && scanCount == 0)
			{
				BluetoothLeScannerCompat.getScanner().stopScan(mNordicScanCallback);
			}

			Log.i(TAG, "Scan for BLE started!");

			try
			{
				final BluetoothLeScannerCompat mLEScanner = BluetoothLeScannerCompat.getScanner();

				final ScanSettings settings = new ScanSettings.Builder()
								.setLegacy(false)
								.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
								.setReportDelay(1000)
								.setUseHardwareBatchingIfSupported(false)
								.build();

				List<ScanFilter> filters = new ArrayList<>();
				filters.add(new ScanFilter.Builder().build());

				mLEScanner.startScan(filters, settings, mNordicScanCallback);
			}
			catch (NullPointerException ex)
			{
				Log.e(TAG, ex);
			}

			SightActivity.mScanning = true;
			// Resetting the count lets the next start request tell whether this scan has produced
			// results.
			scanCount = 0;
		}
		else
		{
			try
			{
				if (mScanning)
				{
					Log.i(TAG, "Scan for BLE Stopped!");
				}

				if (mNordicScanCallback != null)
				{
					BluetoothLeScannerCompat.getScanner().stopScan(mNordicScanCallback);
				}
			}
			catch (NullPointerException ex)
			{
				Log.e(TAG, ex);
			}

			SightActivity.mScanning = false;
		}
	}

	/**
	 * Checks whether a scan result is the stored sight and, if so, starts a connect. Returns true
	 * only when a connect was started, which ends the batch loop. Every result, named or not,
	 * counts towards scanCount.
	 */
	private boolean parseBleScanResults(ScanResult result)
	{
		BluetoothDevice device = result.getDevice();
		String deviceName = result.getDevice().getName();
		this.scanCount++;

		if (deviceName == null)
		{
			return false;
		}

		String deviceHardwareAddress = result.getDevice().getAddress();

		// The scan record supplies the service UUIDs and advertise flags.
		if (result.getScanRecord() == null)
		{
			return false;
		}

		List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
		int primPhy = result.getScanRecord().getAdvertiseFlags();

		if (Global.ActivityNumber != Global.SIGHT_ACTIVITY)
		{
			return false;
		}

		// Only proceed is the app is not in background, the device is not already connected, device is not
		// connecting, and the advertised name has BDX in it or names an Echo sight.
		if (Global.app_went_to_background ||
										Global.btConnected || isConnecting() ||
										(!deviceName.contains("BDX") &&
										!Global.isEcho3Sights(deviceName) &&
										!Global.isEchoCVorSV(deviceName)) ||
										Global.btConnected ||
										isConnecting)
		{
			return false;
		}

		Log.d(TAG, String.format("Scanned Device Found: (%s)-(%s)", deviceName, deviceHardwareAddress));

		// Advertise flag 0x04 without service UUIDs: not connectable.
		if ((primPhy & 0x00000004) == 0x00000004 &&
										uuids == null)
		{
			if (deviceHardwareAddress.equals(Global.sightAddress))
			{
				Log.i(TAG, "BLE Scan: Found Sight but not connectable!");
			}

			return false;
		}

		// Do not proceed if the activity is no longer valid...
		if (Global.ActivityNumber != Global.SIGHT_ACTIVITY)
		{
			return false;
		}

		// Only the exact stored address connects; a matching name at another address is logged and
		// ignored.
		if (deviceHardwareAddress.equals(Global.sightAddress) &&
										!Global.btConnected &&
										!isPaused &&
										!Global.device_connecting &&
										!isConnecting)
		{
			// Marks the link as a sight connection before connecting; refreshDisplay, onResume and
			// the status update check this value.
			Global.connected_device_type = 2;

			Log.w(TAG, String.format("BLE Scan: Connecting to device (%s) | (%s)",
											deviceHardwareAddress,
											deviceName));

			isConnecting = true;
			Global.mBluetoothLeService.connect(this, device);
			// The connect gets 5 s before connectTimeoutCallback clears the connecting flags.
			connectTimer.postDelayed(connectTimeoutCallback, 5000);

			return true;
		}

		return false;
	}

	/**
	 * Connecting state of the service, separate from this screen's isConnecting field.
	 */
	boolean isConnecting()
	{
		return Global.mBluetoothLeService.isConnecting;
	}

	/**
	 * Queues a send for the worker and lets polling resume after it.
	 */
	private void setSendSettings()
	{
		isSendSettings = true;
		isWaitReceive = false;
	}

	private int toggleSightHoldStatus(int status)
	{
		return status == 1 ? 0 : 1;
	}

	// Fetches the current weather and updates the temperature.
	public class JSONWeatherTask extends AsyncTask<String, Void, Weather>
	{
		/**
		 * Set by get_temperature; only manual lookups queue a settings send.
		 */
		boolean isManualTrigger = false;

		@Override
		protected Weather doInBackground(String... params)
		{
			// Falls back to a default Weather when no data arrives or parsing throws.
			Weather weather = new Weather();

			String data = (new WeatherHttpClient()).getWeatherData(params[0]);

			if (data != null)
			{
				try
				{
					weather = JSONWeatherParser.getWeather(data);
				}
				catch (JSONException ex)
				{
					Log.e(TAG, ex);
				}
			}
			else
			{
				Utilities.showExternalToast(SightActivity.this,
																"ERROR: Could not contact weather " +
																								"server... Try again later...");
			}

			return weather;
		}

		@Override
		protected void onPostExecute(Weather weather)
		{
			super.onPostExecute(weather);

			if (weather != null)
			{
				// Convert from K to F.
				double d = (((weather.temperature.getTemp() - 273.15) * 1.8) + 32.0);

				if (d < -40 || d > 150)
				{
					return;
				}

				DeviceData.temp = d;
				if (isManualTrigger)
				{
					setSendSettings();
				}

				try
				{
					// Convert.
					if (Preferences.application_temp_units == 2)
					{
						et_temp.setText(String.format("%.0f", Convert.fahr2celsius(DeviceData.temp)));
					}
					else
					{
						et_temp.setText(String.format("%.0f", DeviceData.temp));
					}
				}
				catch (NullPointerException ex)
				{
					Log.e(TAG, ex);
				}
			}

			// Update subtensions based upon GPS.
			refreshDisplayExternal();
		}
	}

	@Override
	protected int getActivityContentView()
	{
		// Layout and root view that BdxActivity inflates and uses for this screen.
		return R.layout.activity_sight;
	}

	@Override
	protected int getActivityRootLayout()
	{
		return R.id.sightView;
	}
}
