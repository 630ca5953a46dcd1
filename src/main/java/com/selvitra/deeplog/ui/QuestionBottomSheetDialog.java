/*
 * Yes/no prompt built on GenericBottomSheetDialog, with a message and two buttons. With callbacks
 * set, each button only notifies them, and the caller must dismiss the dialog. Without callbacks,
 * either button dismisses it. Unlike the feedback sheet, none of the setters calls adjustPosition.
 */
package com.selvitra.deeplog.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvitra.deeplog.R;

public class QuestionBottomSheetDialog extends GenericBottomSheetDialog {

    public interface QuestionBottomSheetDialogCallbacks{
        void onPositiveButton();
        void onNegativeButton();
    }

    private QuestionBottomSheetDialogCallbacks callbacks = null;

    public QuestionBottomSheetDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // With a null root, the layout's own root layout params are dropped, and addView in the
        // frame gives it the LinearLayout defaults.
        View specificContent = inflater.inflate(R.layout.question_bottom_sheet_layout, null, false);
        setSpecificContent(specificContent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        final Button positiveButton = contentView.findViewById(R.id.positive_button);
        final Button negativeButton = contentView.findViewById(R.id.negative_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the press and is responsible for closing the dialog.
                if(callbacks != null)
                    callbacks.onPositiveButton();
                else
                    QuestionBottomSheetDialog.this.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbacks != null)
                    callbacks.onNegativeButton();
                else
                    QuestionBottomSheetDialog.this.dismiss();
            }
        });

    }

    /**
     * Does not call adjustPosition, so a message changed while showing keeps the earlier offset.
     */
    public void setMessage(String message){
        TextView messageView = contentView.findViewById(R.id.message);
        messageView.setText(message);
    }

    public void setPositiveButtonText(String text){
        Button positiveButton = contentView.findViewById(R.id.positive_button);
        positiveButton.setText(text);
    }

    public void setNegativeButtonText(String text){
        Button negativeButton = contentView.findViewById(R.id.negative_button);
        negativeButton.setText(text);
    }

    public void setNegativeButtonTextColor(int color){
        Button negativeButton = contentView.findViewById(R.id.negative_button);
        negativeButton.setTextColor(color);
    }

    public void setCallbacks(QuestionBottomSheetDialogCallbacks callbacks){
        this.callbacks = callbacks;
    }

}
