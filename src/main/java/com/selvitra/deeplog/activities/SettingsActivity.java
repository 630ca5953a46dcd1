/*
 * Lets the user edit the configuration of the BLE device held by bleManager and write it back to
 * the device. onCreate sends the user to pairing when there is no device or configuration;
 * otherwise it builds the networking, sampling, delivery, input and info sections. The option
 * callbacks in those sections validate input and write straight into the shared Configuration
 * object. Saving sends a set-configuration request, followed by an advanced request for some
 * firmware, then snapshots the saved state into oldConfiguration and queues a sync record. Leaving
 * compares the edited configuration with that snapshot and asks whether to save or discard.
 */
package com.selvitra.deeplog.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.Database.tables.DeviceConfigurationSyncTable;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.managers.SyncDeviceConfigWorker;
import com.selvitra.deeplog.models.Device;
import com.selvitra.deeplog.models.ble.BleRequestSetAdvancedConfiguration;
import com.selvitra.deeplog.models.ble.BleRequestSetConfiguration;
import com.selvitra.deeplog.models.device.Configuration;
import com.selvitra.deeplog.models.device.DeviceConfigurationSync;
import com.selvitra.deeplog.models.device.ValidationResult;
import com.selvitra.deeplog.ui.FeedBackBottomSheetDialog;
import com.selvitra.deeplog.ui.QuestionBottomSheetDialog;
import com.selvitra.deeplog.ui.SettingCollapsibleSection;
import com.selvitra.deeplog.ui.SettingOption;
import com.selvitra.deeplog.ui.SettingOptionMultipleChoice;
import com.selvitra.deeplog.ui.SettingOptionNumber;
import com.selvitra.deeplog.ui.SettingOptionReadOnly;
import com.selvitra.deeplog.ui.SettingOptionString;
import com.selvitra.deeplog.ui.SettingOptionSwitch;
import com.selvitra.deeplog.ui.SettingSubSection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Settings screen built on BaseBleActivity, which supplies bleManager. Every edit lands in config.
 * The device's oldConfiguration is the reference point that decides whether there are unsaved
 * changes when the user leaves.
 */
public class SettingsActivity extends BaseBleActivity {

    private static String TAG = "SettingsActivity";

    /**
     * Same object as bleManager.device.configuration, assigned by reference in onCreate. Option
     * callbacks that set its fields therefore change the device's live configuration immediately,
     * before any save. It stays null only if onCreate exits early.
     */
    private Configuration config = null;

    /**
     * Runs base setup and layout first, then the device and configuration checks, then the section
     * builders. The checks must come before any setup method, because those methods read config
     * and bleManager.device without null checks of their own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are assigned before super.onCreate, so the values are already in place while
        // the base class's onCreate runs.
        hasDrawerMenu = false;
        hasDrawerIcon = true;
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_settings);
        setTitle(getString(R.string.configuration));
        Log.d(TAG, "onCreate()");
        setMenuLayout(R.menu.menu_settings);

        // Without a device there is nothing to edit, so the user is sent back to pairing. The
        // finish plus return keeps the setup methods below from dereferencing the missing device.
        if (bleManager.device == null) {
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // This is a reference, not a copy. Edits made on this screen are visible through
        // bleManager.device.configuration and are later compared against oldConfiguration.
        config = bleManager.device.configuration;

        // Same recovery as for a missing device. Every setup method reads config fields directly
        // and would fail on null.
        if (config == null) {
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // Each setup method finds its section by id in the layout set above, so these calls must
        // follow setContentLayout. Several of them read config.fw_version to decide which options
        // appear.
        setupNetworking();
        setupDataSampling();
        setupDataDelivery();
        setupAnalogInputs();
        setupDigitalInputs();
        setupInfo();
    }

    /**
     * The connection is checked on every resume, not only on create. Returning to this screen
     * after the link dropped therefore sends the user to pairing, while a connection that is still
     * being established is tolerated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.w("onResume() - ", "connection state: " + bleManager.connection_state);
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
        // Back does not leave directly. checkExitFromActivity decides whether to leave at once or
        // to ask about unsaved changes first.
        checkExitFromActivity();
    }

    @Override
    protected boolean toolbarBackPressed() {
        // Returns true when the activity already left, and false when a save-or-discard dialog is
        // shown instead.
        return checkExitFromActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save menu item asks for confirmation first. Returning true marks the item as
        // handled, so it is not passed on to the superclass.
        if (item.getItemId() == R.id.action_save) {
            askSaveConfig();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides how to leave the screen and returns true when it left right away. With no device it
     * leaves without any check. With a configuration equal to oldConfiguration there is nothing
     * unsaved, so it also leaves. Otherwise it shows a dialog and returns false, leaving the
     * outcome to the buttons: save stays on the screen and runs saveConfig, while discard restores
     * the snapshot and leaves. Every exit from here goes to the real-time measurements screen, not
     * back to pairing.
     */
    private boolean checkExitFromActivity() {
        if (bleManager.device == null) {
            BaseApplication.getInstance().startRealTimeMeasurementsActivity();
            finish();
            return true;
        }
        // Uses equals, not ==, because in this class oldConfiguration is only ever assigned a
        // clone, so the two are separate objects. Unsaved edits are detected only as far as
        // Configuration.equals tells the two apart.
        if (config.equals(bleManager.device.oldConfiguration)) {
            BaseApplication.getInstance().startRealTimeMeasurementsActivity();
            finish();
            return true;
        }

        QuestionBottomSheetDialog saveDialog = new QuestionBottomSheetDialog(this);
        saveDialog.setMessage(getString(R.string.ask_exit_save_dialog));
        saveDialog.setPositiveButtonText(getString(R.string.ask_exit_save_dialog_positive_button));
        saveDialog.setNegativeButtonText(getString(R.string.ask_exit_save_dialog_negative_button));
        saveDialog.setNegativeButtonTextColor(getResources().getColor(R.color.red));
        saveDialog.setCallbacks(new QuestionBottomSheetDialog.QuestionBottomSheetDialogCallbacks() {
            @Override
            public void onPositiveButton() {
                // Saving keeps the user on this screen; the feedback dialog opened by saveConfig
                // reports the result.
                saveDialog.dismiss();
                saveConfig();
            }

            @Override
            public void onNegativeButton() {
                // Discarding clones the last saved snapshot and installs the copy in both config
                // and the device. The edits are thrown away, and the snapshot itself stays
                // untouched for later comparisons.
                try {
                    if(bleManager.device != null) {
                        config = bleManager.device.oldConfiguration.clone();
                        bleManager.device.configuration = config;
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                BaseApplication.getInstance().startRealTimeMeasurementsActivity();
                finish();
            }
        });
        saveDialog.show();
        // False tells the caller of toolbarBackPressed that the activity has not left yet; the
        // dialog buttons take over from here.
        return false;
    }

    /**
     * Confirmation step for the save menu item. Only OK continues to saveConfig; Cancel just
     * dismisses the dialog and leaves the edits in config.
     */
    private void askSaveConfig() {
        QuestionBottomSheetDialog saveDialog = new QuestionBottomSheetDialog(this);
        saveDialog.setMessage(getString(R.string.ask_save_dialog));
        saveDialog.setPositiveButtonText(getString(R.string.ok));
        saveDialog.setNegativeButtonText(getString(R.string.cancel));
        saveDialog.setCallbacks(new QuestionBottomSheetDialog.QuestionBottomSheetDialogCallbacks() {
            @Override
            public void onPositiveButton() {
                saveDialog.dismiss();
                saveConfig();
            }

            @Override
            public void onNegativeButton() {
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    /**
     * Writes config to the device over BLE and drives one feedback dialog through the whole
     * exchange. The dialog starts as a non-cancelable spinner, and the request callbacks later
     * turn it into a success or failure state. When compareFwVersion("1.3", fw_version) is
     * positive, a successful first request is followed by advancedSaveConfiguration using the same
     * dialog. In that case the snapshot is taken only after the second request succeeds.
     */
    private void saveConfig() {
        FeedBackBottomSheetDialog saveDialog = new FeedBackBottomSheetDialog(this);
        saveDialog.setMessage(getString(R.string.saving));
        saveDialog.setPositiveButtonText(getString(R.string.run_the_tests));
        saveDialog.setNegativeButtonText(getString(R.string.ignore));
        // The spinner is on, the buttons are hidden and setCancelable(false) is set, so the user
        // cannot dismiss the dialog while the request is in flight. Every callback path later
        // makes it cancelable again.
        saveDialog.showSpinner();
        saveDialog.hideButtons();
        saveDialog.hideFeedbackImage();
        saveDialog.setCancelable(false);
        saveDialog.show();

        // Anonymous subclass, so its callbacks can reach config, bleManager and the dialog
        // captured from this method.
        BleRequestSetConfiguration configuration = new BleRequestSetConfiguration() {
            @Override
            public void onSuccess() {
                // Firmware gate: when compareFwVersion returns a positive value for "1.3" against
                // the device's version, the advanced part of the save must follow. Returning here
                // skips the snapshot, so oldConfiguration still reflects the previous save until
                // the advanced request succeeds.
                if(Device.compareFwVersion("1.3", config.fw_version) > 0)
                {
                    advancedSaveConfiguration(saveDialog);
                    return;
                }

                try {
                    if(bleManager.device != null) {
                        // The snapshot is a clone, so later edits to config do not also change
                        // oldConfiguration, and the unsaved-changes check in checkExitFromActivity
                        // keeps working. device.configuration is pointed at config again, keeping
                        // the two aliased.
                        bleManager.device.oldConfiguration = config.clone();
                        bleManager.device.configuration = config;
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                // Dialog updates go through runOnUiThread, which runs the work on the UI thread
                // whichever thread delivers the request callback. showSuccess also writes the sync
                // record from there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSuccess(saveDialog);
                    }
                });
            }

            @Override
            public void onFail() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveDialog.setMessage(getString(R.string.configuration_not_saved));
                        saveDialog.setNegativeButtonText(getString(R.string.ok));
                        saveDialog.hidePositiveButton();
                        saveDialog.hideSpinner();
                        saveDialog.showButtons();
                        saveDialog.showFeedbackImageFail();
                        saveDialog.setCancelable(true);
                        saveDialog.setCallbacks(new FeedBackBottomSheetDialog.FeedBackBottomSheetDialogCallbacks() {
                            @Override
                            public void onPositiveButton() {
                                saveDialog.dismiss();
                            }

                            @Override
                            public void onNegativeButton() {
                                saveDialog.dismiss();
                            }
                        });
                    }
                });
            }
        };

        // A null result from toJSON means the configuration could not be serialised. The request
        // is then failed through fail() instead of being sent.
        JSONObject object = config.toJSON();
        if (object == null) {
            configuration.fail();
            return;
        }
        // The payload must be set before execAction hands the request to bleManager; the success
        // or failure callbacks arrive later.
        configuration.setPayload(object);
        bleManager.execAction(configuration);
    }

    /**
     * Second stage of a save for firmware that needs it, sent only after the basic request
     * succeeded. It mirrors saveConfig's callbacks but serialises with toAdvancedJSON and reuses
     * the dialog that is still showing the spinner. Its success is the point where the snapshot is
     * taken. A failure here leaves the basic request already accepted while oldConfiguration still
     * holds the previous save.
     */
    private void advancedSaveConfiguration(FeedBackBottomSheetDialog saveDialog)
    {
        BleRequestSetAdvancedConfiguration configuration = new BleRequestSetAdvancedConfiguration() {
            @Override
            public void onSuccess() {
                try {
                    if(bleManager.device != null) {
                        // Same snapshot step as the basic path: a clone goes into
                        // oldConfiguration, so exit checks compare against what was just saved.
                        bleManager.device.oldConfiguration = config.clone();
                        bleManager.device.configuration = config;
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSuccess(saveDialog);
                    }
                });
            }

            @Override
            public void onFail() {
                // Same failure presentation as saveConfig's onFail. It is reached when either
                // serialisation or the advanced request fails.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveDialog.setMessage(getString(R.string.configuration_not_saved));
                        saveDialog.setNegativeButtonText(getString(R.string.ok));
                        saveDialog.hidePositiveButton();
                        saveDialog.hideSpinner();
                        saveDialog.showButtons();
                        saveDialog.showFeedbackImageFail();
                        saveDialog.setCancelable(true);
                        saveDialog.setCallbacks(new FeedBackBottomSheetDialog.FeedBackBottomSheetDialogCallbacks() {
                            @Override
                            public void onPositiveButton() {
                                saveDialog.dismiss();
                            }

                            @Override
                            public void onNegativeButton() {
                                saveDialog.dismiss();
                            }
                        });
                    }
                });
            }
        };

        // A null result from toAdvancedJSON fails the request locally without sending it; the
        // basic request has already succeeded at this point.
        JSONObject object = config.toAdvancedJSON();
        if (object == null) {
            configuration.fail();
            return;
        }
        configuration.setPayload(object);
        bleManager.execAction(configuration);
    }

    /**
     * Runs after a successful save. It records the saved configuration for later processing and
     * switches the dialog to its success state. The record holds the device id, the JSON from
     * toJSON(true) as text, and a creation time in whole seconds. It is inserted into
     * DeviceConfigurationSyncTable, and SyncDeviceConfigWorker.enqueue is then called. It changes
     * the dialog, which is why both save paths call it inside runOnUiThread.
     */
    private void showSuccess(FeedBackBottomSheetDialog saveDialog) {
        DeviceConfigurationSync sync = new DeviceConfigurationSync();
        sync.device_id = bleManager.device.id;
        sync.configuration = config.toJSON(true).toString();
        // Milliseconds are divided by 1000 with integer division, so 12345 ms becomes 12 s and the
        // fraction is dropped.
        sync.creation_timestamp = System.currentTimeMillis() / 1000;
        // The row is inserted before the worker is enqueued, so it already exists by the time the
        // worker is queued.
        new DeviceConfigurationSyncTable(getApplicationContext()).insert(sync);
        SyncDeviceConfigWorker.enqueue();

        // When compareFwVersion("1.1", fw_version) is zero or positive, the success dialog also
        // offers running the tests; otherwise it only has OK.
        if(Device.compareFwVersion("1.1", config.fw_version) >= 0) {
            saveDialog.setMessage(getString(R.string.configuration_successfully_saved));
            saveDialog.setNegativeButtonText(getString(R.string.ignore));
            saveDialog.setPositiveButtonText(getString(R.string.run_the_tests));
            saveDialog.showPositiveButton();
            saveDialog.hideSpinner();
            saveDialog.showButtons();
            saveDialog.showFeedbackImageSuccess();
            saveDialog.setCancelable(true);
            saveDialog.setCallbacks(new FeedBackBottomSheetDialog.FeedBackBottomSheetDialogCallbacks() {
                @Override
                public void onPositiveButton() {
                    saveDialog.dismiss();
                    // startTestsActivity(false) opens the tests screen, and this one finishes, as
                    // with the other exits.
                    BaseApplication.getInstance().startTestsActivity(false);
                    finish();
                }

                @Override
                public void onNegativeButton() {
                    saveDialog.dismiss();
                }
            });
        }
        else
        {
            // Same success state without the tests option: the positive button is hidden and OK
            // sits on the negative button.
            saveDialog.setMessage(getString(R.string.configuration_successfully_saved));
            saveDialog.setNegativeButtonText(getString(R.string.ok));
            saveDialog.hidePositiveButton();
            saveDialog.hideSpinner();
            saveDialog.showButtons();
            saveDialog.showFeedbackImageSuccess();
            saveDialog.setCancelable(true);
            saveDialog.setCallbacks(new FeedBackBottomSheetDialog.FeedBackBottomSheetDialogCallbacks() {
                @Override
                public void onPositiveButton() {
                    saveDialog.dismiss();
                }

                @Override
                public void onNegativeButton() {
                    saveDialog.dismiss();
                }
            });
        }
    }

    /**
     * Fills the networking section with string options for the APN, the APN credentials, the ping
     * server and two NTP servers. Each option shows the current config value and checks edits with
     * its Configuration.validate method. On rejection it shows the error, returns false and leaves
     * config unchanged; on acceptance it writes the field and returns true. The two APN credential
     * options are always built but are added to the section only when compareFwVersion("1.2",
     * fw_version) is positive.
     */
    private void setupNetworking() {
        SettingCollapsibleSection section = findViewById(R.id.networking_section);

        SettingOptionString apn = new SettingOptionString(this);
        apn.setTitle(getString(R.string.apn));
        apn.setValue(config.apn);
        apn.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newApn) {
                // The boolean returned tells the option whether the new text was accepted; false
                // keeps config.apn unchanged after showing the error.
                ValidationResult result = Configuration.validateAPN(newApn, getApplicationContext());
                if (!result.isValid) {
                    apn.showError(result.error);
                    return false;
                }
                config.apn = newApn;
                return true;
            }
        });

        SettingOptionString apn_username = new SettingOptionString(this);
        apn_username.setTitle(getString(R.string.apn_username));
        apn_username.setValue(config.apn_username);
        apn_username.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newApnUsername) {
                ValidationResult result = Configuration.validateAPNUsername(newApnUsername, getApplicationContext());
                if (!result.isValid) {
                    apn_username.showError(result.error);
                    return false;
                }
                config.apn_username = newApnUsername;
                return true;
            }
        });

        SettingOptionString apn_password = new SettingOptionString(this);
        apn_password.setTitle(getString(R.string.apn_password));
        apn_password.setValue(config.apn_password);
        apn_password.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newApnPassword) {
                ValidationResult result = Configuration.validateAPNPassword(newApnPassword, getApplicationContext());
                if (!result.isValid) {
                    apn_password.showError(result.error);
                    return false;
                }
                config.apn_password = newApnPassword;
                return true;
            }
        });

        SettingOptionString ping_server = new SettingOptionString(this);
        ping_server.setTitle(getString(R.string.ping_server));
        ping_server.setValue(config.ping_server);
        ping_server.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newPingServer) {
                ValidationResult result = Configuration.validatePingServer(newPingServer, getApplicationContext());
                if (!result.isValid) {
                    ping_server.showError(result.error);
                    return false;
                }
                config.ping_server = newPingServer;
                return true;
            }
        });

        SettingOptionString ntp_server1 = new SettingOptionString(this);
        ntp_server1.setTitle(getString(R.string.ntp_server_1));
        ntp_server1.setValue(config.ntp_server1);
        ntp_server1.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newNtpServer1) {
                // Both NTP servers share validateNTPServer, so they accept the same values.
                ValidationResult result = Configuration.validateNTPServer(newNtpServer1, getApplicationContext());
                if (!result.isValid) {
                    ntp_server1.showError(result.error);
                    return false;
                }
                config.ntp_server1 = newNtpServer1;
                return true;
            }
        });

        SettingOptionString ntp_server2 = new SettingOptionString(this);
        ntp_server2.setTitle(getString(R.string.ntp_server_2));
        ntp_server2.setValue(config.ntp_server2);
        ntp_server2.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newNtpServer2) {
                ValidationResult result = Configuration.validateNTPServer(newNtpServer2, getApplicationContext());
                if (!result.isValid) {
                    ntp_server2.showError(result.error);
                    return false;
                }
                config.ntp_server2 = newNtpServer2;
                return true;
            }
        });

        // List order is the order in which the options are handed to the section: APN, the
        // optional credentials, ping server, NTP 1, NTP 2.
        List<SettingOption> list = new ArrayList<>();
        list.add(apn);
        // The credentials appear only for firmware where this comparison is positive. Otherwise
        // their config fields keep whatever they held and cannot be edited here.
        if(Device.compareFwVersion("1.2", config.fw_version) > 0) {
            list.add(apn_username);
            list.add(apn_password);
        }
        list.add(ping_server);
        list.add(ntp_server1);
        list.add(ntp_server2);
        section.setOptions(list);
        section.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the sampling section: a choice of wake-up interval and a numeric sensor startup time
     * in seconds. The two options are linked. The startup time is validated against the current
     * wake_up_time, and accepting a new startup time rebuilds the interval choices, dropping the
     * shortest intervals that are not larger than it.
     */
    private void setupDataSampling() {
        SettingCollapsibleSection section = findViewById(R.id.data_sampling_section);

        // The initial list holds all nine intervals regardless of wait_sensors; filtering happens
        // only after a new startup time is accepted below.
        SettingOptionMultipleChoice wakeUpTime = new SettingOptionMultipleChoice(this);
        wakeUpTime.setTitle(getString(R.string.sampling_time));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_1MINUTE, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_1MINUTE, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_5MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_5MINUTES, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_15MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_15MINUTES, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_30MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_30MINUTES, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_1HOUR, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_1HOUR, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_3HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_3HOURS, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_6HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_6HOURS, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_12HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_12HOURS, getApplicationContext()));
        wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_24HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_24HOURS, getApplicationContext()));
        wakeUpTime.setSelected(config.wake_up_time);
        wakeUpTime.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
            @Override
            public void onValueSelected(int wake_up_time) {
                // There is no validation here. The selected value is written into config as is,
                // and it is what validateWaitSensorsTime receives the next time the startup time
                // is edited.
                config.wake_up_time = wake_up_time;
            }
        });

        SettingOptionNumber waitSensors = new SettingOptionNumber(this);
        waitSensors.setTitle(getString(R.string.sensors_startup_time));
        waitSensors.setValue(String.valueOf(config.wait_sensors));
        waitSensors.setUnit(getString(R.string.seconds));
        waitSensors.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
            @Override
            public boolean onValueChanged(String newTime) {
                // Validation is given the current wake_up_time, so whether a startup time is
                // accepted depends on the interval chosen at that moment.
                ValidationResult result = Configuration.validateWaitSensorsTime(newTime, getApplicationContext(), config.wake_up_time);
                if (!result.isValid) {
                    waitSensors.showError(result.error);
                    return false;
                }
                // parseInt runs only after the validator accepted the text. It depends on
                // validateWaitSensorsTime rejecting anything that is not an int; otherwise it
                // throws NumberFormatException.
                config.wait_sensors = Integer.parseInt(newTime);
                // The choices are rebuilt from scratch. The 1-minute and 5-minute entries are
                // added only when the startup time is smaller than their constants, and the rest
                // are always added. For example, a startup time not below WAKE_UP_TIME_1MINUTE but
                // below WAKE_UP_TIME_5MINUTES gives a list starting at five minutes.
                wakeUpTime.resetChoices();
                if(config.wait_sensors < Configuration.WAKE_UP_TIME_1MINUTE) {
                    wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_1MINUTE, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_1MINUTE, getApplicationContext()));
                }
                if(config.wait_sensors < Configuration.WAKE_UP_TIME_5MINUTES) {
                    wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_5MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_5MINUTES, getApplicationContext()));
                }
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_15MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_15MINUTES, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_30MINUTES, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_30MINUTES, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_1HOUR, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_1HOUR, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_3HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_3HOURS, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_6HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_6HOURS, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_12HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_12HOURS, getApplicationContext()));
                wakeUpTime.addChoice(Configuration.WAKE_UP_TIME_24HOURS, Configuration.getWakeupTimeString(Configuration.WAKE_UP_TIME_24HOURS, getApplicationContext()));
                return true;
            }
        });

        List<SettingOption> list = new ArrayList<>();
        list.add(wakeUpTime);
        list.add(waitSensors);
        section.setOptions(list);
        section.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the data delivery section from up to four subsections: general (the delivery
     * interval), HTTPS, FTP and email. Each transport has an enable switch stored as 1 or 0 in
     * config. Toggling it enables or disables that transport's other options without clearing
     * their values. The FTP and email subsections are attached only for firmware that passes their
     * compareFwVersion checks; general and HTTPS always appear.
     */
    public void setupDataDelivery() {
        SettingCollapsibleSection section = findViewById(R.id.data_delivery_section);

        SettingSubSection generalSection = new SettingSubSection(this);
        SettingSubSection httpsSection = new SettingSubSection(this);
        // The URL and port options are created before the switch, so its callback can capture them
        // as local variables and toggle them.
        SettingOptionString httpUrl = new SettingOptionString(this);
        SettingOptionNumber httpPort = new SettingOptionNumber(this);

        generalSection.setTitle(getString(R.string.general));
        List<SettingOption> list = new ArrayList<>();

        SettingOptionMultipleChoice choice = new SettingOptionMultipleChoice(this);
        choice.setTitle(getString(R.string.data_delivery_time));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_15MINUTES, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_15MINUTES, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_30MINUTES, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_30MINUTES, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_1HOUR, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_1HOUR, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_6HOURS, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_6HOURS, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_12HOURS, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_12HOURS, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_24HOURS, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_24HOURS, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_2DAYS, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_2DAYS, getApplicationContext()));
        choice.addChoice(Configuration.DATA_DELIVERY_TIME_1WEEK, Configuration.getDataDeliveryTimeToString(Configuration.DATA_DELIVERY_TIME_1WEEK, getApplicationContext()));
        choice.setSelected(config.data_delivery_time);
        choice.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
            @Override
            public void onValueSelected(int data_delivery_time) {
                // Like the sampling interval, the delivery interval is stored without validation.
                config.data_delivery_time = data_delivery_time;
            }
        });
        list.add(choice);
        generalSection.setOptions(list);

        httpsSection.setTitle(getString(R.string.https));
        List<SettingOption> httpsOptions = new ArrayList<>();

        SettingOptionSwitch httpEnable = new SettingOptionSwitch(this);
        httpEnable.setTitle(getString(R.string.enable));
        // config stores the flags as ints; only exactly 1 counts as on when the screen is built.
        httpEnable.setChecked(config.https_enable == 1);
        httpEnable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
            @Override
            public void onCheckedChange(boolean checked) {
                // Disabling the switch only disables the URL and port options; their values stay
                // in config.
                config.https_enable = (checked ? 1 : 0);
                httpUrl.setEnabled(checked);
                httpPort.setEnabled(checked);
            }
        });

        httpUrl.setTitle(getString(R.string.url));
        httpUrl.setValue(config.https_url);
        // The initial enabled state mirrors the switch, so the fields match it before any toggle.
        httpUrl.setEnabled(config.https_enable == 1);
        httpUrl.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newUrl) {
                ValidationResult result = Configuration.validateHttpsUrl(newUrl, getApplicationContext());
                if (!result.isValid) {
                    httpUrl.showError(result.error);
                    return false;
                }
                config.https_url = newUrl;
                return true;
            }
        });

        httpPort.setTitle(getString(R.string.port));
        httpPort.setEnabled(config.https_enable == 1);
        httpPort.setValue(String.valueOf(config.https_port));
        httpPort.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
            @Override
            public boolean onValueChanged(String newPort) {
                ValidationResult result = Configuration.validatePort(newPort, getApplicationContext());
                if (!result.isValid) {
                    httpPort.showError(result.error);
                    return false;
                }
                // The port is parsed only after validatePort accepted the text; the same validator
                // is used for the FTP and email ports.
                config.https_port = Integer.parseInt(newPort);
                return true;
            }
        });

        httpsOptions.add(httpEnable);
        httpsOptions.add(httpUrl);
        httpsOptions.add(httpPort);
        httpsSection.setOptions(httpsOptions);

        // FTP Section
        SettingSubSection ftpSection = new SettingSubSection(this);
        ftpSection.setTitle(getString(R.string.ftp));
        List<SettingOption> ftpOptions = new ArrayList<>();
        // Created up front, as with HTTPS, so the FTP switch callback can reach all four fields.
        SettingOptionString ftpUrl = new SettingOptionString(this);
        SettingOptionNumber ftpPort = new SettingOptionNumber(this);
        SettingOptionString ftpUsername = new SettingOptionString(this);
        SettingOptionString ftpPassword = new SettingOptionString(this);

        SettingOptionSwitch ftpEnable = new SettingOptionSwitch(this);
        ftpEnable.setTitle(getString(R.string.enable));
        ftpEnable.setChecked(config.ftp_enable == 1);
        ftpEnable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
            @Override
            public void onCheckedChange(boolean checked) {
                config.ftp_enable = (checked ? 1 : 0);
                ftpUrl.setEnabled(checked);
                ftpPort.setEnabled(checked);
                ftpUsername.setEnabled(checked);
                ftpPassword.setEnabled(checked);
            }
        });

        ftpUrl.setTitle(getString(R.string.url));
        ftpUrl.setValue(config.ftp_url);
        ftpUrl.setEnabled(config.ftp_enable == 1);
        ftpUrl.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newUrl) {
                ValidationResult result = Configuration.validateFtpUrl(newUrl, getApplicationContext());
                if (!result.isValid) {
                    ftpUrl.showError(result.error);
                    return false;
                }
                config.ftp_url = newUrl;
                return true;
            }
        });

        ftpPort.setTitle(getString(R.string.port));
        ftpPort.setValue(String.valueOf(config.ftp_port));
        ftpPort.setEnabled(config.ftp_enable == 1);
        ftpPort.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
            @Override
            public boolean onValueChanged(String newPort) {
                ValidationResult result = Configuration.validatePort(newPort, getApplicationContext());
                if (!result.isValid) {
                    ftpPort.showError(result.error);
                    return false;
                }
                config.ftp_port = Integer.parseInt(newPort);
                return true;
            }
        });

        ftpUsername.setTitle(getString(R.string.username));
        ftpUsername.setEnabled(config.ftp_enable == 1);
        ftpUsername.setValue(config.ftp_username);
        ftpUsername.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newUsername) {
                ValidationResult result = Configuration.validateUsername(newUsername, getApplicationContext());
                if (!result.isValid) {
                    ftpUsername.showError(result.error);
                    return false;
                }
                config.ftp_username = newUsername;
                return true;
            }
        });

        ftpPassword.setTitle(getString(R.string.password));
        // Marked as a password field; the email password option is set up the same way.
        ftpPassword.isPassword(true);
        ftpPassword.setEnabled(config.ftp_enable == 1);
        ftpPassword.setValue(config.ftp_password);
        ftpPassword.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newPassword) {
                // FTP and email credentials share validateUsername and validatePassword, so both
                // transports accept the same values.
                ValidationResult result = Configuration.validatePassword(newPassword, getApplicationContext());
                if (!result.isValid) {
                    ftpPassword.showError(result.error);
                    return false;
                }
                config.ftp_password = newPassword;
                return true;
            }
        });

        ftpOptions.add(ftpEnable);
        ftpOptions.add(ftpUrl);
        ftpOptions.add(ftpPort);
        ftpOptions.add(ftpUsername);
        ftpOptions.add(ftpPassword);
        ftpSection.setOptions(ftpOptions);

        // EMAIL Section
        SettingSubSection emailSection = new SettingSubSection(this);
        emailSection.setTitle(getString(R.string.email));
        List<SettingOption> emailOptions = new ArrayList<>();
        // All fourteen email options are created before any of them is configured, so the enable
        // switch callback below can reference them.
        SettingOptionSwitch emailEnable = new SettingOptionSwitch(this);
        SettingOptionString emailServer = new SettingOptionString(this);
        SettingOptionNumber emailPort = new SettingOptionNumber(this);
        SettingOptionString emailAddress = new SettingOptionString(this);
        SettingOptionString emailUsername = new SettingOptionString(this);
        SettingOptionString emailPassword = new SettingOptionString(this);
        SettingOptionSwitch emailSsl = new SettingOptionSwitch(this);
        SettingOptionSwitch emailTls = new SettingOptionSwitch(this);
        SettingOptionString emailRecipient1 = new SettingOptionString(this);
        SettingOptionString emailRecipient2 = new SettingOptionString(this);
        SettingOptionString emailRecipient3 = new SettingOptionString(this);
        SettingOptionString emailRecipient4 = new SettingOptionString(this);
        SettingOptionString emailRecipient5 = new SettingOptionString(this);
        SettingOptionString emailSubject = new SettingOptionString(this);

        // The thirteen dependent options start enabled only when email_enable is 1, matching the
        // switch's initial state. The switch itself is never disabled.
        emailServer.setEnabled(config.email_enable == 1);
        emailPort.setEnabled(config.email_enable == 1);
        emailAddress.setEnabled(config.email_enable == 1);
        emailUsername.setEnabled(config.email_enable == 1);
        emailPassword.setEnabled(config.email_enable == 1);
        emailSsl.setEnabled(config.email_enable == 1);
        emailTls.setEnabled(config.email_enable == 1);
        emailRecipient1.setEnabled(config.email_enable == 1);
        emailRecipient2.setEnabled(config.email_enable == 1);
        emailRecipient3.setEnabled(config.email_enable == 1);
        emailRecipient4.setEnabled(config.email_enable == 1);
        emailRecipient5.setEnabled(config.email_enable == 1);
        emailSubject.setEnabled(config.email_enable == 1);

        emailEnable.setTitle(getString(R.string.enable));
        emailEnable.setChecked(config.email_enable == 1);
        emailEnable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
            @Override
            public void onCheckedChange(boolean checked) {
                // Toggles the same thirteen options as the initial setEnabled block above; a new
                // email option has to be added in both places.
                config.email_enable = (checked ? 1 : 0);
                emailServer.setEnabled(checked);
                emailPort.setEnabled(checked);
                emailAddress.setEnabled(checked);
                emailUsername.setEnabled(checked);
                emailPassword.setEnabled(checked);
                emailSsl.setEnabled(checked);
                emailTls.setEnabled(checked);
                emailRecipient1.setEnabled(checked);
                emailRecipient2.setEnabled(checked);
                emailRecipient3.setEnabled(checked);
                emailRecipient4.setEnabled(checked);
                emailRecipient5.setEnabled(checked);
                emailSubject.setEnabled(checked);
            }
        });

        emailServer.setTitle(getString(R.string.server));
        emailServer.setValue(config.email_server);
        emailServer.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newServer) {
                ValidationResult result = Configuration.validateEmailServer(newServer, getApplicationContext());
                if (!result.isValid) {
                    emailServer.showError(result.error);
                    return false;
                }
                config.email_server = newServer;
                return true;
            }
        });

        emailPort.setTitle(getString(R.string.port));
        emailPort.setValue(String.valueOf(config.email_port));
        emailPort.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
            @Override
            public boolean onValueChanged(String newPort) {
                ValidationResult result = Configuration.validatePort(newPort, getApplicationContext());
                if (!result.isValid) {
                    emailPort.showError(result.error);
                    return false;
                }
                config.email_port = Integer.parseInt(newPort);
                return true;
            }
        });

        emailAddress.setTitle(getString(R.string.email_address));
        emailAddress.setValue(config.email_address);
        emailAddress.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newAddress) {
                ValidationResult result = Configuration.validateEmailAddress(newAddress, getApplicationContext());
                if (!result.isValid) {
                    emailAddress.showError(result.error);
                    return false;
                }
                config.email_address = newAddress;
                return true;
            }
        });

        emailUsername.setTitle(getString(R.string.username));
        emailUsername.setValue(config.email_username);
        emailUsername.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newUsername) {
                ValidationResult result = Configuration.validateUsername(newUsername, getApplicationContext());
                if (!result.isValid) {
                    emailUsername.showError(result.error);
                    return false;
                }
                config.email_username = newUsername;
                return true;
            }
        });

        emailPassword.setTitle(getString(R.string.password));
        emailPassword.isPassword(true);
        emailPassword.setValue(config.email_password);
        emailPassword.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newPassword) {
                ValidationResult result = Configuration.validatePassword(newPassword, getApplicationContext());
                if (!result.isValid) {
                    emailPassword.showError(result.error);
                    return false;
                }
                config.email_password = newPassword;
                return true;
            }
        });

        emailSsl.setTitle(getString(R.string.ssl));
        emailSsl.setChecked(config.email_ssl == 1);
        emailSsl.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
            @Override
            public void onCheckedChange(boolean isChecked) {
                // SSL and TLS are stored independently as 1 or 0; this screen does not couple
                // them.
                config.email_ssl = isChecked ? 1 : 0;
            }
        });

        emailTls.setTitle(getString(R.string.tls));
        emailTls.setChecked(config.email_tls == 1);
        emailTls.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
            @Override
            public void onCheckedChange(boolean isChecked) {
                config.email_tls = isChecked ? 1 : 0;
            }
        });

        emailRecipient1.setTitle(getString(R.string.recipient1));
        emailRecipient1.setValue(config.email_recipient1);
        emailRecipient1.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newRecipient1) {
                // All five recipients share validateEmailRecipient, and that is the only check
                // they get; whether an empty recipient is allowed is decided there.
                ValidationResult result = Configuration.validateEmailRecipient(newRecipient1, getApplicationContext());
                if (!result.isValid) {
                    emailRecipient1.showError(result.error);
                    return false;
                }
                config.email_recipient1 = newRecipient1;
                return true;
            }
        });

        emailRecipient2.setTitle(getString(R.string.recipient2));
        emailRecipient2.setValue(config.email_recipient2);
        emailRecipient2.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newRecipient2) {
                ValidationResult result = Configuration.validateEmailRecipient(newRecipient2, getApplicationContext());
                if (!result.isValid) {
                    emailRecipient2.showError(result.error);
                    return false;
                }
                config.email_recipient2 = newRecipient2;
                return true;
            }
        });

        emailRecipient3.setTitle(getString(R.string.recipient3));
        emailRecipient3.setValue(config.email_recipient3);
        emailRecipient3.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newRecipient3) {
                ValidationResult result = Configuration.validateEmailRecipient(newRecipient3, getApplicationContext());
                if (!result.isValid) {
                    emailRecipient3.showError(result.error);
                    return false;
                }
                config.email_recipient3 = newRecipient3;
                return true;
            }
        });

        emailRecipient4.setTitle(getString(R.string.recipient4));
        emailRecipient4.setValue(config.email_recipient4);
        emailRecipient4.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newRecipient4) {
                ValidationResult result = Configuration.validateEmailRecipient(newRecipient4, getApplicationContext());
                if (!result.isValid) {
                    emailRecipient4.showError(result.error);
                    return false;
                }
                config.email_recipient4 = newRecipient4;
                return true;
            }
        });

        emailRecipient5.setTitle(getString(R.string.recipient5));
        emailRecipient5.setValue(config.email_recipient5);
        emailRecipient5.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newRecipient5) {
                ValidationResult result = Configuration.validateEmailRecipient(newRecipient5, getApplicationContext());
                if (!result.isValid) {
                    emailRecipient5.showError(result.error);
                    return false;
                }
                config.email_recipient5 = newRecipient5;
                return true;
            }
        });

        emailSubject.setTitle(getString(R.string.subject));
        emailSubject.setValue(config.email_subject);
        emailSubject.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
            @Override
            public boolean onValueChanged(String newSubject) {
                ValidationResult result = Configuration.validateEmailSubject(newSubject, getApplicationContext());
                if (!result.isValid) {
                    emailSubject.showError(result.error);
                    return false;
                }
                config.email_subject = newSubject;
                return true;
            }
        });

        // Display order differs from creation order: the subject is listed before the five
        // recipients.
        emailOptions.add(emailEnable);
        emailOptions.add(emailServer);
        emailOptions.add(emailPort);
        emailOptions.add(emailAddress);
        emailOptions.add(emailUsername);
        emailOptions.add(emailPassword);
        emailOptions.add(emailSsl);
        emailOptions.add(emailTls);
        emailOptions.add(emailSubject);
        emailOptions.add(emailRecipient1);
        emailOptions.add(emailRecipient2);
        emailOptions.add(emailRecipient3);
        emailOptions.add(emailRecipient4);
        emailOptions.add(emailRecipient5);

        emailSection.setOptions(emailOptions);

        // General and HTTPS are always present. FTP is added when compareFwVersion("1.2",
        // fw_version) is zero or positive, and email when compareFwVersion("1.1", fw_version) is
        // zero or positive. The options of a left-out subsection are still fully built, just never
        // shown.
        List<SettingSubSection> subSections = new ArrayList<>();
        subSections.add(generalSection);
        subSections.add(httpsSection);
        if(Device.compareFwVersion("1.2", config.fw_version) >= 0)
            subSections.add(ftpSection);
        if(Device.compareFwVersion("1.1", config.fw_version) >= 0)
            subSections.add(emailSection);
        section.setSubSections(subSections);
        section.setVisibility(View.VISIBLE);
    }

    /**
     * Analog inputs are edited on a separate screen. The row is hidden when config has no analog
     * inputs; otherwise tapping it opens that screen and finishes this one. Finishing loses no
     * edits, because they already live in the device's configuration object shared through config.
     * Leaving this way does not send them to the device, though.
     */
    private void setupAnalogInputs() {

        TextView view = findViewById(R.id.analog_inputs_section);
        // inputs_ain must be non-null here. An empty list hides the row and skips installing the
        // click listener.
        if(config.inputs_ain.size() == 0)
        {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().startSettingsAnalogInputsActivity();
                finish();
            }
        });
    }

    /**
     * Digital counterpart of setupAnalogInputs: the row is hidden for an empty inputs_din, and
     * otherwise it opens the digital inputs screen and finishes this one, with edits kept in the
     * shared configuration.
     */
    private void setupDigitalInputs() {

        TextView view = findViewById(R.id.digital_inputs_section);
        if(config.inputs_din.size() == 0)
        {
            view.setVisibility(View.GONE);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseApplication.getInstance().startSettingsDigitalInputsActivity();
                finish();
            }
        });
    }

    /**
     * Read-only info section. The serial number comes from the device, and the firmware and
     * hardware versions come from config. The fw_version shown here is the same value that every
     * compareFwVersion check on this screen uses.
     */
    private void setupInfo() {
        SettingCollapsibleSection section = findViewById(R.id.info_section);

        SettingOptionReadOnly serialNumber = new SettingOptionReadOnly(this);
        serialNumber.setTitle(getString(R.string.serial_number));
        serialNumber.setValue(bleManager.device.serial_number);

        SettingOptionReadOnly fwVersion = new SettingOptionReadOnly(this);
        fwVersion.setTitle(getString(R.string.fw_version));
        fwVersion.setValue(config.fw_version);

        SettingOptionReadOnly hwVersion = new SettingOptionReadOnly(this);
        hwVersion.setTitle(getString(R.string.hw_version));
        hwVersion.setValue(config.hw_version);

        List<SettingOption> list = new ArrayList<>();
        list.add(serialNumber);
        list.add(fwVersion);
        list.add(hwVersion);
        section.setOptions(list);
        section.setVisibility(View.VISIBLE);
    }
}
