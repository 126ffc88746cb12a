/*
 * Drives BluetoothLeService against a StandInDevice, with the service's main-thread work running
 * only as idle() advances the main looper's clock. Before each test, connectToStandInRangefinder
 * resets the shared Global and DeviceData statics the service writes, connects, and requires the
 * link to be up. The tests then check the lines the service sends to the device and their order.
 * They also check what the service stores after parsing replies, including a damaged reply and a
 * blocking request answered while another thread waits.
 */
package com.telmerel.bdx.BLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.standin.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDevice rangefinder;
    private BluetoothLeService service;

    /**
     * Runs the main looper's tasks that fall due within the next millis of its clock, so the
     * service's delayed work and callbacks happen without real waiting.
     */
    private static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void connectToStandInRangefinder()
    {
        // Global and DeviceData are statics shared by all tests, so they are reset here. range is
        // zeroed so the damaged-solution test can tell that nothing was stored.
        Global.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Global.temperatureOverrideSelection = Global.PREFERENCES_TEMPERATURE_OVERRIDE_SELECTION_DEVICE;
        Global.btConnected = false;
        DeviceData.range = 0;
        rangefinder = new StandInDevice("K3KBDX-0001", "00:11:22:33:44:55").start();
        // The rangefinder name is set before connecting; the dump test also derives its expected
        // unlock code from this same name.
        Global.BDX_RANGEFINDER_NAME = rangefinder.name;
        service = new BluetoothLeService();
        service.initialize(app);
        Global.mBluetoothLeService = service;
        service.connect(app, rangefinder.device);
        // Three seconds of looper time let the connection finish; the assertion stops every test
        // early if the link never came up.
        idle(3000);
        assertTrue(Global.btConnected);
    }

    @Test
    public void dataDumpGoesOutFramedAndItsAnswerIsParsed()
    {
        service.send_rangefinder_data_dump();
        idle(1000);

        String unlock = ":DU," + BluetoothLeService.create_unlock_code(rangefinder.name);
        // The three lines must arrive in this order: the unlock line framed by AppendCheckSum,
        // then the two fixed commands. trim drops the trailing \r that AppendCheckSum adds.
        assertEquals(Arrays.asList(BluetoothLeService.AppendCheckSum(unlock).trim(), ":RB,8C", ":DD,9C"), rangefinder.received);
        assertEquals("K3KBDX", DeviceData.device_type);
        assertEquals(1.125, DeviceData.ble_fw_version, 0.001);
        assertEquals(17020, DeviceData.mcu_fw_version);
        assertEquals(10, DeviceData.rangefinder_brightness);
        assertTrue(Global.received_rangefinder_data_dump);
    }

    @Test
    public void pushedSolutionReachesDeviceDataAndTheBroadcast()
    {
        // A one-element array lets the anonymous receiver count broadcasts, since a captured local
        // must be effectively final.
        final int[] dumps = {0};
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) { dumps[0]++; }
        }, new IntentFilter("com.telmerel.bdx.ACTION_BALLISTICS_DUMP"), Context.RECEIVER_NOT_EXPORTED);

        rangefinder.pushSolution(600, 2.5, 0.4, 2100, 1700);
        idle(500);

        assertEquals(600, DeviceData.range, 0);
        assertEquals(2.5, DeviceData.el, 0);
        // Exactly one ballistics-dump broadcast is expected per pushed solution.
        assertEquals(1, dumps[0]);
    }

    @Test
    public void damagedSolutionIsRefusedAndAskedForAgain()
    {
        // The line goes out exactly as written rather than through pushSolution. The service must
        // leave range at the zero set in setup and send ":AB,9F" as its latest line.
        rangefinder.sendRaw(":AB,1,2.50,0.40,0,600,0.0,0,0,1500,1800,0.0,00\r");
        idle(500);

        assertEquals(0, DeviceData.range, 0);
        assertEquals(":AB,9F", rangefinder.received.get(rangefinder.received.size() - 1));
    }

    @Test
    public void checksumIsTheMaskedXorOfTheText()
    {
        // BtServiceCommands sends ":EG,9E\r" as a literal.
        assertEquals(":EG,9E\r", BluetoothLeService.AppendCheckSum(":EG"));
        // Round trip: a line framed by AppendCheckSum, with its \r trimmed, must pass
        // DeviceData.VerifyChecksum.
        assertTrue(DeviceData.VerifyChecksum(BluetoothLeService.AppendCheckSum(":TO,0,59.00").trim()));
    }

    @Test
    public void bondedDeviceRequestReturnsOnceTheDeviceAnswered() throws InterruptedException
    {
        rangefinder.bondedSight = "S3BDX-0042";
        // The request blocks until the device answers, so it runs on its own thread. This thread
        // keeps idling the main looper in 10 ms steps until that thread ends.
        Thread caller = new Thread(() -> service.send_request_for_bonded_device(true));
        caller.start();
        while (caller.isAlive())
        {
            idle(10);
            caller.join(10);
        }
        // The answer must be stored both in Global and in the shared preferences under this key.
        assertEquals("S3BDX-0042", Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME);
        assertEquals("S3BDX-0042", Global.prefs.getString("BDX_RANGEFINDER_BONDED_SIGHT_NAME", null));
    }
}
