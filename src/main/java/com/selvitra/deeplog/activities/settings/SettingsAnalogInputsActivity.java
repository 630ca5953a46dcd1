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

/**
 * Edits the analog inputs of the connected device's configuration. Every option writes straight
 * into the shared ConfigAin and EventIO objects, so an accepted edit is visible to anything
 * holding that configuration. No code in this class sends it to the device.
 */
public class SettingsAnalogInputsActivity extends BaseBleActivity {

    private static String TAG = "SettingsAnalogInputsActivity";
    private Configuration config = null;

    protected void onCreate(Bundle savedInstanceState){

        this.hasDrawerMenu = false;
        this.hasDrawerIcon = true;

        // Call base onCreate method
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_settings_analog_inputs);
        setTitle( getString(R.string.analog_inputs) );

        Log.d(TAG, "onCreate()");

        // First verify that device has been correctly created on base activity
        if(bleManager.device == null){
            Log.e(TAG, "onCreate() - device is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            // finish() does not end onCreate, so this return is what keeps setup from reading a
            // null device.
            return;
        }

        // Get device configuration
        config = bleManager.device.configuration;
        if(config == null){
            Log.e(TAG, "onCreate() - configuration is NULL");
            BaseApplication.getInstance().startPairingActivity();
            finish();
            // Same as above: without the return, setupAnalogInputs would run on a null
            // configuration.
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

        // Only connection states 2 and 3 keep this screen open; any other value restarts pairing.
        // This check runs on every resume, so a link lost while the screen was in the background
        // closes it on return.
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
        BaseApplication.getInstance().startSettingsActivity();
        finish();
    }

    @Override
    protected boolean toolbarBackPressed() {
        BaseApplication.getInstance().startSettingsActivity();
        finish();
        return true;
    }


    private void setupAnalogInputs() {

        // With no analog inputs the screen goes straight back to settings instead of showing an
        // empty page. The return stops the loop from adding views after finish().
        if(config.inputs_ain.size() == 0) {
            onBackPressed();
            return;
        }

        final LinearLayout layout = findViewById(R.id.container_layout);
        for(final ConfigAin ain : config.inputs_ain) {

            SettingCollapsibleSection section = new SettingCollapsibleSection(getApplicationContext());
            // Input ids are zero-based and the title shows id+1, so id 0 appears as input 1.
            section.setTitle( getString(R.string.analog_input_n, ain.id+1) );

            SettingOptionSwitch e = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice t = new SettingOptionMultipleChoice(this);
            final SettingOptionString n = new SettingOptionString(this);
            final SettingOptionString u = new SettingOptionString(this);
            final SettingOptionNumber mi = new SettingOptionNumber(this);
            final SettingOptionNumber ma = new SettingOptionNumber(this);
            final SettingOptionMultipleChoice d = new SettingOptionMultipleChoice(this);

            // Only enable == 1 counts as on; any other stored value starts the input's options
            // disabled.
            t.setEnabled(ain.enable == 1);
            n.setEnabled(ain.enable == 1);
            u.setEnabled(ain.enable == 1);
            mi.setEnabled(ain.enable == 1);
            ma.setEnabled(ain.enable == 1);
            d.setEnabled(ain.enable == 1);

            e.setTitle( getString(R.string.enable) );
            e.setChecked(ain.enable == 1);
            e.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    // Only 1 or 0 is written back. The switch itself is never disabled, so a
                    // disabled input can always be turned on again.
                    ain.enable = v ? 1 : 0;

                    t.setEnabled(v);
                    n.setEnabled(v);
                    u.setEnabled(v);
                    mi.setEnabled(v);
                    ma.setEnabled(v);
                    d.setEnabled(v);
                }
            });

            t.setTitle( getString(R.string.type) );
            // The order of these calls is display order only. The id passed to addChoice is what
            // lands in ain.type, so reordering the labels never changes stored values.
            t.addChoice(ConfigAin.TYPE_0_5_V, ConfigAin.typeToString(ConfigAin.TYPE_0_5_V));
            t.addChoice(ConfigAin.TYPE_0_10_V, ConfigAin.typeToString(ConfigAin.TYPE_0_10_V));
            t.addChoice(ConfigAin.TYPE_0_20_MA, ConfigAin.typeToString(ConfigAin.TYPE_0_20_MA));
            t.addChoice(ConfigAin.TYPE_4_20_MA, ConfigAin.typeToString(ConfigAin.TYPE_4_20_MA));
            t.setSelected(ain.type);
            t.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    ain.type = v;
                }
            });

            n.setTitle( getString(R.string.name) );
            n.setValue(ain.name);
            n.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    // Name validation
                    ValidationResult nv = Configuration.validateName(value, getApplicationContext());
                    // A rejected name leaves ain.name unchanged and shows the validator's message
                    // on the field.
                    if( !nv.isValid){
                        n.showError(nv.error);
                        return false;
                    }

                    ain.name = value;
                    return true;
                }
            });

            u.setTitle( getString(R.string.unit) );
            u.setValue(ain.unit);
            u.setCallbacks(new SettingOptionString.SettingOptionStringCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult iv = Configuration.validateUnit(value, getApplicationContext());
                    if( !iv.isValid ){
                        u.showError(iv.error);
                        return false;
                    }

                    ain.unit = value;
                    return true;
                }
            });

            mi.setTitle( getString(R.string.minimum) );
            mi.setValue(String.valueOf(ain.min));
            mi.isFloat(true);
            mi.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult mv = Configuration.validateMinimum(value, getApplicationContext());
                    if( !mv.isValid ){
                        mi.showError(mv.error);
                        return false;
                    }

                    // The parse runs only after validateMinimum accepts the text, so the model
                    // never receives an unvalidated number.
                    ain.min = Double.parseDouble(value);
                    return true;
                }
            });

            ma.setTitle( getString(R.string.maximum) );
            ma.setValue(String.valueOf(ain.max));
            ma.isFloat(true);
            ma.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult mv = Configuration.validateMaximum(value, getApplicationContext());
                    if( !mv.isValid ){
                        ma.showError(mv.error);
                        return false;
                    }

                    // Maximum is checked on its own by validateMaximum, independently of the
                    // minimum field.
                    ain.max = Double.parseDouble(value);
                    return true;
                }
            });

            d.setTitle( getString(R.string.decimals) );
            // Decimals are limited to 0, 1 or 2.
            d.addChoice(0, "0");
            d.addChoice(1, "1");
            d.addChoice(2, "2");
            d.setSelected(ain.decimals);
            d.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    ain.decimals = v;
                }
            });

            // The order of this list is the order the options appear in the section.
            List<SettingOption> list = new ArrayList<>();
            list.add(e);
            list.add(t);
            list.add(n);
            list.add(u);
            list.add(mi);
            list.add(ma);
            list.add(d);

            section.setOptions(list);
            section.setSubSections( getEventSections(ain) );
            layout.addView(section);
        }
    }

    /**
     * Builds one subsection per event of the input. An input with no events gets an empty list and
     * no subsections.
     */
    private List<SettingSubSection> getEventSections(final ConfigAin ain) {
        List<SettingSubSection> sections = new ArrayList<>();
        for(final EventIO event : ain.events) {

            SettingSubSection section = new SettingSubSection(this);
            section.setTitle( getString(R.string.event_n, event.id+1) );

            SettingOptionSwitch e = new SettingOptionSwitch(this);
            final SettingOptionMultipleChoice eo = new SettingOptionMultipleChoice(this);
            final SettingOptionNumber et = new SettingOptionNumber(this);

            // Same rule as for inputs: the operator and threshold are editable only while
            // event.enable is 1.
            eo.setEnabled(event.enable == 1);
            et.setEnabled(event.enable == 1);

            e.setTitle( getString(R.string.enable) );
            e.setChecked(event.enable == 1);
            e.setCallbacks(new SettingOptionSwitch.SettingOptionSwitchCallbacks() {
                @Override
                public void onCheckedChange(boolean v) {

                    event.enable = v ? 1 : 0;

                    eo.setEnabled(v);
                    et.setEnabled(v);
                }
            });

            eo.setTitle( getString(R.string.operator) );
            // Event operators are limited to codes 2 to 5. The id, not the symbol, is stored in
            // event.operator.
            eo.addChoice(EventIO.OPERATOR_LESS, "<");
            eo.addChoice(EventIO.OPERATOR_LESS_EQUAL,"\u2264");
            eo.addChoice(EventIO.OPERATOR_GREATER, ">");
            eo.addChoice(EventIO.OPERATOR_GREATER_EQUAL,"\u2265");
            eo.setSelected(event.operator);
            eo.setCallbacks(new SettingOptionMultipleChoice.SettingOptionMultipleChoiceCallbacks() {
                @Override
                public void onValueSelected(int v) {
                    event.operator = v;
                }
            });

            et.setTitle( getString(R.string.threshold) );
            et.setValue(String.valueOf(event.threshold));
            et.isFloat(true);
            et.setCallbacks(new SettingOptionNumber.SettingOptionNumberCallbacks() {
                @Override
                public boolean onValueChanged(String value) {

                    ValidationResult tv = Configuration.validateEventThreshold(value, getApplicationContext());
                    if(!tv.isValid) {
                        et.showError(tv.error);
                        return false;
                    }

                    // As with minimum and maximum, the threshold is parsed only after validation
                    // accepts it.
                    event.threshold = Double.parseDouble(value);
                    return true;
                }
            });

            List<SettingOption> eventList = new ArrayList<>();
            eventList.add(e);
            eventList.add(eo);
            eventList.add(et);

            section.setOptions(eventList);
            sections.add(section);
        }

        return sections;
    }

}
