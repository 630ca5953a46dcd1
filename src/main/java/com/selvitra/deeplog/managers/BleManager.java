/*
 * Runs a single BLE link to a logger device through one process-wide instance: it scans for
 * advertisements whose manufacturer data sits under MANUFACTURER_CODE, connects over the LE
 * transport, and sends each request as a run of characteristic writes. Connecting is a chain of
 * GATT callbacks, with each step posted to the main-looper handler: link up, then service
 * discovery, then a descriptor write that turns on notifications. Only a successful descriptor
 * write sets CONNECTED and calls onBleConnect. execAction queues a request's chunks, each
 * acknowledged write sends the next one, and once all are out, notifications go to the request as
 * its response. Drops with status 133 or 8 trigger reconnects, bounded by MAX_CONNECTION_RETRIES,
 * before onBleDisconnect is reported.
 */
package com.selvitra.deeplog.managers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.ble.BleRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("LongLogTag")
public class BleManager {
	private static final String TAG = "BleManager";

	/**
	 * Key used to look up manufacturer-specific data in each scan record; results without data
	 * under this key are dropped.
	 */
	private static final int MANUFACTURER_CODE = 1375;
	/**
	 * Upper bound on automatic reconnects in one retry chain; with 5, a sixth consecutive status
	 * 133 drop ends the chain and reports the disconnect.
	 */
	private static final int MAX_CONNECTION_RETRIES = 5;

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a
	 * half-built instance.
	 */
	private static volatile BleManager instance;
	
	/**
	 * Requests are written to the RX characteristic and responses arrive as notifications on TX,
	 * which are enabled through the descriptor below.
	 */
	private static final UUID DEEPLOG_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID DEEPLOG_CHAR_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID DEEPLOG_CHAR_TX_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID DEEPLOG_CHAR_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Values of connection_state; sendChunk writes only in CONNECTED, which onDescriptorWrite
	 * sets.
	 */
	public static final int CONNECTION_STATE_DISCONNECTED = 0;
	public static final int CONNECTION_STATE_DISCONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTING = 2;
	public static final int CONNECTION_STATE_CONNECTED = 3;

	/**
	 * Device being connected or connected; set by connect and cleared when the retry chain gives
	 * up, and GATT callbacks drop events from any other address.
	 */
	public Device device = null;
	private Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mLEScanner = null;

	/**
	 * Every delayed GATT step and chunk write runs on the main looper through this handler, so
	 * they run one at a time.
	 */
	private Handler gattHandler = new Handler(Looper.getMainLooper());
	/**
	 * Retries made in the current chain; isRetryAfterConnectionTimeout blocks any further retry
	 * once a status 8 retry has been made.
	 */
	private int connectionRetriesCounter = 0;
	private boolean isRetryAfterConnectionTimeout = false;
	
	/**
	 * Set by startScan and cleared by stopScan; scan results arriving while it is false are
	 * dropped.
	 */
	private boolean isScanning = false;
	public int connection_state = CONNECTION_STATE_DISCONNECTED;
	
	private BleManagerCallbacks callbacks = null;
	
	/**
	 * Shared by writeDescriptor (TX) and sendChunk (RX), so they hold whichever was looked up
	 * last.
	 */
	private BluetoothGattService service;
	private BluetoothGattCharacteristic characteristic;

	/**
	 * At most one request is in flight; packetToSend holds its chunks not yet written, in order.
	 */
	private BleRequest currentRequest = null;
	private List<byte[]> packetToSend = null;

	/**
	 * A second construction is rejected, so getInstance is the only way in; the adapter comes from
	 * the system BluetoothManager.
	 */
	private BleManager(Context context) {
		// To prevent someone from accidentally instantiating the class,
		// give it a private constructor.
		if (instance != null){
			throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
		}

		mContext = context;
		if(mContext == null)
			throw new RuntimeException("Context is NULL");

		BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * BleManager single instance
	 *
	 * @return singleton of BleManager
	 */
	public static BleManager getInstance(Context context) {
		// The outer check skips the lock on most calls, and the inner one stops two threads that
		// both saw null from building two instances; after the first call the context argument is
		// ignored.
		if (instance == null) {
			//if there is no instance available... create new one
			synchronized (BleManager.class) {
				if (instance == null) instance = new BleManager(context);
			}
		}

		return instance;
	}

	/**
	 * Turn on the Bluetooth adapter if it is disabled
	 */
	public void turnOn(){
		// Enables the adapter directly, with no user prompt; askToTurnOn shows the system dialog
		// instead.
		if (!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
	}	

	public void askToTurnOn(){
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// FLAG_ACTIVITY_NEW_TASK lets mContext start the dialog even when it is not an
			// Activity.
			enableAdapter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(enableAdapter);
		}
	}

	/**
	 * Start listen for your devices on BLE
	 */
	public void startScan(){
		Log.i(TAG, "startScan()");
		
		// The scanner is fetched on each start because it is null while the adapter is off.
		mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if(mLEScanner == null){
			Log.e(TAG, "startScan() - mLEScanner is NULL");
			return;
		}
	
		List<ScanFilter> filters = new ArrayList<ScanFilter>();

		ScanFilter.Builder scanfilterbuilder = new ScanFilter.Builder();	
		byte[] manData = new byte[2];
		manData[0] = 5;
		manData[0] = 0x5F;
		scanfilterbuilder.setManufacturerData(MANUFACTURER_CODE, manData);
		
		// Low-latency mode reports results fastest; which results are kept is decided in
		// onScanResult.
		ScanSettings settings = new ScanSettings.Builder()
		            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
		            .build();
		
		Log.d(TAG, "startScan() - starting...");
		mLEScanner.startScan(filters, settings, mScanCallback);
		// Set only after startScan was called, so stopScan knows there is a scan to stop.
		isScanning = true;
	}

	/**
	 * Stop listen for your devices on BLE
	 */
	public void stopScan(){
		Log.i(TAG, "stopScan()");
		if(!isScanning) return;
		if(mBluetoothAdapter == null) return;
		if(mLEScanner == null){
			Log.e(TAG, "stopScan() - mLEScanner is NULL");
			return;
		}

		Log.i(TAG, "stopScan() - stopping...");
		// The catch lets isScanning still be cleared when stopping throws.
		try {
			mLEScanner.stopScan(mScanCallback);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		isScanning = false;
	}

	/**
	 * A result reaches onBleFindDevice only if it carries exactly 12 bytes of manufacturer data
	 * under MANUFACTURER_CODE and those bytes, read as ASCII, pass Device.checkBleModel. The
	 * address, the raw bytes and the RSSI are passed on.
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			if(!isScanning){
				Log.e(TAG, "onScanResult() - receive scan result when scan is disabled");
				return;
			}

			//Address
			String address = result.getDevice().getAddress();
			
			//Manufacturer Data
			SparseArray<byte[]> manufacturerData;
			byte[] manufacturerArray;
			manufacturerData = result.getScanRecord().getManufacturerSpecificData();
			if(manufacturerData == null) return;
			manufacturerArray = manufacturerData.get(MANUFACTURER_CODE);
			if(manufacturerArray == null) return;
			
			//RSSI
			int rssi = result.getRssi();
			
			//Check for expected length
			if(manufacturerArray.length != 12) return;

			// Any other length has already been dropped; a decoding exception also drops the
			// result.
			try {
				if(!Device.checkBleModel(new String(manufacturerArray, "ASCII")))
					return;
			} catch (Exception e) {
		        e.printStackTrace();
				return;
			}

			Log.v(TAG, "onScanResult() - "+result.toString());
			if(callbacks != null)
				callbacks.onBleFindDevice(address, manufacturerArray, rssi);
		}

		// Batched results are only logged, never passed to callbacks.
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult sr : results) {
				Log.i(TAG, "ScanResult() - Results " + sr.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "Scan Failed() -  Error Code: " + errorCode);
		}
	};

	/**
	 * Connect to your device
	 */
	public boolean connect(Device device){
		// Returns true once the GATT connection is started, not once it is up; the outcome arrives
		// later through onBleConnect or onBleDisconnect.
		if(device == null){
			Log.e(TAG, "connect() - device is NULL");
			return false;
		}
		if(mBluetoothAdapter == null){
			Log.e(TAG, "connect() - bluetooth adapter is NULL");
			return false;
		}

		device.btDevice = mBluetoothAdapter.getRemoteDevice(device.address);
		if(device.btDevice == null){
			Log.e(TAG, "connect() - btDevice is NULL");
			return false;
		}

		connection_state = CONNECTION_STATE_CONNECTING;
		// Assigning this.device here is what makes gattCallback accept events from this address.
		this.device = device;

		Method connect;
		int transport_le;
		// Below API 23 the connectGatt overload with a transport, and the TRANSPORT_LE constant,
		// are reached by reflection. If either lookup or the call throws one of the caught
		// exceptions, the three-argument connectGatt without a transport is used.
		if (Build.VERSION.SDK_INT < 23){
			try {
				connect = device.btDevice.getClass().getDeclaredMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE});
				transport_le = device.btDevice.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
				device.btGatt = (BluetoothGatt) connect.invoke(device.btDevice, new Object[]{mContext, false, gattCallback, transport_le});
			} catch (IllegalAccessException e) {
				device.btGatt = device.btDevice.connectGatt(mContext, false, gattCallback);
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				device.btGatt = device.btDevice.connectGatt(mContext, false, gattCallback);
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				device.btGatt = device.btDevice.connectGatt(mContext, false, gattCallback);
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				device.btGatt = device.btDevice.connectGatt(mContext, false, gattCallback);
				e.printStackTrace();
			}
		}else{
			device.btGatt = device.btDevice.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		}

		// The device cache is refreshed right after the connect call, so services are discovered
		// again from the device.
		refreshDeviceCache(device);

		return true;
	}

	/**
	* Clears the internal cache and forces a refresh of the services from the
	* remote device.
	*/
    private void refreshDeviceCache(Device device) {
        // Calls BluetoothGatt's refresh method by reflection; any failure, including a null
        // btGatt, is caught and only printed, so callers go on either way.
        try {
            BluetoothGatt gatt = device.btGatt;
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Last step of connecting, run 200 ms after service discovery succeeds. It finds the TX
	 * characteristic and enables its notifications; any missing piece disconnects instead.
	 */
	private void writeDescriptor(){
		if(device == null){
			Log.e(TAG, "writeDescriptor() - device is NULL");
			disconnect();
			return;
		}

		if(device.btGatt == null){
			Log.e(TAG, "writeDescriptor() - GATT is NULL");
			disconnect();
			return;
		}
		
		service = device.btGatt.getService(DEEPLOG_SERVICE_UUID);
		if(service == null){
			Log.e(TAG, "writeDescriptor() - RxService is NULL");
			disconnect();
			return;
		}

		characteristic = service.getCharacteristic(DEEPLOG_CHAR_TX_UUID);
		if(characteristic == null){
			Log.e(TAG, "writeDescriptor() - RxChar is NULL");
			disconnect();
			return;
		}

        // This only enables delivery on the phone side; the device starts notifying after the
        // descriptor write below succeeds.
        device.btGatt.setCharacteristicNotification(characteristic, true);

        characteristic.getDescriptors();

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DEEPLOG_CHAR_TX_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // true means only that the write was queued; its result arrives in onDescriptorWrite.
        boolean b = device.btGatt.writeDescriptor(descriptor);
		Log.d(TAG, "writeDescriptor() - status: "+b);
	}

	/**
	 * Disconnect Device
	 */
	public void disconnect(){
		// The state is set first, even when there is nothing to disconnect; only the
		// STATE_DISCONNECTED callback moves it to DISCONNECTED.
		connection_state = CONNECTION_STATE_DISCONNECTING;
		
		if(device == null){
			Log.e(TAG, "disconnect() - device is NULL");
			return;
		}

		if(device.btGatt == null){
			Log.e(TAG, "disconnect() - btGatt is NULL");
			return;
		}

		Log.d(TAG, "disconnect() - disconnect to " + device.address);
		// disconnect does not release the GATT; close is called in the STATE_DISCONNECTED branch.
		device.btGatt.disconnect();
	}

	/**
	 * Exec action to your device
	 */
	public void execAction(BleRequest request){
		// A new request is refused with fail() while the current one's status is below
		// STATUS_EXECUTED. Otherwise it becomes current, its timeout starts, it moves to writing,
		// and its packet is queued chunk by chunk.
		Log.d(TAG, "execAction() - try to exec action " + request.type);

		if(currentRequest != null){
			// a previous request is still in progress
			if (currentRequest.status < BleRequest.STATUS_EXECUTED){
				request.fail();
				return;
			}
		}

		currentRequest = request;
		currentRequest.startTimeout();
		currentRequest.writing();
		packetToSend = currentRequest.getPacket();
		// A null packet fails the request before anything is written.
		if(packetToSend == null){
			currentRequest.fail();
			return;
		}

		sendPacket();
	}

	/**
	 * Called once by execAction and again after each acknowledged write, resetting the timeout
	 * each time. It either sends the next chunk or, when none are left, moves the request to
	 * waiting, which onCharacteristicChanged requires. Example: 3 chunks give 3 writes, and the
	 * fourth call, after the third acknowledgment, switches to waiting.
	 */
	private void sendPacket(){
		if(currentRequest == null){
			Log.e(TAG, "sendPacket() - current request is NULL");
			return;
		}
		
		currentRequest.resetTimeout();

		if(packetToSend.size() == 0){
			Log.i(TAG, "sendPacket() - all packet parts sent..waiting response");
			currentRequest.waitingResponse();
			return;
		}
		
		// remove(0) sends chunks in list order and needs the list from getPacket to be modifiable.
		final byte[] chunk = packetToSend.remove(0);
		// short delay to receive characteristic writed
		gattHandler.postDelayed(new Runnable() {
			public void run() {
				if(sendChunk(chunk) == false && currentRequest != null)
					currentRequest.fail();
			}
		}, 60);
	}

	/**
	 * Writes one chunk to RX and returns whether the write was started; it refuses null or empty
	 * data, a missing device or GATT, or a state other than CONNECTED.
	 */
	private boolean sendChunk(byte[] data){
		if(data == null){
			Log.e(TAG, "sendChunk() - chunk is NULL");
			return false;
		}
		
		if(data.length == 0){
			Log.e(TAG, "sendChunk() - chunk length is zero");
			return false;
		}

		if(device == null){
			Log.e(TAG, "sendChunk() - device is NULL");
			return false;
		}

		if(device.btDevice == null){
			Log.e(TAG, "sendChunk() - btDevice is NULL");
			return false;
		}

		if(device.btGatt == null){
			Log.e(TAG, "sendChunk() - btGatt is NULL");
			return false;
		}

		if(connection_state != CONNECTION_STATE_CONNECTED){
			Log.e(TAG, "sendChunk() - connection state is not CONNECTED");
			return false;
		}

		service = device.btGatt.getService(DEEPLOG_SERVICE_UUID);
		if(service == null){
			Log.e(TAG, "sendChunk() - RxService is NULL");
			return false;
		}
		
		characteristic = service.getCharacteristic(DEEPLOG_CHAR_RX_UUID);
		if(characteristic == null){
			Log.e(TAG, "sendChunk() - RxChar is NULL");
			return false;
		}

		// Hex text of the chunk, for the log only; bytes {0x0A, (byte)0xFF} give "0aff".
		String act_str = "";
		for (int i = 0; i < data.length; i++) {
		    act_str = act_str + String.format("%02x", data[i]);
		}
		Log.e("xxxxxxxxx", act_str);

		// WRITE_TYPE_DEFAULT asks for an acknowledged write, whose onCharacteristicWrite triggers
		// the next chunk.
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		characteristic.setValue(data);

		boolean b = device.btGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "sendChunk() - status: "+b);

		return b;
	}

	/**
	 * Each handler first drops events whose device address differs from device.address, then
	 * stores the reported GATT handle in device.btGatt.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
			BluetoothDevice btDevice = btGatt.getDevice();

			if(device == null)
				return;
			if(btDevice == null)
				return;

			if(!btDevice.getAddress().equals(device.address))
				return;

			Log.d(TAG, "onConnectionStateChange() - status: " + status + " new status:" + newState);

			device.btGatt = btGatt;

			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					Log.d(TAG, "gattCallback() - STATE_CONNECTED "+btDevice.getAddress());
					// Discovery starts 200 ms after link-up; a missing device or GATT at that
					// point disconnects instead.
					gattHandler.postDelayed(new Runnable() {
						public void run() {
							if(device == null){
								Log.e(TAG, "gattCallback() - device is NULL");
								disconnect();
								return;
							}
							
							if(device.btGatt == null){
								Log.e(TAG, "gattCallback() - btGatt is NULL");
								disconnect();
								return;
							}
							
							device.btGatt.discoverServices();
						}
					}, 200);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.d(TAG, "gattCallback() - STATE_DISCONNECTED");
					// Handles a drop in steps: refresh the cache now, then 200 ms later close the
					// GATT and either reconnect or report the disconnect.
					gattHandler.post(new Runnable() {
						public void run() {

							refreshDeviceCache(device);
							
					    	Handler handler = new Handler(Looper.getMainLooper());
							handler.postDelayed(new Runnable() {
								public void run() {
									if(device == null){
										Log.e(TAG, "gattCallback() - device is NULL");
										return;
									}

									device.btGatt.close();
									
						    		// Retries only status 133 or 8, while fewer than
						    		// MAX_CONNECTION_RETRIES retries were made and no status 8
						    		// retry has happened yet. Example: repeated 133 drops give up
						    		// to five reconnects, each posted 500 ms after close. A status
						    		// 8 allows one retry, and any later drop ends the chain.
						    		if((status == 133 || status == 8) && connectionRetriesCounter < MAX_CONNECTION_RETRIES && isRetryAfterConnectionTimeout == false ){
							    		if(status == 8) isRetryAfterConnectionTimeout = true;
							    		
							    		connectionRetriesCounter++;
							    		Log.e(TAG, "gattCallback() - status "+status+" ... retry");
								    	Handler handler = new Handler(Looper.getMainLooper());
										handler.postDelayed(new Runnable() {
											public void run() {
												connect(device);
											}
										}, 500);
									}else{
										// Giving up resets the retry state for the next connect;
										// device is cleared only after onBleDisconnect has
										// received it.
										connectionRetriesCounter = 0;
										isRetryAfterConnectionTimeout = false;
										
										connection_state = CONNECTION_STATE_DISCONNECTED;
										if(callbacks != null)
											callbacks.onBleDisconnect(device);
										device = null;
									}
								}
							}, 200);
						}
					});
					break;
				default:
					Log.e(TAG, "gattCallback() - STATE_OTHER "+newState);
			}
		}

		// Successful discovery schedules writeDescriptor 200 ms later; any other status
		// disconnects.
		@Override
		public void onServicesDiscovered(BluetoothGatt btGatt, int status) {
			Log.d("onServicesDiscovered()", status+"");

			BluetoothDevice btDevice = btGatt.getDevice();

			if(btDevice == null) return;			
			if(!btDevice.getAddress().equals(device.address)) return;
			
			device.btGatt = btGatt;

	        if (status == BluetoothGatt.GATT_SUCCESS){
                gattHandler.postDelayed(new Runnable() {
                    public void run() {
                    	writeDescriptor();
                    }
                }, 200);
	        }else{
	        	Log.e(TAG, "onServicesDiscovered() - status not success "+status);
	        	disconnect();
	        }
		}

		// Reads only update the stored GATT handle.
		@Override
		public void onCharacteristicRead(final BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicRead() - "+characteristic.toString());

			BluetoothDevice btDevice = btGatt.getDevice();
			if(btDevice != null)
				if(btDevice.getAddress().equals(device.address))
					device.btGatt = btGatt;
		}

		// Acknowledges a chunk write. While the request is STATUS_WRITING, success sends the next
		// chunk and a failed status fails the request; acknowledgments in any other state are
		// logged and ignored.
		@Override
		public void onCharacteristicWrite(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "onCharacteristicWrite() - status: "+status);

			BluetoothDevice btDevice = btGatt.getDevice();
			if(btDevice == null)
				return;
			
			if(!btDevice.getAddress().equals(device.address))
				return;

			device.btGatt = btGatt;

			if(currentRequest == null){
				Log.e(TAG, "onCharacteristicWrite() - currentRequest is NULL");
				return;
			}else{
				// 2: request is writing
				if(currentRequest.status != BleRequest.STATUS_WRITING){
					Log.e(TAG, "onCharacteristicWrite() - currentRequest is not writing but "+currentRequest.status);
					return;
				}
			}

			if(status != BluetoothGatt.GATT_SUCCESS){
				Log.e(TAG, "onCharacteristicWrite() - write FAIL");
				currentRequest.fail();
			}else{
				Log.d(TAG, "onCharacteristicWrite() - write chunk success");
				sendPacket();
			}
		}

		// Accepts TX notifications only while the request waits for its response; each one's bytes
		// go to addResponseChunk in arrival order.
		@Override
		public void onCharacteristicChanged(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
			Log.d(TAG, "onCharacteristicChanged()");

			BluetoothDevice btDevice = btGatt.getDevice();
			if(btDevice == null){
				Log.e(TAG, "onCharacteristicChanged() - btDevice is NULL");
				return;
			}
			
			if(!btDevice.getAddress().equals(device.address)){
				Log.e(TAG, "onCharacteristicChanged() - btDevice address is not equal to "+device.address);
				return;
			}

			device.btGatt = btGatt;
			
			byte[] data = characteristic.getValue();

			Log.d(TAG, "onCharacteristicChanged() - received "+data.length+" bytes");

			if(currentRequest == null){
				Log.e(TAG, "onCharacteristicChanged() - currentRequest is NULL");
				return;
			}else{
				// 3: request is waiting for the response
				if(currentRequest.status != BleRequest.STATUS_WAITING_RESPONSE){
					Log.e(TAG, "onCharacteristicChanged() - currentRequest is not in WAITING_RESPONSE but "+currentRequest.status);
					return;
				}
			}

			Log.e("XXXXXXXXXXXXXXXX", new String(data));

			currentRequest.addResponseChunk(data);
		}

		// Finishes connecting: success sets CONNECTED, which sendChunk needs, and calls
		// onBleConnect; a failed status disconnects.
		@Override
		public void onDescriptorWrite(BluetoothGatt btGatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite() - " + descriptor.toString());

			if(device == null){
				Log.e(TAG, "onDescriptorWrite() - device is NULL");
				return;
			}
			
			BluetoothDevice btDevice = btGatt.getDevice();
			if(btDevice == null){
				Log.e(TAG, "onDescriptorWrite() - btDevice is NULL");
				return;
			}
			
			if(!btDevice.getAddress().equals(device.address)){
				Log.e(TAG, "onDescriptorWrite() - btDevice address is not equal to "+device.address);
				return;
			}
			
			device.btGatt = btGatt;

	        if (status == BluetoothGatt.GATT_SUCCESS){
	            connection_state = CONNECTION_STATE_CONNECTED;
	            if(callbacks != null)
	                callbacks.onBleConnect(device);
	        }else{
	        	Log.e(TAG, "onDescriptorWrite() - status not success "+status);
	        	disconnect();
	        }
		}
		
		// MTU changes and reliable-write completion are only logged.
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			Log.e(TAG, "onMtuChanged() - "+status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onReliableWriteCompleted() - status: "+status);
		}
	};

	/**
	 * One listener is held at a time, and registering replaces it; each call site checks for null,
	 * so events are dropped while none is registered.
	 */
	public void registerCallbacks(BleManagerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void unregisterCallbacks() {
        this.callbacks = null;
    }

    /**
     * onBleFindDevice fires per accepted scan result, onBleConnect after notifications are
     * enabled, and onBleDisconnect once reconnects stop.
     */
    public interface BleManagerCallbacks{
        void onBleFindDevice(String address, byte[] manufacturerArray, int rssi);
        void onBleConnect(final Device device);
        void onBleDisconnect(final Device device);
    }
}
