/*
 * A settings row that only displays a title and a value. It reuses the string option layout but
 * attaches no click listener, so it offers no editing. setTitle and setValue write straight into
 * the inflated views, and onEnabledChanged only recolours them.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.widget.TextView;

import com.selvitra.deeplog.R;

public class SettingOptionReadOnly extends SettingOption {
    private static final String TAG = "SettingOptionReadOnly";

    private String value = "";
    private String title = "";
    public void setTitle(String title) {
        this.title = title;
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_string_title);
        title_tv.setText(title);
    }
    /**
     * An empty string is displayed as the not-set text rather than as a blank value.
     */
    public void setValue(String s) {
        value = s;
        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_string_value);

        value_tv.setText(s.equals("") ? mContext.getString(R.string.not_set) : s);
    }

    private EditTextBottomSheetDialog editTextDialog;

    public SettingOptionReadOnly(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_option_string, this);
    }

    @Override
    protected void onEnabledChanged() {
        super.onEnabledChanged();

        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_string_value);
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_string_title);
        // Both texts are greyed when disabled; otherwise the title is white and the value uses the
        // divider colour, as in the other option rows.
        if (!isEnabled) {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
        } else {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.white));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.divider));
        }
    }
}
