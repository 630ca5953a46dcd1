/*
 * Acts as the app-wide hub: a static reference to itself set in onCreate, one start method per
 * screen, and a record of the current request-capable activity. Each start method builds an Intent
 * from the application context and launches it as a new task without animation; test screens also
 * get a returnToMeasurements extra. connectionError and connectionOk work as a latch, so the
 * current activity's onConnectionError runs once until the latch is reset. Activities are expected
 * to call onActivityPause and onActivityResume. A pause schedules onAppBackground two minutes
 * later, a resume cancels it, and onAppBackground disconnects the BLE device if it is connected or
 * disconnecting.
 */
package com.selvitra.deeplog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selvitra.deeplog.activities.ConnectivityProblemActivity;
import com.selvitra.deeplog.activities.LoginActivity;
import com.selvitra.deeplog.activities.PairingActivity;
import com.selvitra.deeplog.activities.RealTimeMeasurementsActivity;
import com.selvitra.deeplog.activities.SettingsActivity;
import com.selvitra.deeplog.activities.SplashScreenActivity;
import com.selvitra.deeplog.activities.TestsActivity;
import com.selvitra.deeplog.activities.base.BaseHttpRequestActivity;
import com.selvitra.deeplog.activities.settings.SettingsAnalogInputsActivity;
import com.selvitra.deeplog.activities.settings.SettingsDigitalInputsActivity;
import com.selvitra.deeplog.activities.tests.testBatteryActivity;
import com.selvitra.deeplog.activities.tests.testConnectivityActivity;
import com.selvitra.deeplog.activities.tests.testEmailActivity;
import com.selvitra.deeplog.activities.tests.testFtpActivity;
import com.selvitra.deeplog.activities.tests.testHttpsActivity;
import com.selvitra.deeplog.activities.tests.testRestartSensorsActivity;
import com.selvitra.deeplog.managers.BleManager;

/**
 * Declared as the Application subclass, so Android creates one instance per process before any
 * activity, and getInstance hands it to code that lacks a Context.
 */
public class BaseApplication extends Application {
    /* -------- */
    /* Constant */
    /* -------- */

    private final static int BACKGROUND_TIMEOUT = 120000; // 2min

    /**
     * Log tag shared by the log calls below.
     */
    public final static String TAG = "BaseApplication";
    public final static boolean DUMMY = false;
    public final static boolean DUMMY_1_3 = false;

    /* -------- */
    /* Instance */
    /* -------- */

    private BaseHttpRequestActivity mCurrentActivity = null;
    /**
     * Latch set by connectionError and cleared only by connectionOk, so repeated failures notify
     * the current activity once per episode.
     */
    private boolean connectionErrorTriggered = false;
    /**
     * Bound to the main looper, so the background runnable runs on the UI thread whichever thread
     * calls onActivityPause; posting and cancelling must go through this same handler.
     */
    private Handler appBackgroundHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field instance so removeCallbacks can find and cancel exactly the pending post
     * made in onActivityPause.
     */
    private Runnable appBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            onAppBackground();
        }
    };

    /**
     * Null until onCreate runs.
     */
    private static BaseApplication instance;

    /* -------- */
    /* Override */
    /* -------- */

    @Override
    public void onCreate() {
        super.onCreate();
        // Set as soon as the Application is created, so activities that call getInstance later get
        // a non-null value.
        instance = this;
    }

    /* ------ */
    /* Method */
    /* ------ */

    public static BaseApplication getInstance() {
        // Returns null if called before onCreate has run.
        return instance;
    }

    /**
     * start LoginActivity
     * @param error true if the login screen has to show an error
     */
    public void startLoginActivity(boolean error) {
        Log.d(TAG, "startLoginActivity() - withError: " + error);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is needed because the intent is started from the application context, not an
        // Activity, and Android rejects that without it; NO_ANIMATION suppresses the transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Sent under the key "error"; the receiving screen must read the same key.
        intent.putExtra("error", error);
        startActivity(intent);
    }

    /**
     * Start ConnectivityProblemActivity
     */
    public void startConnectivityProblemActivity() {
        Log.d(TAG, "startConnectivityroblemActivity()");
        Intent intent = new Intent(getApplicationContext(), ConnectivityProblemActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * start SplashScreenActivity
     */
    public void startSplashScreenActivity() {
        Log.d(TAG, "startSplashScreenActivity()");
        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * start PairingActivity
     */
    public void startPairingActivity() {
        Log.d(TAG, "startPairingActivity()");
        Intent intent = new Intent(getApplicationContext(), PairingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * start RealTimeMeasurementsActivity
     */
    public void startRealTimeMeasurementsActivity() {
        Log.d(TAG, "startRealTimeMeasurementsActivity()");
        Intent intent = new Intent(getApplicationContext(), RealTimeMeasurementsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }


    /**
     * start the SettingsActivity
     */
    public void startSettingsActivity() {
        Log.d(TAG, "startSettingsActivity()");
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }


    /**
     * start the TestsActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestsActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestsActivity()");
        Intent intent = new Intent(getApplicationContext(), TestsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The key "returnToMeasurements" is shared by every test-screen starter below, so a rename
        // has to change all of them and their readers.
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testConnectivityActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestConnectivityActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestConnectivityActivity()");
        Intent intent = new Intent(getApplicationContext(), testConnectivityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testBatteryActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestBatteryActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestBatteryActivity()");
        Intent intent = new Intent(getApplicationContext(), testBatteryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testHttpsActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestHttpsActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestHttpsActivity()");
        Intent intent = new Intent(getApplicationContext(), testHttpsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testFtpActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestFtpActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestFtpActivity()");
        Intent intent = new Intent(getApplicationContext(), testFtpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testEmailActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestEmailActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestEmailActivity()");
        Intent intent = new Intent(getApplicationContext(), testEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the testRestartSensorsActivity
     * @param returnToMeasurements true if need to return to RealTimeMeasurements Activity
     */
    public void startTestRestartAndReadSensorsActivity(boolean returnToMeasurements) {
        Log.d(TAG, "startTestEmailActivity()");
        Intent intent = new Intent(getApplicationContext(), testRestartSensorsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("returnToMeasurements", returnToMeasurements);
        startActivity(intent);
    }

    /**
     * start the SettingsAnalogInputsActivity
     */
    public void startSettingsAnalogInputsActivity() {
        Log.d(TAG, "startSettingsAnalogInputsActivity()");
        Intent intent = new Intent(getApplicationContext(), SettingsAnalogInputsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * start the SettingsDigitalInputsActivity
     */
    public void startSettingsDigitalInputsActivity() {
        Log.d(TAG, "startSettingsDigitalInputsActivity()");
        Intent intent = new Intent(getApplicationContext(), SettingsDigitalInputsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * call onConnectionError() of the current activity
     */
    public void connectionError() {
        Log.d("xxxxxxxx", mCurrentActivity != null ? "" + true : "" + false);
        Log.d("xxxxxxxx", !connectionErrorTriggered ? "" + true : "" + false);
        // Delivers only when an activity is registered and the latch is clear. With no current
        // activity nothing happens and the latch stays clear, so a later error can still be
        // delivered.
        if(mCurrentActivity != null && !connectionErrorTriggered) {
            connectionErrorTriggered = true;
            mCurrentActivity.onConnectionError();
        }
    }

    /**
     * Re-arms the latch so the next connectionError reaches the activity again.
     */
    public void connectionOk() {
        connectionErrorTriggered = false;
    }

    public boolean connectionErrorIsTriggered() {
        return connectionErrorTriggered;
    }

    /**
     * Returns whichever activity last called setCurrentActivity, or null.
     */
    public BaseHttpRequestActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Setting null stops error delivery, because connectionError checks for null before calling
     * the activity.
     */
    public void setCurrentActivity(BaseHttpRequestActivity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public boolean checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null when there is no active network. isConnectedOrConnecting also counts a connection
        // still being set up, so true does not guarantee traffic can flow yet.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void hideKeyboard(Activity mActivity) {
        InputMethodManager imm = (InputMethodManager) mActivity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = mActivity.getCurrentFocus();
        // When nothing has focus, a detached throwaway View is used so the calls below have a
        // non-null view.
        if (view == null) {
            view = new View(mActivity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    public void onActivityResume() {
        // Returning to any screen cancels a pending background timeout started by the previous
        // pause.
        appBackgroundHandler.removeCallbacks(appBackgroundRunnable);
    }

    public void onActivityPause() {
        // Removing before posting keeps at most one timeout pending, and each pause restarts the
        // full 120000 ms countdown. For example, a pause at 0 s, a resume at 90 s and a pause at
        // 100 s fire onAppBackground at 220 s.
        appBackgroundHandler.removeCallbacks(appBackgroundRunnable);
        appBackgroundHandler.postDelayed(appBackgroundRunnable, BACKGROUND_TIMEOUT);
    }

    public void onAppBackground() {
        Log.w(TAG, "App in background!");
        BleManager mBleManager = BleManager.getInstance(getApplicationContext());
        // Only these two states trigger a disconnect; every other state is left alone.
        if(mBleManager.connection_state == BleManager.CONNECTION_STATE_CONNECTED
                || mBleManager.connection_state == BleManager.CONNECTION_STATE_DISCONNECTING) {
            Log.w(TAG, "onAppBackground() - disconnect the device");
            mBleManager.disconnect();
        }
    }

    /**
     * Only logs; no state is restored here.
     */
    public void onAppForeground() {
        Log.w(TAG, "App in background!");
    }

    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px; 10 dp at 2.625 gives 26.75,
        // so 26 px.
        return (int)(dp * density + 0.5f);
    }
}
