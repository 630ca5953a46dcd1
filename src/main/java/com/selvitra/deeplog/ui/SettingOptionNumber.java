/*
 * A settings row for a number with an optional unit, edited through an EditTextBottomSheetDialog.
 * Each tap builds a new dialog titled with the unit in parentheses, filled with the stored value
 * and limited to integer or decimal input depending on isFloat. On OK the entered text goes to the
 * registered callbacks, and only a value they accept is stored and shown. showError forwards a
 * message to the latest dialog, so the callback can say why it rejected the input.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvitra.deeplog.R;
import com.selvitra.deeplog.Utils;

public class SettingOptionNumber extends SettingOption {

    private static final String TAG = "SettingOptionNumber";

    public interface SettingOptionNumberCallbacks {
        boolean onValueChanged(String value);
    }

    private SettingOptionNumberCallbacks callbacks = null;

    public void setCallbacks(SettingOptionNumberCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private String value = "";
    private String title = "";
    private String unit = "";
    private boolean useFloat = false;

    public void setTitle(String title) {
        this.title = title;
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_number_title);
        title_tv.setText(title);
    }

    /**
     * Stores the raw text that the dialog will be filled with; an empty string is displayed as the
     * not-set text.
     */
    public void setValue(String s) {
        value = s;
        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_number_value);

        value_tv.setText(s.equals("") ? mContext.getString(R.string.not_set) : s);
    }

    public void setUnit(String s) {
        unit = s;
        TextView unit_tv = contentView.findViewById(R.id.ntx_setting_option_number_unit);
        unit_tv.setText(s);
        // Adds 5 dp of start padding to keep the unit apart from the value.
        unit_tv.setPaddingRelative((int) Utils.dp2px(5.0f, mContext),0,0,0);
    }

    /**
     * Read only when a dialog is built, so a change applies from the next tap and not to an open
     * dialog.
     */
    public void isFloat(boolean b) {
        useFloat = b;
    }

    private EditTextBottomSheetDialog editTextDialog;

    public SettingOptionNumber(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_option_number, this);

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabled) {
                    return;
                }
                editTextDialog = new EditTextBottomSheetDialog(mContext);
                // The title "Depth" with the unit "m" gives the dialog title "Depth (m)"; an empty
                // unit leaves the title as it is.
                if (unit.length() > 0) {
                    editTextDialog.setTitle(title + " (" + unit + ")");
                } else {
                    editTextDialog.setTitle(title);
                }
                editTextDialog.setText(value);
                if (useFloat) {
                    // Decimal mode also accepts '.'; both modes accept '-' for signed values.
                    editTextDialog.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                    editTextDialog.setDigits("0123456789.-");
                } else {
                    editTextDialog.setDigits("0123456789-");
                    editTextDialog.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                }

                editTextDialog.setCallbacks(new EditTextBottomSheetDialog.EditTextBottomSheetDialogCallbacks() {
                    @Override
                    public boolean onOk(String s) {
                        Log.v(TAG, "onOk() - " + s);

                        // With no callbacks the input is accepted but not stored, so the row keeps
                        // its old value.
                        if (callbacks == null) {
                            return true;
                        }

                        // A false from the callback is passed back to the dialog, and the value is
                        // neither stored nor displayed.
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
        // Does nothing before the first tap, because no dialog exists yet.
        if (editTextDialog == null) {
            return;
        }
        editTextDialog.showError(error);
    }

    @Override
    protected void onEnabledChanged() {
        super.onEnabledChanged();

        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_number_value);
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_number_title);
        if (!isEnabled) {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
        } else {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.white));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.divider));
        }
    }
}
