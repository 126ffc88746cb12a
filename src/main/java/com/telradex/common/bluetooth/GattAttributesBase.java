/*
 * Contract for per-device GATT details: characteristic UUIDs and their checks, the descriptor
 * UUID, the MTU, and a hook run on a connected GATT.
 */
package com.telradex.common.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

public abstract class GattAttributesBase {

    public abstract boolean IsValidRX(String uuid);

    public abstract boolean IsValidTX(String uuid);

    public abstract boolean IsValidRT(String uuid);

    public abstract String GetCharacteristicConfig();

    public abstract int GetMaxMTU();

    public abstract UUID GetRTUUID();

    public abstract UUID GetRXUUID();

    public abstract UUID GetTXUUID();

    public abstract void Activate(BluetoothGatt gatt);
}
