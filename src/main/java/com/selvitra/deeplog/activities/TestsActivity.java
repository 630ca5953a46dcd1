/*
 * Shows a menu of device tests where each row starts one test screen through the application
 * object and then closes this one. onCreate reads a "returnToMeasurements" flag from the launching
 * intent, passes it to every test screen, and goBack uses it to choose between the real-time
 * measurements screen and settings. Before wiring any row it needs the device and its
 * configuration from the shared BLE manager, and otherwise returns to pairing. The configuration's
 * enable flags grey out and disable the HTTPS, FTP and email rows, and its firmware version
 * decides whether the FTP row is shown at all.
 */
package com.selvitra.deeplog.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.device.Configuration;

public class TestsActivity extends BaseBleActivity {

    private static String TAG = "TestsActivity";

    private Configuration config = null;
    private boolean returnToMeasurements = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both flags must be set before super.onCreate, because BaseNavigationActivity.onCreate
        // reads them there to lock the drawer closed and show a home button instead of a drawer
        // toggle.
        this.hasDrawerMenu = false;
        this.hasDrawerIcon = true;

        super.onCreate(savedInstanceState);
        // The test layout is inflated into the container of the base layout, so this call only
        // works after super.onCreate has set that layout.
        setContentLayout(R.layout.activity_tests);
        this.setTitle(getString(R.string.tests));

        Log.d(TAG, "onCreate()");

        Intent i = getIntent();
        // Without the extra the flag stays false, so back navigation leads to settings.
        if (i.hasExtra("returnToMeasurements")) {
            this.returnToMeasurements = i.getBooleanExtra("returnToMeasurements", false);
        }

        if(bleManager.device == null) {
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            // The return is needed because finish does not end onCreate; without it the code below
            // would read a null device or configuration.
            finish();
            return;
        }

        this.config = bleManager.device.configuration;
        if(this.config == null) {
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        LinearLayout test_connectivity = (LinearLayout) findViewById(R.id.test_connectivity);
        test_connectivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseApplication.getInstance().startTestConnectivityActivity(returnToMeasurements);
                finish();
            }
        });

        LinearLayout test_battery = (LinearLayout) findViewById(R.id.test_battery);
        test_battery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseApplication.getInstance().startTestBatteryActivity(returnToMeasurements);
                finish();
            }
        });



        LinearLayout test_data_delivery_https = (LinearLayout) findViewById(R.id.test_data_delivery_https);
        test_data_delivery_https.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // config is read when the row is clicked, and any value other than exactly 1 makes
                // the row do nothing, matching the grey text set further down.
                if(config.https_enable != 1) return;
                BaseApplication.getInstance().startTestHttpsActivity(returnToMeasurements);
                finish();
            }
        });

        final LinearLayout test_data_delivery_ftp = (LinearLayout) findViewById(R.id.test_data_delivery_ftp);
        test_data_delivery_ftp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(config.ftp_enable != 1) return;
                BaseApplication.getInstance().startTestFtpActivity(returnToMeasurements);
                finish();
            }
        });

        LinearLayout test_data_delivery_email = (LinearLayout) findViewById(R.id.test_data_delivery_email);
        test_data_delivery_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(config.email_enable != 1) return;
                BaseApplication.getInstance().startTestEmailActivity(returnToMeasurements);
                finish();
            }
        });

        findViewById(R.id.test_restart_sensors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseApplication.getInstance().startTestRestartAndReadSensorsActivity(returnToMeasurements);
                finish();
            }
        });

        if (this.config.https_enable != 1) {
            TextView tv = (TextView)findViewById(R.id.test_data_delivery_https_text);
            tv.setTextColor(getResources().getColor(R.color.disabled));
        }

        if (this.config.ftp_enable != 1) {
            TextView tv = (TextView)findViewById(R.id.test_data_delivery_ftp_text);
            tv.setTextColor(getResources().getColor(R.color.disabled));
        }

        // The FTP row is shown only when Device.compareFwVersion("1.2", fw_version) returns a
        // positive value; a zero or negative result hides it.
        if(Device.compareFwVersion("1.2", this.config.fw_version) > 0) {
            test_data_delivery_ftp.setVisibility(View.VISIBLE);
        }
        else {
            test_data_delivery_ftp.setVisibility(View.GONE);
        }

        if (this.config.email_enable != 1) {
            TextView tv = (TextView)findViewById(R.id.test_data_delivery_email_text);
            tv.setTextColor(getResources().getColor(R.color.disabled));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("onResume() - ", "connection state: "+bleManager.connection_state);

        // This runs after BaseBleActivity.onResume has registered the callbacks; any state other
        // than connected or connecting, such as disconnected, sends the user back to pairing.
        if(bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTED &&
                bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTING) {
            BaseApplication.getInstance().startPairingActivity();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected boolean toolbarBackPressed() {
        goBack();
        // goBack has already finished the activity, so returning false stops
        // BaseNavigationActivity.onOptionsItemSelected from also calling backPressed.
        return false;
    }

    private void goBack() {
        if(this.returnToMeasurements) {
            BaseApplication.getInstance().startRealTimeMeasurementsActivity();
        }
        else {
            BaseApplication.getInstance().startSettingsActivity();
        }
        finish();
    }


}
