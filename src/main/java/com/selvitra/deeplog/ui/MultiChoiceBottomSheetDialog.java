/*
 * Sheet listing single-choice options. Callers add choices, a selected key, a title and callbacks
 * before show. onCreate builds one row per choice in insertion order, highlights the row whose key
 * equals the selected key, and hides the divider under the last row. Tapping a row reports its key
 * to onSelect, if callbacks are set, and always dismisses the dialog.
 */
package com.selvitra.deeplog.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvitra.deeplog.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiChoiceBottomSheetDialog extends BottomSheetDialog {

    public interface MultiChoiceBottomSheetDialogCallbacks{
        void onSelect(int which);
    }

    private Context context;
    private View contentView;
    private MultiChoiceBottomSheetDialogCallbacks callbacks = null;
    /**
     * -1 means nothing is marked, unless a choice also uses -1 as its key.
     */
    private int selectedKey = -1;
    /**
     * Insertion order sets row order; re-adding a key replaces its text but keeps its original
     * position.
     */
    private LinkedHashMap<Integer, String> choices = new LinkedHashMap<>();

    public MultiChoiceBottomSheetDialog(Context context) {
        super(context, R.style.BaseBottomSheetDialog);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.base_bottom_sheet_layout, new LinearLayout(this.context), false);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LinearLayout backgroundDialog = contentView.findViewById(R.id.base_bottom_sheet_layout);

        int i=0;
        // Rows are built only when the dialog is created, so choices added after that are not
        // shown.
        for(final Map.Entry<Integer, String> choice : choices.entrySet()) {


            // With a root and no attach flag, inflate returns the wrapper LinearLayout holding the
            // row, and that wrapper gets the click listener.
            View choiceView = getLayoutInflater().inflate(R.layout.choice_bottom_sheet_layout, new LinearLayout(context));

            TextView choiceString = choiceView.findViewById(R.id.choice_string);
            choiceString.setText(choice.getValue());

            ImageView selector = choiceView.findViewById(R.id.selector);

            // The Integer key is unboxed, so the keys are compared by value.
            if (selectedKey == choice.getKey()) {
                selector.setVisibility(View.VISIBLE);
                choiceString.setTextColor(context.getResources().getColor(R.color.blue_selvitra));
            } else {
                selector.setVisibility(View.INVISIBLE);
                choiceString.setTextColor(context.getResources().getColor(R.color.white));
            }

            // i is incremented after the comparison; with 3 choices, size-1 is 2, which matches on
            // the third row.
            if(choices.entrySet().size()-1 == i++){
                choiceView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
            }

            choiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int choiceClicked = choice.getKey();
                    if (callbacks != null)
                        callbacks.onSelect(choiceClicked);
                    MultiChoiceBottomSheetDialog.this.dismiss();
                }
            });

            backgroundDialog.addView(choiceView);

        }

        // Installed after the rows are added, through the superclass, because the own override
        // ignores calls.
        super.setContentView(contentView);

    }

    @Override
    public void setContentView(View view) {
        //DO NOTHING
    }

    public void setTitle(String title){
        TextView titleView = contentView.findViewById(R.id.title);
        titleView.setText(title);
    }

    public void setSelected(int key){
        selectedKey = key;
    }

    public void addChoice(int key, String text){
        choices.put(key, text);
    }

    public void setCallbacks(MultiChoiceBottomSheetDialogCallbacks callbacks){
        this.callbacks = callbacks;
    }


}
