/*
 * Bottom sheet that asks the user for one line of text. The constructor inflates the shared sheet
 * frame and nests the edit-text layout inside it. Callers then set the title, text, input type,
 * allowed digits, eye toggle and callbacks before the dialog is shown. onCreate wires the buttons
 * and the eye icon, installs the content, and expands the sheet 100 ms later. OK passes the typed
 * text to onOk, which returns true to close the dialog or false to keep it open, for example after
 * calling showError.
 */
package com.selvitra.deeplog.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitra.deeplog.BaseApplication;
import com.selvitra.deeplog.R;

public class EditTextBottomSheetDialog extends BottomSheetDialog {

    public interface EditTextBottomSheetDialogCallbacks{
        boolean onOk(String text);
    }

    private Context context;
    private View contentView;
    private EditTextBottomSheetDialogCallbacks callbacks = null;
    /**
     * True while the text is shown in plain form; false while originalInputType applies.
     */
    private boolean eye_state_visible = false;
    private boolean show_eye = false;
    /**
     * Input type restored when the eye toggles back to hidden; setInputType keeps it in step with
     * the field.
     */
    private int originalInputType = InputType.TYPE_CLASS_TEXT;

    public EditTextBottomSheetDialog(Context context) {
        super(context, R.style.BaseBottomSheetDialog);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; the throwaway LinearLayout only supplies layout params, and
        // onCreate installs the view.
        contentView = inflater.inflate(R.layout.base_bottom_sheet_layout, new LinearLayout(this.context), false);

        LinearLayout backgroundDialog = contentView.findViewById(R.id.base_bottom_sheet_layout);
        // With a non-null root and no attach flag, inflate attaches the layout to the new
        // LinearLayout and returns that wrapper, so the wrapper is what gets nested in the frame.
        View specificContent = getLayoutInflater().inflate(R.layout.edit_text_bottom_sheet_dialog, new LinearLayout(this.context));
        backgroundDialog.addView(specificContent);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any error set before the dialog is first created is cleared here, so it never shows on
        // open.
        TextView errorString = contentView.findViewById(R.id.error_string);
        errorString.setText("");

        Button cancelButton = contentView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTextBottomSheetDialog.this.dismiss();
            }
        });

        Button okButton = contentView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous error is cleared before each attempt; onOk may call showError again
                // to keep a message visible.
                hideError();
                if(callbacks == null)
                    EditTextBottomSheetDialog.this.dismiss();
                else{
                    EditText editText = contentView.findViewById(R.id.edit_text);
                    String text = editText.getText().toString();
                    // Only a true result closes the dialog, so on false the typed text stays for
                    // correction.
                    if(callbacks.onOk(text)){
                        EditTextBottomSheetDialog.this.dismiss();
                    }
                }
            }
        });

        final EditText editText = contentView.findViewById(R.id.edit_text);
        // Places the cursor after any preset text; for example, "abc" puts it at position 3.
        editText.setSelection(editText.getText().toString().length());
        final ImageView eye = contentView.findViewById(R.id.eye);
        // show_eye is set only by showEye, which must run before show; this replaces its raw pixel
        // padding with dp-based padding so the start leaves room for the icon.
        if(show_eye){
            BaseApplication baseApplication = BaseApplication.getInstance();
            editText.setPaddingRelative(baseApplication.dpToPx(50), baseApplication.dpToPx(5), baseApplication.dpToPx(10), baseApplication.dpToPx(5));
        }
        // The listener is attached even when the icon was never made visible through showEye.
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the caller's input type and TYPE_CLASS_TEXT, which shows the
                // text plainly, swapping the icon to match.
                if(eye_state_visible){
                    eye.setImageResource(R.drawable.ic_visibility_black_24dp);
                    eye_state_visible = false;
                    editText.setInputType(originalInputType);
                }
                else{
                    eye.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    eye_state_visible = true;
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });




        // The class's own setContentView ignores calls, so the frame is installed through the
        // superclass.
        super.setContentView(contentView);

        // Runs 100 ms later to look up the dialog's design_bottom_sheet container and force it to
        // the expanded state instead of the default collapsed height.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BottomSheetBehavior.from((FrameLayout) EditTextBottomSheetDialog.this.findViewById(R.id.design_bottom_sheet))
                        .setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        },100);

    }

    /**
     * Content comes only from contentView; views passed in from outside are ignored.
     */
    @Override
    public void setContentView(View view) {
        //DO NOTHING
    }

    public void setTitle(String title){
        TextView titleView = contentView.findViewById(R.id.title);
        titleView.setText(title);
    }

    public void setText(String text){
        EditText editText = contentView.findViewById(R.id.edit_text);
        editText.setText(text);
    }

    /**
     * Also stored so the eye toggle can restore this type after showing plain text.
     */
    public void setInputType(int type){
        EditText editText = contentView.findViewById(R.id.edit_text);
        editText.setInputType(type);
        originalInputType = type;
    }

    /**
     * Key input is limited to the characters in digits.
     */
    public void setDigits(String digits){
        EditText editText = contentView.findViewById(R.id.edit_text);
        editText.setKeyListener(DigitsKeyListener.getInstance(digits));
    }

    public void showError(String error){
        TextView errorString = contentView.findViewById(R.id.error_string);
        errorString.setText(error);
    }

    public void hideError(){
        TextView errorString = contentView.findViewById(R.id.error_string);
        errorString.setText("");
    }

    /**
     * Resets the eye to its hidden state; must be called before show for onCreate to apply the dp
     * padding.
     */
    public void showEye(){
        ImageView eye = contentView.findViewById(R.id.eye);
        eye.setVisibility(View.VISIBLE);
        eye.setImageResource(R.drawable.ic_visibility_black_24dp);
        eye_state_visible = false;
        show_eye = true;
        EditText editText = contentView.findViewById(R.id.edit_text);

        editText.setPaddingRelative(50, 5, 10, 5);
        editText.setPadding(50, 5, 10, 5);
    }

    public void setCallbacks(EditTextBottomSheetDialogCallbacks callbacks){
        this.callbacks = callbacks;
    }



}
