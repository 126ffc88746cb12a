package com.telmerel.bdx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.BLE.BluetoothLeService;
import com.telmerel.bdx.Boilerplate.SplashScreenActivity;
import com.telmerel.bdx.Echo.Echo3SightStandIn;
import com.telmerel.bdx.Echo.Echo6SightStandIn;
import com.telmerel.bdx.Echo.EchoStreamTest;
import com.telmerel.bdx.Profiles.CloudProfilesStandIn;
import com.telmerel.bdx.Service.MailerStandIn;
import com.telmerel.bdx.standin.StandInDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (scripts/start.sh): starts the app from its launcher activity under
 * Robolectric, on a phone set up before with the devices the options name, and plays the user
 * steps given as arguments, then, after a last "-", from standard input (README.md, "Start the app",
 * lists options and steps). Screens and the services the app starts go through their lifecycles in
 * Android's order, and the app's clock runs at real pace. After the start and after each step it
 * prints the top screen, its texts and its dialog, and writes a screenshot to start/NN.png. Not a
 * *Test: `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, top first. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The services the app started and not yet ended, by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File out = new File(System.getProperty("start.out", "target/start"));
    private String lastToast;
    private long clock = System.nanoTime(); // real time of the last round
    private int startId;
    private StandInDevice rangefinder, sight;
    private String sightWifi; // an Echo sight's network, the phone on it
    private final Map<StandInDevice, Integer> heard = new LinkedHashMap<>(); // lines each device heard, printed
    private final List<String> notes = new ArrayList<>(); // what happened meanwhile, printed with the screen

    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the arguments go by a system property.
        System.setProperty("start.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.steps", "").split("\n")));
        steps.removeIf(String::isEmpty);
        Map<String, String> options = new LinkedHashMap<>(); // --NAME=VALUE before the steps
        while (!steps.isEmpty() && steps.get(0).startsWith("--")) {
            String[] option = steps.remove(0).substring(2).split("=", 2);
            options.put(option[0], option.length > 1 ? option[1] : "");
        }
        options.keySet().stream().filter(o -> !o.matches("(rangefinder|sight|windmeter)(\\..+)?")).findFirst().ifPresent(o -> {
            throw new IllegalArgumentException("unknown option --" + o + " (--rangefinder=NAME, --sight=NAME, --windmeter=NAME, --ROLE.FIELD=VALUE)");
        });
        String sightName = options.getOrDefault("sight", "S3BDX-0001");
        File sightFiles = new File(out, "sight"); // an Echo sight's card
        boolean echo3 = sightName.contains("E3BDX"), echo6 = !echo3 && sightName.toLowerCase().contains("echo"); // as the app tells them
        if (echo3 || echo6) sightFiles(sightFiles);
        try (WeatherStandIn weather = new WeatherStandIn(); MailerStandIn mailer = new MailerStandIn();
             CloudProfilesStandIn cloud = new CloudProfilesStandIn();
             AutoCloseable wifi = echo3 ? new Echo3SightStandIn(sightFiles) : echo6 ? new Echo6SightStandIn(sightFiles) : null) {
            run(options, steps, wifi);
        }
    }

    private void run(Map<String, String> options, List<String> steps, AutoCloseable wifi) throws Exception {
        // A phone with BLE; the stand-in devices are on and, as on a phone set up before, saved.
        rangefinder = device(options, "rangefinder", "K3KBDX-0001", "00:11:22:33:44:01",
                Preferences.KEY_BDX_RANGEFINDER_NAME, Preferences.KEY_BDX_RANGEFINDER_ADDRESS);
        sight = device(options, "sight", "S3BDX-0001", "00:11:22:33:44:02", Preferences.KEY_BDX_SIGHT_NAME, Preferences.KEY_BDX_SIGHT_ADDRESS);
        device(options, "windmeter", "none", "00:11:22:33:44:03", null, null); // on, not saved: the app keeps none
        if (wifi instanceof Echo3SightStandIn) { // the sight hands its Wi-Fi commands to its Wi-Fi side
            Echo3SightStandIn echo3 = (Echo3SightStandIn) wifi;
            sight.wifi = line -> {
                try {
                    echo3.command(line);
                } catch (IOException noSuchFile) {
                    // the sight sends nothing for a file it does not hold
                }
            };
            echo3.ble = sight::send;
        }
        if (wifi != null) StandInDevice.phoneJoinsWifi(sightWifi = sight.name);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(new Intent()));
        app.startActivity(new Intent(app, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(2);
        show(0, "start");
        int number = 0;
        for (String step : steps) {
            if (step.equals("-")) break;
            play(++number, step);
        }
        if (!steps.contains("-")) return;
        // further steps from standard input, one a line, each read after the screen before it is printed; the app runs meanwhile
        BlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(Optional.of(line.trim()));
            } catch (IOException e) {
                System.err.println("standard input: " + e);
            }
            input.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();
        for (Optional<String> line; !(line = next(input)).isEmpty(); ) {
            if (!line.get().isEmpty()) play(++number, line.get());
        }
    }

    private void play(int number, String step) throws Exception {
        step(step);
        settle(2);
        show(number, step);
    }

    /** The next line typed (empty at the end of input), the app running until it comes. */
    private Optional<String> next(BlockingQueue<Optional<String>> input) throws Exception {
        for (Optional<String> line; ; settle(0.1)) {
            if ((line = input.poll()) != null) return line;
        }
    }

    /** The stand-in device in that role (none: no such device), its fields set by --ROLE.FIELD=VALUE, saved as paired. */
    private StandInDevice device(Map<String, String> options, String role, String name, String address, String nameKey, String addressKey)
            throws ReflectiveOperationException {
        name = options.getOrDefault(role, name);
        if (name.equals("none")) return null;
        StandInDevice device = new StandInDevice(name, address);
        if (role.equals("rangefinder")) device.deviceType = name.split("-")[0];
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (!option.getKey().startsWith(role + ".")) continue;
            Field field = StandInDevice.class.getField(option.getKey().substring(role.length() + 1));
            field.set(device, value(option.getValue(), field.getType()));
        }
        if (nameKey != null) Global.prefs.edit().putString(nameKey, name).putString(addressKey, address).apply();
        heard.put(device, 0);
        return device.start();
    }

    private static Object value(String text, Class<?> type) {
        return type == double.class ? Double.parseDouble(text) : type == int.class ? Integer.parseInt(text)
                : type == boolean.class ? Boolean.parseBoolean(text) : text;
    }

    private void step(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Dialog dialog = dialog();
        switch (parts[0]) {
            case "tap": // the touch goes to the view, or to the row or box around it that takes taps
                View view = find(arg);
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                break;
            case "type": // focused as a tap focuses it, then typed
                String[] idText = arg.split("=", 2);
                TextView field = (TextView) find(idText[0]);
                field.requestFocus();
                field.setText(idText[1]);
                break;
            case "done": // the soft keyboard's Done key
                ((TextView) find(arg)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "item": // choose entry N (from 0) of the list dialog on screen
                ((android.app.AlertDialog) dialog).getListView().performItemClick(null, Integer.parseInt(arg), 0);
                break;
            case "back":
                if (dialog != null) dialog.onBackPressed(); else top().onBackPressed();
                break;
            case "wait": // let the app run for that many seconds
                settle(Double.parseDouble(arg));
                break;
            case "gps": // the phone's location fix: LAT,LON[,ALT (m)], location on and permitted
                String[] fix = arg.split(",");
                Location here = new Location(LocationManager.GPS_PROVIDER);
                here.setLatitude(Double.parseDouble(fix[0]));
                here.setLongitude(Double.parseDouble(fix[1]));
                if (fix.length > 2) here.setAltitude(Double.parseDouble(fix[2]));
                here.setTime(System.currentTimeMillis());
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
                location.setLocationEnabled(true);
                location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                location.simulateLocation(here);
                break;
            case "scan": // the picture the code scanner sees
                File image = new File(arg);
                System.setProperty("scanner.image", (image.isAbsolute() ? image : new File(System.getProperty("start.dir", ""), arg)).getAbsolutePath());
                break;
            case "device": // from the rangefinder, sight.EVENT from the sight: push<EVENT>(ARGS), line=TEXT, or FIELD=VALUE set by the user's hand
                StandInDevice device = arg.startsWith("sight.") ? sight : rangefinder;
                String[] event = arg.replaceFirst("^sight\\.", "").split("=", 2);
                if (event[0].equals("line")) { device.send(event[1]); break; }
                String[] v = event.length > 1 ? event[1].split(",") : new String[0];
                Method push = Arrays.stream(StandInDevice.class.getMethods())
                        .filter(m -> m.getName().equalsIgnoreCase("push" + event[0]) && m.getParameterCount() == v.length).findFirst().orElse(null);
                if (push == null) {
                    Field state = Arrays.stream(StandInDevice.class.getFields()).filter(f -> f.getName().equals(event[0]) && event.length == 2).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("unknown device event or field " + arg));
                    state.set(device, value(event[1], state.getType()));
                    break;
                }
                Object[] values = new Object[v.length];
                for (int i = 0; i < v.length; i++) values[i] = value(v[i], push.getParameterTypes()[i]);
                push.invoke(device, values);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step + " (tap:ID, type:ID=TEXT, done:ID, item:N, back, wait:SECONDS, gps:LAT,LON,ALT, scan:FILE, device:EVENT)");
        }
    }

    /** The view of that id name (#N: the Nth of them, from 0) on the dialog, else on the screen; no name: the lone text box. */
    private View find(String idName) {
        String[] nameIndex = idName.split("#", 2);
        int id = app.getResources().getIdentifier(nameIndex[0], "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(nameIndex[0], "id", "android");
        int wanted = id;
        Predicate<View> which = nameIndex[0].isEmpty() ? v -> v instanceof EditText : v -> v.getId() == wanted;
        List<View> views = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), which, views);
        if (views.isEmpty()) collect(top().getWindow().getDecorView(), which, views);
        int n = nameIndex.length > 1 ? Integer.parseInt(nameIndex[1]) : 0;
        if (nameIndex[0].isEmpty() && views.size() != 1) throw new IllegalArgumentException(views.size() + " text boxes on screen, not one");
        if (views.size() <= n) throw new IllegalArgumentException("no view " + idName + " on screen");
        return views.get(n);
    }

    private static void collect(View view, Predicate<View> which, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (which.test(view)) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), which, into);
        }
    }

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has no screen open");
        return stack.peek().get();
    }

    /** The latest dialog showing on the top screen (or on no screen). */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || stack.isEmpty() || owner == top())) return shown.get(i);
        }
        return null;
    }

    /** Runs the app at real pace for that long (and 1 s after the top screen changed), following its screens and services. */
    private void settle(double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            Thread.sleep(20); // the app's worker threads and the stand-ins run meanwhile
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            if (sightWifi != null) StandInDevice.phoneAnswersWifiRequests(sightWifi);
            services();
            ActivityController<? extends Activity> before = stack.peek();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) finished();
            else if (next.getComponent() != null) open(next);
            else notes.add("the app asks the phone: " + describe(next));
            if (stack.peek() != before) end = Math.max(end, System.nanoTime() + 1_000_000_000L);
        }
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT); // a chooser's
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "") + " " + intent.getExtras() + (inner != null ? " -> " + describe(inner) : "");
    }

    /**
     * Opens the screen the intent names: the top one pauses, the new one comes up, then the old one stops (destroyed
     * if it finished). CLEAR_TOP closes the screens above an open one of that class; with SINGLE_TOP it takes the intent.
     */
    private void open(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> old = stack.peek();
        ActivityController<? extends Activity> target = stack.stream().filter(c -> c.get().getClass().getName().equals(name)).findFirst().orElse(null);
        List<ActivityController<? extends Activity>> closed = new ArrayList<>();
        boolean reused = false;
        if (old != null) old.pause();
        if (target != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.peek() != target) closed.add(stack.pop());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                if (target != old) target.restart();
                target.newIntent(intent).resume();
                reused = true;
            } else {
                closed.add(stack.pop());
            }
        } else if (old != null && old.get().isFinishing()) {
            closed.add(stack.pop());
            if (!stack.isEmpty()) result(old);
        }
        if (!reused) {
            try {
                stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
                if (sightWifi != null) StandInDevice.phoneSeesWifi(top(), sightWifi); // its Wi-Fi scans list the sight's network
            } catch (ClassNotFoundException e) {
                notes.add("no screen " + name + " in this build: not opened");
                if (old != null && old == stack.peek()) old.resume();
            }
        }
        if (old != null && old != stack.peek()) old.stop();
        for (ActivityController<? extends Activity> c : closed) c.destroy();
    }

    /** Finished screens are destroyed; for the top one the one below comes back (with the result) before it stops. */
    private void finished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c != stack.peek() && c.get().isFinishing()) stack.remove(c.destroy());
        }
        if (stack.isEmpty() || !top().isFinishing()) return;
        ActivityController<? extends Activity> done = stack.pop().pause();
        if (!stack.isEmpty()) {
            stack.peek().restart();
            result(done);
            stack.peek().resume();
        }
        done.stop().destroy();
    }

    private void result(ActivityController<? extends Activity> done) {
        try {
            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result to hand back
        }
    }

    /** Runs each service the app starts as the system does (one instance, onStartCommand per start) and ends it when stopped. */
    private void services() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists binds among the starts: the BLE service is bound only, as MainActivity binds it.
            if (intent.getComponent() == null || intent.getComponent().getClassName().equals(BluetoothLeService.class.getName())) continue;
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                notes.add("service " + name + " started");
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
    }

    /** An Echo sight's files: two pictures (image/ on an Echo3, picture/ on an Echo6), a video with its preview, a live stream frame. */
    private static void sightFiles(File root) throws IOException {
        String[] paths = {"image/IMG_0001.jpg", "image/IMG_0002.jpg", ".preview/video/VID_0001.jpg", "picture/IMG_0001.jpg", "picture/IMG_0002.jpg"};
        for (int i = 0; i < paths.length; i++) {
            Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            picture.eraseColor(new int[] {Color.RED, Color.BLUE, Color.GREEN}[i % 3]);
            File file = new File(root, paths[i]);
            file.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
        }
        byte[] video = new byte[5000];
        new Random(5).nextBytes(video);
        new File(root, "video").mkdirs();
        Files.write(new File(root, "video/VID_0001.mp4").toPath(), video);
        new File(root, "picture/IMG_0001.jpg").setLastModified(System.currentTimeMillis() - 86_400_000L);
        new File(root, "stream").mkdirs();
        Files.write(new File(root, "stream/frame").toPath(), EchoStreamTest.greenFrame());
    }

    private void show(int number, String step) throws Exception {
        System.out.println("== " + number + ". " + step + " -> " + (stack.isEmpty() ? "(no screen)" : top().getClass().getName()));
        notes.forEach(note -> System.out.println("  (" + note + ")"));
        notes.clear();
        for (Map.Entry<StandInDevice, Integer> device : heard.entrySet()) { // what each device heard since the last step
            List<String> lines = device.getKey().received;
            int size = lines.size();
            Map<String, Integer> times = new LinkedHashMap<>();
            for (String line : lines.subList(device.getValue(), size)) times.merge(line, 1, Integer::sum);
            device.setValue(size);
            StringBuilder text = new StringBuilder();
            times.forEach((line, n) -> text.append(' ').append(line).append(n > 1 ? " (x" + n + ")" : ""));
            if (text.length() > 0) System.out.println("  " + device.getKey().name + " heard:" + text);
        }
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

    private static void texts(View root, String indent) {
        List<View> views = new ArrayList<>();
        collect(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0, views);
        for (View view : views) {
            String id = "";
            try {
                if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (RuntimeException noName) {
                // a view without an id name
            }
            System.out.println(indent + id + ((TextView) view).getText());
        }
    }
}
