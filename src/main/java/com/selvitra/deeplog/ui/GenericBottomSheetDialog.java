/*
 * Base for bottom sheets that are moved upward toward the middle of the screen. The constructor
 * inflates a shared frame, and subclasses add their own views with setSpecificContent. onCreate
 * installs the frame and, 50 ms later, animates the frame's parent over 150 ms. adjustPosition
 * repeats the same move at once, for use after the content changes size. Both compute the shift as
 * -screenHeight/2 + parentHeight - parentHeight/2.
 */
package com.selvitra.deeplog.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.selvitra.deeplog.R;

public class GenericBottomSheetDialog extends BottomSheetDialog {

    protected Context context;
    protected View contentView;

    public GenericBottomSheetDialog(Context context) {
        super(context, R.style.GenericBottomSheetDialog);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated detached; the throwaway LinearLayout only supplies layout params.
        contentView = inflater.inflate(R.layout.base_generic_bottom_sheet_layout, new LinearLayout(this.context), false);


    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(contentView);

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // Without a display, the content is installed but left unmoved.
        if (display == null)
            return;
        final Point size = new Point();
        display.getSize(size);

        final int height = size.y;


        // Runs 50 ms later because the parent is read from contentView.getParent() and its height
        // is used in the shift.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View parent = (View) GenericBottomSheetDialog.this.contentView.getParent();
                // With integer division, a 1920 px screen and a 600 px parent give -960 + 600 -
                // 300 = -660, so the parent moves up 660 px.
                parent.animate().translationY(-height/2 + parent.getHeight()-parent.getHeight()/2).setDuration(150).setInterpolator(new DecelerateInterpolator());
            }
        }, 50);


    }

    /**
     * Adds the view to the frame's inner LinearLayout; each call appends another view.
     */
    public void setSpecificContent(View specificContent){
        LinearLayout backgroundDialog = contentView.findViewById(R.id.base_bottom_sheet_layout);
        backgroundDialog.addView(specificContent);
    }

    public void adjustPosition(){
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display == null)
            return;
        final Point size = new Point();
        display.getSize(size);

        final int height = size.y;

        Handler handler = new Handler();
        // Posted to the calling thread's looper with zero duration, so the sheet jumps to the new
        // offset.
        handler.post(new Runnable() {
            @Override
            public void run() {
                View parent = (View) contentView.getParent();
                parent.animate().translationY(-height/2 + parent.getHeight()-parent.getHeight()/2).setDuration(0).setInterpolator(new LinearInterpolator());
            }
        });

    }


    /**
     * The frame is the only content; views passed in from outside are ignored.
     */
    @Override
    public void setContentView(View view) {
        //DO NOTHING
    }
}
