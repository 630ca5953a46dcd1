/*
 * Settings section whose title row expands and collapses the rows under it. Each constructor
 * inflates the section layout into the view itself and sets up the expandable part, which starts
 * closed. The constructors that take an AttributeSet then read the title from XML; setTitle can
 * set it in code instead. setSubSections and setOptions append rows to one container, and the last
 * row of each call has its divider removed.
 */
package com.selvitra.deeplog.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.selvitra.deeplog.R;
import com.selvitra.deeplog.Utils;

import java.util.List;

public class SettingCollapsibleSection extends LinearLayout {

    private View contentView;
    private ExpandableRelativeLayout expandableLayout;
    private Context mContext;

    public SettingCollapsibleSection(Context context) {
        super(context);
        init(context);
    }

    public SettingCollapsibleSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        initAttr(attrs);
    }

    public SettingCollapsibleSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        initAttr(attrs);
    }

    private void init(Context context){
        mContext = context;
        // With this as the root, inflate attaches the layout and returns this view, so contentView
        // and this refer to the same view.
        contentView = inflate(context, R.layout.setting_collapsible_section_layout, this);
        this.initCollapsible();
    }

    private void initAttr(AttributeSet attrs){

        if(attrs == null){
            return;
        }

        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.SettingCollapsibleSection);

        // section title
        String title = a.getString(0);
        // Recycled straight after reading; the TypedArray must not be used afterward.
        a.recycle();

        TextView section_title = contentView.findViewById(R.id.ntx_collapsible_section_title);
        section_title.setText(title);

    }

    private void initCollapsible(){
        expandableLayout = contentView.findViewById(R.id.ntx_collapsible_section_expandable_layout);
        // Starts closed at a 15 dp position instead of zero.
        expandableLayout.setClosePosition((int)(Utils.dp2px(15, mContext)));
        expandableLayout.setExpanded(false);

        // The section title acts as the toggle for expanding and collapsing.
        TextView title = findViewById(R.id.ntx_collapsible_section_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandableLayout.toggle();
            }
        });
    }

    public void toggle(){
        expandableLayout.toggle();
    }

    /**
     * Each call appends to earlier rows; for a list of 3, only the item at index 2 loses its
     * divider.
     */
    public void setSubSections(List<SettingSubSection> subSections){

        LinearLayout views_container = (LinearLayout) findViewById(R.id.ntx_collapsible_section_views_container);

        for(int i=0 ; i < subSections.size() ; i++){
            SettingSubSection subSection = subSections.get(i);
            if(i == subSections.size()-1){
                subSection.removeDivider();
            }
            views_container.addView(subSection);
        }

    }

    public void setOptions(List<SettingOption> options){
        LinearLayout views_container = (LinearLayout) findViewById(R.id.ntx_collapsible_section_views_container);

        for(int i=0 ; i < options.size() ; i++) {
            SettingOption option = options.get(i);
            // A fresh LayoutParams for each option, with a 30 dp start margin, so options sit
            // indented under the title.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMarginStart((int) Utils.dp2px(30, mContext));
            if (i == options.size() - 1) {
                option.removeDivider();
            }
            views_container.addView(option, lp);
        }

    }

    public void setTitle(String title){
        TextView section_title = contentView.findViewById(R.id.ntx_collapsible_section_title);
        section_title.setText(title);
    }

}
