/*
 * A settings row that shows a title and the label of the current choice, and opens a
 * MultiChoiceBottomSheetDialog when tapped. Choices are registered as id and label pairs with
 * addChoice, and setSelected maps an id to its label for display. Each tap builds a fresh dialog
 * from the current title, choices and selected id. A pick updates the row first and then notifies
 * the registered callbacks. setTitle and setSelected write into contentView, so they need the
 * layout that init inflates.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvitra.deeplog.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingOptionMultipleChoice extends SettingOption {

    private static final String TAG = "SettingOptMultiple";

    public interface SettingOptionMultipleChoiceCallbacks {
        void onValueSelected(int value);
    }

    private SettingOptionMultipleChoiceCallbacks callbacks = null;
    public void setCallbacks(SettingOptionMultipleChoiceCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Keyed by choice id and kept in insertion order, which is the order the dialog lists them in;
     * adding an existing id replaces its label but keeps its original position.
     */
    private LinkedHashMap<Integer, String> choices = new LinkedHashMap<>();

    private String value = "";          // String to display
    private int selected = -1;          // Selected value
    private String title = "";
    public void setTitle(String title) {
        this.title = title;
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_multiple_choice_title);
        title_tv.setText(title);
    }
    private void setValue(String s) {
        value = s;
        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_multiple_choice_value);
        value_tv.setText(s.equals("") ? mContext.getString(R.string.not_set) : s);
    }
    /**
     * The label is found by scanning the choices, so they must be added before this is called;
     * with {0:"Off", 1:"On"}, setSelected(1) shows "On", while setSelected(5) keeps 5 as the
     * selection but shows the not-set text.
     */
    public void setSelected(int i) {
        selected = i;
        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_multiple_choice_value);
        for (Map.Entry<Integer, String> entry : choices.entrySet()) {
            if (selected == entry.getKey()) {
                value_tv.setText(entry.getValue());
                return;
            }
        }

        // If no item is selected
        value_tv.setText(mContext.getString(R.string.not_set));
    }

    private MultiChoiceBottomSheetDialog dialog;

    /**
     * Only empties the map; the shown label stays as it is until setSelected is called again.
     */
    public void resetChoices() {
        choices.clear();
    }

    public void addChoice(int id, String s) {
        choices.put(id, s);
    }

    public SettingOptionMultipleChoice(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_option_multiple_choice, this);

        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled row ignores taps instead of opening the dialog.
                if (!isEnabled) {
                    return;
                }

                dialog = new MultiChoiceBottomSheetDialog(mContext);
                dialog.setTitle(title);
                for (Map.Entry<Integer, String> entry : choices.entrySet()) {
                    dialog.addChoice(entry.getKey(), entry.getValue());
                }
                dialog.setSelected(selected);
                dialog.setCallbacks(new MultiChoiceBottomSheetDialog.MultiChoiceBottomSheetDialogCallbacks() {
                    @Override
                    public void onSelect(int id) {
                        // The row is updated before the callback runs, so the next tap opens with
                        // this id preselected even if the callback does nothing.
                        setSelected(id);
                        if (callbacks != null) {
                            callbacks.onValueSelected(id);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onEnabledChanged() {
        super.onEnabledChanged();

        TextView value_tv = contentView.findViewById(R.id.ntx_setting_option_multiple_choice_value);
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_option_multiple_choice_title);
        // When disabled both texts are greyed; when enabled the title is white and the value uses
        // the divider colour.
        if (!isEnabled) {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.disabled));
        } else {
            title_tv.setTextColor(mContext.getResources().getColor(R.color.white));
            value_tv.setTextColor(mContext.getResources().getColor(R.color.divider));
        }
    }
}
