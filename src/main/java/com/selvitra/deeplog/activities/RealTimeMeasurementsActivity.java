/*
 * Shows live readings of the connected device's inputs. onCreate sends the user back to pairing if
 * no device or configuration is loaded, picks the menu based on firmware, and inflates one row per
 * digital input and then per analog input. Each row gets an id built from a base value and the
 * input id, so the update code can find it later. While the screen is in the foreground and BLE is
 * connecting or connected, readingRunnable sends a readings request. Success writes the values
 * into the configuration and row texts, and both success and failure schedule the next request 3
 * seconds later, so only one request runs at a time. The foreground flag and removeCallbacks end
 * this loop on pause.
 */
package com.selvitra.deeplog.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.ble.BleRequestGetReadings;
import com.selvitra.deeplog.models.device.ConfigAin;
import com.selvitra.deeplog.models.device.ConfigDin;
import com.selvitra.deeplog.models.device.Configuration;

public class RealTimeMeasurementsActivity extends BaseBleActivity {

    /**
     * Row ids are the base OR'ed with the input id. For example, analog id 3 gives 0x10003 and
     * digital id 3 gives 0x10103. The two ranges stay apart while ids are below 0x100.
     */
    private static final int AIN_VIEW_ID = 0x10000;
    private static final int DIN_VIEW_ID = 0x10100;
    /**
     * Delay in milliseconds between one reply and the next request, not a fixed period.
     */
    private static final int READING_TIMEOUT = 3 * 1000;

    private static String TAG = "RealTimeMeasurementsActivity";
    /**
     * True only between a connected onResume and onPause. Replies that arrive after pause check
     * it, so they neither touch the views nor schedule another request.
     */
    private boolean foreground = false;
    private Handler readingHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasDrawerMenu = false;
        hasDrawerIcon = false;
        super.onCreate(savedInstanceState);

        setContentLayout(R.layout.activity_real_time_measurements);
        setTitle(getString(R.string.real_time_measurements));

        Log.d(TAG, "onCreate()");

        // With no device or configuration loaded, nothing can be drawn, so the user goes back to
        // pairing.
        if (bleManager.device == null) {
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        final Configuration config = bleManager.device.configuration;
        if (config == null) {
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // A firmware higher than 1.0 has also the tests menu
        if (Device.compareFwVersion("1.0", config.fw_version) > 0)
            setMenuLayout(R.menu.menu_real_time_readings);
        else
            setMenuLayout(R.menu.menu_real_time_readings_without_tests);

        // Dynamically inflate the layout according to what configured on the device
        LinearLayout dinContainer = (LinearLayout) findViewById(R.id.digital_input_container);
        // Digital rows reuse the analog row layout and differ only in their dark gray background.
        for (ConfigDin din : config.inputs_din) {
            View rowView = getLayoutInflater().inflate(R.layout.input_ain_mesurement, null);
            // Gray
            rowView.setBackgroundColor(getResources().getColor(R.color.dark_gray));
            // Set id according to the view type: DIN_VIEW_ID + din ID
            rowView.setId(DIN_VIEW_ID | din.id);

            TextView name = (TextView) rowView.findViewById(R.id.input_name);
            // An empty name falls back to the input_n string with a 1-based number, so id 0 is
            // shown as input 1.
            if (din.name.length() == 0)
                name.setText(getResources().getString(R.string.input_n, din.id + 1));
            else
                name.setText(din.name);

            TextView value = (TextView) rowView.findViewById(R.id.input_value);
            value.setText("");

            // Any enable value other than 1 counts as disabled. The row gets a blank value, the
            // disabled icon and gray name text, and the update loop skips it.
            if (din.enable != 1) {
                // Input is disabled
                value.setText("");
                value.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_input_disabled), null);
                name.setTextColor(getResources().getColor(R.color.disabled));
            }

            // Hides the divider on the row whose id equals the last index. This matches the last
            // row only when ids run 0 to size-1 in order.
            if (din.id == config.inputs_din.size() - 1) {
                // Remove last divider
                rowView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            dinContainer.addView(rowView);
        }

        LinearLayout ainContainer = (LinearLayout) findViewById(R.id.analog_input_container);
        // Same construction as the digital rows, with a light gray background and the analog id
        // base.
        for (ConfigAin ain : config.inputs_ain) {
            View rowView = getLayoutInflater().inflate(R.layout.input_ain_mesurement, null);
            // Gray
            rowView.setBackgroundColor(getResources().getColor(R.color.light_gray));
            // Set id according to the view type: AIN_VIEW_ID + ain ID
            rowView.setId(AIN_VIEW_ID | ain.id);

            TextView name = (TextView) rowView.findViewById(R.id.input_name);
            if (ain.name.length() == 0)
                name.setText(getResources().getString(R.string.input_n, ain.id + 1));
            else
                name.setText(ain.name);

            TextView value = (TextView) rowView.findViewById(R.id.input_value);
            value.setText("");

            if (ain.enable != 1) {
                // Input is disabled
                value.setText("");
                value.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.ic_input_disabled), null);
                name.setTextColor(getResources().getColor(R.color.disabled));
            }

            if (ain.id == config.inputs_ain.size() - 1) {
                // Remove last divider
                rowView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            ainContainer.addView(rowView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e("XXXXXXXXXX", "" + bleManager.connection_state);

        // Polling starts only while a session is connecting or connected. removeCallbacks comes
        // first so that repeated resumes never queue a second runnable, and the first reading
        // arrives after 3 s.
        if (bleManager.connection_state == BleManager.CONNECTION_STATE_CONNECTING || bleManager.connection_state == BleManager.CONNECTION_STATE_CONNECTED) {
            // Session is on so update data
            foreground = true;
            readingHandler.removeCallbacks(readingRunnable);
            readingHandler.postDelayed(readingRunnable, READING_TIMEOUT);
        } else {
            // Otherwise go back to pairing
            BaseApplication.getInstance().startPairingActivity();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag as well as the callbacks also stops a request already in flight from
        // rescheduling.
        foreground = false;
        readingHandler.removeCallbacks(readingRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to an earlier screen. It calls blePowerOffAndDisconnect.
        blePowerOffAndDisconnect();
    }

    // -----------------------------------------------------
    // Menu
    // -----------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The tests screen replaces this one, so polling stops through onPause.
            case R.id.action_test:
                // Launch test screen
                BaseApplication.getInstance().startTestsActivity(true);
                finish();
                return true;
            case R.id.action_disconnect:
                // Disconnect
                blePowerOffAndDisconnect();
                return true;
            case R.id.action_logout:
                // Logout
                logout();
                return true;
            case R.id.action_settings:
                // System settings
                BaseApplication.getInstance().startSettingsActivity();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // -----------------------------------------------------
    // BLE
    // -----------------------------------------------------

    private Runnable readingRunnable = new Runnable() {
        @Override
        public void run() {
            // A runnable that was already queued when the screen paused returns without sending a
            // request.
            if (!foreground)
                return;
            sendBleGetReadings();
        }
    };

    private void sendBleGetReadings() {
        if (!foreground)
            return;

        BleRequestGetReadings req = new BleRequestGetReadings() {
            @Override
            public void onSuccess() {
                Log.i("BleRequestGetReadings", "sendBleGetReadings() - success");

                if (!foreground)
                    return;

                // A missing device or configuration skips this update but still schedules the next
                // poll.
                if (bleManager.device == null) {
                    Log.e("BleRequestGetReadings", "sendBleGetReadings() - device is NULL");
                    executeReading();
                    return;
                }

                final Configuration config = bleManager.device.configuration;
                if (config == null) {
                    Log.e("BleRequestGetReadings", "sendBleGetReadings() - configuration is NULL");
                    executeReading();
                    return;
                }

                // The configuration absorbs the new readings first. The UI thread then formats
                // them per input.
                config.updateSensorReadings(sensorReadings);

                // Update UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ConfigAin ain : config.inputs_ain) {
                            // Each row is found by the same OR'ed id used in onCreate. Missing or
                            // disabled rows are skipped.
                            LinearLayout view = (LinearLayout) findViewById(AIN_VIEW_ID | ain.id);
                            if (view == null) {
                                Log.e("BleRequestGetReadings", "bleRequestGetReadings() - ain " + ain.id + " view is NULL");
                                continue;
                            }

                            if (ain.enable != 1)
                                continue;

                            TextView value = (TextView) view.findViewById(R.id.input_value);
                            if (value == null) {
                                Log.e("BleRequestGetReadings", "bleRequestGetReadings() - ain " + ain.id + " view is NULL");
                                continue;
                            }

                            value.setText(ain.getStringValue());
                        }
                        for (ConfigDin din : config.inputs_din) {
                            LinearLayout view = (LinearLayout) findViewById(DIN_VIEW_ID | din.id);
                            if (view == null) {
                                Log.e("BleRequestGetReadings", "bleRequestGetReadings() - din " + din.id + " view is NULL");
                                continue;
                            }

                            if (din.enable != 1)
                                continue;

                            TextView value = (TextView) view.findViewById(R.id.input_value);
                            if (value == null) {
                                Log.e("BleRequestGetReadings", "bleRequestGetReadings() - ain " + din.id + " view is NULL");
                                continue;
                            }

                            // Digital values are formatted using the configuration's wake_up_time.
                            value.setText(din.getStringValue(getApplicationContext(), config.wake_up_time));
                        }
                    }
                });

                // The next poll is scheduled right after the UI update is posted, so the 3 s delay
                // counts from this reply.
                executeReading();
            }

            @Override
            public void onFail() {
                Log.e("BleRequestGetReadings", "sendBleGetReadings() - fail");

                // A failed request also schedules a retry after 3 s, but only while still in the
                // foreground.
                if (!foreground)
                    return;

                executeReading();
            }
        };
        bleManager.execAction(req);
    }

    /**
     * Removing before posting keeps at most one pending runnable, even when a reply and onResume
     * both schedule one.
     */
    private void executeReading() {
        readingHandler.removeCallbacks(readingRunnable);
        readingHandler.postDelayed(readingRunnable, READING_TIMEOUT);
    }
}
