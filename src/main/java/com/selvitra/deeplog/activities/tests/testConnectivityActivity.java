/*
 * Runs a connectivity test on the paired device over BLE and shows signal strength, SIM presence,
 * the apn value and the text from getBerString. onCreate binds views and buttons when a device
 * exists, onResume sends the user to pairing unless connected or connecting, and OK, back and
 * toolbar back return to the tests screen with returnToMeasurements. startTest shows the spinner
 * and sends a BleRequestTestConnectivity. A timeout reruns startTest, counted in polling_retries
 * until MAX_POLLING_RETRIES is passed, while success and fail, both handled on the UI thread,
 * reset that count and switch to the result layouts.
 */
package com.selvitra.deeplog.activities.tests;

import android.content.Intent;
import android.graphics.Rect;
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
import com.selvitra.deeplog.models.ble.BleRequestTestConnectivity;
import com.selvitra.deeplog.models.device.TestNetworkingConfiguration;

public class testConnectivityActivity extends BaseBleActivity {


    private static String TAG = "TestConnectivityActivity";
    private boolean isForeground = false;
    private boolean returnToMeasurements = false;
    /**
     * Upper bound on timeout reruns; with 50, the initial request plus 50 reruns are sent before
     * the fail layout shows.
     */
    private int MAX_POLLING_RETRIES = 50;
    /**
     * Counts timeouts in the current run; it is reset in showFeedbackSuccess and showFeedbackFail,
     * so a run that ends either way lets the next one start from 0.
     */
    private int polling_retries = 0;


    private LinearLayout descriptionLayout;
    private LinearLayout feedbackLayout;
    private Button startBtn;
    private ProgressBar spinner;
    private TextView feedbackMessage;
    private ScrollView feedbackFailLayout;
    private ScrollView feedbackSuccessLayout;

    private ProgressBar signalStrengthBar;
    private TextView signalStrengthString;
    private TextView simString;
    private TextView apnString;
    private TextView berString;

    private Button okBtn;
    private Button repeatBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        hasDrawerMenu = false;
        hasDrawerIcon = true;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_connectivity);
        setTitle(getString(R.string.connectivity_test));


        Log.d(TAG, "onCreate()");

        Intent intent = getIntent();
        // getBooleanExtra already defaults to false, so a missing extra leaves the field at its
        // initial false.
        if (intent.hasExtra("returnToMeasurements")){
            this.returnToMeasurements = intent.getBooleanExtra("returnToMeasurements", false);
        }

        // No device means no test can be sent; the screen hands off to pairing and finishes
        // without binding any views.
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
            signalStrengthBar = (ProgressBar)findViewById(R.id.signal_strength_bar);
            signalStrengthString = (TextView)findViewById(R.id.signal_strength_string);
            simString = (TextView)findViewById(R.id.sim_string);
            apnString = (TextView)findViewById(R.id.apn_string);
            berString = (TextView)findViewById(R.id.ber_string);
            okBtn = (Button)findViewById(R.id.ok_btn);
            repeatBtn = (Button)findViewById(R.id.repeat_btn);

            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });

            // Repeat reuses startTest, which builds a new request each time.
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


        // Checked on each resume, so a connection lost while the screen was hidden also redirects
        // to pairing.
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
     * Leaves for the tests screen exactly as the back key does.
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
     * Also re-entered from onTimeout, so each rerun resets the same layout state and keeps the
     * spinner showing.
     */
    private void startTest(){

        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);


        // Built fresh on each call, including each retry, so every rerun sends a new request
        // object.
        BleRequestTestConnectivity ble_request = new BleRequestTestConnectivity(){

            @Override
            public void onSuccess() {

                runOnUiThread(new Runnable() {
                    public void run() {

                        showFeedbackSuccess(testNetworkingConfiguration);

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

            // Posts to the UI thread, where the count and the rerun decision happen alongside the
            // other view updates.
            @Override
            public void onTimeout() {
                // retry the test until the polling limit is exceeded

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A screen already left stops retrying.
                        if (isFinishing())
                            return;

                        // Trace: the first timeout makes the count 1 and reruns; the 50th makes it
                        // 50 and still reruns; the 51st makes it 51, which exceeds 50, and the
                        // fail layout is shown.
                        polling_retries++;

                        if (polling_retries  > MAX_POLLING_RETRIES)
                            showFeedbackFail();
                        else
                            startTest();

                    }
                });

            }
        };

        // Returns at once; the reply comes back through onSuccess, onFail or onTimeout.
        bleManager.execAction(ble_request);

    }


    /**
     * Starts from the success layout and the performed message, then swaps containers when
     * net_result reports anything but NET_RESULT_SUCCESS.
     */
    private void showFeedbackSuccess(TestNetworkingConfiguration item) {

        this.polling_retries = 0;
        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.GONE);
        feedbackSuccessLayout.setVisibility(View.VISIBLE);
        feedbackMessage.setText(getResources().getString(R.string.test_performed));

        // On a non-success net_result the fail container is shown while the message still reads
        // test_performed, and none of the detail views are filled.
        if (item.net_result != TestNetworkingConfiguration.NET_RESULT_SUCCESS) {

            descriptionLayout.setVisibility(View.GONE);
            feedbackLayout.setVisibility(View.VISIBLE);
            this.feedbackFailLayout.setVisibility(View.VISIBLE);
            this.feedbackSuccessLayout.setVisibility(View.GONE);

        } else {

            int progressBarValue = 0;

            // A signal_strength of 99 leaves the bar at 0; any other value, for example 18,
            // becomes the progress as it is.
            if (item.signal_strength != 99)
                progressBarValue = item.signal_strength;

            this.signalStrengthString.setText( item.getSignalStrengthString(this.getApplicationContext()) );
            // Only a sim_present of 1 reads as present; 0 or any other value reads as not present.
            this.simString.setText( (item.sim_present == 1) ? getResources().getString(R.string.present) : getResources().getString(R.string.not_present) );
            this.apnString.setText( item.apn );
            this.berString.setText( item.getBerString(this.getApplicationContext()) );

            // The current drawable's bounds are saved before the swap and set on the new one, so
            // the replacement draws in the area the bar already occupies.
            Rect bounds = this.signalStrengthBar.getProgressDrawable().getBounds();
            this.signalStrengthBar.setProgressDrawable(item.getSignalStrengthDrawable(this.getApplicationContext()));
            this.signalStrengthBar.getProgressDrawable().setBounds(bounds);
            this.signalStrengthBar.setProgress( progressBarValue );


        }


    }

    /**
     * Resets the retry count so the next start begins from 0; reached both from onFail and after
     * too many timeouts.
     */
    private void showFeedbackFail() {

        this.polling_retries = 0;
        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.VISIBLE);
        feedbackSuccessLayout.setVisibility(View.GONE);
        feedbackMessage.setText(getResources().getString(R.string.test_not_performed));

    }

}
