/*
 * A titled group of setting rows, with a container that receives SettingOption views and a divider
 * of its own. All three constructors call init, which inflates the layout into this view.
 * setOptions adds the rows in list order and hides the divider of the last one.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.selvitra.deeplog.R;

import java.util.List;

public class SettingSubSection extends LinearLayout {

    private Context mContext;

    private ExpandableRelativeLayout expandableLayout;

    private View contentView;

    public SettingSubSection(Context context) {
        super(context);
        init(context);
    }

    public SettingSubSection(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    public SettingSubSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        contentView = inflate(context, R.layout.setting_sub_section_layout, this);
    }

    public void setTitle(String title) {
        TextView title_tv = contentView.findViewById(R.id.ntx_setting_sub_section_title);
        title_tv.setText(title);
    }

    /**
     * Adds rather than replaces, so a second call puts its rows after the existing ones; an empty
     * list adds nothing. An option that already has a parent makes addView throw.
     */
    public void setOptions(List<SettingOption> options) {
        LinearLayout container = findViewById(R.id.ntx_setting_sub_section_container);

        for (int i = 0; i < options.size(); i++) {
            SettingOption option = options.get(i);

            // Remove the divider of the last option
            if (i == options.size() - 1) {
                option.removeDivider();
            }

            container.addView(option);
        }
    }

    public void removeDivider() {
        View divider = contentView.findViewById(R.id.ntx_setting_sub_section_divider);
        // GONE rather than INVISIBLE, so the hidden divider takes up no space.
        divider.setVisibility(GONE);
    }
}
