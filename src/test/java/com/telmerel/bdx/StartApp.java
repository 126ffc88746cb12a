package com.telmerel.bdx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Boilerplate.SplashScreenActivity;
import com.telmerel.bdx.Profiles.CloudProfilesStandIn;
import com.telmerel.bdx.Service.MailerStandIn;
import com.telmerel.bdx.standin.StandInDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (scripts/start.sh): starts the app from its launcher activity under
 * Robolectric and plays the user steps given as arguments:
 * tap:ID, type:ID=TEXT (ID = a view's id name), item:N (of a list dialog), back, wait:SECONDS, device:EVENT (an event from
 * the stand-in rangefinder: range=M, solution=R,E,W, environment, line=TEXT; sight.EVENT for the
 * sight).
 * After the start and after each step it prints the current activity and the texts on screen,
 * and writes a screenshot to target/start/NN.png. Not a *Test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack: each started screen with the intent that started it. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();
    private String lastToast;
    private StandInDevice rangefinder, sight;

    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the steps go by a system property.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (WeatherStandIn weather = new WeatherStandIn(); MailerStandIn mailer = new MailerStandIn();
             CloudProfilesStandIn cloud = new CloudProfilesStandIn()) {
            run();
        }
    }

    private void run() throws Exception {
        // A phone with BLE; the stand-in devices are on and, as on a phone set up before, saved.
        rangefinder = new StandInDevice("K3KBDX-0001", "00:11:22:33:44:01").start();
        sight = new StandInDevice("S3BDX-0001", "00:11:22:33:44:02").start();
        Global.prefs.edit().putString(Preferences.KEY_BDX_RANGEFINDER_NAME, rangefinder.name)
                .putString(Preferences.KEY_BDX_RANGEFINDER_ADDRESS, rangefinder.device.getAddress())
                .putString(Preferences.KEY_BDX_SIGHT_NAME, sight.name)
                .putString(Preferences.KEY_BDX_SIGHT_ADDRESS, sight.device.getAddress()).apply();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
        MlKitContext.initializeIfNeeded(app); // on a phone ML Kit's own start-up provider does this
        app.startActivity(new Intent(app, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(2);
        show(0, "start");
        String all = System.getProperty("start.steps", "");
        String[] steps = all.isEmpty() ? new String[0] : all.split("\n");
        for (int i = 0; i < steps.length; i++) {
            step(steps[i]);
            settle(2);
            show(i + 1, steps[i]);
        }
    }

    private void step(String step) throws InterruptedException {
        String[] parts = step.split(":", 2);
        Dialog dialog = dialog();
        switch (parts[0]) {
            case "tap":
                find(parts[1]).performClick();
                break;
            case "type":
                String[] idText = parts[1].split("=", 2);
                ((TextView) find(idText[0])).setText(idText[1]);
                break;
            case "item": // choose entry N (from 0) of the list dialog on screen
                ((android.app.AlertDialog) dialog).getListView().performItemClick(null, Integer.parseInt(parts[1]), 0);
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
                break;
            case "wait": // let the app run for that many seconds
                settle(Integer.parseInt(parts[1]));
                break;
            case "device":
                StandInDevice device = parts[1].startsWith("sight.") ? sight : rangefinder;
                String[] event = parts[1].replaceFirst("^sight\\.", "").split("=", 2);
                String[] v = event.length > 1 ? event[1].split(",") : new String[0];
                if (event[0].equals("range")) device.pushRange(Double.parseDouble(v[0]));
                else if (event[0].equals("solution")) device.pushSolution(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
                else if (event[0].equals("environment")) device.pushEnvironment();
                else if (event[0].equals("line")) device.send(event[1]);
                else throw new IllegalArgumentException("unknown device event " + parts[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step + " (tap:ID, type:ID=TEXT, back, wait:SECONDS, device:EVENT)");
        }
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on screen");
        return view;
    }

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has no screen open");
        return stack.peek().get();
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the app for a while and follows the screens started and finished, as the system would. */
    private void settle(int seconds) throws InterruptedException {
        for (int round = 0; round < 10 * seconds; round++) {
            Thread.sleep(50); // background threads post to the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                open(next);
            } else if (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                Intent request = intents.pop();
                done.pause().stop().destroy();
                if (stack.isEmpty()) return;
                try {
                    shadowOf(top()).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started with startActivity: no result to hand back
                }
                stack.peek().restart().resume();
            }
        }
    }

    private void open(Intent intent) throws InterruptedException {
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(c -> c.get().getClass().getName().equals(name))) {
            while (!top().getClass().getName().equals(name)) {
                stack.pop().pause().stop().destroy();
                intents.pop();
            }
            stack.peek().newIntent(intent).restart().resume();
            return;
        }
        if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup().visible());
            intents.push(intent);
        } catch (ClassNotFoundException e) {
            System.out.println("(no screen " + name + " in this build: not opened)");
        }
    }

    private void show(int number, String step) throws Exception {
        System.out.println("== " + number + ". " + step + " -> " + (stack.isEmpty() ? "(no screen)" : top().getClass().getName()));
        if (stack.isEmpty()) return;
        View root = top().getWindow().getDecorView().getRootView();
        texts(root, "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;

        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(new File(out, String.format("%02d.png", number)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (RuntimeException noName) {
                // a view without an id name
            }
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
