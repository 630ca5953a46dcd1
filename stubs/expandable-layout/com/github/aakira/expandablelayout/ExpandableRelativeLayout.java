package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stand-in for com.github.aakira:expandable-layout, which no registry here serves: a
 * RelativeLayout that is closePosition pixels tall when collapsed and wraps its children when
 * expanded. Only the members the app calls; no animation.
 */
public class ExpandableRelativeLayout extends RelativeLayout {

    private int closePosition = 0;
    private boolean expanded = true;

    public ExpandableRelativeLayout(Context context) {
        super(context);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setClosePosition(int position) {
        closePosition = position;
        requestLayout();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(closePosition, MeasureSpec.EXACTLY));
        }
    }
}
