/*
 * Builds an editing page for the device's analog inputs, with one collapsible section per input
 * and one nested sub-section per event of that input. onCreate checks that bleManager holds a
 * device and a configuration. setupAnalogInputs then creates the option widgets for each input,
 * and getEventSections adds the event rows. Each widget's callback writes accepted values straight
 * into the ConfigAin or EventIO objects of that shared configuration, so edits change the model in
 * place as the user makes them. Both the system back button and the toolbar back return to the
 * settings screen, and losing the connection sends the user to pairing.
 */
package com.selvitra.deeplog.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.activities.base.BaseBleActivity;
import com.selvitra.deeplog.managers.BleManager;
import com.selvitra.deeplog.models.device.ConfigAin;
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

public class SettingsAnalogInputsActivity extends BaseBleActivity {

    private static String TAG = "SettingsAnalogInputsActivity";
    /**
     * Configuration of the connected device, read from bleManager in onCreate; every editor
     * callback on this page mutates objects reachable from it rather than a copy made here.
     */
    private Configuration config = null;

    protected void onCreate(Bundle savedInstanceState){

        // These flags are assigned before super.onCreate so they are already set while the base
        // class's onCreate runs.
        this.hasDrawerMenu = false;
        this.hasDrawerIcon = true;

        // Call base onCreate method
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_settings_analog_inputs);
        setTitle( getString(R.string.analog_inputs) );

        Log.d(TAG, "onCreate()");

        // First verify that device has been correctly created on base activity
        if(bleManager.device == null){
            // Without a device there is nothing to edit, so the user goes back to pairing; the
            // return keeps setupAnalogInputs from running on an activity that is finishing.
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // Get device configuration
        config = bleManager.device.configuration;
        if(config == null){
            // Same recovery as a missing device, needed because setupAnalogInputs reads
            // config.inputs_ain and would fail on null.
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            return;
        }

        // Setup activity
        setupAnalogInputs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we are not connected to the device then go back to pairing flow
        Log.w("onResume() - ", "connection state: " + bleManager.connection_state);

        // Only CONNECTED and CONNECTING keep this page open; any other state redirects to pairing
        // and closes the page. The check runs on every resume, including the first one right after
        // onCreate.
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
        // Back leads explicitly to the settings screen instead of whatever activity is below on
        // the stack, and finish removes this page.
        BaseApplication.getInstance().startSettingsActivity();
        finish();
    }

    @Override
    protected boolean toolbarBackPressed() {
        // Same navigation as onBackPressed; returning true reports the toolbar press as handled.
        BaseApplication.getInstance().startSettingsActivity();
        finish();
        return true;
    }


    private void setupAnalogInputs() {

        // A device with no analog inputs has nothing to show, so the page leaves at once through
        // the same route as the back button.
        if(config.inputs_ain.size() == 0) {
            onBackPressed();
            return;
        }

        final LinearLayout layout = findViewById(R.id.container_layout);
        // Each widget created in this loop captures this iteration's ain, so its callbacks edit
        // only that input's fields.
        for(final ConfigAin ain : config.inputs_ain) {

            SettingCollapsibleSection section = new SettingCollapsibleSection(getApplicationContext());
            // Ids are shown one-based: an input with id 0 gets the title built with 1.
            section.setTitle( getString(R.string.analog_input_n, ain.id+1) );

            SettingOptionSwitch enable = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice type = new SettingOptionMultipleChoice(this);
            final SettingOptionString name = new SettingOptionString(this);
            final SettingOptionString unit = new SettingOptionString(this);
            final SettingOptionNumber minimum = new SettingOptionNumber(this);
            final SettingOptionNumber maximum = new SettingOptionNumber(this);
            final SettingOptionMultipleChoice decimals = new SettingOptionMultipleChoice(this);

            // An input counts as enabled only when enable equals 1; with any other value every
            // option except the switch starts disabled.
            type.setEnabled(ain.enable == 1);
            name.setEnabled(ain.enable == 1);
            unit.setEnabled(ain.enable == 1);
            minimum.setEnabled(ain.enable == 1);
            maximum.setEnabled(ain.enable == 1);
            decimals.setEnabled(ain.enable == 1);

            enable.setTitle( getString(R.string.enable) );
            enable.setChecked(ain.enable == 1);
            enable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    // Stores 1 or 0, then toggles the six dependent options to match so they
                    // follow the switch without rebuilding the section.
                    ain.enable = v ? 1 : 0;

                    type.setEnabled(v);
                    name.setEnabled(v);
                    unit.setEnabled(v);
                    minimum.setEnabled(v);
                    maximum.setEnabled(v);
                    decimals.setEnabled(v);
                }
            });

            type.setTitle( getString(R.string.type) );
            // Choice keys are the ConfigAin type constants, so setSelected and the callback both
            // work directly in those stored values.
            type.addChoice(ConfigAin.TYPE_0_5_V, ConfigAin.typeToString(ConfigAin.TYPE_0_5_V));
            type.addChoice(ConfigAin.TYPE_0_10_V, ConfigAin.typeToString(ConfigAin.TYPE_0_10_V));
            type.addChoice(ConfigAin.TYPE_0_20_MA, ConfigAin.typeToString(ConfigAin.TYPE_0_20_MA));
            type.addChoice(ConfigAin.TYPE_4_20_MA, ConfigAin.typeToString(ConfigAin.TYPE_4_20_MA));
            type.setSelected(ain.type);
            type.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    ain.type = v;
                }
            });

            name.setTitle( getString(R.string.name) );
            name.setValue(ain.name);
            name.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // Name validation
                    ValidationResult result = Configuration.validateName(value, getApplicationContext());
                    // On a rejected name the error is shown on the field, false is returned and
                    // ain.name keeps its previous value.
                    if( !result.isValid){
                        name.showError(result.error);
                        return false;
                    }

                    ain.name = value;
                    return true;
                }
            });

            unit.setTitle( getString(R.string.unit) );
            unit.setValue(ain.unit);
            unit.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult result = Configuration.validateUnit(value, getApplicationContext());
                    if( !result.isValid ){
                        unit.showError(result.error);
                        return false;
                    }

                    ain.unit = value;
                    return true;
                }
            });

            minimum.setTitle( getString(R.string.minimum) );
            // The stored double is shown as text, for example 4.0 becomes "4.0", and isFloat(true)
            // lets the field take a decimal value.
            minimum.setValue(String.valueOf(ain.min));
            minimum.isFloat(true);
            minimum.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult result = Configuration.validateMinimum(value, getApplicationContext());
                    if( !result.isValid ){
                        minimum.showError(result.error);
                        return false;
                    }

                    // Parsing happens only after validateMinimum accepted the text, so the value
                    // reaching this line is expected to be a number Double.parseDouble can read.
                    ain.min = Double.parseDouble(value);
                    return true;
                }
            });

            maximum.setTitle( getString(R.string.maximum) );
            maximum.setValue(String.valueOf(ain.max));
            maximum.isFloat(true);
            maximum.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult result = Configuration.validateMaximum(value, getApplicationContext());
                    if( !result.isValid ){
                        maximum.showError(result.error);
                        return false;
                    }

                    ain.max = Double.parseDouble(value);
                    return true;
                }
            });

            decimals.setTitle( getString(R.string.decimals) );
            // Decimals are limited to three choices, and each key equals the digit count it shows:
            // 0, 1 or 2.
            decimals.addChoice(0, "0");
            decimals.addChoice(1, "1");
            decimals.addChoice(2, "2");
            decimals.setSelected(ain.decimals);
            decimals.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    ain.decimals = v;
                }
            });

            List<SettingOption> list = new ArrayList<>();
            list.add(enable);
            list.add(type);
            list.add(name);
            list.add(unit);
            list.add(minimum);
            list.add(maximum);
            list.add(decimals);

            section.setOptions(list);
            // Event sub-sections are built for this input by getEventSections and attached before
            // the section is added to the layout.
            section.setSubSections( getEventSections(ain) );
            layout.addView(section);
        }
    }

    /**
     * Builds one sub-section per event of the given input, each with an enable switch, a
     * comparison operator and a threshold. The list keeps the order of ain.events and is empty
     * when the input has no events.
     */
    private List<SettingSubSection> getEventSections(final ConfigAin ain) {
        List<SettingSubSection> sections = new ArrayList<>();
        for(final EventIO event : ain.events) {

            SettingSubSection section = new SettingSubSection(this);
            section.setTitle( getString(R.string.event_n, event.id+1) );

            SettingOptionSwitch enable = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice operator = new SettingOptionMultipleChoice(this);
            final SettingOptionNumber threshold = new SettingOptionNumber(this);

            // Same enable rule as for inputs: only a value of 1 makes operator and threshold
            // editable at start.
            operator.setEnabled(event.enable == 1);
            threshold.setEnabled(event.enable == 1);

            enable.setTitle( getString(R.string.enable) );
            enable.setChecked(event.enable == 1);
            enable.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    event.enable = v ? 1 : 0;

                    operator.setEnabled(v);
                    threshold.setEnabled(v);
                }
            });

            operator.setTitle( getString(R.string.operator) );
            // Operators are labelled with symbols; the two escape sequences are the
            // less-than-or-equal and greater-than-or-equal signs.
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

                    // A rejected threshold shows the error on the field and leaves event.threshold
                    // unchanged; an accepted one is parsed to a double and stored.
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
