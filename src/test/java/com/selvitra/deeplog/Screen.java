package com.selvitra.deeplog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvitra.deeplog.ui.SettingOption;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what a user does on a screen, by the texts it shows. */
final class Screen {

    /** The index-th setting row titled so, as the user finds it on the screen. */
    static SettingOption option(Activity activity, String title, int index) {
        List<SettingOption> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), title, found);
        return found.get(index);
    }

    private static void collect(View view, String title, List<SettingOption> found) {
        if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v instanceof SettingOption) {
                    found.add((SettingOption) v);
                    return;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), title, found);
            }
        }
    }

    /** Taps a text row and types a value in the sheet it opens, then OK; returns the sheet. */
    static Dialog enter(SettingOption option, String value) {
        option.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edit_text)).setText(value);
        sheet.findViewById(R.id.ok_button).performClick();
        return sheet;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a button of the sheet or dialog showing last. */
    static void tapInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
