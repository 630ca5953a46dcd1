/*
 * Runs an HTTPS delivery test on the paired device over BLE and reports whether it passed.
 * onCreate returns to pairing when no device is known, otherwise binds the views and buttons and
 * shows the description. startTest sends a BleRequestTestHttps through bleManager; its callbacks
 * switch to the UI thread, where success shows a panel chosen by portal_result, failure shows the
 * fail panel, and a timeout resends until polling_retries exceeds MAX_POLLING_RETRIES. Every exit
 * reopens the tests screen, passing the returnToMeasurements flag it received.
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
import com.selvitra.deeplog.models.ble.BleRequestTestHttps;
import com.selvitra.deeplog.models.device.TestHttps;

public class testHttpsActivity extends BaseBleActivity {

    private static String TAG = "TestHttpsActivity";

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
     * Limit on timeout resends: at 50, the request is sent at most 51 times in one run.
     */
    private int MAX_POLLING_RETRIES = 50;
    /**
     * Shared by every resend of one run; both result methods reset it to 0 so the next run is
     * counted from scratch.
     */
    private int polling_retries = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned ahead of super.onCreate so the base onCreate already sees these values.
        hasDrawerMenu = false;
        hasDrawerIcon = true;

        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_https);
        setTitle(getString(R.string.data_delivery_https_test));

        Log.d(TAG, "onCreate()");

        Intent myIntent = getIntent();
        // Stays false without the extra; it is only passed on to startTestsActivity when the
        // screen is left.
        if (myIntent.hasExtra("returnToMeasurements")) {
            returnToMeasurements = myIntent.getBooleanExtra("returnToMeasurements", false);
        }

        // No device means nothing to test: the pairing screen opens and the return keeps the setup
        // below from running on a finishing activity.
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
                // The same entry point as the start button; the retry count is already 0 after any
                // result panel.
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

        // Starts idle, with the description and start button visible and the spinner and feedback
        // panel hidden.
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
        // Back, the toolbar arrow and OK share this exit, reopening the tests screen with the
        // incoming flag.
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

        // Pending state: the spinner replaces the start button and any earlier result panel is
        // hidden.
        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);

        BleRequestTestHttps req = new BleRequestTestHttps() {
            @Override
            public void onSuccess() {
                // runOnUiThread posts the view work to the main thread, as Android requires;
                // testHttps is the request's field holding the reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackSuccess(testHttps);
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
                        // Trace with 50: timeouts 1 to 50 each call startTest, which builds and
                        // sends a new request; the 51st timeout brings the count to 51, more than
                        // 50, so the fail panel is shown instead.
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

        // Returns at once; the outcome arrives later through one of the callbacks above.
        bleManager.execAction(req);
    }

    private void showFeedbackSuccess(TestHttps data) {
        polling_retries = 0;

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        // A portal_result of 0 shows the success panel and any other value the fail panel; both
        // use test_performed because the reply came through onSuccess.
        if (data.portal_result == 0x00) {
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
        // Covers both an explicit failure and a spent retry budget, using test_not_performed to
        // tell them apart from a nonzero result.
        polling_retries = 0;

        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);
        feedbackFailLayout.setVisibility(View.VISIBLE);
        feedbackSuccessLayout.setVisibility(View.GONE);
        feedbackMessage.setText(getResources().getString(R.string.test_not_performed));
    }
}
