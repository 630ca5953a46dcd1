/*
 * Pairs the phone with one of the user's registered devices. It fetches the device list from the
 * REST API, scans BLE for advertisers whose serial number is in that list, and 5 seconds after the
 * first match connects to the one with the strongest signal. After connecting it runs a chain of
 * requests, each started by the previous one's success: authentication with the device's pairing
 * key, date-time, configuration, and in some cases advanced configuration. The chain ends by
 * opening the real-time measurements screen. Any failed step shows the problem text and
 * disconnects, and onBleDisconnect fetches the list and scans again, so pairing keeps retrying
 * while this screen is open. devices_found is shared by the scan callback and connectToDevice, and
 * the pending connect timer is dropped on pause.
 */
package com.selvitra.deeplog.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.Utils;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.api.ApiResponse;
import com.selvitra.deeplog.models.ble.BleRequestAuthentication;
import com.selvitra.deeplog.models.ble.BleRequestDateTime;
import com.selvitra.deeplog.models.ble.BleRequestGetAdvancedConfiguration;
import com.selvitra.deeplog.models.ble.BleRequestGetConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PairingActivity extends BaseBleActivity {

    private static String TAG = "PairingActivity";
    private TextView problemText;
    private ProgressBar spinner;
    private ImageView image;
    /**
     * Candidates seen in the current scan window, at most one per serial number, each taken from
     * dataManager's parsed list. Emptied when a new device list arrives and after every connection
     * attempt, so each window starts fresh.
     */
    private List<Device> devices_found = new ArrayList<Device>();
    /** Runs the connection timer; emptied when the screen pauses, and armed again once resumed. */
    private final Handler handler = new Handler();

    // -----------------------------------------------------
    // Init
    // -----------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so they already hold false during the base class's own
        // onCreate.
        hasDrawerMenu = false;
        hasDrawerIcon = false;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_pairing);
        setTitle(getString(R.string.connect));

        problemText = (TextView) findViewById(R.id.problem_text_view);
        spinner = (ProgressBar) findViewById(R.id.progress_bar);
        image = (ImageView) findViewById(R.id.image);

        Log.d(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new pairing only starts from a disconnected or disconnecting state. If BLE permission
        // is not yet granted, onPermissionsGranted starts the fetch later. Any other state, such
        // as connecting or connected, is closed down here.
        if (bleManager.connection_state == BleManager.CONNECTION_STATE_DISCONNECTED || bleManager.connection_state == BleManager.CONNECTION_STATE_DISCONNECTING) {
            if (blePermissionGranted)
                getDevices();
        } else {
            // Cannot assume anything: disconnect!
            bleManager.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the handler stops a queued connectToDevice from running while the screen is
        // paused.
        stopBleScan();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of a previous screen, by passing a HOME
        // intent to backPressed.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backPressed(startMain);
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Any scan still running is stopped first, since a successful fetch starts a new scan.
        stopBleScan();
        getDevices();
    }

    // -----------------------------------------------------
    // Rest API
    // -----------------------------------------------------

    private void getDevices() {
        // With no connectivity it hands off to the connectivity-problem screen and closes this
        // one. Otherwise devicesResponse continues the flow.
        if (!BaseApplication.getInstance().checkInternetConnection()) {
            Log.d(TAG, "Internet is valid");
            BaseApplication.getInstance().startConnectivityProblemActivity();
            finish();
            return;
        }

        apiManager.getDevices(devicesResponse);
    }

    /**
     * REST API devices callback
     */
    private final ApiResponse devicesResponse = new ApiResponse() {
        @Override
        public void onSuccess(JSONObject jsonResponse) {
            Log.i(TAG, jsonResponse.toString());

            // The list is parsed into dataManager before scanning, because onBleFindDevice only
            // accepts advertisers it can look up there by serial number.
            dataManager.parseDevicesJson(jsonResponse);
            devices_found.clear();
            startBleScan();
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "onUnauthorized()");
            BaseApplication.getInstance().startLoginActivity(true);
            finish();
        }

        @Override
        public void onError(int code) {
            Log.e(TAG, "onError() - " + code);
            // Every failure path of the list request leaves this screen, so no scan starts without
            // a device list.
            BaseApplication.getInstance().startConnectivityProblemActivity();
            finish();
        }

        @Override
        public void onConnectionError() {
            Log.e(TAG, "onConnectionError()");
            BaseApplication.getInstance().startConnectivityProblemActivity();
            finish();
        }
    };

    // -----------------------------------------------------
    // BLE
    // -----------------------------------------------------

    private void connectToDevice() {
        showSpinner();

        // Get device with the highest RSSI
        Device dev = null;
        // Keeps the device with the highest RSSI. For example, -80, -55 and -70 give -55, the
        // least negative value. On a tie the earlier entry stays, because the comparison is
        // strict.
        for (Device device : devices_found) {
            if (dev == null)
                dev = device;
            else {
                if ( device.rssi > dev.rssi )
                    dev = device;
            }
        }

        // An empty list means there is nothing to connect to. The spinner stays up and the next
        // discovery arms a new timer.
        if (dev == null) {
            Log.e(TAG, "connectToDevice() - device is NULL");
            devices_found.clear();
            return;
        }

        Log.d(TAG, "connectToDevice() - " + dev.serial_number);

        // The scan is stopped only when connect reports success. Otherwise it keeps running, and
        // because the list is cleared below, the next match arms a fresh 5-second window.
        if (bleManager.connect(dev)) {
        stopBleScan();
        }

        devices_found.clear();
    }

    /**
     * First step of the chain, started from onBleConnect. The device is authenticated with the
     * pairing_key taken from the API list.
     */
    private void sendBleAuthentication(Device dev) {
        BleRequestAuthentication bleRequestAuthentication = new BleRequestAuthentication() {
            @Override
            public void onSuccess() {
                Log.i("BleReqAuthentication", "BleRequestAuthentication() - success");

                showSpinner();
                sendBleDateTime();
            }

            @Override
            public void onFail() {
                Log.e("BleReqAuthentication", "BleRequestAuthentication() - fail");

                // Disconnecting on failure leads back to onBleDisconnect, which restarts the whole
                // pairing.
                showProblemText();
                bleManager.disconnect();
            }
        };
        bleRequestAuthentication.setPairingKey(dev.pairing_key);
        bleManager.execAction(bleRequestAuthentication);
    }

    /**
     * Second step, sent only after authentication succeeds. On success it moves on to reading the
     * configuration.
     */
    private void sendBleDateTime() {
        BleRequestDateTime bleRequestDateTime = new BleRequestDateTime() {
            @Override
            public void onSuccess() {
                Log.i("BleRequestDateTime", "sendBleDateTime() - success");

                showSpinner();
                sendBleGetConfig();
            }

            @Override
            public void onFail() {
                Log.e("BleRequestDateTime", "sendBleDateTime() - fail");

                showProblemText();
                bleManager.disconnect();
            }
        };
        bleManager.execAction(bleRequestDateTime);
    }

    private void sendBleGetConfig() {
        BleRequestGetConfiguration bleRequestGetConfiguration = new BleRequestGetConfiguration() {
            @Override
            public void onSuccess() {
                Log.i("BleReqGetConfiguration", "sendBleGetConfig() - success");

                showSpinner();
                // The device can be gone by the time the reply arrives. In that case the pairing
                // screen is started over.
                if (bleManager.device == null) {
                    BaseApplication.getInstance().startPairingActivity();
                    finish();
                    return;
                }
                bleManager.device.configuration = configuration;
                try {
                    // oldConfiguration gets a clone of the configuration just read. If cloning
                    // throws, it keeps whatever value it had before.
                    bleManager.device.oldConfiguration = bleManager.device.configuration.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // A positive result from compareFwVersion against "1.3" adds the
                // advanced-configuration step. Any other result goes straight to measurements.
                if (Device.compareFwVersion("1.3", bleManager.device.configuration.fw_version) > 0) {
                    sendBleGetConfigAdvanced();
                } else {
                    BaseApplication.getInstance().startRealTimeMeasurementsActivity();
                    finish();
                }
            }

            @Override
            public void onFail() {
                Log.e("BleReqGetConfiguration", "sendBleGetConfig() - fail");

                showProblemText();
                bleManager.disconnect();
            }
        };
        bleManager.execAction(bleRequestGetConfiguration);
    }

    /**
     * Last step. The request is seeded with the configuration read in the previous step, and its
     * result replaces bleManager.device.configuration. That result is then cloned into
     * oldConfiguration the same way as before.
     */
    private void sendBleGetConfigAdvanced() {
        BleRequestGetAdvancedConfiguration bleRequestGetConfigAdvanced = new BleRequestGetAdvancedConfiguration() {
            @Override
            public void onSuccess() {
                Log.i("BleReqGetConfiguration", "sendBleGetConfigAdvanced() - success");

                showSpinner();
                if (bleManager.device == null) {
                    BaseApplication.getInstance().startPairingActivity();
                    finish();
                    return;
                }
                bleManager.device.configuration = configuration;
                try {
                    bleManager.device.oldConfiguration = bleManager.device.configuration.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                BaseApplication.getInstance().startRealTimeMeasurementsActivity();
                finish();
            }

            @Override
            public void onFail() {
                Log.e("BleReqGetConfiguration", "sendBleGetConfigAdvanced() - fail");

                showProblemText();
                bleManager.disconnect();
            }
        };
        bleRequestGetConfigAdvanced.configuration = bleManager.device.configuration;
        bleManager.execAction(bleRequestGetConfigAdvanced);
    }

    // -----------------------------------------------------
    // UI helpers
    // -----------------------------------------------------

    private void showProblemText() {
        // Posted through runOnUiThread so it can be called from the request and BLE callbacks.
        // Over 350 ms the text slides to its resting position and the spinner moves 50dp down.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Move-up text
                problemText.animate()
                        .translationY( 0 )
                        .setDuration( 350 )
                        .start();
                // Move-down spinner
                float y = Utils.dp2px(50, getApplicationContext());
                spinner.animate()
                        .translationY( y )
                        .setDuration( 350 )
                        .start();
            }
        });
    }

    /**
     * Slides the problem text 35dp down, the same offset showSpinner uses.
     */
    private void hideProblemText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Move-down text
                float y = Utils.dp2px(35, getApplicationContext());
                problemText.animate()
                        .translationY( y )
                        .setDuration( 350 )
                        .start();
            }
        });
    }

    /**
     * The spinner rises 15dp above its resting position while the problem text drops 35dp out of
     * the way.
     */
    private void showSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Move-up spinner
                float y = Utils.dp2px(15, getApplicationContext());
                spinner.animate()
                        .translationY( -y )
                        .setDuration( 350 )
                        .start();
                // Move-down text
                y = Utils.dp2px(35, getApplicationContext());
                problemText.animate()
                        .translationY( y )
                        .setDuration( 350 )
                        .start();
            }
        });
    }

    /**
     * Moves the spinner 50dp down, the same place showProblemText sends it.
     */
    private void hideSpinner() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Move-down spinner
                float y = Utils.dp2px(50, getApplicationContext());
                spinner.animate()
                        .translationY( y )
                        .setDuration( 350 )
                        .start();
            }
        });
    }

    // -----------------------------------------------------
    // BLE Callbacks
    // -----------------------------------------------------

    @Override
    public void onBleFindDevice(String address, byte[] scan_record, int rssi) {
        Log.d(TAG, "onBleFindDevice() - " + address + " RSSI: " + rssi );
        // The serial number is derived from the BLE address. Advertisers that are not in the API
        // list are ignored.
        String serial_number = Device.addressToSerialNumber(address);

        Device dev = dataManager.getDeviceBySerialNumber(serial_number);
        if (dev == null)
            return;

        dev.rssi = rssi;

        for (Device d : devices_found) {
            // Device already found
            if (d.serial_number.equals(serial_number)) {
                d.rssi = rssi;
                return;
            }
        }

        // The address is recorded only the first time a serial number is seen in this window.
        // Repeat sightings just refresh rssi above.
        dev.address = address;
        devices_found.add(dev);
        // Only the first addition arms the timer. For example, if A is found at 0 s and B at 2 s,
        // both are in the list when the timer fires at 5 s, and the stronger one is chosen.
        if (devices_found.size() == 1) {
            // First found: start timeout for connection, then connect to the closest device found
            Log.w(TAG, "onBleFindDevice() - start handler to connect");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "onBleFindDevice() - handler fired");
                    connectToDevice();
                }
            }, 5000); // 5 sec
        }
    }

    @Override
    public void onBleConnect(Device device) {
        // A null device is ignored, so the chain never starts without one.
        if (device == null)
            return;

        showSpinner();
        Log.d(TAG, "onBleConnect() - device CONNECTED " + device.name);
        // Send BLE authentication
        sendBleAuthentication(device);
    }

    @Override
    public void onBleDisconnect(Device device) {
        // Fired after any disconnect, including those forced by a failed step. It restarts from
        // the device list.
        showProblemText();
        // Get devices again and start scan
        getDevices();
    }
}
