/*
 * Walks the device setup screens end to end with StandInDevice sight, rangefinder and wind meter
 * devices, acting as Android would. The test keeps its own stack of ActivityControllers: it opens
 * each activity that an app screen starts, drops finishing ones and resumes the one beneath. run
 * interleaves short real sleeps, so worker threads progress, with 50 ms steps of the main looper.
 * until repeats run until a condition holds or 300 rounds pass. Through these helpers the tests
 * tap views, pick devices from scan slots, answer titled dialogs and type PINs. They then check
 * Global, the preferences, what the devices recorded and what MainActivity shows.
 */
package com.telmerel.bdx.DeviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.MainActivity;
import com.telmerel.bdx.PairingActivity;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/** The device setup wizard with stand-in devices, each run from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupWizardTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Open screens, newest at the head. top() reads the head, while open and run push and pop it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void freshApp()
    {
        // Names, addresses, brightness and connection state are statics shared across tests.
        // Clearing them starts each test as on a fresh install, and lets wrongPinIsRefused assert
        // that nothing was saved.
        Global.BDX_SIGHT_NAME = Global.BDX_RANGEFINDER_NAME = Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME = null;
        Global.sightAddress = Global.rangefinderAddress = null;
        Global.cur_sight_brightness = Global.new_sight_brightness = Global.BAD_PIN;
        Global.btConnected = false;
        Preferences.isSkipDeviceSetup = Preferences.OFF;
    }

    /** The stand-ins are on before the app binds its BLE service, as on a phone. */
    private void bindService()
    {
        // Registering this service's binder makes the app's bindService calls for
        // BluetoothLeService connect to the same instance Global points to.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Global.mBluetoothLeService = service;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
    }

    @Test
    public void wizardSavesSightRangefinderAndBondAndMainShowsThem()
    {
        StandInDevice sight = new StandInDevice("S3BDX-0013", "00:11:22:33:13:02").start();
        StandInDevice rangefinder = new StandInDevice("K3KBDX-0013", "00:11:22:33:13:01").start();
        bindService();
        open(new Intent(app, MainActivity.class));

        tap(R.id.tv_device_setup);
        // The combo is tapped only once it has a click listener.
        until(() -> top().findViewById(R.id.ll_device_combo).hasOnClickListeners());
        tap(R.id.ll_device_combo);
        tapScanned(sight.name);
        AlertDialog brightness = dialog("Brightness Setting");
        sight.brightness = Global.new_sight_brightness; // the user turns the sight's brightness
        brightness.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> top() instanceof DeviceSetupRangefinderActivity);
        tapScanned(rangefinder.name);
        enterPin(() -> rangefinder.pin);
        until(() -> top() instanceof DeviceSetupBondActivity);
        until(() -> top().findViewById(R.id.ll_next_button).hasOnClickListeners());
        tap(R.id.ll_next_button);
        until(() -> top() instanceof MainActivity);

        // The bond is checked on the device's side, in the saved preferences and on MainActivity's
        // labels.
        assertEquals(sight.name, rangefinder.bondedSight);
        assertEquals(sight.name, Global.prefs.getString("BDX_RANGEFINDER_BONDED_SIGHT_NAME", null));
        assertEquals(rangefinder.name, text(R.id.tv_rangefinder_name));
        assertEquals(sight.name, text(R.id.tv_sight_name));
    }

    @Test
    public void pairingWhenSetupIsSkippedSavesBothAndTheirBond()
    {
        StandInDevice sight = new StandInDevice("S3BDX-0016", "00:11:22:33:16:02").start();
        StandInDevice rangefinder = new StandInDevice("K3KBDX-0016", "00:11:22:33:16:01").start();
        bindService();
        open(new Intent(app, MainActivity.class));
        tap(R.id.tv_device_setup);
        tap(R.id.tv_skip_setup);
        until(() -> top() instanceof PairingActivity);

        tapListed(rangefinder.name, R.id.tv_r_1, R.id.tv_r_2, R.id.tv_r_3, R.id.tv_r_4, R.id.tv_r_5);
        enterPin(() -> rangefinder.pin);
        until(() -> rangefinder.name.equals(Global.BDX_RANGEFINDER_NAME));
        tapListed(sight.name, R.id.tv_s_1, R.id.tv_s_2, R.id.tv_s_3, R.id.tv_s_4, R.id.tv_s_5);
        AlertDialog brightness = dialog("Brightness Setting");
        sight.brightness = Global.new_sight_brightness;
        brightness.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog("Bond Sight to Rangefinder").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> sight.name.equals(Global.BDX_RANGEFINDER_BONDED_SIGHT_NAME));
        // Backing out makes the pairing screen finish; run then pops it and resumes MainActivity.
        top().onBackPressed();
        until(() -> top() instanceof MainActivity);

        assertEquals(sight.name, rangefinder.bondedSight);
        assertEquals(rangefinder.name, Global.prefs.getString("BDX_RANGEFINDER_NAME", null));
        assertEquals(sight.name, Global.prefs.getString("BDX_SIGHT_NAME", null));
        assertEquals(rangefinder.name, text(R.id.tv_rangefinder_name));
        assertEquals(sight.name, text(R.id.tv_sight_name));
    }

    @Test
    public void wrongPinIsRefused()
    {
        StandInDevice rangefinder = new StandInDevice("K3KBDX-0014", "00:11:22:33:14:01").start();
        bindService();
        open(new Intent(app, DeviceSetupRangefinderActivity.class).putExtra("Type", "Pair Rangefinder"));

        tapScanned(rangefinder.name);
        // A PIN that differs from the device's: one less, except that 10 becomes 11.
        enterPin(() -> rangefinder.pin == 10 ? 11 : rangefinder.pin - 1);
        // A refusal opens no new screen to wait for, so time runs for a fixed half second before
        // the toast is checked.
        run(500);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Incorrect pin code"));
        assertNull(Global.BDX_RANGEFINDER_NAME);
        assertNull(Global.prefs.getString("BDX_RANGEFINDER_NAME", null));
    }

    @Test
    public void windMeterNameReachesTheRangefinder()
    {
        StandInDevice rangefinder = new StandInDevice("K8KBDX-0015", "00:11:22:33:15:01").start();
        new StandInDevice("WFAN-0015", "00:11:22:33:15:03").start();
        // The rangefinder is named in Global without pairing; the wind meter screen must then send
        // the meter's name to it.
        Global.BDX_RANGEFINDER_NAME = rangefinder.name;
        bindService();
        open(new Intent(app, DeviceSetupWindMeterActivity.class));

        tapScanned("WFAN-0015");
        until(() -> "WFAN-0015".equals(text(R.id.tv_connected_device)));

        // The rangefinder must receive a ":WM,S," line carrying the meter's name, and must record
        // that name.
        assertTrue(rangefinder.received.stream().anyMatch(line -> line.startsWith(":WM,S,WFAN-0015,")));
        assertEquals("WFAN-0015", rangefinder.windMeter);
    }

    // ---- the user's hands -------------------------------------------------------------------

    private void tap(int id)
    {
        top().findViewById(id).performClick();
        // Each tap runs 100 ms, so the click's effects, including any screen it starts, are
        // processed.
        run(100);
    }

    /** Waits for the device in the screen's scan list and taps it. */
    private void tapScanned(String name)
    {
        tapListed(name, R.id.tv_device_scan_1, R.id.tv_device_scan_2, R.id.tv_device_scan_3, R.id.tv_device_scan_4, R.id.tv_device_scan_5);
    }

    private void tapListed(String name, int... slots)
    {
        View[] found = {null};
        // Polls the slots until one shows the name. If several match, the last wins, and it is
        // clicked only after the wait ends.
        until(() -> {
            for (int slot : slots)
                if (name.equals(text(slot))) found[0] = top().findViewById(slot);
            return found[0] != null;
        });
        found[0].performClick();
    }

    /** Types the PIN read off the device (once it shows one). */
    private void enterPin(IntSupplier pin)
    {
        AlertDialog entry = dialog("Pin Code Entry");
        // getAsInt is called only once the entry dialog is up, so the device has had time to set
        // its PIN.
        editText(entry.getWindow().getDecorView()).setText(String.valueOf(pin.getAsInt()));
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String text(int id)
    {
        TextView view = top().findViewById(id);
        return view.getText().toString();
    }

    private AlertDialog dialog(String title)
    {
        AlertDialog[] found = {null};
        until(() -> {
            // All shown dialogs are searched, not only the latest, since several may be up. A
            // match must still be showing and carry exactly this title.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first search for the first EditText in the view tree; it returns null if there is
     * none.
     */
    private static EditText editText(View view)
    {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    // ---- the system: runs the app and opens and closes the screens as Android would -----------

    private Activity top()
    {
        return screens.peek().get();
    }

    /** The old screen pauses, the new one comes up, then the old one stops (and goes if finishing). */
    private void open(Intent intent)
    {
        ActivityController<? extends Activity> old = screens.peek();
        if (old != null) old.pause();
        try
        {
            // The class is loaded from the intent's component name, so only explicit intents can
            // be opened. setup creates, starts and resumes the screen.
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
        if (old == null) return;
        old.stop();
        // A finishing screen is removed from the stack so that top() never returns it.
        if (old.get().isFinishing())
        {
            screens.remove(old);
            old.destroy();
        }
    }

    /** Ends the screens, so their scans, timers and threads end with the test. */
    @After
    public void close()
    {
        // Only the top screen is still resumed, so only it needs pausing and stopping before all
        // screens are destroyed.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        screens.forEach(ActivityController::destroy);
    }

    /** Runs for the time given: the worker threads in real time, the main looper alongside. */
    private void run(long millis)
    {
        // Each 50 ms of looper time costs 25 ms of real sleep; e.g. run(500) takes ten steps and
        // about 250 ms of real time.
        for (long t = 0; t < millis; t += 50)
        {
            try
            {
                Thread.sleep(25);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // After each step, a newly started explicit activity is opened. Otherwise, a finishing
            // top screen is torn down and the one below is restarted and resumed. At most one
            // started activity is handled per step.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) open(next);
            else if (top().isFinishing())
            {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
        }
    }

    private void until(BooleanSupplier condition)
    {
        // 300 rounds of run(100) allow up to 30 s of looper time, about 15 s of real sleep, before
        // the test fails naming the top screen.
        for (int i = 0; i < 300; i++)
        {
            if (condition.getAsBoolean()) return;
            run(100);
        }
        fail("timed out on " + top().getClass().getSimpleName());
    }
}
