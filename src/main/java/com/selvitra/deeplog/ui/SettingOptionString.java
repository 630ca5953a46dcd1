/*
 * A settings row for a text value, which may be a password, edited through an
 * EditTextBottomSheetDialog. Each tap builds a new dialog filled with the stored value; in
 * password mode the dialog uses a password input type and shows the eye control. On OK the text
 * goes to the registered callbacks and is stored and displayed only if they accept it. showError
 * lets the callback put a message on the latest dialog.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvitra.deeplog.R;

public class SettingOptionString extends SettingOption {

    private static final String TAG = "SettingOptionString";

    public interface SettingOptionStringCallbacks {
        boolean onValueChanged(String value);
    }

    private SettingOptionStringCallbacks callbacks = null;
    public void setCallbacks(SettingOptionStringCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private String value = "";
    private String title = "";
    public void setTitle(String title) {
        this.title = title;
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_string_title);
        title_tv.setText(title);
    }
    public void setValue(String s) {
        value = s;
        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_string_value);
        // A non-empty password is displayed with the password input type so that it is masked; an
        // empty value uses plain text so the not-set label stays readable.
        if (usePassword && !s.equals("")) {
            value_tv.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            value_tv.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        value_tv.setText(s.equals("") ? mContext.getString(R.string.not_set) : s);
    }

    private EditTextBottomSheetDialog editTextDialog;

    private boolean usePassword = false;
    /**
     * Must be set before setValue and before a tap, since both read it at the moment they run.
     */
    public void isPassword(boolean b) {
        usePassword = b;
    }

    public SettingOptionString(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_option_string, this);

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabled) {
                    return;
                }
                editTextDialog = new EditTextBottomSheetDialog(mContext);
                if (usePassword) {
                    editTextDialog.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    editTextDialog.showEye();
                }
                editTextDialog.setTitle(title);
                editTextDialog.setText(value);
                editTextDialog.setCallbacks(new EditTextBottomSheetDialog.EditTextBottomSheetDialogCallbacks() {
                    @Override
                    public boolean onOk(String s) {
                        // Password values are not written to the log
                        Log.v(TAG, "onOk() - " + (usePassword ? "***" : s));
                        // Without callbacks the input is accepted but neither stored nor shown.
                        if (callbacks == null) {
                            return true;
                        }
                        // A rejected value leaves the stored value untouched, and the false result
                        // goes back to the dialog.
                        if (!callbacks.onValueChanged(s)) {
                            return false;
                        }
                        setValue(s);

                        return true;
                    }
                });
                editTextDialog.show();
            }
        });
    }

    public void showError(String error) {
        // Does nothing until the first tap has created a dialog; later calls go to the most
        // recently created one.
        if (editTextDialog == null) {
            return;
        }
        editTextDialog.showError(error);
    }

    @Override
    protected void onEnabledChanged() {
        super.onEnabledChanged();

        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_string_value);
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_string_title);
        // Both texts are greyed when disabled; otherwise the title is white and the value uses the
        // divider colour.
        if (!isEnabled) {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
        } else {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.white));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.divider));
        }
    }
}
