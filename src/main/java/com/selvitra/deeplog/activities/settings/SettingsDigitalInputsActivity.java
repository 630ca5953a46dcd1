/*
 * Builds an editing page for the device's digital inputs, with one collapsible section per input
 * and nested event sub-sections from getEventSections. Startup, connection checks and back
 * navigation follow the same rules as the analog inputs page: a missing device or configuration,
 * or a lost connection, sends the user to pairing. The input type decides which options are
 * visible. Normal inputs show the two label fields, totalizer and flow measurement show unit,
 * volume and decimals, and power output shows none of these and also hides the events. Accepted
 * edits are written straight into the shared ConfigDin and EventIO objects.
 */
package com.selvitra.deeplog.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.device.ConfigDin;
import com.selvitra.deeplog.models.device.Configuration;
import com.selvitra.deeplog.models.device.EventIO;
import com.selvitra.deeplog.models.device.ValidationResult;
import com.selvitra.deeplog.ui.SettingCollapsibleSection;
import com.selvitra.deeplog.ui.SettingOption;
import com.selvitra.deeplog.ui.SettingOptionMultipleChoice;
import com.selvitra.deeplog.ui.SettingOptionNumber;
import com.selvitra.deeplog.ui.SettingOptionString;
import com.selvitra.deeplog.ui.SettingOptionSwitch;
import com.selvitra.deeplog.ui.SettingSubSection;

import java.util.ArrayList;
import java.util.List;

public class SettingsDigitalInputsActivity extends BaseBleActivity {

    private static String TAG = "SettingsDigitalInputsActivity";
    /**
     * Configuration of the connected device, read from bleManager in onCreate; all callbacks below
     * mutate the ConfigDin and EventIO objects inside it.
     */
    private Configuration config = null;

    protected void onCreate(Bundle savedInstanceState){

        // Assigned before super.onCreate so the values are in place while the base class's
        // onCreate runs.
        this.hasDrawerMenu = false;
        this.hasDrawerIcon = true;

        // Call base onCreate method
        super.onCreate(savedInstanceState);
        // setupDigitalInputs looks up only container_layout in this layout and adds every input
        // section to it.
        setContentLayout(R.layout.activity_settings_analog_inputs);
        setTitle( getString(R.string.digital_inputs) );

        Log.d(TAG, "onCreate()");

        // First verify that device has been correctly created on base activity
        if(bleManager.device == null){
            // No device means nothing to edit; the user goes back to pairing, and the return stops
            // setup from running on a finishing activity.
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // Get device configuration
        config = bleManager.device.configuration;
        if(config == null){
            // setupDigitalInputs reads config.inputs_din, so a null configuration takes the same
            // pairing route as a missing device.
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // Setup activity
        setupDigitalInputs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we are not connected to the device then go back to pairing flow
        Log.w("onResume() - ", "connection state: " + bleManager.connection_state);

        // Only CONNECTED and CONNECTING keep the page open; every other state, checked on each
        // resume including the first, sends the user to pairing and closes this page.
        if( bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTED &&
            bleManager.connection_state != BleManager.CONNECTION_STATE_CONNECTING ) {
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
        // Back always goes to the settings screen rather than to the activity below on the stack.
        BaseApplication.getInstance().startSettingsActivity();
        finish();
    }

    @Override
    protected boolean toolbarBackPressed() {
        // Mirrors onBackPressed; true tells the caller that the toolbar press was handled.
        BaseApplication.getInstance().startSettingsActivity();
        finish();
        return true;
    }

    private void setupDigitalInputs() {

        // With no digital inputs the page closes immediately through the back route.
        if(config.inputs_din.size() == 0) {
            onBackPressed();
            return;
        }

        final LinearLayout layout = findViewById(R.id.container_layout);
        // Each widget built in this loop captures this iteration's din, so its callbacks only
        // touch that input.
        for(final ConfigDin din : config.inputs_din) {

            final SettingCollapsibleSection section = new SettingCollapsibleSection(getApplicationContext());
            // Event sub-sections are built before the options so the type callback below can
            // capture this final list and show or hide it when the type changes.
            final List<SettingSubSection> events = getEventSections(din);

            // Titles are one-based: id 0 is shown as input 1.
            section.setTitle( getString(R.string.digital_input_n, din.id+1) );

            SettingOptionSwitch enable = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice type = new SettingOptionMultipleChoice(this);
            final SettingOptionString name = new SettingOptionString(this);
            final SettingOptionString unit = new SettingOptionString(this);
            final SettingOptionNumber volume = new SettingOptionNumber(this);
            final SettingOptionString activeLabel = new SettingOptionString(this);
            final SettingOptionString inactiveLabel = new SettingOptionString(this);
            final SettingOptionMultipleChoice decimals = new SettingOptionMultipleChoice(this);

            // Options are editable only while the input is enabled
            type.setEnabled(din.enable == 1);
            name.setEnabled(din.enable == 1);
            unit.setEnabled(din.enable == 1);
            volume.setEnabled(din.enable == 1);
            activeLabel.setEnabled(din.enable == 1);
            inactiveLabel.setEnabled(din.enable == 1);
            decimals.setEnabled(din.enable == 1);

            enable.setTitle( getString(R.string.enable) );
            enable.setChecked(din.enable == 1);
            enable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    // Stores 1 or 0 and toggles the seven dependent options. Visibility by type is
                    // handled separately, so a hidden option stays hidden while its enabled state
                    // follows the switch.
                    din.enable = v ? 1 : 0;

                    type.setEnabled(v);
                    name.setEnabled(v);
                    unit.setEnabled(v);
                    volume.setEnabled(v);
                    activeLabel.setEnabled(v);
                    inactiveLabel.setEnabled(v);
                    decimals.setEnabled(v);
                }
            });

            type.setTitle( getString(R.string.type) );
            // Normal and power output are offered for every input; this typeToString takes a
            // context to build its text.
            type.addChoice(ConfigDin.TYPE_NORMAL, ConfigDin.typeToString(ConfigDin.TYPE_NORMAL, getApplicationContext()));

            // The input with id 2 is offered only normal and power output; every other id also
            // gets totalizer and flow measurement, added between those two.
            if(din.id != 2) {
                type.addChoice(ConfigDin.TYPE_TOTALIZER, ConfigDin.typeToString(ConfigDin.TYPE_TOTALIZER, getApplicationContext()));
                type.addChoice(ConfigDin.TYPE_FLOW_MEASUREMENT, ConfigDin.typeToString(ConfigDin.TYPE_FLOW_MEASUREMENT, getApplicationContext()));
            }
            type.addChoice(ConfigDin.TYPE_POWER_OUTPUT, ConfigDin.typeToString(ConfigDin.TYPE_POWER_OUTPUT, getApplicationContext()));
            type.setSelected(din.type);
            type.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    // After storing the new type, the callback reapplies event visibility and
                    // option visibility, repeating the setup logic further down. The two switch
                    // blocks must stay identical, or the page would look different before and
                    // after a type change.
                    din.type = v;

                    // Refresh events visibility
                    for(SettingSubSection subSection: events) {
                        // Events are hidden only for power output; any other type, including one
                        // matching no constant, makes them visible.
                        if( din.type == ConfigDin.TYPE_POWER_OUTPUT ) subSection.setVisibility(View.GONE);
                        else subSection.setVisibility(View.VISIBLE);
                    }

                    // Example: choosing the totalizer type hides both labels and shows unit,
                    // volume and decimals. A type matching no case leaves every option's
                    // visibility as it was.
                    switch (din.type) {
                        case ConfigDin.TYPE_NORMAL:
                            activeLabel.show();
                            inactiveLabel.show();
                            unit.hide();
                            volume.hide();
                            decimals.hide();
                            break;
                        case ConfigDin.TYPE_TOTALIZER:
                            activeLabel.hide();
                            inactiveLabel.hide();
                            unit.show();
                            volume.show();
                            decimals.show();
                            break;
                        case ConfigDin.TYPE_FLOW_MEASUREMENT:
                            activeLabel.hide();
                            inactiveLabel.hide();
                            unit.show();
                            volume.show();
                            decimals.show();
                            break;
                        case ConfigDin.TYPE_POWER_OUTPUT:
                            activeLabel.hide();
                            inactiveLabel.hide();
                            unit.hide();
                            volume.hide();
                            decimals.hide();
                            break;
                    }
                }
            });

            name.setTitle( getString(R.string.name) );
            name.setValue(din.name);
            name.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // Name validation
                    ValidationResult result = Configuration.validateName(value, getApplicationContext());
                    // A rejected name shows the error on the field, returns false and keeps
                    // din.name unchanged.
                    if( !result.isValid){
                        name.showError(result.error);
                        return false;
                    }

                    din.name = value;
                    return true;
                }
            });

            unit.setTitle( getString(R.string.unit) );
            unit.setValue(din.unit);
            unit.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult result = Configuration.validateUnit(value, getApplicationContext());
                    if( !result.isValid ){
                        unit.showError(result.error);
                        return false;
                    }

                    din.unit = value;
                    return true;
                }
            });

            decimals.setTitle( getString(R.string.decimals) );
            decimals.addChoice(0, "0");
            decimals.addChoice(1, "1");
            decimals.addChoice(2, "2");
            decimals.setSelected(din.decimals);
            decimals.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    din.decimals = v;
                }
            });

            volume.setTitle( getString(R.string.volume) );
            // The stored double is shown as text, for example 2.5 as "2.5", and isFloat(true) lets
            // the field take decimals.
            volume.setValue(String.valueOf(din.volume));
            volume.isFloat(true);
            volume.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult result = Configuration.validateVolume(value, getApplicationContext());
                    if( !result.isValid ){
                        volume.showError(result.error);
                        return false;
                    }

                    // Parsing runs only after validateVolume accepted the text, so the value here
                    // is expected to be a number Double.parseDouble can read.
                    din.volume = Double.parseDouble(value);
                    return true;
                }
            });

            activeLabel.setTitle( getString(R.string.active_label) );
            activeLabel.setValue(String.valueOf(din.active_label));
            activeLabel.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // Validation also receives config.fw_version, so whether a label is accepted
                    // can depend on the firmware version recorded in the configuration.
                    ValidationResult result = Configuration.validateActiveLabel(value, config.fw_version, getApplicationContext());
                    if( !result.isValid ){
                        activeLabel.showError(result.error);
                        return false;
                    }

                    din.active_label = value;
                    return true;
                }
            });

            inactiveLabel.setTitle( getString(R.string.inactive_label) );
            inactiveLabel.setValue(String.valueOf(din.inactive_label));
            inactiveLabel.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // Same rule as the active label: the firmware version in config takes part in
                    // the check, and a rejected value leaves din.inactive_label unchanged.
                    ValidationResult result = Configuration.validateInactiveLabel(value, config.fw_version, getApplicationContext());
                    if( !result.isValid ){
                        inactiveLabel.showError(result.error);
                        return false;
                    }

                    din.inactive_label = value;
                    return true;
                }
            });

            // All eight options are always added to the section; the type only decides which of
            // them are shown.
            List<SettingOption> list = new ArrayList<>();
            list.add(enable);
            list.add(type);
            list.add(name);
            list.add(unit);
            list.add(volume);
            list.add(activeLabel);
            list.add(inactiveLabel);
            list.add(decimals);

            // Visibility
            switch (din.type) {
                // Initial visibility for the stored type, the same table as in the type callback;
                // for example, a normal input shows both labels and hides unit, volume and
                // decimals.
                case ConfigDin.TYPE_NORMAL:
                    activeLabel.show();
                    inactiveLabel.show();
                    unit.hide();
                    volume.hide();
                    decimals.hide();
                    break;
                case ConfigDin.TYPE_TOTALIZER:
                    activeLabel.hide();
                    inactiveLabel.hide();
                    unit.show();
                    volume.show();
                    decimals.show();
                    break;
                case ConfigDin.TYPE_FLOW_MEASUREMENT:
                    activeLabel.hide();
                    inactiveLabel.hide();
                    unit.show();
                    volume.show();
                    decimals.show();
                    break;
                case ConfigDin.TYPE_POWER_OUTPUT:
                    activeLabel.hide();
                    inactiveLabel.hide();
                    unit.hide();
                    volume.hide();
                    decimals.hide();
                    break;
            }

            // Options and events are attached only after all visibility calls have been made on
            // them.
            section.setOptions(list);
            section.setSubSections(events);

            // Set events visibility
            for(SettingSubSection subSection: events) {
                // Initial event visibility uses the same rule as the type callback: hidden only
                // for power output.
                if( din.type == ConfigDin.TYPE_POWER_OUTPUT ) subSection.setVisibility(View.GONE);
                else subSection.setVisibility(View.VISIBLE);
            }

            layout.addView(section);
        }
    }

    /**
     * Builds one sub-section per event of this input, with an enable switch, an operator and a
     * threshold. The list keeps the order of din.events, is empty when there are no events, and is
     * also used by the type callback to hide or show these rows.
     */
    private List<SettingSubSection> getEventSections(final ConfigDin din) {
        List<SettingSubSection> sections = new ArrayList<>();
        for(final EventIO event : din.events) {

            SettingSubSection section = new SettingSubSection(this);
            section.setTitle( getString(R.string.event_n, event.id+1) );

            SettingOptionSwitch enable = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice operator = new SettingOptionMultipleChoice(this);
            final SettingOptionNumber threshold = new SettingOptionNumber(this);

            // Only an enable value of 1 makes operator and threshold editable at start; any other
            // value disables both.
            operator.setEnabled(event.enable == 1);
            threshold.setEnabled(event.enable == 1);

            enable.setTitle( getString(R.string.enable) );
            enable.setChecked(event.enable == 1);
            enable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    // Stores 1 or 0 and keeps the two dependent options' enabled state in step
                    // with the switch.
                    event.enable = v ? 1 : 0;

                    operator.setEnabled(v);
                    threshold.setEnabled(v);
                }
            });

            operator.setTitle( getString(R.string.operator) );
            // Keys are the EventIO operator constants; the escape sequences on the second and
            // fourth choices are the less-than-or-equal and greater-than-or-equal signs.
            operator.addChoice(EventIO.OPERATOR_LESS, "<");
            operator.addChoice(EventIO.OPERATOR_LESS_EQUAL,"\u2264");
            operator.addChoice(EventIO.OPERATOR_GREATER, ">");
            operator.addChoice(EventIO.OPERATOR_GREATER_EQUAL,"\u2265");
            operator.setSelected(event.operator);
            operator.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    event.operator = v;
                }
            });

            threshold.setTitle( getString(R.string.threshold) );
            threshold.setValue(String.valueOf(event.threshold));
            threshold.isFloat(true);
            threshold.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // A rejected threshold shows the error and leaves event.threshold as it was;
                    // only text accepted by validateEventThreshold is parsed and stored.
                    ValidationResult result = Configuration.validateEventThreshold(value, getApplicationContext());
                    if(!result.isValid) {
                        threshold.showError(result.error);
                        return false;
                    }

                    event.threshold = Double.parseDouble(value);
                    return true;
                }
            });

            List<SettingOption> eventList = new ArrayList<>();
            eventList.add(enable);
            eventList.add(operator);
            eventList.add(threshold);

            section.setOptions(eventList);
            sections.add(section);
        }

        return sections;
    }

}
