package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telmerel.bdx.Boilerplate.HelpText;

/**
 * The app's helpers: common's (UIHandler, applyCustomFont, showExternalToast...) plus the help
 * dialog of each screen, the long toast and the soft keyboard.
 */
public class Utilities extends com.telradex.common.Utilities {

    /** Shows the help text kept in res/raw/help_text under the screen title. */
    public static void showHelpDialog(Context context, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(HelpText.getHelpText(context, title))
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showExternalToastLong(Activity context, String message) {
        showExternalToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
