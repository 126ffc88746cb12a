package com.telmerel.bdx;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.telmerel.bdx.ApplicationSettings.ApplicationSettingsActivity;
import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.DeviceSetup.DeviceSetupActivity;
import com.telmerel.bdx.Echo.EchoWifiData;
import com.telmerel.bdx.Profiles.Profiles;
import com.telmerel.bdx.Sight.SightActivity;

/**
 * Home screen, opened by the splash screen and by the setup screens (with the wizard's "Type"
 * extra, or CLEAR_TOP|SINGLE_TOP to come back to this one). It loads the settings, restores the
 * saved devices and the active gun profile into Global, binds the BLE service once for the whole
 * app, and opens the rangefinder, sight, device setup and settings screens.
 */
public class MainActivity extends BdxActivity
{
    private static final String TAG = "MainActivity";

    private TextView tv_rangefinder_name;
    private TextView tv_sight_name;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Preferences.loadSettings();
        Global.BDX_RANGEFINDER_NAME = savedDevice(Preferences.KEY_BDX_RANGEFINDER_NAME);
        Global.rangefinderAddress = savedDevice(Preferences.KEY_BDX_RANGEFINDER_ADDRESS);
        Global.BDX_SIGHT_NAME = savedDevice(Preferences.KEY_BDX_SIGHT_NAME);
        Global.sightAddress = savedDevice(Preferences.KEY_BDX_SIGHT_ADDRESS);
        Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = savedDevice(Preferences.KEY_BDX_RANGEFINDER_BONDED_SIGHT_NAME);
        // The device screens read the active profile before they load it themselves.
        Global.curProfile = Profiles.loadActiveProfile();

        // Bound on the application context, so the link outlives this screen.
        if (Global.mEchoWifiData == null)
        {
            Global.mEchoWifiData = new EchoWifiData(getApplicationContext());
            bindBluetoothLeService(getApplicationContext());
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT}, Global.INITIAL_PERMISSIONS_REQUEST);
        }

        tv_rangefinder_name = findViewById(R.id.tv_rangefinder_name);
        tv_sight_name = findViewById(R.id.tv_sight_name);

        findViewById(R.id.ll_rangefinder).setOnClickListener(v -> open(RangefinderActivity.class));
        findViewById(R.id.ll_sight).setOnClickListener(v -> open(SightActivity.class));
        findViewById(R.id.tv_device_setup).setOnClickListener(v ->
                open(Preferences.isSkipDeviceSetup() ? PairingActivity.class : DeviceSetupActivity.class));
        findViewById(R.id.tv_application_settings).setOnClickListener(v -> open(ApplicationSettingsActivity.class));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.d(TAG, "Back from " + intent.getStringExtra("Type"));
    }

    private static void bindBluetoothLeService(Context app)
    {
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                Global.mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The setup and settings screens store a cleared device as the text "null".
     */
    private static String savedDevice(String key)
    {
        String value = Global.prefs.getString(key, null);
        return Global.NULL_BODED_DEVICE.equals(value) ? null : value;
    }

    private void open(Class<?> activity)
    {
        emptyResultLauncher.launch(new Intent(this, activity));
    }

    @Override
    protected void refreshDisplay()
    {
        tv_rangefinder_name.setText(Global.BDX_RANGEFINDER_NAME != null ? Global.BDX_RANGEFINDER_NAME : Global.EMPTY_BODED_DEVICE);
        tv_sight_name.setText(Global.BDX_SIGHT_NAME != null ? Global.BDX_SIGHT_NAME : Global.EMPTY_BODED_DEVICE);
    }

    @Override
    protected int getActivityContentView()
    {
        return R.layout.activity_main;
    }

    @Override
    protected int getActivityRootLayout()
    {
        return R.id.mainView;
    }

    @Override
    protected int getActivityNumber()
    {
        return Global.HOME_ACTIVITY;
    }

    @Override
    protected String getActivityTitle()
    {
        return "Home";
    }
}
