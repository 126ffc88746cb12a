/*
 * Bound Android service that keeps one BLE GATT link to a device address and runs a text command
 * protocol over it. connect opens the link, and the GATT callback then discovers services. It
 * hands each characteristic to the registered GattAttributesBase handlers: RX ones get
 * notifications and TX ones are activated. Notified data goes on to the BluetoothRX handlers.
 * runConnectThread starts a background loop that reconnects while the link is down and, while it
 * is up, drains the one-shot messageQueue and runs the recurring btHandler events. Outgoing
 * commands are checksummed by appendCheckSum, split into BLE_PACKET_SIZE chunks chained through
 * onCharacteristicWrite, and most then poll DeviceData.ack_received through waitForAck; much of
 * this state is static and shared by the callback, the connect thread and callers.
 */
package com.telradex.common.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telradex.common.Globals;
import com.telradex.common.Preferences;
import com.telradex.common.ProfileManager;
import com.telradex.common.Utilities;
import com.telradex.common.model.BTEvent;
import com.telradex.common.model.BTRecurringEvent;
import com.telradex.common.model.GunProfile;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothLeService extends Service {
	protected static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Static handle that the connect thread and handleGattServices call through;
	 * handleGattServices dereferences it without a null check, so it has to point at a live
	 * instance before services are handled.
	 */
	public static BluetoothLeService mBluetoothLeService;
	public static boolean ready = false;
	/**
	 * Chunk size for writes: starts at 20, becomes the reported MTU when onMtuChanged succeeds,
	 * and falls back to STD_PACKET_SIZE after a failed MTU change or a disconnect.
	 */
	public static int STD_PACKET_SIZE = 20, BLE_PACKET_SIZE = 20;
	public static int pin_code;
	public static boolean sync_needed = false;
	/**
	 * Receivers for incoming notification data; broadcastUpdate offers each value to them in list
	 * order until one returns true.
	 */
	public static List<BluetoothRX> rxHandlers = new ArrayList<BluetoothRX>();
	/**
	 * UUID matchers; each decides which characteristics are RX (notify and dispatch) and which are
	 * TX (activate and mark services found).
	 */
	public static List<GattAttributesBase> gattHandlers = new ArrayList<GattAttributesBase>();
    public static UUID txUUID = UUID.fromString(GattAttributes.CHAR_TX_BUF);

    /**
     * One-shot events, drained by the connect thread only while the link is connected; sendMessage
     * keeps at most one pending event per key, and connect clears the queue.
     */
    public static ConcurrentLinkedQueue<BTEvent> messageQueue = new ConcurrentLinkedQueue<BTEvent>();
	public static boolean recurringEventsEnabled = true;
	/**
	 * Recurring events run on every connected pass of the connect thread while
	 * recurringEventsEnabled is true.
	 */
	public static List<BTRecurringEvent> btHandler = Collections.synchronizedList(new ArrayList<BTRecurringEvent>());
	public static List<DeviceFilter> devicesFilters = new ArrayList<DeviceFilter>();

	public static final String ACTION_GATT_CONNECTED           = "ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED        = "ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE           = "ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA                      = "EXTRA_DATA";
	public static final String ACTION_GATT_INVALID             = "ACTION_GATT_INVALID";
	public static final String ACTION_BT_ERROR                 = "ACTION_BT_ERROR";
	public static final String ACTION_BT_CONNECTED             = "ACTION_BT_CONNECTED";
	
	/**
	 * These values equal BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING and
	 * STATE_CONNECTED, which lets isConnected and isConnecting compare
	 * BluetoothManager.getConnectionState results with them directly.
	 */
	public static final int STATE_DISCONNECTED    = 0;
	public static final int STATE_CONNECTING      = 1;
	public static final int STATE_CONNECTED       = 2;

    protected BluetoothManager bluetoothManager;
	protected BluetoothAdapter bluetoothAdapter;
	public BluetoothGatt bluetoothGatt;
	protected int connectionState = STATE_DISCONNECTED;
	public volatile Boolean bleThreadEnabled = true;
	public boolean isConnectingAuto = false;
	public boolean discoveredServices = false;
	
	public static BTDevice activeBTDevice;
	public static String rangefinderAddress = "";
	public static String rangefinderName = "";
	public static String connectedDeviceName;
	public static boolean btConnected, btIsConnecting;
	protected static boolean btIsTransmitting;
	/**
	 * Progress of the current chunked write: bytesToSend is the full length of txData and
	 * bytesSent counts bytes already handed to writeCharacteristic.
	 */
	protected static int bytesSent, bytesToSend;
	protected String bluetoothDeviceAddress;

	public static boolean autoConnect = true;
	public static boolean rangefinder_is_unlocked = false;
	protected static int connecting_duration;
	public static boolean pairing_rangefinder_is_connected = false;
	public static boolean requireDataDump = true;
	protected static String rxString = "";
	protected static byte[] txData;
	public static boolean rx_lrf_data_dump = false;

	public static String rxStringRawCommunicationQueue = "";

	public static volatile boolean rangefinder_connect_thread_running = false;
	public static boolean restartBTThread = false, restartBT = false;

	protected void broadcastUpdate(final String action)
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * An event whose key matches one already waiting is dropped and false returned; two
	 * sendGetSensors calls before the queue drains leave a single ":GS" event.
	 */
	public static boolean sendMessage(BTEvent message)
	{
		for(BTEvent e : messageQueue)
			if(e.key.equals(message.key))
				return false;
		
		messageQueue.add(message);
		return true;
	}
	
	public static void registerBTHandler(BTRecurringEvent e)
	{
		btHandler.add(e);
	}

	/**
	 * Removes only the first registered event with a matching key.
	 */
	public static void unregisterBTHandler(BTRecurringEvent e)
	{
		for(BTRecurringEvent h : btHandler)
		{
			if(h.key.equals(e.key))
			{
				// The break right after remove is required, because continuing the for-each over
				// the list just changed would make its iterator throw
				// ConcurrentModificationException.
				btHandler.remove(h);
				break;
			}
		}
	}
	
	/**
	 * Dispatches a read or notified value: each gattHandler that accepts the UUID as RX causes the
	 * value to be offered to rxHandlers, and if none accepts it an ACTION_DATA_AVAILABLE broadcast
	 * carrying "D,----" is sent instead.
	 */
	protected void broadcastUpdate(final BluetoothGattCharacteristic characteristic)
	{
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

		if(characteristic == null)
			return;
		
		byte[] data;
		String uuid = characteristic.getUuid().toString();
		
		boolean valid = false;
		// The data is dispatched once per matching handler, so two handlers accepting the same
		// UUID deliver it twice.
		for(GattAttributesBase g : gattHandlers)
		{
			if(g.IsValidRX(uuid))
			{
				valid = true;
				data = characteristic.getValue();
				if(rxHandlers.size() > 0)
				{
					for(BluetoothRX r : rxHandlers)
					{
						// The first BluetoothRX that returns true consumes the data, and later
						// receivers don't see it.
						if(r.handleRX(data))
							break;
					}
				}
			}
		}

		if(!valid)
		{
			intent.putExtra(EXTRA_DATA, "D,----");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Gives binding clients direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService()
		{
			return BluetoothLeService.this;
		}
	}
	
	/**
	 * Unbinding releases the GATT object through close.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		close();
		return super.onUnbind(intent);
	}
	protected final IBinder binder = new LocalBinder();
	
	/**
	 * These callbacks arrive on a binder thread, not the connect thread, and change shared state
	 * that the connect thread reads.
	 */
	protected final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			try
			{
				String intentAction;
				Log.i(TAG, String.format("Connection state changed. %d", newState));
				// On connect, handleGattServices first runs with whatever services the GATT object
				// already lists, then this callback thread sleeps one second and starts
				// discoverServices; onServicesDiscovered handles the full list.
				if(newState == BluetoothProfile.STATE_CONNECTED)
				{
					// Attempts to discover services after successful connection.
					connectionState = STATE_CONNECTED;
					rx_lrf_data_dump = false;
					intentAction = ACTION_GATT_CONNECTED;
					broadcastUpdate(intentAction);  
					handleGattServices(getSupportedGattServices());
					Log.i(TAG, "Connected to device... discovering services...");
					Utilities.sleep(1000);
					
					// bluetoothGatt is shared with connect and close on other threads, so it is
					// checked right before use.
					if(bluetoothGatt == null)
						broadcastUpdate(ACTION_BT_ERROR);
					else
					{
						boolean b = bluetoothGatt.discoverServices();
						Log.i(TAG, "--- Service Discovery --- " + b);
					}
				}
				else if(newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					// A new link starts again from the standard chunk size.
					BLE_PACKET_SIZE = STD_PACKET_SIZE;
					intentAction = ACTION_GATT_DISCONNECTED;
					connectionState = STATE_DISCONNECTED;
					Log.i(TAG, "Disconnected from device...");
					btConnected = false;
					rx_lrf_data_dump = false;
					broadcastUpdate(intentAction);
				}
				else
					Log.i(TAG, "onConnectionStateChange: No state change detected");
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Only a successful discovery reruns handleGattServices; after a failure the connect
			// thread retries discovery while discoveredServices stays false.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				handleGattServices(getSupportedGattServices());
				Log.w(TAG, "onServicesDiscovered received: (Success) " + status);
			}
			else
				Log.w(TAG, "onServicesDiscovered received: " + status);
		}
		

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
				broadcastUpdate(characteristic);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			// With a failed status the reported mtu is not used for sizing.
			if(status == BluetoothGatt.GATT_SUCCESS)
				BLE_PACKET_SIZE = mtu;
			else
				BLE_PACKET_SIZE = STD_PACKET_SIZE;
			Log.i(TAG, "MTU Changed: " + mtu);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			broadcastUpdate(characteristic);
		}

		// Drives chunked sends: each completed write issues the next slice of txData until
		// bytesSent reaches bytesToSend. With BLE_PACKET_SIZE 20 and 45 bytes, serialSendMessage
		// writes bytes 0..19, this callback writes 20..39 and then 40..44, after which bytesSent
		// is 45 and nothing more is sent.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if(bytesSent < bytesToSend)
			{
				byte[] packet;
				int sz = BLE_PACKET_SIZE;
				if (bytesToSend - bytesSent >= sz)
					packet = new byte[sz];
				else
					packet = new byte[bytesToSend - bytesSent];
				
				// writeBleCharacteristic advances bytesSent, which moves the next callback on to
				// the following slice.
				byte[] tempData = Arrays.copyOfRange(txData, bytesSent, bytesSent + packet.length);
				writeBleCharacteristic(tempData);
			}
		}
		
		@Override
		public void onReliableWriteCompleted (BluetoothGatt gatt, int status) 
		{
			Log.i(TAG, "Reliable Write Called...");
		}
	};
	
	/**
	 * Matches every characteristic of every service against every gattHandler: RX matches get
	 * notifications, a TX match activates that handler with the current GATT object. Returns true,
	 * sets ready and broadcasts ACTION_BT_CONNECTED only when at least one TX characteristic was
	 * found; null input returns false, and exceptions are logged, keeping the result found so far.
	 */
	public boolean handleGattServices(List<BluetoothGattService> gattServices)
	{
		boolean hasValidHandler = false;
		try
		{
			if (gattServices == null)
			{
				Log.i("BLE", "gattServices was null");
				return false;
			}
	
			Log.i("BLE", String.format("Handle gatt services %d", gattServices.size()));
			for (BluetoothGattService gattService : gattServices)
			{
		        final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
				Log.i("BLE", String.format("Handle gatt characteristics %d", gattCharacteristics.size()));
		        
				// Loops through available Characteristics.
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					Log.d("BLE", "Discovered UUID: " + gattCharacteristic.getUuid().toString());
					for(GattAttributesBase g : gattHandlers)
					{
						if(g.IsValidRX(gattCharacteristic.getUuid().toString()))
						{
							final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(gattCharacteristic.getUuid());
							mBluetoothLeService.setCharacteristicNotification(characteristic, true);
						}
						else if(g.IsValidTX(gattCharacteristic.getUuid().toString()))
						{
							// Setting discoveredServices here stops the connect thread's discovery
							// retries.
							g.Activate(bluetoothGatt);
							btIsConnecting = true;
							discoveredServices = true;
							Log.d("BLE", "Tx characteristic discovered, device connected...");
							hasValidHandler = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(hasValidHandler)
		{
			ready = true;
			broadcastUpdate(ACTION_BT_CONNECTED);
		}

		return hasValidHandler;
	}
	
	/**
	 * Must succeed before connect can work; returns false when the system service or adapter is
	 * unavailable. The manager is fetched once and kept, while the adapter is fetched again on
	 * each call.
	 */
	public boolean initialize()
	{
		if(bluetoothManager == null)
		{
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		return true;
	}
	

	
	/**
	 * Starts the background loop that keeps the link up and runs queued work. The volatile running
	 * flag makes a second call return early; clearing bleThreadEnabled ends the loop, and the
	 * finally block then allows a later restart.
	 */
	public void runConnectThread()
	{
		if(rangefinder_connect_thread_running)
			return;
		
		rangefinder_connect_thread_running = true;
		bleThreadEnabled = true;
		
		new Thread(() -> {
			try
			{
				while(bleThreadEnabled)
				{
					try
					{
						// With no address set, any open GATT object is closed and the loop idles
						// one second per pass.
						if(rangefinderAddress == null || rangefinderAddress == "")
						{
							close();
							Utilities.sleep(1000);
							continue;
						}

						// connecting_duration counts passes spent in STATE_CONNECTING; connect
						// resets it to 0.
						if(connectionState == STATE_CONNECTING)
							connecting_duration++;

						// A new connect attempt is made only when the system reports the address
						// neither connected nor connecting, and the service state is disconnected
						// or has been connecting for more than 5 passes.
						if((!isConnected() && !isConnecting()) && (connectionState == STATE_DISCONNECTED || connecting_duration > 5))
						{
							// backup in the event a service discovery fails.
							if((connecting_duration % 5) == 0 && discoveredServices == false && bluetoothGatt != null)
							{
								boolean b = bluetoothGatt.discoverServices();
								Log.i(TAG, "--- Retry Service Discovery --- " + b);
							}
							
							// After more than 10 connecting passes the link is torn down and
							// autoConnect flipped before the next attempt.
							if(connecting_duration > 10)
							{
								mBluetoothLeService.disconnect();
								autoConnect = !autoConnect;
								Utilities.sleep(500);
							}
	
							if(mBluetoothLeService != null)
							{
								// Addresses equal to the strings "null" or "." are skipped, so no
								// connect is made for them.
								if(!rangefinderAddress.equals("null") && !rangefinderAddress.equals("."))
								{
									Log.d("BLEThread", "Attempting a connection to the rangefinder.... BTAddress: \"" + rangefinderAddress + "\"");
									mBluetoothLeService.connect(rangefinderAddress);
								}
							}
							// Between attempts the loop waits two seconds and then re-checks from
							// the top.
							Utilities.sleep(2000);
							
							continue;
						}
	
						// While connected, a pass retries discovery if it has not completed,
						// drains every queued one-shot event, then runs each recurring event once.
						if(isConnected())
						{
							if(discoveredServices == false && bluetoothGatt != null)
							{
								boolean b = bluetoothGatt.discoverServices();
								Log.i(TAG, "--- Retry Service Discovery --- " + b);
							}

							// Events run one by one with a 100 ms pause after each; an exception
							// from one is logged and the rest still run.
							while(messageQueue.size() > 0)
							{
								BTEvent message = messageQueue.poll();
								if(message != null)
								{
									try
									{
										message.process();
										Utilities.sleep(100);
									}
									catch(Exception e)
									{
										Log.e("BT MQ", e.getLocalizedMessage());
									}
								}
							}

							// A recurring event's process result only decides whether a 100 ms
							// pause follows it; its exceptions are swallowed so the other events
							// still run.
							if(recurringEventsEnabled && btHandler.size() > 0)
							{
								for(BTRecurringEvent event : btHandler)
								{
									try
									{
										if(event.process())
											Utilities.sleep(100);
									}
									catch(Exception e)
									{

									}
								}
							}
						}
						else if(connectionState == STATE_CONNECTED)
						{
							// The system reports no link while the service still holds
							// STATE_CONNECTED, so the state is corrected for the next pass.
							connectionState = STATE_DISCONNECTED;
						}
						else
							Utilities.sleep(500);

						// Every pass ends with at least a 500 ms pause, or 1000 ms when the link
						// is down but no attempt is due.
						Utilities.sleep(500);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						Utilities.sleep(500);
					}
				}
			}
			finally
			{
				rangefinder_connect_thread_running = false;
			}
		}).start();
	}
	
	public boolean isConnected()
	{
		return isConnected(rangefinderAddress);
	}
	
	/**
	 * True only when handleGattServices has found a TX characteristic since the last connect or
	 * disconnect and the system reports the address connected.
	 */
	public boolean isReady() 
	{
		boolean result = false;
		try
		{
			result = ready && isConnected();
		}
		catch(Exception e)
		{
		}
		return result;
	}

	/**
	 * Name resolution order: empty string when the stored address gives no device, then the
	 * system's device name, then the name passed to connect, then rangefinderName.
	 */
	public String getConnectedDeviceName()
	{
		BluetoothDevice device = getBluetoothDevice(bluetoothDeviceAddress);
		if(device == null)
			return "";

		if(device.getName() != null)
			return device.getName();
		
		if(connectedDeviceName != null && connectedDeviceName != "")
			return connectedDeviceName;
		
		return rangefinderName;
	}

	/**
	 * Returns null instead of throwing when the adapter is missing or getRemoteDevice rejects the
	 * address, which it does with IllegalArgumentException for a malformed one.
	 */
	public BluetoothDevice getBluetoothDevice(String address)
	{
        if(bluetoothManager == null)
        	return null;
        
        if(bluetoothAdapter == null)
        	return null;
        
        if(address == null)
        	return null;

		try
		{
			return bluetoothAdapter.getRemoteDevice(address);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Asks BluetoothManager for the GATT connection state of the address; any failure counts as
	 * not connected.
	 */
	public boolean isConnected(String address)
	{
        if(bluetoothManager == null)
        	return false;
        
        if(bluetoothAdapter == null)
        	return false;
        
        if(address == null)
        	return false;
        
        try
        {
        	BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(address);
        	if(dev != null && bluetoothManager != null && bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT) == STATE_CONNECTED) 
        		return true;
        }
        catch(Exception e) {
        }
        
        return false;
	}

	/**
	 * Same check as isConnected, but for the connecting state and always against
	 * rangefinderAddress.
	 */
	public boolean isConnecting()
	{
        if(bluetoothManager == null)
        	return false;
        
        if(bluetoothAdapter == null)
        	return false;
        
        if(rangefinderAddress == null)
        	return false;
        
        try
        {
        	BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(rangefinderAddress);
        	if(dev != null && bluetoothManager != null && bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT) == STATE_CONNECTING) 
        		return true;
        }
        catch(Exception e) {
        }
        
        return false;
	}
	
	/**
	 * Uses rangefinderName as the display name for the given address.
	 */
	@Deprecated
	public boolean connect(String address)
	{
		return connect(rangefinderName, address);
	}

	/**
	 * Records the device as activeBTDevice before connecting to its address.
	 */
	public boolean connect(BTDevice device)
	{
		activeBTDevice = device;
		return connect(activeBTDevice.name, activeBTDevice.address);
	}

	/**
	 * Discards queued messages and readiness, drops any previous GATT object, then opens a new LE
	 * GATT connection. Returns true when already connected to the address or once the request is
	 * issued, and false when the adapter or address is missing or no device object comes back.
	 */
	public boolean connect(final String name, final String address)
	{
		// Pending one-shot events belong to the previous link, so they are discarded.
		messageQueue.clear();
		connectedDeviceName = name;
		ready = false;

		if (bluetoothGatt != null)
		{
			try
			{
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
				bluetoothGatt = null;
				Thread.sleep(500);
			}
			catch (Exception e) {
			}
		}

		if(bluetoothAdapter == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
			return false;
		}

		if(address == null)
		{
			Log.w(TAG, "Bluetooth address not specified...");
			return false;
		}
		
		// check if we are already connected.
		if(isConnected(address))
			return true;
		
		// An existing connection to this address returns before this point, so close only runs
		// when a new connection is needed.
		close();
		
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if(device == null)
		{
			Log.d(TAG, "Invalid bluetooth device address. Unable to connect.");
			rangefinderAddress = null;
			rangefinderName = null;
			
			broadcastUpdate(ACTION_GATT_INVALID);
			return false;
		}
		
		// The single callback object serves every connection, and the returned object replaces
		// bluetoothGatt; this connectGatt overload with transport and PHY arguments needs API
		// level 26 or later.
		bluetoothGatt = device.connectGatt(this, true, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
		Log.d("BLE", "Connect: Android Q method...");
		
		// Resetting the counter gives the connect thread a fresh window before it acts again; the
		// version fields are cleared so values from an earlier device are not kept.
		connecting_duration = 0;
		connectionState = STATE_CONNECTING;
		isConnectingAuto = true;
        bluetoothDeviceAddress = address;
        DeviceData.device_fw_version = "";
        DeviceData.device_sw_version = 0;
        rx_lrf_data_dump = false;
        return true;
	}

	/**
	 * Blocks the calling thread: runs the provisioning task, then the data dump, then the PIN
	 * exchange, with 500 ms pauses between. Each waitForAck can add up to 750 ms, so the dump can
	 * add 1.5 s and the PIN loop 10.5 s.
	 */
	public void startPairing(String address)
	{
		Utilities.sleep(500);
		new DeviceData.ProvisioningTask().execute("");
		Utilities.sleep(500);
		mBluetoothLeService.sendDataDump(address);
		Utilities.sleep(500);
		mBluetoothLeService.sendRangefinderPinCode(address);
	}
	
	/**
	 * Clears readiness flags. When btConnected is set it waits 500 ms, then cancels discovery and
	 * disconnects the GATT link. It finishes by resetting discoveredServices and calling close.
	 */
	public void disconnect()
	{
		ready = false;
		isConnectingAuto = false;
		rx_lrf_data_dump = false;
		
		if(btConnected)
			Utilities.sleep(500);
        
        if(btConnected)
        {
	        // With btConnected set but no adapter or GATT object, it returns here without
	        // resetting discoveredServices or calling close.
	        if(bluetoothAdapter == null || bluetoothGatt == null)
	        {
	            Log.w(TAG, "BluetoothAdapter not initialized (disconnect)");
	            return;
	        }
	        
	        bluetoothAdapter.cancelDiscovery();
	        bluetoothGatt.disconnect();
        }

        discoveredServices = false;
		close();
    }
	
	/**
	 * Releases the GATT object and resets the link flags and connectionState; with no GATT object
	 * it returns at once and leaves those flags as they are.
	 */
	public void close() {
		try {
			if (bluetoothGatt == null) {
				return;
			}

			bluetoothGatt.close();
			bluetoothGatt = null;
			isConnectingAuto = false;
			Log.d("BLE", "BT Connection Closed...");
			btConnected = false;
			btIsConnecting = false;
			connectionState = STATE_DISCONNECTED;
			pairing_rangefinder_is_connected = false;
			rangefinder_is_unlocked = false;
		}
		catch (Exception e) {
		}
    }
	
	
    /**
     * Sets notification locally, then writes ENABLE_NOTIFICATION_VALUE to the descriptor named by
     * GetCharacteristicConfig for each gattHandler that accepts the UUID as RX. A missing
     * descriptor raises NullPointerException, which is caught and logged.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if(bluetoothAdapter == null || bluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized (set notifications)");
            return;
        }
		if(characteristic == null)
		{
			Log.w(TAG, "Null characteristic found");
			return;
		}
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        
        try
        {
	        for(GattAttributesBase g : gattHandlers)
			{
				if(g.IsValidRX(characteristic.getUuid().toString()))
				{
			        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(g.GetCharacteristicConfig()));
			        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			        bluetoothGatt.writeDescriptor(descriptor);
				}
			}
        }
        catch(NullPointerException e)
        {
        	e.printStackTrace();
        }
    }

	/**
	 * Null until a GATT object exists; handleGattServices treats null as no services.
	 */
	public List<BluetoothGattService> getSupportedGattServices()
	{
		if (bluetoothGatt == null)
			return null;

		return bluetoothGatt.getServices();
	}
	
	public static UUID rtUUID = UUID.fromString(GattAttributes.CHAR_RT_SER);
	/**
	 * Writes one packet of at most BLE_PACKET_SIZE bytes to characteristic txUUID in service
	 * rtUUID; longer input is cut here and the rest goes out from onCharacteristicWrite. A missing
	 * service disconnects and closes the link, and exceptions, including a null bluetoothGatt, are
	 * swallowed.
	 */
	public void writeBleCharacteristic(byte[] data)
	{
		byte[] parsed;
        if (data.length > BLE_PACKET_SIZE) {
            parsed = Arrays.copyOfRange(data, 0, BLE_PACKET_SIZE);
        } else {
            parsed = Arrays.copyOfRange(data, 0, data.length);
        }

		try {
	        BluetoothGattService s = bluetoothGatt.getService(rtUUID);
	        if(s != null)
	        {
	            BluetoothGattCharacteristic charact = s.getCharacteristic(txUUID);
	            
	            if(charact != null) 
	            {
                    // bytesSent is advanced before the write is issued, so onCharacteristicWrite
                    // already sees the new offset.
                    bytesSent += parsed.length;
		            charact.setValue(parsed);
		            bluetoothGatt.writeCharacteristic(charact);
                    if (bytesSent >= bytesToSend)
                        btIsTransmitting = false;
	            }
	            else
	            {
	            	Log.d(TAG, "Tx characteristic not found!");
	            }
	        }
	        else
	        {
	        	Log.w(TAG, "Tx service not found!");
	        	disconnect();
	        	close();
        	}
		}
        catch (Exception e) {
        	
		}
    }
    
    /**
     * Encodes with the platform default charset.
     */
    public void serialSendMessage(String msg)
    {
        byte[] debugData = msg.getBytes();
        serialSendMessage(debugData);
    }
    
    public void serialSendMessage(byte[] debugData)
    {
    	serialSendMessage(debugData, true);
    }
    
    /**
     * Starts a chunked send: keeps the whole array in txData, resets the counters and writes the
     * first packet. Calls made while btIsTransmitting is set return without sending; the log
     * decodes the bytes as UTF-8.
     */
    public void serialSendMessage(byte[] byteArray, boolean print)
    {
		if (btIsTransmitting)
			return;

		String s = new String(byteArray, StandardCharsets.UTF_8);
        if(print)
        	Log.d("BLE", "TX: " + s);

		txData = byteArray;
		bytesSent = 0;
		bytesToSend = byteArray.length;

		writeBleCharacteristic(byteArray);
    }
    
    /**
     * Picks a fresh PIN from 10 to 98 (nextInt(89) gives 0 to 88), then repeats the unlock and PIN
     * commands until an ack is seen. The counter check breaks after the seventh round, so at most
     * 14 commands go out.
     */
    public void sendRangefinderPinCode(String address)
    {
		Random r = new SecureRandom();
		pin_code = r.nextInt(89) + 10;
	
		int counter = 0;
		DeviceData.ack_received = false;
		// ack_received is cleared only before the loop, so an ack to any command in a round ends
		// the loop after that round.
		while (!DeviceData.ack_received)
		{
			Log.d("UNLOCK", "Device: " + rangefinderName);
			serialSendMessage(appendCheckSum(String.format(new Locale("en"), ":DU,%d", createUnlockCode(getConnectedDeviceName()))).getBytes());
			waitForAck();
			serialSendMessage(appendCheckSum(String.format(new Locale("en"), ":PN,%d", pin_code)).getBytes());
			waitForAck();
			if (counter++ > 5)
				break;
		}
    }
    
	
	/**
	 * Passes rangefinderName, so nothing is sent while that name is null or empty.
	 */
	public void sendDataDump()
	{
		sendDataDump(rangefinderName);
	}
	
	/**
	 * The argument is only checked for null or empty and logged; the unlock code comes from
	 * getConnectedDeviceName. Sends ":DU" and then ":DD", each checksummed and followed by
	 * waitForAck.
	 */
	public void sendDataDump(String address)
	{
		if (address == null || address.equals(""))
			return;
		
		DeviceData.ack_received = false;
		Log.d("UNLOCK", "Device: " + address);
		serialSendMessage(appendCheckSum(String.format(new Locale("en"), ":DU,%d", createUnlockCode(getConnectedDeviceName()))).getBytes());
		waitForAck();
		
		String st = ":DD";
		st = appendCheckSum(st);
		
		DeviceData.ack_received = false;
		serialSendMessage(st.getBytes());
		waitForAck();
	}
	
	/**
	 * Queues instead of sending: the event keyed ":GS" runs on the connect thread when it drains
	 * messageQueue, and sendMessage rejects it while another ":GS" is pending.
	 */
	public void sendGetSensors()
	{
		sendMessage(new BTEvent(":GS") {
			@Override
			public void run() {
				String st = ":GS";
				st = appendCheckSum(st);
				serialSendMessage(st.getBytes());
				waitForAck();
			}
		});
	}
    
	/**
	 * Sent as a raw ":GB" plus carriage return, without a checksum.
	 */
	public void sendGotoBootloader()
	{
		DeviceData.ack_received = false;
		serialSendMessage(":GB\r".getBytes());
		waitForAck();
	}
	
    public void sendCustomCommand(String msg)
    {
    	sendCustomCommand(msg, true);
    }
    
    public void sendCustomCommand(String msg, boolean checksum)
    {
    	sendCustomCommand(msg, checksum, true);
    }
    
    /**
     * The shorter overloads default to checksum on and waiting on. With waitForAck false the ack
     * flag is left alone and the call returns once the first packet is issued.
     */
    public void sendCustomCommand(String msg, boolean checksum, boolean waitForAck)
    {
    	if(waitForAck)
    		DeviceData.ack_received = false;
    	serialSendMessage((checksum ? appendCheckSum(msg) : msg).getBytes());
    	if(waitForAck)
    		waitForAck();
    }
    
	/**
	 * Sends the current profile as ":BP", then the 32-value ":BC" table when dc is 10 or more,
	 * then the device settings. Numbers use an English locale so decimals are written with a dot.
	 */
	public void syncApplicationData()
	{
		Locale curLocale = new Locale("en");
		String cd = "";
		String dc = "";
		
		// dc selects the cd and dc fields. A dc of 0 or 1 sends bc with three decimals and "00000"
		// or "00001". A dc from 2 to 9 sends "1.000" and the zero-padded dc, so 7 gives "00007".
		// Any other value sends "1.000" and "00010".
		if (Globals.curProfile.dc == 0)
		{
			cd = String.format(curLocale, "%1.3f", Globals.curProfile.bc);
			dc = "00000";
		}
		else if (Globals.curProfile.dc == 1)
		{
			cd = String.format(curLocale, "%1.3f", Globals.curProfile.bc);
			dc = "00001";
		}
		else if (Globals.curProfile.dc >= 2 && Globals.curProfile.dc <= 9)
		{
			cd = String.format(curLocale, "%1.3f", 1.0);
			dc = String.format(curLocale, "%05d", Globals.curProfile.dc);
		}
		else
		{
			cd = String.format(curLocale, "%3.3f", 1.0);
			dc = "00010";
		}
		
		// Field order is fixed by this format string; zh is sent negated, and vl[i] and dsf[i]
		// alternate for i from 0 to 5.
		String profileData = String.format(curLocale, ":BP,%s,%s,%05.0f,%.3f,%.3f,%05.0f,"
				+ "%05.0f,%.3f,%+.2f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%05d,"
				+ "%+05.1f,%+05.1f,%.3f,%.3f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.0f", cd, dc,
				Globals.curProfile.bw, Globals.curProfile.bd, 
				Globals.curProfile.bl, Globals.curProfile.mv, 
				Globals.curProfile.zr, Globals.curProfile.shi, 
				Globals.curProfile.bt, Globals.curProfile.vl[0], 
				Globals.curProfile.dsf[0], Globals.curProfile.vl[1], 
				Globals.curProfile.dsf[1], Globals.curProfile.vl[2], 
				Globals.curProfile.dsf[2], Globals.curProfile.vl[3], 
				Globals.curProfile.dsf[3], Globals.curProfile.vl[4], 
				Globals.curProfile.dsf[4], Globals.curProfile.vl[5], 
				Globals.curProfile.dsf[5], DeviceData.scope_units, -Globals.curProfile.zh, 
				Globals.curProfile.zo, Globals.curProfile.ssfV,
				Globals.curProfile.ssfH, Preferences.temperature, Preferences.pressure, Preferences.humidity,
				Preferences.ws, Preferences.wd, Preferences.azimuth, Preferences.latitude, Preferences.targetSpeed);
		
		String st = appendCheckSum(profileData);
		
		DeviceData.ack_received = false;
		serialSendMessage(st.getBytes());
		waitForAck();
		
		// Only a dc of 10 or more sends the table, built from the second column of DC rows 0 to
		// 31; a negative dc takes the "00010" branch above but sends no table.
		if (Globals.curProfile.dc >= 10)
		{
			st = String.format(curLocale, ":BC,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,"
					+ "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,"
					+ "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f", 
					Globals.curProfile.DC[0][1], Globals.curProfile.DC[1][1], 
					Globals.curProfile.DC[2][1], Globals.curProfile.DC[3][1], 
					Globals.curProfile.DC[4][1], Globals.curProfile.DC[5][1], 
					Globals.curProfile.DC[6][1], Globals.curProfile.DC[7][1], 
					Globals.curProfile.DC[8][1], Globals.curProfile.DC[9][1], 
					Globals.curProfile.DC[10][1], Globals.curProfile.DC[11][1], 
					Globals.curProfile.DC[12][1], Globals.curProfile.DC[13][1], 
					Globals.curProfile.DC[14][1], Globals.curProfile.DC[15][1], 
					Globals.curProfile.DC[16][1], Globals.curProfile.DC[17][1], 
					Globals.curProfile.DC[18][1], Globals.curProfile.DC[19][1], 
					Globals.curProfile.DC[20][1], Globals.curProfile.DC[21][1], 
					Globals.curProfile.DC[22][1], Globals.curProfile.DC[23][1], 
					Globals.curProfile.DC[24][1], Globals.curProfile.DC[25][1], 
					Globals.curProfile.DC[26][1], Globals.curProfile.DC[27][1], 
					Globals.curProfile.DC[28][1], Globals.curProfile.DC[29][1], 
					Globals.curProfile.DC[30][1], Globals.curProfile.DC[31][1]);
			
			st = appendCheckSum(st);
			
			DeviceData.ack_received = false;
			serialSendMessage(st.getBytes());
			waitForAck();
		}
		
		sendRangefinderSettings();
	}
	
	/**
	 * Sends twelve values, mv_temp[0][0..5] then mv_temp[1][0..5], each as a whole number
	 * zero-padded to at least five characters.
	 */
	public void send_mvtemp_table(GunProfile profile) {
		String cmd = String.format(":AV,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f,%05.0f",
				profile.mv_temp[0][0], profile.mv_temp[0][1], profile.mv_temp[0][2], profile.mv_temp[0][3], profile.mv_temp[0][4], profile.mv_temp[0][5],
				profile.mv_temp[1][0], profile.mv_temp[1][1], profile.mv_temp[1][2], profile.mv_temp[1][3], profile.mv_temp[1][4], profile.mv_temp[1][5]);

		cmd = appendCheckSum(cmd);
		this.serialSendMessage(cmd);
		waitForAck();
	}
	
	/**
	 * appendCheckSum trims the trailing carriage return before summing and adds one back after the
	 * checksum; no ack is awaited.
	 */
	public void send_manual_range()
	{
		String st = ":MR\r";
		
		serialSendMessage(appendCheckSum(st).getBytes());
	}
	
	/**
	 * Polls DeviceData.ack_received every 10 ms for at most 75 tries, about 750 ms, and returns
	 * silently on timeout. A true left over from an earlier command ends the wait after the first
	 * poll, which is why most senders clear the flag first.
	 */
	public void waitForAck()
	{
		for(int i = 0; i < 75; i++) {
			Utilities.sleep(10);
			if(DeviceData.ack_received)
				break;
		}
	}
	
	/**
	 * Raw ":GI" plus carriage return, without a checksum.
	 */
	public void getDeviceID()
	{
		DeviceData.ack_received = false;
		serialSendMessage(":GI\r".getBytes());
    	waitForAck();
	}
	
	public void sendLicenseKey(long lk)
	{
		DeviceData.ack_received = false;
		
		Log.d("PROVISION", "Sending key...");
		
		// print false keeps the key out of the TX log.
		serialSendMessage(appendCheckSum(String.format(":SK,%s\r", lk)).getBytes(), false);
    	waitForAck();
	}
	
	
	/**
	 * XORs every character of the trimmed message, masks the result and appends it as two
	 * uppercase hex digits and a carriage return. For ":DD", 0x3A ^ 0x44 ^ 0x44 = 0x3A and 0x3A ^
	 * 0xA6 = 0x9C, giving ":DD,9C\r". A trailing "\r" in the input is trimmed first, so it never
	 * enters the sum.
	 */
	public static String appendCheckSum(String message) {
		message = message.trim();
		int chkSum = 0;
		for (int i = 0; i < message.length(); i++)
			chkSum ^= message.charAt(i);
		
		return String.format("%s,%02X\r", message.trim(), chkSum ^ 0xA6); // 0xA6 is used to mask checksum
	}
	
	/**
	 * A registered DeviceFilter that recognizes the name supplies the code. Otherwise a rolling
	 * sum over the name's bytes is built and doubled. For "A" (byte 65), unlock = (65 + 0 + 0 +
	 * 11) * 19 = 1444, and 2888 is returned. A negative doubled value is negated instead.
	 */
	public int createUnlockCode(String deviceName)
	{
		for(DeviceFilter f : devicesFilters)
			if(f.isDeviceType(deviceName))
				return f.getUnlockCode(deviceName);
		
		byte[] b = deviceName.getBytes();
		int unlock = 0;
		for (int i = 0; i < deviceName.length(); i++) {
			unlock += (b[i] + unlock + (unlock % 7) * 9 + 11) * 19;
		}
		int doubled = unlock * 2;
		return doubled < 0 ? unlock * -2 : doubled;
	}
	
	/**
	 * Builds the ":BS" settings line from DeviceData after copying range_units from Preferences.
	 * It is sent only when it differs from ProfileManager.last_setting_string, so unchanged
	 * settings cause no traffic. The stored string is updated either way.
	 */
	public void sendRangefinderSettings()
	{
		DeviceData.range_units = Preferences.range_units;
		String str = appendCheckSum(String.format(new Locale("en"), "%s,%d,%d,%d,%d,%d,%d,%d,%d,%d", ":BS", DeviceData.device_type, DeviceData.range_mode,
				DeviceData.device_mode, DeviceData.range_units, DeviceData.scope_units, DeviceData.reticle_mode, DeviceData.brightness,
				DeviceData.lrf_mode, DeviceData.gun_option_replacement));
		if (!ProfileManager.last_setting_string.equals(str))
		{
			DeviceData.ack_received = false;
			serialSendMessage(str.getBytes());
			waitForAck();
		}
		ProfileManager.last_setting_string = str;
	}

	/**
	 * Service-side state set by connect, close, the GATT callback and the connect thread; it can
	 * lag the system's view, which isConnected queries directly.
	 */
	public int getConnectionState()
	{
		return connectionState;
	}

	/**
	 * Every bind gets the same LocalBinder.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

}
