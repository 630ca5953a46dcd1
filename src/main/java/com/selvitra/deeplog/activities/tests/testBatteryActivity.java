/*
 * Runs a battery check on the paired device over BLE and shows its charge as a percentage.
 * onCreate sends the user to pairing when bleManager has no device; otherwise it binds the views,
 * wires the buttons and shows the pre-test layout. Start and repeat both call startTest, which
 * shows the spinner and hands a BleRequestGetDeviceStatus to bleManager.execAction. The request's
 * callbacks switch to the success or fail layout on the UI thread. onResume leaves for pairing
 * unless the link is connected or connecting, and the OK button, the back key and the toolbar back
 * each return to the tests screen carrying returnToMeasurements.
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
import com.selvitra.deeplog.models.ble.BleRequestGetDeviceStatus;
import com.selvitra.deeplog.models.device.DeviceStatus;

public class testBatteryActivity extends BaseBleActivity {


    private static String TAG = "TestBatteryActivity";
    private boolean isForeground = false;
    /**
     * Read once from the launching intent and passed to startTestsActivity on every return to the
     * tests screen; stays false when the extra is absent.
     */
    private boolean returnToMeasurements = false;

    private LinearLayout descriptionLayout;
    private LinearLayout feedbackLayout;
    private Button startBtn;
    private ProgressBar spinner;
    private TextView feedbackMessage;
    private ScrollView feedbackFailLayout;
    private ScrollView feedbackSuccessLayout;
    private TextView batteryPercentageView;
    private Button okBtn;
    private Button repeatBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so these base-class flags already hold when
        // BaseBleActivity's own setup runs.
        hasDrawerMenu = false;
        hasDrawerIcon = true;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_battery);
        setTitle(getString(R.string.battery_test));

        Log.d(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent.hasExtra("returnToMeasurements")){
            this.returnToMeasurements = intent.getBooleanExtra("returnToMeasurements", false);
        }

        // Without a device no request can be sent, so the screen hands off to pairing and
        // finishes; the view fields stay null in this branch.
        if (bleManager.device == null){

            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();

        } else {

            descriptionLayout = (LinearLayout)findViewById(R.id.description_layout);
            feedbackLayout = (LinearLayout)findViewById(R.id.feedback_layout);
            feedbackFailLayout = (ScrollView)findViewById(R.id.feedback_container_fail);
            feedbackSuccessLayout = (ScrollView)findViewById(R.id.feedback_container_success);
            startBtn = (Button)findViewById(R.id.start_button);
            spinner = (ProgressBar)findViewById(R.id.spinner);
            feedbackMessage = (TextView)findViewById(R.id.feedback_message);
            batteryPercentageView = (TextView)findViewById(R.id.battery_percentage);
            okBtn = (Button)findViewById(R.id.ok_btn);
            repeatBtn = (Button)findViewById(R.id.repeat_btn);

            // Start and repeat share startTest, so a repeat sends a fresh request built the same
            // way as the first.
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

            // initial state
            showPreTest();

        } // end else device NULL check

    }

    @Override
    protected void onResume() {
        super.onResume();

        this.isForeground = true;

        Log.w("onResume() - ", "connection state: " + this.bleManager.connection_state);


        // Runs on every resume, not just the first, so a link that dropped while the screen was in
        // the background also sends the user to pairing; any state other than connected or
        // connecting counts as lost.
        if (! (
                this.bleManager.connection_state == BleManager.CONNECTION_STATE_CONNECTED ||
                        this.bleManager.connection_state == BleManager.CONNECTION_STATE_CONNECTING ) )
        {

            // BLE is off or not connected, goto pairing screen
            BaseApplication.getInstance().startPairingActivity();
            finish();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isForeground = false;
    }

    @Override
    public void onBackPressed() {
        BaseApplication.getInstance().startTestsActivity(returnToMeasurements);
        finish();
    }

    /**
     * Same exit as the back key and the OK button.
     */
    protected boolean toolbarBackPressed(){

        BaseApplication.getInstance().startTestsActivity(returnToMeasurements);
        finish();
        return false;
    }


    private void showPreTest(){

        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        startBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Keeps the description visible with the spinner and hides the start button, so it cannot be
     * tapped again while the request is pending.
     */
    private void startTest(){

        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);


        // Both callbacks post their work with runOnUiThread, so the views are changed on the main
        // thread whichever thread delivers the result.
        BleRequestGetDeviceStatus ble_request = new BleRequestGetDeviceStatus(){

            @Override
            public void onSuccess() {

                runOnUiThread(new Runnable() {
                    public void run() {

                        // deviceStatus is the request's own field, read when the Runnable runs.
                        showFeedbackSuccess(deviceStatus);

                    }
                });

            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    public void run() {

                        showFeedbackFail();
                    }
                });
            }


        };

        // Returns at once; the outcome arrives later through onSuccess or onFail.
        bleManager.execAction(ble_request);

    }


    private void showFeedbackSuccess(DeviceStatus item) {

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.GONE);
        feedbackSuccessLayout.setVisibility(View.VISIBLE);
        feedbackMessage.setText(getResources().getString(R.string.test_performed));

        // A charge of 87 is shown as "87%".
        this.batteryPercentageView.setText( item.battery_charge + "%" );

    }

    /**
     * Replaces the description with the fail container and the not-performed message.
     */
    private void showFeedbackFail() {

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.VISIBLE);
        feedbackSuccessLayout.setVisibility(View.GONE);
        feedbackMessage.setText(getResources().getString(R.string.test_not_performed));

    }

}
