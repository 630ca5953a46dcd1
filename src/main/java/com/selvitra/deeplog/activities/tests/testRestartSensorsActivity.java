/*
 * Restarts the device's sensors over BLE and shows the fresh reading of each configured input.
 * onCreate takes the device's Configuration, then adds one row per digital and analog input,
 * giving each row a view id built from a base constant ORed with the input id. startTest sends a
 * BleRequestTestRestartAndReadSensors; on success the readings go into the configuration and each
 * enabled input's row is looked up by that id and filled with its value, while failure shows the
 * fail panel. Disabled inputs keep an empty value and a disabled icon. Every exit returns to the
 * tests screen with the returnToMeasurements flag.
 */
package com.selvitra.deeplog.activities.tests;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.ble.BleRequestTestRestartAndReadSensors;
import com.selvitra.deeplog.models.device.ConfigAin;
import com.selvitra.deeplog.models.device.ConfigDin;
import com.selvitra.deeplog.models.device.Configuration;
import com.selvitra.deeplog.models.device.SensorReadings;

public class testRestartSensorsActivity extends BaseBleActivity {
    private static String TAG = "testRestartSensorsActivity";

    private ScrollView feedbackSuccessLayout;
    private ScrollView feedbackFailLayout;
    private ProgressBar spinner;
    private TextView feedbackMessage;
    private TextView successMessage;
    private LinearLayout feedbackLayout;
    private Button okBtn;
    private Button repeatBtn;
    private Button startBtn;
    private LinearLayout descriptionLayout;

    private boolean isForeground = false;
    private boolean returnToMeasurements = false;
    /**
     * Taken from the device in onCreate and reused in showFeedbackSuccess, so the rows built at
     * start and the values filled in later come from one Configuration object.
     */
    private Configuration config = null;

    /**
     * Row ids are a base ORed with the input id, so the two kinds stay apart while ids are below
     * 0x100: digital id 2 becomes 0x00010102, analog id 2 becomes 0x00010002.
     */
    private static final int DIN_VIEW_ID = 0x00010100;
    private static final int AIN_VIEW_ID = 0x00010000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the base onCreate already sees them.
        hasDrawerMenu = false;
        hasDrawerIcon = true;

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_restart_sensors);
        setTitle(getString(R.string.restart_sensors_test));

        Log.d(TAG, "onCreate()");

        Intent myIntent = getIntent();
        // Stays false without the extra; it only matters when this screen hands it to
        // startTestsActivity on exit.
        if (myIntent.hasExtra("returnToMeasurements")) {
            returnToMeasurements = myIntent.getBooleanExtra("returnToMeasurements", false);
        }

        // Without a device the pairing screen opens, and the return skips the setup below.
        if (bleManager.device == null) {
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        config = bleManager.device.configuration;
        // The rows below are built from this configuration, so without it the screen goes back to
        // pairing instead.
        if (config == null) {
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        descriptionLayout = findViewById(R.id.description_layout);
        feedbackLayout = findViewById(R.id.feedback_layout);
        feedbackFailLayout = findViewById(R.id.feedback_container_fail);
        feedbackSuccessLayout = findViewById(R.id.feedback_container_success);
        startBtn = findViewById(R.id.start_button);
        spinner = findViewById(R.id.spinner);
        feedbackMessage = findViewById(R.id.feedback_message);
        successMessage = findViewById(R.id.success_message);
        okBtn = findViewById(R.id.ok_btn);
        repeatBtn = findViewById(R.id.repeat_btn);

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        repeatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().startTestsActivity(returnToMeasurements);
                finish();
            }
        });


        // Builds one row per digital input; the row id set here is how showFeedbackSuccess finds
        // the row again after a reading arrives.
        LinearLayout input_dig_container = (LinearLayout) findViewById(R.id.digital_input_container);
        for (ConfigDin din : config.inputs_din) {
            View row = getLayoutInflater().inflate(R.layout.input_ain_mesurement, null);
            row.setBackgroundColor(getResources().getColor(R.color.light_gray));
            row.setId(DIN_VIEW_ID | din.id);
            TextView name = row.findViewById(R.id.input_name);
            // Labels count from 1: input id 0 is shown as input 1.
            name.setText(getResources().getString(R.string.input_n, din.id + 1));
            TextView value = row.findViewById(R.id.input_value);
            value.setText("");

            // A disabled input gets the disabled icon and grey name, and showFeedbackSuccess skips
            // it, so its value stays empty.
            if (din.enable != 1) {
                value.setText("");
                value.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_input_disabled), null);
                name.setTextColor(getResources().getColor(R.color.disabled));
            }

            // hide divider on last row
            if (din.id == config.inputs_din.size() - 1)
                row.findViewById(R.id.divider).setVisibility(View.GONE);

            input_dig_container.addView(row);
        }

        // Same row building for analog inputs, with AIN_VIEW_ID as the id base.
        LinearLayout input_an_container = (LinearLayout) findViewById(R.id.analog_input_container);
        for (ConfigAin ain : config.inputs_ain) {
            View row = getLayoutInflater().inflate(R.layout.input_ain_mesurement, null);
            row.setBackgroundColor(getResources().getColor(R.color.light_gray));
            row.setId(AIN_VIEW_ID | ain.id);
            TextView name = row.findViewById(R.id.input_name);
            name.setText(getResources().getString(R.string.input_n, ain.id + 1));
            TextView value = row.findViewById(R.id.input_value);
            value.setText("");

            if (ain.enable != 1) {
                value.setText("");
                value.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_input_disabled), null);
                name.setTextColor(getResources().getColor(R.color.disabled));
            }

            // hide divider on last row
            if (ain.id == config.inputs_ain.size() - 1)
                row.findViewById(R.id.divider).setVisibility(View.GONE);


            input_an_container.addView(row);
        }

        // Starts idle: description and start button visible, spinner and feedback panel hidden.
        showPreTest();

    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        Log.w("onResume() - ", "connection state: " + bleManager.connection_state);
        // only connection states 3 and 2 allow running the test
        if (bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTED && bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTING) {
            BaseApplication.getInstance().startPairingActivity();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeground = false;
    }

    @Override
    public void onBackPressed() {
        // Back, the toolbar arrow and OK all reopen the tests screen with the incoming flag.
        BaseApplication.getInstance().startTestsActivity(returnToMeasurements);
        finish();
    }

    @Override
    protected boolean toolbarBackPressed() {
        BaseApplication.getInstance().startTestsActivity(returnToMeasurements);
        finish();
        return false;
    }


    private void showPreTest() {
        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        startBtn.setVisibility(View.VISIBLE);
    }

    private void startTest() {

        // Pending state: the spinner replaces the start button and any earlier result is hidden.
        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);

        BleRequestTestRestartAndReadSensors req = new BleRequestTestRestartAndReadSensors() {
            @Override
            public void onSuccess() {
                // runOnUiThread moves the view work onto the main thread, as Android requires;
                // sensorReadings is the request's field with the reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackSuccess(sensorReadings);
                    }
                });
            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackFail();
                    }
                });
            }

        };

        bleManager.execAction(req);
    }

    private void showFeedbackSuccess(SensorReadings data) {

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.GONE);
        feedbackSuccessLayout.setVisibility(View.VISIBLE);
        feedbackMessage.setText(getResources().getString(R.string.test_performed));

        // The readings go into the shared configuration first, so the getStringValue calls below
        // return the new values.
        config.updateSensorReadings(data);

        for (ConfigAin ain : config.inputs_ain) {
            // Finds the row built in onCreate by the same OR of base and id; a missing row is
            // logged and skipped, so the remaining inputs are still filled.
            LinearLayout v = findViewById(AIN_VIEW_ID | ain.id);
            if (v == null) {
                Log.e(TAG, "showFeedbackSuccess() - ain " + ain.id + " view is NULL");
                continue;
            }

            // Disabled rows keep the empty text and icon set in onCreate.
            if (ain.enable != 1)
                continue;

            TextView value = v.findViewById(R.id.input_value);
            if (value == null) {
                Log.e(TAG, "showFeedbackSuccess() - ain " + ain.id + " view is NULL");
                continue;
            }

            value.setText(ain.getStringValue());
        }

        for (ConfigDin din : config.inputs_din) {
            LinearLayout v = findViewById(DIN_VIEW_ID | din.id);
            if (v == null) {
                Log.e(TAG, "showFeedbackSuccess() - din " + din.id + " view is NULL");
                continue;
            }

            if (din.enable != 1)
                continue;

            TextView value = v.findViewById(R.id.input_value);
            if (value == null) {
                Log.e(TAG, "showFeedbackSuccess() - ain " + din.id + " view is NULL");
                continue;
            }

            // Digital values are formatted with the application context and the configuration's
            // wake_up_time.
            value.setText(din.getStringValue(getApplicationContext(), config.wake_up_time));
        }

    }

    private void showFeedbackFail() {

        descriptionLayout.setVisibility(View.GONE);
        // The feedback panel shows only the fail container and test_not_performed; the input rows
        // keep whatever they last showed.
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.VISIBLE);
        feedbackSuccessLayout.setVisibility(View.GONE);
        feedbackMessage.setText(getResources().getString(R.string.test_not_performed));
    }
}
