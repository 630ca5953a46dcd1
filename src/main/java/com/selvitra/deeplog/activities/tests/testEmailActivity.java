/*
 * Asks the paired device over BLE to run an email test and shows whether it succeeded. onCreate
 * binds views and buttons when a device exists, onResume sends the user to pairing unless
 * connected or connecting, and OK, back and toolbar back return to the tests screen with
 * returnToMeasurements. startTest shows the spinner and sends a BleRequestTestEmail. Timeouts
 * rerun startTest until polling_retries passes MAX_POLLING_RETRIES, while onSuccess and onFail
 * switch layouts on the UI thread, and both result paths reset the counter.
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
import com.selvitra.deeplog.models.ble.BleRequestTestEmail;
import com.selvitra.deeplog.models.device.TestEmail;

public class testEmailActivity extends BaseBleActivity {


    private static String TAG = "TestEmailActivity";
    private boolean isForeground = false;
    private boolean returnToMeasurements = false;
    /**
     * With 50, up to 51 requests go out per run: the first plus 50 reruns after timeouts.
     */
    private int MAX_POLLING_RETRIES = 50;
    /**
     * Shared by every rerun of one test run; zeroed when a result layout is shown.
     */
    private int polling_retries = 0;


    private LinearLayout descriptionLayout;
    private LinearLayout feedbackLayout;
    private Button startBtn;
    private ProgressBar spinner;
    private TextView feedbackMessage;
    private ScrollView feedbackFailLayout;
    private ScrollView feedbackSuccessLayout;
    private TextView successMessage;
    private Button okBtn;
    private Button repeatBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so they are in place when the base setup runs.
        hasDrawerMenu = false;
        hasDrawerIcon = true;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_test_email);
        setTitle(getString(R.string.data_delivery_email_test));


        Log.d(TAG, "onCreate()");

        Intent intent = getIntent();
        if (intent.hasExtra("returnToMeasurements")){
            this.returnToMeasurements = intent.getBooleanExtra("returnToMeasurements", false);
        }

        // With no device the screen redirects to pairing and finishes, leaving the view fields
        // unbound.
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
            successMessage = (TextView)findViewById(R.id.success_message);
            okBtn = (Button)findViewById(R.id.ok_btn);
            repeatBtn = (Button)findViewById(R.id.repeat_btn);

            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTest();
                }
            });

            // Repeat goes through startTest, so it sends a new request just like the first start.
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


        // Evaluated on each resume; any state besides connected or connecting means the test
        // cannot proceed, so the user is sent to pairing.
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
     * Same route back to the tests screen as the back key and the OK button.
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
     * Entered from the buttons and from onTimeout; each entry shows the spinner and hides the
     * start button before sending.
     */
    private void startTest(){

        descriptionLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);


        // A new request object is created on every call, so each rerun sends its own request.
        BleRequestTestEmail ble_request = new BleRequestTestEmail(){

            @Override
            public void onSuccess() {

                runOnUiThread(new Runnable() {
                    public void run() {

                        // testEmail is the request's field, read when the Runnable runs on the UI
                        // thread.
                        showFeedbackSuccess(testEmail);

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

            @Override
            public void onTimeout() {
                // retry the test until the polling limit is exceeded

                runOnUiThread(new Runnable() {
                    public void run() {
                        // A screen already left stops retrying.
                        if (isFinishing())
                            return;

                        // Timeouts 1 through 50 each rerun the test; the 51st lifts the count to
                        // 51, past the limit of 50, and the fail layout appears instead.
                        polling_retries++;

                        if (polling_retries  > MAX_POLLING_RETRIES)
                            showFeedbackFail();
                        else
                            startTest();

                    }
                });

            }
        };

        // Returns immediately; the result arrives through onSuccess, onFail or onTimeout.
        bleManager.execAction(ble_request);

    }


    /**
     * Decides success from email_result alone: only 0 shows the success container.
     */
    private void showFeedbackSuccess(TestEmail item) {

        this.polling_retries = 0;
        descriptionLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);


        if (item.email_result == 0) {

            this.feedbackFailLayout.setVisibility(View.GONE);
            this.feedbackSuccessLayout.setVisibility(View.VISIBLE);
            feedbackMessage.setText(getResources().getString(R.string.test_performed));

        } else {

            // Any non-zero email_result, for example 1, shows the fail container while the message
            // still reads test_performed, unlike showFeedbackFail, which uses test_not_performed.
            this.feedbackFailLayout.setVisibility(View.VISIBLE);
            this.feedbackSuccessLayout.setVisibility(View.GONE);
            feedbackMessage.setText(getResources().getString(R.string.test_performed));
        }


    }

    /**
     * Reached from onFail and after the retry limit; resets the count so a later start begins from
     * 0.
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
