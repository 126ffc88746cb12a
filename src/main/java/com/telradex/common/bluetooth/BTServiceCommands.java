/*
 * Builds ASCII command strings for the connected device and sends them through BluetoothLeService.
 * Each send clears the shared DeviceData.ack_received flag first; ordinary commands then block in
 * the service's waitForAck, while profile commands poll the flag themselves and throw
 * CommunicationException on timeout or disconnect. Some commands get a checksum from
 * appendCheckSum, others end in a literal carriage return instead.
 */
package com.telradex.common.bluetooth;

import com.telradex.common.Utilities;

import java.util.List;
import java.util.Locale;

public class BTServiceCommands {
    private final BluetoothLeService bluetoothLeService;
    private static final int SLEEP_TIME = 10;
    /**
     * Polling limit for profile commands: 350 checks at 10 ms apart give roughly 3.5 seconds
     * before giving up.
     */
    private static final int MAX_WAITS = 350;

    public BTServiceCommands(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }

    private void sendCommand(String command) {
        sendCommand(command, true);
    }

    private void sendCommand(String command, boolean waitForAck) {
        // Cleared before sending so an acknowledgement left from an earlier command cannot satisfy
        // this one.
        DeviceData.ack_received = false;
        this.bluetoothLeService.serialSendMessage(command.getBytes());
        if (waitForAck) {
            waitForAck();
        }
    }

    public void waitForAck() {
        this.bluetoothLeService.waitForAck();
    }

    public void sendHeartBeat() {
        sendCommand(BluetoothLeService.appendCheckSum(":HB"));
    }

    public void sendGetEnvironment() {
        sendCommand(":EG,9E\r");
    }

    public void sendGetTemperatureOverride() {
        sendCommand(":TO,G\r");
    }

    public void sendTemperatureOverride(double temp) {
        // Locale.US keeps a dot as decimal separator; for example 21.456 becomes ":TO,S,21.46\r".
        sendCommand(String.format(Locale.US, ":TO,S,%1.2f\r", temp));
    }

    public void clearTemperatureOverride() {
        sendCommand(":TO,C\r");
    }

    public void sendGetWindMeter() {
        sendCommand(BluetoothLeService.appendCheckSum(":WM,G"));
    }

    public void sendLatitude(double latitude) {
        sendCommand(BluetoothLeService.appendCheckSum(String.format(Locale.US, ":AX,0,0,%.2f,0,0", latitude)));
    }

    public void sendArtificialRange(double range) {
        // Takes the current values from the shared DeviceData fields at call time.
        sendCommand(String.format(Locale.US, ":AR,%.0f,0,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f\r",
                range,
                DeviceData.temp,
                DeviceData.pressure,
                DeviceData.humidity,
                DeviceData.ws1,
                DeviceData.wd,
                DeviceData.latitude
       ));
    }

    public void sendWinds() {
        // For example ws1 5.0, ws2 7.5, wd 45.9 give ":AW,5.0,7.5,045\r": the cast truncates the
        // direction and %03d pads it to three digits.
        sendCommand( String.format(Locale.US, ":AW,%2.1f,%2.1f,%03d\r",
                DeviceData.ws1,
                DeviceData.ws2,
                (int)DeviceData.wd
        ));
    }

    public void sendSetCurrentProfile(int profile) {
        sendCommand(BluetoothLeService.appendCheckSum(String.format(Locale.US, ":CP,S,%d", profile)));
    }

    public void sendSetProfileChecksum(String checksum) {
        sendCommand(BluetoothLeService.appendCheckSum(":PC," + checksum));
    }

    public void sendNumberOfGunsCommand(int numGuns) throws CommunicationException {
        sendProfileCommand(String.format(Locale.US, ":AG,%02d\r", numGuns));
    }

    /**
     * Commands go out in list order; the first unacknowledged one throws, leaving earlier ones
     * already sent and later ones unsent.
     */
    public void sendProfile(List<String> commands) throws CommunicationException {
        for (String command : commands) {
            sendProfileCommand(command);
        }
    }

    private void sendProfileCommand(String command) throws CommunicationException {
        int numTries = 0;
        DeviceData.ack_received = false;
        sendCommand(command, false);
        while (!DeviceData.ack_received) {
            numTries++;
            if (numTries > MAX_WAITS || !this.bluetoothLeService.isConnected())
                throw new CommunicationException("Ack Not Received");
            Utilities.sleep(SLEEP_TIME);
        }
    }
}
