package com.telmerel.bdx.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.telmerel.bdx.BLE.Library.BleManagerCustom;
import com.telmerel.bdx.BLE.Library.BleManagerCustomCallbacks;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.Profiles.GunProfile;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import no.nordicsemi.android.ble.callback.FailCallback;

/**
 * The app's device link: one GATT UART connection to a rangefinder or sight through
 * BleManagerCustom. Commands go out as ":CMD,args,CS\r" (CS = XOR of the text ^ 0xA6, %02X);
 * received lines go to DeviceData.parseRxData and rx_string_raw_comm_queue, and the link state is
 * sent within the app as com.telmerel.bdx.ACTION_* broadcasts.
 * Commands whose text the repo does not hold are derived from the parser of their answer in
 * DeviceData and RxCommands (and common/bluetooth/BluetoothLeService); each is marked "derived".
 */
public class BluetoothLeService extends Service implements BleManagerCustomCallbacks
{
    private static final String TAG = "BluetoothLeService";
    private static final String ACTION = "com.telmerel.bdx.";
    public static final String EXTRA_DATA = ACTION + "EXTRA_DATA";
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int MAX_WAITS = 250;

    /** Every received byte since the comm queue last cleared it (BluetoothCommQueue matches acks in it). */
    public static volatile String rx_string_raw_comm_queue = "";

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner bluetoothLeScanner;
    public volatile boolean isConnecting = false;

    private Context context;
    private BleManagerCustom bleManager;
    /** BleManager has its GATT handler only from its first connect on. */
    private boolean everConnected = false;
    private final StringBuilder rxLine = new StringBuilder();

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initialize(this);
    }

    /**
     * Takes the adapter and scanner (again, e.g. after Bluetooth was switched on) and makes the
     * GATT manager once.
     */
    public boolean initialize(Context ctx)
    {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
        if (mBluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bleManager == null)
            bleManager = new BleManagerCustom(context);
        return true;
    }

    public boolean connect(Context ctx, String address)
    {
        if (mBluetoothAdapter == null && !initialize(ctx)) return false;
        return address != null && connect(ctx, mBluetoothAdapter.getRemoteDevice(address));
    }

    public boolean connect(Context ctx, BluetoothDevice device)
    {
        if ((bleManager == null && !initialize(ctx)) || device == null) return false;
        if (isLinkUp()) bleManager.disconnect().enqueue();
        isConnecting = true;
        Global.device_connecting = true;
        synchronized (rxLine) { rxLine.setLength(0); }
        bleManager.setGattCallbacks(this);
        bleManager.connect(device).useAutoConnect(false).timeout(CONNECT_TIMEOUT)
                .fail((d, status) -> {
                    connectionDown();
                    broadcast(status == FailCallback.REASON_TIMEOUT ? "ACTION_GATT_CONNECT_TIMEOUT" : "ACTION_GATT_DISCONNECTED");
                })
                .enqueue();
        everConnected = true;
        Log.i(TAG, "Connecting to " + device.getAddress());
        return true;
    }

    public void disconnect()
    {
        isConnecting = false;
        Global.device_connecting = false;
        if (bleManager != null && everConnected) bleManager.disconnect().enqueue();
    }

    /** Ends the link for good; the next connect makes a new GATT manager. */
    public void close()
    {
        connectionDown();
        if (bleManager != null)
        {
            bleManager.clearBLEQueue();
            bleManager.close();
            bleManager = null;
            everConnected = false;
        }
    }

    private boolean isLinkUp()
    {
        return bleManager != null && everConnected && bleManager.isConnected();
    }

    private void connectionDown()
    {
        isConnecting = false;
        Global.device_connecting = false;
        Global.btConnected = false;
    }

    private void broadcast(String action)
    {
        broadcast(action, null);
    }

    /** Sent to this app only: the receivers are registered not exported. */
    private void broadcast(String action, String data)
    {
        if (context == null) return;
        Intent intent = new Intent(ACTION + action).setPackage(context.getPackageName());
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        context.sendBroadcast(intent);
    }

    // ---- BleManagerCustomCallbacks ----------------------------------------------------------

    @Override public void onDeviceConnecting(BluetoothDevice device) { isConnecting = true; Global.device_connecting = true; }
    @Override public void onDeviceConnected(BluetoothDevice device) { broadcast("ACTION_GATT_CONNECTED"); }
    @Override public void onDeviceDisconnecting(BluetoothDevice device) { }
    @Override public void onLinkLossOccurred(BluetoothDevice device) { onDeviceDisconnected(device); }
    @Override public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) { broadcast("ACTION_GATT_SERVICES_DISCOVERED"); }
    @Override public void onBondingRequired(BluetoothDevice device) { }
    @Override public void onBonded(BluetoothDevice device) { }
    @Override public void onBondingFailed(BluetoothDevice device) { }
    @Override public void onError(BluetoothDevice device, String message, int errorCode) { Log.e(TAG, message + " (" + errorCode + ")"); }
    @Override public void onDeviceNotSupported(BluetoothDevice device) { Log.e(TAG, "Device has no UART service"); }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device)
    {
        connectionDown();
        broadcast("ACTION_GATT_DISCONNECTED");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device)
    {
        isConnecting = false;
        Global.device_connecting = false;
        Global.btConnected = true;
        broadcast("ACTION_GATT_READY");
    }

    /**
     * Chunks are joined into lines ended by CR or LF; each line (without its end) is parsed.
     */
    @Override
    public void onDataReceived(String data)
    {
        String raw = rx_string_raw_comm_queue + data;
        rx_string_raw_comm_queue = raw.length() > 4096 ? raw.substring(raw.length() - 4096) : raw;
        broadcast("ACTION_DATA_AVAILABLE", data);
        for (char c : data.toCharArray())
        {
            String line = null;
            synchronized (rxLine)
            {
                if (c != '\r' && c != '\n') rxLine.append(c);
                else if (rxLine.length() > 0) { line = rxLine.toString(); rxLine.setLength(0); }
            }
            if (line != null) handleLine(line);
        }
    }

    private void handleLine(String line)
    {
        DeviceData.lastReceivedString = line;
        try
        {
            DeviceData.parseRxData(line);
        }
        catch (Exception e)
        {
            Log.e(TAG, e);
        }
        if (line.startsWith(":AB") || line.startsWith(":MR") || line.startsWith(":AR"))
            broadcast("ACTION_BALLISTICS_DUMP");
    }

    @Override
    public void onDataSent(String data) { broadcast("ACTION_DATA_SENT", data); }

    // ---- writing --------------------------------------------------------------------------------

    public boolean writeExtended(String data)
    {
        BleManagerCustom manager = bleManager;
        if (!isLinkUp()) return false;
        manager.writeExtended(data);
        return true;
    }

    public void writeBleCharacteristic(byte[] data)
    {
        BleManagerCustom manager = bleManager;
        if (manager != null) manager.send(data);
    }

    public void serial_send_msg(byte[] data)
    {
        if (Global.isBLEDebugMode) Log.d(TAG, "Tx: " + new String(data, StandardCharsets.ISO_8859_1));
        writeBleCharacteristic(data);
    }

    public void clearQueue()
    {
        BleManagerCustom manager = bleManager;
        if (manager != null) manager.clearBLEQueue();
    }

    /**
     * Up to 2.5 s for the next answer. Replies are handled on the main thread, so a wait there
     * could never end: on that thread it returns at once.
     */
    public void wait_for_ack()
    {
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        for (int i = 0; i < MAX_WAITS && !DeviceData.ack_received && Global.btConnected; i++)
            Global.sleep(10);
    }

    private void send(String command)
    {
        DeviceData.ack_received = false;
        serial_send_msg(AppendCheckSum(command).getBytes(StandardCharsets.ISO_8859_1));
        wait_for_ack();
    }

    public static String AppendCheckSum(String message)
    {
        message = message.trim();
        int chkSum = 0;
        for (int i = 0; i < message.length(); i++)
            chkSum ^= message.charAt(i);
        return String.format("%s,%02X\r", message, chkSum ^ 0xA6); // 0xA6 masks the checksum
    }

    public static String create_unlock_code(String deviceName)
    {
        byte[] b = deviceName.getBytes();
        int unlock = 0;
        for (int i = 0; i < deviceName.length(); i++)
            unlock += (b[i] + unlock + (unlock % 7) * 9 + 11) * 19;
        int doubled = unlock * 2;
        return String.valueOf(doubled < 0 ? unlock * -2 : doubled);
    }

    // ---- commands -------------------------------------------------------------------------------

    public void send_unlock_code(String deviceName) { send(":DU," + create_unlock_code(deviceName)); }
    public void send_unlock_code_kilo() { send_unlock_code(Global.BDX_RANGEFINDER_NAME); }
    public void send_unlock_code_sight() { send_unlock_code(Global.BDX_SIGHT_NAME); }

    /** Answered by :RB, :VR, :DS and :DP. */
    public void send_rangefinder_data_dump()
    {
        send_unlock_code_kilo();
        request_bt_version();
        send(":DD");
    }

    /**
     * Unlocks the named device, reads its versions (the pairing screens check them) and has it
     * show a new PIN, kept in Global.pin_code for the user to type back.
     */
    public void send_rangefinder_pin_code(String deviceName)
    {
        Global.pin_code = new SecureRandom().nextInt(89) + 10;
        int tries = 0;
        do
        {
            send_unlock_code(deviceName);
            request_bt_version();
            send(":DD");
            send(String.format(Locale.US, ":PN,%d", Global.pin_code));
        }
        while (!DeviceData.ack_received && tries++ < 5 && Global.btConnected);
    }

    /** Derived: request of the :RB answer (BLE firmware version, sight type). */
    public void request_bt_version() { send(":RB"); }

    /** Derived from the :DS layout the device reports. */
    public void send_rangefinder_settings()
    {
        send(String.format(Locale.US, ":BS,%d,%d,%d,%d,%d,%d,0,0,0,%d,%d,%d,%d,%d,%d,%d,%d",
                DeviceData.rangefinder_mode, DeviceData.rangefinder_target_mode, DeviceData.rangefinder_brightness,
                DeviceData.rangefinder_reticle_mode, DeviceData.rangefinder_range_units, Preferences.application_wind_speed_units,
                Preferences.application_temp_units, Preferences.application_alt_units,
                Global.curProfile != null ? Global.curProfile.scope_units : Preferences.getScopeUnits(),
                DeviceData.rangefinder_sleep_time, DeviceData.rangefinder_reticle_grid, DeviceData.rangefinder_milling_grid,
                DeviceData.rangefinder_signal_meter, DeviceData.rangefinder_arrow_speed));
    }

    /** Derived from the :PWR answer. */
    public void send_rangefinder_power_mode(int mode) { send(":PWR," + mode); }

    /** Asks the device to range; the range comes back as :MR. */
    public void send_manual_range() { send(":MR"); }

    /**
     * The current profile and conditions, as common's :BP: the profile fields of :AP followed by
     * temperature, pressure, humidity, wind speed and direction, azimuth and latitude (derived).
     */
    public void send_profile_data()
    {
        GunProfile p = Global.curProfile;
        if (p == null) return;
        send(":BP" + p.buildProfileCommand().substring(3) + String.format(Locale.US, ",%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f",
                DeviceData.temp, DeviceData.pressure, DeviceData.humidity, DeviceData.ws, DeviceData.wd, DeviceData.azimuth, DeviceData.latitude));
        if (p.isCustomDrag())
        {
            send(p.buildCustomCurveDragCommand());
            send(p.buildCustomCurveMachCommand());
        }
    }

    /** Derived: request of the :AB solution (sent when one came in damaged). */
    public void send_ballistics_dump() { send(":AB"); }

    /** Derived from the :AB layout: a zero hold for the range the device reported with :AR. */
    public void send_abe_zero_solution()
    {
        send(String.format(Locale.US, ":AB,0,0.00,0.00,0,%.0f,0.00,0,0.00,0,0,%.2f", DeviceData.range, DeviceData.incl));
    }

    public void send_license_key() { send(":SK," + DeviceData.abKey); }

    // Bonding of a sight to the rangefinder, derived from the :RPG1 answer.
    public void send_bonding_command() { send(":RPS1," + Global.BDX_SIGHT_NAME); }
    public void send_clear_bonding_command() { send(":RPC1"); }
    public void send_request_for_bonded_device() { send_request_for_bonded_device(false); }

    /**
     * Returns once the device named its bonded sight in DeviceData.bonded_device (or the wait ran
     * out); with save the name also becomes the saved bond of the rangefinder.
     */
    public void send_request_for_bonded_device(boolean save)
    {
        send(":RPG1");
        if (save)
        {
            Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = DeviceData.bonded_device;
            Global.savePreference("BDX_RANGEFINDER_BONDED_SIGHT_NAME", DeviceData.bonded_device);
        }
    }

    /** Unlocks the sight and returns once its :GB answer set Global.cur_sight_brightness. */
    public void send_request_for_brightness(String sightName)
    {
        send_unlock_code(sightName);
        send(":GB");
    }

    // Reticle alignment, derived from the :RA answer (G get, S set, C clear as :TO and :WM use).
    public void send_put_in_reticle_alignment_mode() { send(":RA,M,1"); }
    public void send_end_reticle_alignment_mode() { send(":RA,M,0"); }
    public void send_get_reticle_alignment() { send(":RA,G"); }
    public void send_adjust_reticle_alignment(int hor, int ver) { send(String.format(Locale.US, ":RA,S,%d,%d", hor, ver)); }
    public void send_clear_reticle_alignment() { send(":RA,C"); }

    /** Answered by :SE (and :RB with the full dump). */
    public void send_sight_data_dump(boolean full)
    {
        if (full)
        {
            send_unlock_code_sight();
            request_bt_version();
        }
        send(":DD");
    }

    /** Derived from the :SE layout. */
    public void send_sight_settings()
    {
        send(String.format(Locale.US, ":SE,%d,%d,%d,%d,%d,%d,%d,%d,%d", DeviceData.sight_levelplex_sensitivity,
                DeviceData.sight_motac_setting, DeviceData.sight_hard_timeout, DeviceData.sight_bdc_mode, DeviceData.sight_wind_holds,
                DeviceData.sight_threshold_setting, DeviceData.sight_energy_threshold, DeviceData.sight_velocity_threshold,
                DeviceData.sight_battery_saver_mode));
    }

    /** Derived: the eight holds of Global.calculatedSubtensions (1000 = off), :E3SH for Echo sights. */
    public void send_sight_subtensions(boolean echo)
    {
        StringBuilder cmd = new StringBuilder(echo ? ":E3SH" : ":SH");
        for (double s : Global.calculatedSubtensions)
            cmd.append(String.format(Locale.US, ",%.2f", s));
        send(cmd.toString());
    }

    /** Derived from the :E3G layout. */
    public void send_sight_echo_settings()
    {
        send(String.format(Locale.US, ":E3S,%d,%d,%d,%d,%d,%d,%d", DeviceData.sight_levelplex_sensitivity,
                DeviceData.sight_motac_setting, DeviceData.sight_bdc_mode, DeviceData.sight_threshold_setting,
                DeviceData.sight_energy_threshold, DeviceData.sight_velocity_threshold, DeviceData.echo3_palette));
    }

    /** Answered by :E3G. */
    public void send_echo_sight_data_dump(boolean full)
    {
        if (full) send_unlock_code_sight();
        send(":E3G");
    }

    /** Answered by :EINFOG (Echo6 firmware). */
    public void send_echo_get_info() { send(":EINFOG"); }

    // Echo6 profile, derived from the Echo6ProfileMessage layout.
    public void send_echo_sight_get_profile() { send(":E6PG"); }

    public void send_echo_sight_set_profile()
    {
        GunProfile p = Global.curProfile;
        if (p == null) return;
        send(String.format(Locale.US, ":E6PS,%.0f,%.3f,%.0f,%.3f,%.0f,%.2f,%.2f,%d,%.3f,%s,%d,%d,%d,%d", p.mv, p.bd, p.bw, p.bc,
                p.zr, DeviceData.ws, DeviceData.wd, p.proType, p.shi, p.pro, p.echo_zero_x, p.echo_zero_y, p.echo_shape, p.echo_color));
    }

    // Echo3 Wi-Fi control over BLE, derived from the :WFICMD ack and :WFIUPD result.
    public void send_wifi_dfu_command() { send(":WFICMD,UPDATE"); }
    public void send_wifi_heartbeat() { send(":WFICMD,HB"); }
    public void wifi_dir_send() { send(":WFICMD,DIR"); }
    public void wifi_download_file(String path) { send(":WFICMD,GET," + path); }
    public void wifi_preview_file(String path) { send(":WFICMD,PREVIEW," + path); }
    public void wifi_delete_file(String path) { send(":WFICMD,DEL," + path); }
    public void wifi_abort() { send(":WFICMD,ABORT"); }
    public void wifi_start_stream(int frameSpeed) { send(":WFICMD,STREAM," + frameSpeed); }
    public void wifi_stop_stream() { send(":WFICMD,STOP"); }
}
