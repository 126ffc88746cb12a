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
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a BLE rangefinder or sight (a device, which this machine has none of), on
 * Robolectric's Bluetooth shadows. It advertises under its name until an app connects, offers the
 * UART service (49535343-FE7D-4AE5-8FA9-9FAFD205E455 with fff1 write, fff2 notify and its 2902
 * descriptor; 0000ABF0 with ABF1/ABF2 for an Echo6 "E6" name), acknowledges each command line
 * ":CMD,args[,CS]\r" and answers the queries (:VR/:DS/:DP dump, :RB version, :RPG1 bond, :GB
 * brightness, :EG environment, :TO, :WM, :RA, :E3G, :EINFOG...) from its own state. push* sends
 * what the device sends on its own: a range, a solution, an environment reading.
 * Names the app's Global.is* checks accept: "K3KBDX-0001" (rangefinder), "S3BDX-0001" (sight).
 * ":RU,1,86" sends it into update mode: it drops the link and advertises as updateName at an
 * address that differs in its last octet (a Nordic bootloader adds 1; here 0x80 is added, so it
 * meets no neighbouring stand-in); ":MU,..." goes to its MCU bootloader.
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
    public int brightness = 5, pin = -1;
    public double range = 0, temperature = 59, pressure = 29.92, humidity = 50, windSpeed = 0, windDirection = 0;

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
        if (name.contains("E3BDX")) sightType = "ECHO3";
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
                if (sight) send(":SE," + sightSettings);
                else
                {
                    send(":VR," + firmware + ",1,1234," + deviceType);
                    send(":DS," + settings);
                    send(String.format(Locale.US, ":DP,0,0,0,0,0,%.1f,1000,%.1f,%.0f,0,0", temperature, windSpeed, windDirection));
                }
                break;
            case ":RB": send(":RB," + bleVersion + ",0" + (sight ? "," + sightType : "")); break;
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
            case ":TO": send(String.format(Locale.US, ":TO,0,%.2f", temperature)); break;
            case ":WM":
                if (p[1].equals("S")) windMeter = p[2];
                send(":WM," + (p[1].equals("G") ? "G," + windMeter + ",0" : "I,0"));
                break;
            case ":RA": send(":RA,0,0"); break;
            case ":E3G": send(":E3G," + sightSettings); break;
            case ":EINFOG": send(":EINFOG,0,1.015"); break;
            case ":MU": bootloader.command(p); break;
            case ":E3S": sightSettings = cmd.substring(5, cmd.lastIndexOf(',')); send(":AK"); break;
            case ":WFICMD": send(":AK"); if (wifi != null) wifi.accept(cmd); break;
            case ":RU":
                send(":AK");
                handler.postDelayed(() -> {
                    String address = device.getAddress();
                    updateDevice = adapter.getRemoteDevice(address.substring(0, 15)
                            + String.format("%02X", (Integer.parseInt(address.substring(15), 16) + 0x80) & 0xFF));
                    shadowOf(updateDevice).setName(updateName);
                    updating = true;
                    if (gatt != null) shadowOf(gatt).notifyDisconnection(address);
                }, 100);
                break;
            default: send(":AK"); break;
        }
    }

    /** A range, as the rangefinder sends when its button is pressed. */
    public void pushRange(double meters)
    {
        range = meters;
        send(String.format(Locale.US, ":MR,%.0f", meters));
    }

    /** A ballistic solution (:AB, 13 parts): elevation and wind holds for the range. */
    public void pushSolution(double range, double elevation, double windage)
    {
        this.range = range;
        send(String.format(Locale.US, ":AB,1,%.2f,%.2f,0,%.0f,%.1f,0,%.0f,1500,1800,0.0", elevation, windage, range, windSpeed, windDirection));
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
