/*
 * Builds the rangefinder's text commands and writes them through BluetoothLeService. It then
 * blocks the caller, polling the shared DeviceData.ack_received flag, which is set elsewhere when
 * the device acknowledges. Ordinary sends give up quietly after MAX_WAITS polls of SLEEP_TIME ms,
 * about 2.5 s. Profile sends throw CommunicationException on timeout or disconnect. Some commands
 * get a checksum from BluetoothLeService.AppendCheckSum, while others carry a literal "\r". Since
 * every send resets the one shared flag, sends must not overlap.
 */
package com.telmerel.bdx.BLE;

import com.telmerel.bdx.ApplicationSettings.SecondaryEffects;
import com.telmerel.bdx.BLE.Library.CommunicationException;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;

import java.util.List;
import java.util.Locale;

public class BtServiceCommands {
    /**
     * 250 polls of 10 ms bound an ack wait at roughly 2.5 seconds.
     */
    private static final int MAX_WAITS = 250;
    private static final int SLEEP_TIME = 10;

    private final BluetoothLeService bluetoothLeService;

    public BtServiceCommands(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }

    private void sendCommand(String command) {
        sendCommand(command, true);
    }

    private void sendCommand(String command, boolean shouldWaitForAck) {
        // Cleared before writing, so an ack left from an earlier command cannot end this wait
        // early.
        DeviceData.ack_received = false;

        bluetoothLeService.serial_send_msg(command.getBytes());

        if (shouldWaitForAck) {
            waitForAck();
        }
    }

    public void waitForAck() {
        // Without a connection no ack can arrive, so it returns at once rather than sleeping the
        // full 2.5 s.
        if (!Global.btConnected) return;

        int numWaits = 0;
        // Ends on ack or after MAX_WAITS polls, and nothing tells the caller which one happened.
        while (numWaits < MAX_WAITS && !DeviceData.ack_received) {
            numWaits++;

            Global.sleep(SLEEP_TIME);
        }
    }

    public void sendHeartBeat() {
        sendCommand(BluetoothLeService.AppendCheckSum(":HB"));
    }

    public void sendGetEnvironment() {
        sendCommand(":EG,9E\r");
    }

    public void sendGetTemperatureOverride() {
        sendCommand(":TO,G\r");
    }

    public void sendTemperatureOverride(double temperatureFahrenheit) {
        // Locale.US keeps the decimal point a dot, e.g. 72.5 becomes ":TO,S,72.50\r".
        sendCommand(String.format(Locale.US, ":TO,S,%1.2f\r", temperatureFahrenheit));
    }

    public void clearTemperatureOverride() {
        sendCommand(":TO,C\r");
    }

    public void sendSetSecondaryEffects() {
        SecondaryEffects secondaryEffects = SecondaryEffects.getInstance(Global.prefs);

        int jumpActive = secondaryEffects.getAerodynamicJump();
        int spinActive = secondaryEffects.getCoriolisEffect();
        int driftActive = secondaryEffects.getSpinDrift();

        // The three preference values go as comma-separated fields, e.g. ":ES,1,0,1" before the
        // checksum.
        sendCommand(BluetoothLeService.AppendCheckSum(":ES," + jumpActive + "," + spinActive + "," + driftActive));
    }

    public void sendGetWindMeter() {
        sendCommand(BluetoothLeService.AppendCheckSum(":WM,G"));
    }

    public void sendSetWindMeter(String value) {
        sendCommand(BluetoothLeService.AppendCheckSum(":WM,S," + value));

        // After the ack wait, this also blocks until Global.hasReceivedWindMeter is set.
        waitForWindMeter();
    }

    public void sendLatitude(double latitude) {
        // Only latitude is filled in and the other fields are zero, e.g. 45.678 gives
        // ":AX,0,0,45.68,0,0" before the checksum.
        sendCommand(BluetoothLeService.AppendCheckSum(String.format(Locale.US, ":AX,0,0,%.2f,0,0", latitude)));
    }

    public void sendArtificialRange(double range) {
        // The range is rounded to a whole number, and the current DeviceData weather and latitude
        // values follow with two decimals each.
        sendCommand(String.format(Locale.US, ":AR,%.0f,0,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f\r",
                range, DeviceData.temp, DeviceData.pressure, DeviceData.humidity, DeviceData.ws, DeviceData.wd, DeviceData.latitude));
    }

    public void sendSetCurrentProfile(int targetProfile) {
        sendCommand(BluetoothLeService.AppendCheckSum(String.format(":CP,S,%d", targetProfile)));
    }

    public void sendSetProfileChecksum(String hash) {
        sendCommand(BluetoothLeService.AppendCheckSum(":PC," + hash));
    }

    public void sendNumberOfGunsCommand(int numberOfGuns) throws CommunicationException {
        // %02d pads to two digits, e.g. 3 guns gives ":AG,03\r".
        sendProfileCommand(String.format(":AG,%02d\r", numberOfGuns));
    }

    public void sendProfile(List<String> profileCommands) throws CommunicationException {
        // The first unacknowledged command throws out of the loop, so later commands are not sent.
        for (String profileCommand : profileCommands) {
            sendProfileCommand(profileCommand);
        }
    }

    private void sendProfileCommand(String command) throws CommunicationException {
        int numWaits = 0;
        DeviceData.ack_received = false;
        // The generic ack wait is skipped so that this loop can throw on timeout instead.
        sendCommand(command, false);

        while (!DeviceData.ack_received) {
            numWaits++;

            // A timeout after 251 polls, or a disconnect during the wait, becomes a
            // CommunicationException.
            if (numWaits > MAX_WAITS || !Global.btConnected) {
                throw new CommunicationException("Ack Not Received");
            }

            Global.sleep(SLEEP_TIME);
        }
    }

    public void waitForWindMeter() {
        int numWaits = 0;
        // The flag is not cleared here, so if it is already set the loop is skipped. Otherwise it
        // waits up to 750 polls, about 7.5 s, and returns quietly on timeout or disconnect.
        while (!Global.hasReceivedWindMeter) {
            numWaits++;

            if (numWaits > 750 || !Global.btConnected) return;

            Global.sleep(SLEEP_TIME);
        }

        // This extra 100 ms pause runs only when the reading arrived, not on timeout or
        // disconnect.
        Global.sleep(100);
    }
}
