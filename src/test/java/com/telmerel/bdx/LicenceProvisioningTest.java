/*
 * Drives the licensing path end to end. A LicensingServer subclass counts its requests, and the
 * licensing.server system property points the app at it. A StandInDevice rangefinder connected
 * through BluetoothLeService then sends its id and a key that is not its own. The test waits for
 * the app to contact the server, then checks that the key was cleared to "-" and that no line
 * starting with :SK reached the device. idle alternates real sleeps, for the server's and device's
 * own threads, with advancing the main looper.
 */
package com.telmerel.bdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.standin.StandInDevice;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.LicensingServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceProvisioningTest
{
    @Test
    public void unlicensedDeviceAsksTheServerAndARefusalSendsNoKey() throws Exception
    {
        // Atomic because serve runs on the server's request thread while the test thread reads the
        // count.
        AtomicInteger asked = new AtomicInteger();
        LicensingServer server = new LicensingServer()
        {
            @Override
            public Response serve(IHTTPSession session)
            {
                asked.incrementAndGet();
                return super.serve(session);
            }
        };
        server.start();
        // The port is read after start, so the property can only be set once the server is up and
        // before the device connects.
        System.setProperty("licensing.server", "http://127.0.0.1:" + server.getListeningPort());
        try
        {
            // No activity is built in this test, so the shared Global.prefs is set by hand.
            Global.prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            StandInDevice rangefinder = new StandInDevice("K3KBDX-0001", "00:11:22:33:44:20").start();
            Global.BDX_RANGEFINDER_NAME = rangefinder.name;
            Global.mBluetoothLeService = new BluetoothLeService();
            Global.mBluetoothLeService.initialize(RuntimeEnvironment.getApplication());
            Global.mBluetoothLeService.connect(RuntimeEnvironment.getApplication(), rangefinder.device);
            // Gives the connection time to come up before the device starts sending.
            idle(3);
            // the rangefinder reports its id and a key that does not belong to it
            rangefinder.send(":GI,00112233445566778899");
            rangefinder.send(":GK,12345");
            // Polls up to 100 rounds (about 5 s of real sleep) for the first request. The further
            // 20 rounds let the reply be handled, so a late :SK line would be caught.
            for (int i = 0; i < 100 && asked.get() == 0; i++) idle(1);
            idle(20);

            // Exactly one request is expected within the whole wait.
            assertEquals(1, asked.get());
            assertEquals("-", DeviceData.abKey);
            assertTrue(rangefinder.received.stream().noneMatch(line -> line.startsWith(":SK")));
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the server listening for
            // later tests.
            server.stop();
        }
    }

    /**
     * Each round sleeps 50 ms of real time, then runs main-looper tasks due in the next 100 ms of
     * simulated time. idle(20) therefore takes about 1 s of wall time.
     */
    private static void idle(int times) throws InterruptedException
    {
        for (int i = 0; i < times; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
