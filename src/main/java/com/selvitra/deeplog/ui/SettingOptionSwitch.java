/*
 * A settings row made of a single SwitchCompat whose text is the title. Each change of the
 * switch's checked state, whether from a tap or from setChecked, is forwarded to the registered
 * callbacks when any are set. onEnabledChanged both blocks interaction and recolours the title.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.selvitra.deeplog.R;

public class SettingOptionSwitch extends SettingOption {

    public interface SettingOptionSwitchCallbacks {
        void onCheckedChange(boolean checked);
    }

    private SettingOptionSwitchCallbacks callbacks = null;

    public SettingOptionSwitch(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_option_switch, this);

        SwitchCompat switchCompat = contentView.findViewById(R.id.ntx_setting_option_switch);
        // The listener reads the callbacks field at the time of each change, so callbacks set
        // after init are still used.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (callbacks != null) {
                    callbacks.onCheckedChange(isChecked);
                }
            }
        });
    }

    public void setCallbacks(SettingOptionSwitchCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTitle(String title) {
        SwitchCompat switchCompat = contentView.findViewById(R.id.ntx_setting_option_switch);
        switchCompat.setText(title);
    }

    /**
     * Setting a different state also fires the listener and so the callbacks; setting callbacks
     * after the initial state keeps that first state from being reported.
     */
    public void setChecked(boolean b) {
        SwitchCompat switchCompat = contentView.findViewById(R.id.ntx_setting_option_switch);
        switchCompat.setChecked(b);
    }

    @Override
    protected void onEnabledChanged() {
        super.onEnabledChanged();
        SwitchCompat switchCompat = contentView.findViewById(R.id.ntx_setting_option_switch);
        switchCompat.setEnabled(isEnabled);
        // Both enabled and clickable are switched off so that a disabled row cannot be flipped by
        // touch.
        switchCompat.setClickable(isEnabled);
        if (!isEnabled) {
            switchCompat.setTextColor(mContext.getResources().getColor(R.color.disabled));
        } else {
            switchCompat.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }
}
