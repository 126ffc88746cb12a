package com.telmerel.bdx.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Stand-in for a BLE rangefinder or sight (a device, which this machine has none of), on
 * Robolectric's Bluetooth shadows. It advertises under its name until an app connects, offers the
 * UART service (49535343-FE7D-4AE5-8FA9-9FAFD205E455 with fff1 write, fff2 notify and its 2902
 * descriptor; 0000ABF0 with ABF1/ABF2 for an Echo6 "E6" name), acknowledges each command line
 * ":CMD,args[,CS]\r" and answers the queries (:VR/:DS/:DP dump, :RB version, :RPG1 bond, :GB
 * brightness, :EG environment, :TO, :WM, :RA, :E3G, :EINFOG, :E6PG...) from its own state, which keeps
 * what the app sets (settings, temperature override, reticle alignment steps...). push* sends
 * what the device sends on its own: a range, a solution, an environment reading.
 * Names the app's Global.is* checks accept: "K3KBDX-0001" (rangefinder), "S3BDX-0001" (sight).
 * ":RU,1,86" sends it into update mode: it drops the link and advertises as updateName at an
 * address that differs in its last octet (a Nordic bootloader adds 1; here 0x80 is added, so it
 * meets no neighbouring stand-in), where it is a Nordic Secure DFU bootloader (enterUpdateMode);
 * ":MU,..." goes to its MCU bootloader.
 */
public class StandInDevice
{
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final BluetoothDevice device;
    /** Every command line the app wrote, with its checksum, without the CR. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    // the device's own state
    public String firmware = "17.020", deviceType = "K3KBDX", bleVersion = "1.125";
    public String settings = "3,2,10,2,1,1,0,0,0,1,1,1,1,0,0,0,200";
    public String sightSettings = "0,0,0,1,0,0,0,0,0";
    public String bondedSight = "NOT-SET";
    public String windMeter = "NOT-SET";
    public String sightType = "10";
    public String echo6Firmware = "1.015";
    /** An Echo6's profile, the fields of :E6PS (mv, bd, bw, bc, zr, ws, wd, type, shi, name, zero x and y, shape, colour). */
    public String echo6Profile = "2600,0.308,175,0.243,100,0.00,0.00,0,1.750,PROFILE NAME,0,0,0,0";
    public int brightness = 5, pin = -1;
    public double range = 0, temperature = 59, pressure = 29.92, humidity = 50, windSpeed = 0, windDirection = 0;
    /** The temperature the app set with :TO,S (null after :TO,C: the device's own is used). */
    public Double temperatureOverride;
    /** The reticle alignment offsets, moved by the steps of :RA,S and zeroed by :RA,C. */
    public int alignmentX, alignmentY;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final boolean sight, echo6;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;
    private final StringBuilder line = new StringBuilder();
    private boolean advertising;

    public final StandInBootloader bootloader = new StandInBootloader(this);
    public String updateName;
    public BluetoothDevice updateDevice;
    public boolean updating;
    /** An Echo3's Wi-Fi side, which the sight hands its ":WFICMD,..." lines. */
    public java.util.function.Consumer<String> wifi;

    public StandInDevice(String name, String address)
    {
        this.name = name;
        sight = name.contains("S3BDX") || name.contains("S6BDX") || name.contains("E3BDX") || name.contains("E6BDX");
        echo6 = name.contains("E6");
        if (sight) bleVersion = name.contains("E3BDX") ? "10.19" : "5.32";
        if (name.contains("E3BDX")) { sightType = "ECHO3"; sightSettings = "0,0,1,0,0,0,0"; }   // the :E3G layout
        // the phone it talks to has Bluetooth LE, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        updateName = sight ? "BDX3-UPDATE" : "KILO-UPDATE";
    }

    /** Advertises every 500 ms until an app connects (again after each disconnection). */
    public StandInDevice start()
    {
        advertising = true;
        advertise();
        return this;
    }

    /** The id of the network an Echo sight's Wi-Fi is to the phone. */
    private static final int SIGHT_NETWORK = 7;

    /** The phone on an Echo sight's own Wi-Fi network (named as the sight), as the user joined it. */
    public static void phoneJoinsWifi(String ssid)
    {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(SIGHT_NETWORK), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's Wi-Fi scan, seen through that context, lists the Echo sight's network (named as the sight). */
    public static void phoneSeesWifi(Context context, String ssid)
    {
        shadowOf(context.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412)));
    }

    private static final Set<ConnectivityManager.NetworkCallback> answeredRequests = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The phone answers each request the app made (requestNetwork) for the sight's network, a Wi-Fi specifier
     * naming it, with the network phoneJoinsWifi put the phone on, as a phone does once it has joined it.
     * True if it answered one.
     */
    public static boolean phoneAnswersWifiRequests(String ssid) throws ReflectiveOperationException
    {
        boolean answered = false;
        Field registrations = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks"); // Robolectric keeps the requests there
        registrations.setAccessible(true);
        for (Map.Entry<?, ?> registration : ((Map<?, ?>) registrations.get(null)).entrySet())
        {
            Field field = registration.getValue().getClass().getDeclaredField("request");
            field.setAccessible(true);
            NetworkRequest request = (NetworkRequest) field.get(registration.getValue());
            NetworkSpecifier wanted = request == null ? null : request.getNetworkSpecifier();
            ConnectivityManager.NetworkCallback callback = (ConnectivityManager.NetworkCallback) registration.getKey();
            if (wanted instanceof WifiNetworkSpecifier && ((WifiNetworkSpecifier) wanted).ssidPatternMatcher.match(ssid) && answeredRequests.add(callback))
            {
                callback.onAvailable(ShadowNetwork.newInstance(SIGHT_NETWORK));
                answered = true;
            }
        }
        return answered;
    }

    public void stop()
    {
        advertising = false;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    public boolean isConnected() { return gatt != null; }

    private void advertise()
    {
        if (!advertising) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (gatt == null && scanner != null)
        {
            ScanResult result = new ScanResult(updating ? updateDevice : device,
                    ScanRecord.parseFromBytes(advertisement(updating ? updateName : name)), -50, System.nanoTime());
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        handler.postDelayed(this::advertise, 500);
    }

    /** Flags (LE general discoverable, no BR/EDR), the UART service UUID and the complete name. */
    private byte[] advertisement(String name)
    {
        UUID uuid = serviceUuid();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ad.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ad.array();
    }

    private UUID serviceUuid()
    {
        return UUID.fromString(echo6 ? "0000ABF0-0000-1000-8000-00805f9b34fb" : "49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    }

    /** An app called connectGatt: offer the UART service and come up connected. */
    private void accept(BluetoothGatt newGatt)
    {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(echo6 ? "0000ABF1-0000-1000-8000-00805f9b34fb"
                : "0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(UUID.fromString(echo6 ? "0000ABF2-0000-1000-8000-00805f9b34fb"
                : "0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        gatt = newGatt;
        synchronized (line) { line.setLength(0); }
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Passes the shadow's GATT events on to the app and hears what the app writes. */
    private class Link extends BluetoothGattCallback
    {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state)
        {
            if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) gatt = null;
            app.onConnectionStateChange(g, status, state);
        }
        // A closed GATT reports nothing more, as on a phone.
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { if (!shadowOf(g).isClosed()) app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) { app.onDescriptorRead(g, d, status, v); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) { app.onCharacteristicRead(g, c, v, status); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            byte[] value = c.getValue();
            app.onCharacteristicWrite(g, c, status);
            if (bootloader.write(value)) return;
            for (char ch : new String(value, StandardCharsets.ISO_8859_1).toCharArray())
            {
                String heard = null;
                synchronized (line)
                {
                    if (ch != '\r' && ch != '\n') line.append(ch);
                    else if (line.length() > 0) { heard = line.toString(); line.setLength(0); }
                }
                if (heard != null) hear(heard);
            }
        }
    }

    /** Answers one command line from the device's state. */
    private void hear(String cmd)
    {
        received.add(cmd);
        String[] p = cmd.split(",");
        switch (p[0])
        {
            case ":DD":
                if ("ECHO3".equals(sightType))
                {
                    // an Echo3 keeps the :E3G fields; its :SE has no hard timeout, wind holds or battery saver
                    String[] e = sightSettings.split(",");
                    send(String.join(",", ":SE", e[0], e[1], "0", e[2], "0", e[3], e[4], e[5], "0"));
                }
                else if (sight) send(":SE," + sightSettings);
                else
                {
                    send(":VR," + firmware + ",1,1234," + deviceType);
                    send(":DS," + settings);
                    send(String.format(Locale.US, ":DP,0,0,0,0,0,%.1f,1000,%.1f,%.0f,0,0", temperature, windSpeed, windDirection));
                }
                break;
            // a rangefinder has no sight type: DeviceData reads any field after the second as one
            case ":RB": send(":RB," + bleVersion + (sight ? ",0," + sightType : "")); break;
            case ":PN": pin = Integer.parseInt(p[1]); send(":AK"); break;
            case ":RPG1": send(":RPG1," + bondedSight); break;
            case ":RPS1": bondedSight = p[1]; send(":AK"); break;
            case ":RPC1": bondedSight = "NOT-SET"; send(":AK"); break;
            case ":GB": send(":GB," + brightness); break;
            case ":BS": settings = cmd.substring(4, cmd.lastIndexOf(',')); send(":AK"); break;
            case ":SE": sightSettings = cmd.substring(4, cmd.lastIndexOf(',')); send(":AK"); break;
            case ":MR": send(String.format(Locale.US, ":MR,%.0f", range)); break;
            case ":PWR": send(":PWR," + p[1]); break;
            case ":EG": pushEnvironment(); break;
            case ":TO":
                if (p[1].equals("S")) temperatureOverride = Double.parseDouble(p[2]);
                if (p[1].equals("C")) temperatureOverride = null;
                send(String.format(Locale.US, ":TO,%d,%.2f", temperatureOverride == null ? 0 : 1,
                        temperatureOverride == null ? temperature : temperatureOverride));
                break;
            case ":WM":
                if (p[1].equals("S")) windMeter = p[2];
                send(":WM," + (p[1].equals("G") ? "G," + windMeter + ",0" : "I,0"));
                break;
            case ":RA":
                if (p[1].equals("S")) { alignmentX += Integer.parseInt(p[2]); alignmentY += Integer.parseInt(p[3]); }
                if (p[1].equals("C")) alignmentX = alignmentY = 0;
                send(":RA," + alignmentX + "," + alignmentY);
                break;
            case ":E3G": send(":E3G," + sightSettings); break;
            case ":EINFOG": send(":EINFOG,0," + echo6Firmware); break;
            case ":E6PG": send(":E6PG," + echo6Profile); break;
            case ":E6PS": echo6Profile = cmd.substring(6, cmd.lastIndexOf(',')); send(":AK"); break;
            case ":MU": bootloader.command(p); break;
            case ":E3S": sightSettings = cmd.substring(5, cmd.lastIndexOf(',')); send(":AK"); break;
            case ":WFICMD": send(":AK"); if (wifi != null) wifi.accept(cmd); break;
            case ":RU": send(":AK"); handler.postDelayed(this::enterUpdateMode, 100); break;
            default: send(":AK"); break;
        }
    }

    /**
     * Restarts in its bootloader, as ":RU" asks: drops the link and advertises as updateName at
     * updateDevice, where it is a Nordic Secure DFU bootloader (service FE59, control point
     * 8EC90001 with notifications, packet 8EC90002). It answers select, receipt notification, create,
     * checksum (offset and CRC-32 of what it holds) and execute; a data object shorter than the
     * largest it takes (4096) ends the image, which it keeps in dfuImage before it restarts as the
     * application.
     */
    public void enterUpdateMode()
    {
        String address = device.getAddress();
        updateDevice = adapter.getRemoteDevice(address.substring(0, 15)
                + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 0x80) & 0xFF));
        shadowOf(updateDevice).setName(updateName);
        shadowOf(updateDevice).setGattConnectionInterceptor(this::acceptDfu);
        updating = true;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
    }

    private static final UUID DFU_CONTROL = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    private static final int DFU_MAX_OBJECT = 4096;
    /** The init packet and the image the DFU bootloader executed. */
    public volatile byte[] dfuInit, dfuImage;
    /** Set to make the DFU bootloader refuse the init packet on execute (invalid object, 5), as on a bad signature. */
    public volatile boolean dfuRefuseInit;
    private final ByteArrayOutputStream dfuCommand = new ByteArrayOutputStream(), dfuData = new ByteArrayOutputStream();
    private final List<BluetoothGatt> dfuLinks = new CopyOnWriteArrayList<>();
    private int dfuType, dfuPrn, dfuPackets, dfuObjectStart;

    private void acceptDfu(BluetoothGatt newGatt)
    {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FE59-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        control.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(control);
        shadow.setGattCallback(new DfuLink(shadow.getGattCallback(), control));
        dfuLinks.add(newGatt);
        handler.post(() -> shadow.notifyConnection(updateDevice.getAddress()));
    }

    /** The shadow's events reach the app 50 ms later, as a real stack's do; the writes go to the bootloader. */
    private class DfuLink extends BluetoothGattCallback
    {
        private final BluetoothGattCallback client;
        private final BluetoothGattCharacteristic control;

        DfuLink(BluetoothGattCallback client, BluetoothGattCharacteristic control) { this.client = client; this.control = control; }

        private void later(BluetoothGatt g, Runnable r) { handler.postDelayed(() -> { if (!shadowOf(g).isClosed()) r.run(); }, 50); }

        void reply(BluetoothGatt g, byte[] value) { later(g, () -> { control.setValue(value); client.onCharacteristicChanged(g, control, value); }); }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state)
        {
            if (state == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) dfuLinks.remove(g);
            later(g, () -> client.onConnectionStateChange(g, status, state));
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { later(g, () -> client.onServicesDiscovered(g, status)); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { later(g, () -> client.onDescriptorWrite(g, d, status)); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { later(g, () -> client.onMtuChanged(g, mtu, status)); }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
        {
            byte[] v = c.getValue();
            later(g, () -> client.onCharacteristicWrite(g, c, status));
            if (c == control) reply(g, dfuControl(v));
            else
            {
                (dfuType == 1 ? dfuCommand : dfuData).write(v, 0, v.length);
                if (dfuType == 2 && dfuPrn > 0 && ++dfuPackets % dfuPrn == 0) reply(g, dfuChecksum(0x03, 0));
            }
        }
    }

    /** The response (0x60, op code, status, values) to one control point request. */
    private byte[] dfuControl(byte[] v)
    {
        int op = v[0];
        switch (op)
        {
            case 0x06: dfuType = v[1]; return dfuChecksum(op, DFU_MAX_OBJECT);
            case 0x03: return dfuChecksum(op, 0);
            case 0x02: dfuPrn = (v[1] & 0xFF) | (v[2] & 0xFF) << 8; dfuPackets = 0; break;
            case 0x01:
                dfuType = v[1];
                if (dfuType == 1) dfuCommand.reset();
                else dfuObjectStart = dfuData.size();
                break;
            case 0x04:
                if (dfuType == 1 && dfuRefuseInit) return new byte[]{0x60, 0x04, 0x05};
                if (dfuType == 1) dfuInit = dfuCommand.toByteArray();
                else if (dfuData.size() - dfuObjectStart < DFU_MAX_OBJECT) handler.postDelayed(this::dfuRestart, 200);
                break;
            default: return new byte[]{0x60, (byte) op, 0x02};
        }
        return new byte[]{0x60, (byte) op, 0x01};
    }

    /** Success, then the largest object size when asked (select), the offset and the CRC-32 of what it holds of the object type. */
    private byte[] dfuChecksum(int op, int maxSize)
    {
        ByteArrayOutputStream held = dfuType == 1 ? dfuCommand : dfuData;
        CRC32 crc = new CRC32();
        crc.update(held.toByteArray());
        ByteBuffer r = ByteBuffer.allocate(maxSize > 1 ? 15 : 11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x60).put((byte) op).put((byte) 1);
        if (maxSize > 1) r.putInt(maxSize);
        return r.putInt(held.size()).putInt((int) crc.getValue()).array();
    }

    /** The image is whole: it keeps it and restarts as the application, which drops the links. */
    private void dfuRestart()
    {
        dfuImage = dfuData.toByteArray();
        updating = false;
        for (BluetoothGatt g : dfuLinks) shadowOf(g).notifyDisconnection(updateDevice.getAddress());
    }

    /** A range, as the rangefinder sends when its button is pressed. */
    public void pushRange(double meters)
    {
        range = meters;
        send(String.format(Locale.US, ":MR,%.0f", meters));
    }

    /** A ballistic solution (:AB, 13 parts): elevation and wind holds, remaining velocity and energy for the range. */
    public void pushSolution(double range, double elevation, double windage, double velocity, double energy)
    {
        this.range = range;
        send(String.format(Locale.US, ":AB,1,%.2f,%.2f,0,%.0f,%.1f,0,%.0f,%.0f,%.0f,0.0", elevation, windage, range, windSpeed, windDirection, energy, velocity));
    }

    public void pushEnvironment()
    {
        send(String.format(Locale.US, ":EG,%.1f,%.2f,%.1f,%.1f,%.0f", temperature, pressure, humidity, windSpeed, windDirection));
    }

    /** Sends one line with its checksum (XOR of the text ^ 0xA6) as a notification. */
    public void send(String text)
    {
        int cs = 0;
        for (char c : text.toCharArray()) cs ^= c;
        sendRaw(String.format("%s,%02X\r", text, cs ^ 0xA6));
    }

    /** Sends the text as it stands (e.g. a line with a damaged checksum). */
    public void sendRaw(String frame)
    {
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        handler.post(() -> {
            if (gatt == null) return;
            rx.setValue(bytes);
            app.onCharacteristicChanged(gatt, rx, bytes);
        });
    }
}
