/*
 * Runs an FTP delivery test on the paired device over BLE and shows the outcome. onCreate checks
 * that a device exists, wires the start, repeat and OK buttons and shows the description;
 * startTest then shows the spinner and sends a BleRequestTestFtp through bleManager. Its success,
 * fail and timeout callbacks switch to the UI thread. Success and fail swap in a result panel,
 * while a timeout sends the request again until polling_retries passes MAX_POLLING_RETRIES.
 * Leaving by OK, back or the toolbar opens the tests screen with the returnToMeasurements flag
 * this screen was started with.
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
import com.selvitra.deeplog.models.ble.BleRequestTestFtp;
import com.selvitra.deeplog.models.device.TestFtp;

public class testFtpActivity extends BaseBleActivity {

    private static String TAG = "TestFtpActivity";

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
     * Upper bound on resends after timeouts: with 50, the request goes out at most 51 times before
     * the fail panel appears.
     */
    private int MAX_POLLING_RETRIES = 50;
    /**
     * Counts timeouts in the current run; showFeedbackSuccess and showFeedbackFail both put it
     * back to 0, so a later repeat starts with the full budget.
     */
    private int polling_retries = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the values are already in place while the base class's
        // onCreate runs.
        hasDrawerMenu = false;
        hasDrawerIcon = true;

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_ftp);
        setTitle(getString(R.string.data_delivery_ftp_test));

        Log.d(TAG, "onCreate()");

        Intent myIntent = getIntent();
        // Without the extra the flag stays false; it is only read when this screen closes and
        // hands it to startTestsActivity.
        if (myIntent.hasExtra("returnToMeasurements")) {
            returnToMeasurements = myIntent.getBooleanExtra("returnToMeasurements", false);
        }

        // With no device there is nothing to test, so the pairing screen opens; the return stops
        // the view lookups below from running on an activity that is already finishing.
        if (bleManager.device == null) {
            Log.e(TAG, "onCreate() - device is NULL");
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
                // Repeat runs the whole request again; polling_retries is 0 here because every
                // result panel resets it.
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

        // Idle state: description and start button visible, feedback panel and spinner hidden.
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
        // Back, the toolbar arrow and OK all leave the same way, reopening the tests screen with
        // the incoming flag.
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

        // Keeps the description, swaps the start button for the spinner and hides any earlier
        // result while the request is pending.
        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);

        BleRequestTestFtp req = new BleRequestTestFtp() {
            @Override
            public void onSuccess() {
                // runOnUiThread moves the view changes onto the main thread, which Android
                // requires for touching views; testFtp is the request's own field with the
                // device's reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackSuccess(testFtp);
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

            @Override
            public void onTimeout() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A screen already left stops retrying.
                        if (isFinishing())
                            return;
                        // Trace with the limit at 50: timeouts 1 to 50 each call startTest again,
                        // which builds and sends a fresh request; timeout 51 makes the count 51,
                        // which is greater than 50, so the fail panel is shown.
                        polling_retries++;
                        if (polling_retries > MAX_POLLING_RETRIES) {
                            showFeedbackFail();
                        } else {
                            startTest();
                        }
                    }
                });
            }

        };

        // The callbacks above fire later, so startTest returns at once with the spinner still
        // showing.
        bleManager.execAction(req);
    }

    private void showFeedbackSuccess(TestFtp data) {
        polling_retries = 0;

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        // A result of 0 shows the success panel and any other value the fail panel; both keep the
        // test_performed text, since this path is only reached through onSuccess.
        if (data.ftp_result == 0x00) {
            feedbackFailLayout.setVisibility(View.GONE);
            feedbackSuccessLayout.setVisibility(View.VISIBLE);
            feedbackMessage.setText(getResources().getString(R.string.test_performed));
        } else {
            feedbackFailLayout.setVisibility(View.VISIBLE);
            feedbackSuccessLayout.setVisibility(View.GONE);
            feedbackMessage.setText(getResources().getString(R.string.test_performed));
        }
    }

    private void showFeedbackFail() {
        // Reached on an explicit failure and on an exhausted retry budget; the test_not_performed
        // text sets these apart from a nonzero result.
        polling_retries = 0;

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.VISIBLE);
        feedbackSuccessLayout.setVisibility(View.GONE);
        feedbackMessage.setText(getResources().getString(R.string.test_not_performed));
    }
}
