/*
 * Base for screens that need the BLE link: it gets the shared BleManager, guides the user through
 * the coarse-location permission, and asks for Bluetooth to be turned on once that permission is
 * granted. Each resume either re-runs the permission check or, after a denial, shows the settings
 * dialog; it also registers a receiver for adapter state changes and registers this activity as
 * the manager's callbacks. Pause undoes both registrations. Subclasses use it to scan and to power
 * the device off with a bounded number of retries, and by default any disconnect sends the user to
 * pairing.
 */
package com.selvitra.deeplog.activities.base;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.ble.BleRequestPowerOff;

/**
 * Base class for bluetooth requiring activities
 *
 */
public class BaseBleActivity extends BaseNavigationActivity implements BleManager.BleManagerCallbacks {

    private static String TAG = "BaseBleActivity";

    public static final int REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION = 1;
    /**
     * Request code passed to startActivityForResult when ImplorePermissionDialog opens this app's
     * system settings page.
     */
    private static final int REQUEST_APP_SETTINGS = 168;

    protected BleManager bleManager;
    /**
     * A denial only sets this flag; the next onResume shows ImplorePermissionDialog and clears it
     * instead of asking for the permission again.
     */
    private boolean showImplorePermissionDialog = false;
    protected boolean blePermissionGranted = false;
    protected boolean enableLocationMessageShown = false;

    //power off request retries, with a fixed delay between them
    private final static int POWEROFF_MAX_RETRIES = 5;
    /**
     * Counts failed power-off requests across the retries of blePowerOffAndDisconnect; after
     * POWEROFF_MAX_RETRIES failures the link is dropped without a confirmed power-off.
     */
    private int poweroff_reties = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bleManager = BleManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Because onResume runs again after every permission dialog or settings visit, the
        // permission state is re-checked each time the screen returns to the foreground.
        if(showImplorePermissionDialog) {
            showImplorePermissionDialog = false;
            ImplorePermissionDialog ipd = new ImplorePermissionDialog();
            ipd.show(getSupportFragmentManager(), "implore");
        }
        else {
            checkBlePermission();
        }

        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on each resume and unregistered in onPause, so the register and unregister
        // calls stay balanced across repeated pause and resume cycles.
        registerReceiver(mReceiver, btFilter);

        // This mirrors the receiver: registerCallbacks here is paired with unregisterCallbacks in
        // onPause.
        bleManager.registerCallbacks(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);

        bleManager.unregisterCallbacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //request permission callbacks
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is handled the same way as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onRequestPermissionsResult() - ACCESS_COARSE_LOCATION GRANTED");
                    onPermissionsGranted();
                }
                else {
                    Log.e(TAG, "onRequestPermissionsResult() - ACCESS_COARSE_LOCATION DENIED");
                    showImplorePermissionDialog = true;
                }
            }
        }
    }

    /**
     * user should grant this permission
     */
    protected void checkBlePermission() {
        Log.d(TAG, "checkBlePermission()");
        // Not granted: the rationale dialog is shown if Android asks for one, otherwise the
        // permission is requested directly. Granted: onPermissionsGranted runs, so Bluetooth is
        // asked to turn on again on every resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            blePermissionGranted = false;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A resume while the dialog shows adds no second one.
                if (getSupportFragmentManager().findFragmentByTag("permissionRationalDialog") == null) {
                    PermissionRationalDialog prd = PermissionRationalDialog.newInstance();
                    prd.show(getSupportFragmentManager(), "permissionRationalDialog");
                }
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION);
            }
        }
        else {
            onPermissionsGranted();
        }
    }

    protected void onPermissionsGranted() {
        Log.i(TAG, "BLE permission granted");
        blePermissionGranted = true;
        bluetoothTurnOn();
    }

    /*Location settings check: shows a dialog when no location provider is enabled*/
    public void locationStatusCheck() {
        // The flag stops a second alert from stacking on top of an open one; each button of the
        // alert clears it again.
        if(enableLocationMessageShown) return;
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // The alert appears only when both the network and the GPS providers are off; either one
        // being on is enough to skip it.
        if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            enableLocationMessageShown = true;
            buildAlertMessageNoLocation();
        }
    }

    private void buildAlertMessageNoLocation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user has to press one of the buttons, and those
        // are the only paths that reset enableLocationMessageShown.
        builder.setMessage(getString(R.string.enable_location_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        enableLocationMessageShown=false;
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        enableLocationMessageShown=false;
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void bluetoothTurnOn() {
        bleManager.turnOn();
    }

    public void startBleScan() {
        Log.e("XXXXXXXXXXXXXXX", "startBleScan");
        // Every scan first asks for Bluetooth to be on and checks location services, because a
        // scan needs both.
        bluetoothTurnOn();
        locationStatusCheck();
        bleManager.startScan();
    }

    public void stopBleScan() {
        bleManager.stopScan();
    }

    protected void blePowerOffAndDisconnect() {
        // If the link is already down or going down, no request is sent and the user goes straight
        // to pairing.
        if(bleManager.connection_state == BleManager.CONNECTION_STATE_DISCONNECTED ||
                bleManager.connection_state == BleManager.CONNECTION_STATE_DISCONNECTING) {
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        BleRequestPowerOff powerOffRequest = new BleRequestPowerOff() {
            @Override
            public void onSuccess() {
                Log.i("BleRequestPowerOff", "bleRequestPowerOff() - success");
                // On success the link is only closed; this callback does not change screens.
                bleManager.disconnect();
            }

            @Override
            public void onFail() {
                Log.e("BleRequestPowerOff", "bleRequestPowerOff() - fail XXXXXXXXXXXX");
                poweroff_reties ++;
                // Example: failures 1 to 4 each schedule a new attempt 500 ms later; the fifth
                // failure reaches 5 >= POWEROFF_MAX_RETRIES, so the code disconnects and goes to
                // pairing.
                if(poweroff_reties >= POWEROFF_MAX_RETRIES) {
                    bleManager.disconnect();
                    BaseApplication.getInstance().startPairingActivity();
                    finish();
                }
                else{
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // The retry calls the whole method again, so if the link dropped in
                            // the meantime, the state check sends the user to pairing instead of
                            // sending another request.
                            blePowerOffAndDisconnect();
                        }
                    }, 500);

                }
            }
        };
        bleManager.execAction(powerOffRequest);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used; it matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - State OFF");
                        // Only the off state triggers an action; the other three states are only
                        // logged.
                        bleManager.askToTurnOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - Turning OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - State ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i(TAG, "BluetoothBroadcastReceiver() - Turning ON");
                        break;
                }
            }
        }
    };

    //BleManagerCallbacks methods
    @Override
    public void onBleFindDevice(final String macAddress, final byte[] scanRecord, final int RSSI) {}

    @Override
    public void onBleConnect(Device device) {}

    @Override
    public void onBleDisconnect(Device device) {
        // Default for every subclass: losing the device closes the screen and opens pairing.
        BaseApplication.getInstance().startPairingActivity();
        finish();
    }



    /*
     * Android PERMISSIONS DIALOGs
     */

    /**
     * Dialog to show when user could request the required permission
     */
    public static class PermissionRationalDialog extends DialogFragment {
        /**
         * The permission and request code are stored as fragment arguments, so they survive when
         * Android re-creates the dialog.
         */
        static PermissionRationalDialog newInstance() {
            PermissionRationalDialog f = new PermissionRationalDialog();

            Bundle args = new Bundle();
            args.putString("permission", Manifest.permission.ACCESS_COARSE_LOCATION);
            args.putInt("req_code", REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String permission = getArguments().getString("permission");
            final int req_code = getArguments().getInt("req_code");

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Turning off cancelling means the dialog can only be closed with one of its two
            // buttons.
            setCancelable(false);
            builder.setMessage(getString(R.string.position_permission_message))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The result goes to the host activity's onRequestPermissionsResult
                            // with the same code, which either grants or marks the implore dialog
                            // for the next resume.
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{permission},
                                    req_code);

                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining closes the host activity, because without the permission
                            // it cannot scan.
                            getActivity().finish();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Dialog to show when user has negated the requested permission an must explicitly set it into the settings
     */
    public static class ImplorePermissionDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            setCancelable(false);
            builder.setMessage(getString(R.string.position_permission_message))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package:" URI opens this app's details page, where the user can
                            // grant the permission by hand; coming back runs onResume, which
                            // checks the permission again.
                            i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            getActivity().startActivityForResult(i, REQUEST_APP_SETTINGS);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
