/*
 * Status sheet built on GenericBottomSheetDialog that shows a message, an optional spinner, a
 * success or failure image, and a row of positive and negative buttons. Each setter that changes
 * the message or any visibility calls adjustPosition while the dialog is showing, because the base
 * class positions the sheet from its current height. Once callbacks are set, a button press only
 * notifies them and never dismisses, so the caller decides whether to close the dialog or update
 * it, for example by moving from the spinner to a result image.
 */
package com.selvitra.deeplog.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvitra.deeplog.R;

public class FeedBackBottomSheetDialog extends GenericBottomSheetDialog {

    public interface FeedBackBottomSheetDialogCallbacks{
        void onPositiveButton();
        void onNegativeButton();
    }

    private FeedBackBottomSheetDialogCallbacks callbacks = null;

    public FeedBackBottomSheetDialog(Context context) {
        super(context);

        // The base constructor has already set context and contentView, so the layout can be added
        // right away.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View specificContent = inflater.inflate(R.layout.feedback_bottom_sheet_dialog_layout, new LinearLayout(this.context), false);
        // Appended into the base frame's base_bottom_sheet_layout.
        setSpecificContent(specificContent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate installs the frame and starts the slide into position; the buttons are
        // then wired on that content.
        super.onCreate(savedInstanceState);


        final Button positiveButton = contentView.findViewById(R.id.positive_button);
        final Button negativeButton = contentView.findViewById(R.id.negative_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With callbacks set, the dialog does not dismiss itself, so the callback must
                // close it.
                if(callbacks != null)
                    callbacks.onPositiveButton();
                else
                    FeedBackBottomSheetDialog.this.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbacks != null)
                    callbacks.onNegativeButton();
                else
                    FeedBackBottomSheetDialog.this.dismiss();
            }
        });

    }

    public void setMessage(String message){
        TextView messageView = contentView.findViewById(R.id.message);
        messageView.setText(message);

        // While hidden, no adjustment is made; the first onCreate animation places the sheet using
        // its height at that time.
        if(this.isShowing())
            adjustPosition();
    }

    public void setPositiveButtonText(String text){
        Button positiveButton = contentView.findViewById(R.id.positive_button);
        positiveButton.setText(text);
    }

    public void setNegativeButtonText(String text){
        Button negativeButton = contentView.findViewById(R.id.negative_button);
        negativeButton.setText(text);
    }

    public void showPositiveButton(){
        Button positiveButton = contentView.findViewById(R.id.positive_button);
        positiveButton.setVisibility(View.VISIBLE);
        if(this.isShowing())
            adjustPosition();
    }

    public void hidePositiveButton(){
        Button positiveButton = contentView.findViewById(R.id.positive_button);
        positiveButton.setVisibility(View.GONE);
        if(this.isShowing())
            adjustPosition();
    }

    public void setNegativeButtonTextColor(int color){
        Button negativeButton = contentView.findViewById(R.id.negative_button);
        negativeButton.setTextColor(color);
    }

    public void hideSpinner(){
        ProgressBar spinner = contentView.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
        if(this.isShowing())
            adjustPosition();
    }

    public void showSpinner(){
        ProgressBar spinner = contentView.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        if(this.isShowing())
            adjustPosition();
    }

    /**
     * Hides the whole button row at once, whatever the state of each individual button.
     */
    public void hideButtons(){
        LinearLayout buttonsLayout = contentView.findViewById(R.id.buttons_layout);
        buttonsLayout.setVisibility(View.GONE);
        if(this.isShowing())
            adjustPosition();
    }

    public void showButtons(){
        LinearLayout buttonsLayout = contentView.findViewById(R.id.buttons_layout);
        buttonsLayout.setVisibility(View.VISIBLE);
        if(this.isShowing())
            adjustPosition();
    }

    public void hideFeedbackImage(){
        ImageView feedbackImage = contentView.findViewById(R.id.feedback_image);
        feedbackImage.setVisibility(View.GONE);
        if(this.isShowing())
            adjustPosition();
    }

    /**
     * The image is replaced on each call, so success and failure can follow one another on one
     * dialog.
     */
    public void showFeedbackImageSuccess(){
        ImageView feedbackImage = contentView.findViewById(R.id.feedback_image);
        feedbackImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_feedback_ok));
        feedbackImage.setVisibility(View.VISIBLE);
        if(this.isShowing())
            adjustPosition();
    }

    public void showFeedbackImageFail(){
        ImageView feedbackImage = contentView.findViewById(R.id.feedback_image);
        feedbackImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_feedback_fail));
        feedbackImage.setVisibility(View.VISIBLE);
        if(this.isShowing())
            adjustPosition();
    }


    /**
     * Passing null restores the default, where each button dismisses the dialog.
     */
    public void setCallbacks(FeedBackBottomSheetDialogCallbacks callbacks){
        this.callbacks = callbacks;
    }

}
