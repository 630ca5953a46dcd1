/*
 * Base class for one settings row. removeDivider, hide and show read views from contentView, which
 * this class never assigns, so a subclass must set it, for example in an overridden init.
 * setEnabled stores the flag and calls onEnabledChanged, which subclasses override to update their
 * views.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.selvitra.deeplog.R;

public class SettingOption extends LinearLayout {

    protected boolean isEnabled = true;
    protected View contentView;
    private ExpandableRelativeLayout expandableLayout;
    protected Context mContext;


    public SettingOption(Context context) {
        super(context);
        init(context);
    }

    public SettingOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor; subclasses that override it get the context before anything
     * else runs.
     */
    protected void init(Context context){
        mContext = context;
    }

    public void removeDivider(){
        contentView.findViewById(R.id.setting_option_divider).setVisibility(GONE);
    }

    /**
     * Records the flag and notifies the hook; super.setEnabled is not called here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        this.onEnabledChanged();
    }

    /**
     * Empty by default; subclasses read isEnabled in it.
     */
    protected void onEnabledChanged(){

    }

    /**
     * Hides the inner container rather than this view itself.
     */
    public void hide(){
        contentView.findViewById(R.id.ntx_setting_option_container).setVisibility(GONE);
    }

    public void show(){
        contentView.findViewById(R.id.ntx_setting_option_container).setVisibility(VISIBLE);
    }

}
