/*
 * Builds and shows Android AlertDialogs from static calls: a list of choices, a one-button message
 * with cancel or OK, a two-button confirmation, and a one-line text entry. Each method fills a
 * builder and attaches listeners that pass the user's choice to a caller-supplied callback. It
 * then returns the shown dialog so the caller can close it later. Cancel and OK captions come from
 * the shared LanguageHandler instance, which must be ready before these methods run.
 */
package com.telradex.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telradex.common.model.LanguageHandler;

public class DialogService {

    /**
     * Receives a list position for item dialogs, or a DialogInterface button constant or 0 for the
     * button dialogs.
     */
    public static interface DialogResultInterface {
        void onResult(int result);
    }

    public static interface DialogEntryResultInterface {
        void onResult(String result);
    }

    public static AlertDialog showDialog(Context context, String title,
                                         final String[] buttons,
                                         final DialogResultInterface callback) {
        // List dialogs are cancelable unless the caller asks otherwise.
        return showDialog(context, title, buttons, callback, true);

    }

    public static AlertDialog showDialog(Context context, String title,
                                         final String[] buttons,
                                         final DialogResultInterface callback,
                                         boolean dismissable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        builder.setTitle(title);
        // item is the zero-based position in buttons, so tapping the second string reports 1; the
        // callback runs before the dialog closes.
        builder.setItems(buttons, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                callback.onResult(item);
                dialog.dismiss();
            }

        });

        // With false, the back key cannot close the dialog, so the user has to pick an item.
        builder.setCancelable(dismissable);

        AlertDialog alert = builder.show();
        return alert;
    }


    public static AlertDialog showDismissDialog(Context context, String title, String message, final DialogResultInterface callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Tapping this button reports BUTTON_NEGATIVE (-2) and then dismisses, which fires the
        // dismiss listener below, so the callback also receives 0 right after.
        builder.setNegativeButton(LanguageHandler.instance.getString("ct_dialog_cancel"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onResult(which);
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on each close, including the back key or an outside touch, and reports 0.
                callback.onResult(0);
            }
        });

        AlertDialog alert = builder.show();

        return alert;
    }

    public static AlertDialog showOkDialog(Context context, String title, String message, final DialogResultInterface callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(LanguageHandler.instance.getString("ct_dialog_ok"), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only closes the dialog; the result is reported once, by the dismiss listener,
                // whichever way the dialog was closed.
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onResult(0);
            }
        });

        AlertDialog alert = builder.show();

        return alert;
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, DialogResultInterface callback, String cancelButtonText, String okButtonText) {
        // No cancel callback is passed here, so only the OK button reports.
        return showConfirmDialog(context,title,message,null,callback,cancelButtonText,okButtonText);
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, final DialogResultInterface callback) {
        return showConfirmDialog(context,title,message,null,callback,
                LanguageHandler.instance.getString("ct_dialog_cancel"),
                LanguageHandler.instance.getString("ct_dialog_ok"));
    }

    /**
     * Either callback may be null. Closing with the back key calls neither, since no cancel or
     * dismiss listener is set.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, final DialogResultInterface cancel_callback, final DialogResultInterface callback, String cancelButtonText, String okButtonText)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismisses first, then reports BUTTON_NEGATIVE if a cancel callback was given.
                dialog.dismiss();

                if ( cancel_callback != null)
                    cancel_callback.onResult(which);
            }
        });

        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                // Reports BUTTON_POSITIVE (-1) to the confirm callback.
                if (callback != null)
                    callback.onResult(which);
            }
        });

        AlertDialog alert = builder.show();

        return alert;
    }

    public static Dialog showEntryDialog(Context context, String title, final String text, final DialogEntryResultInterface callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);


        final EditText input = new EditText(context);
        input.setSingleLine();
        // Null or empty text leaves the field blank.
        if (!TextUtils.isEmpty(text))
            input.setText(text);
        // These padding values are raw pixels, so the side margin varies with screen density.
        layout.setPadding(80, 0, 80, 0);
        layout.addView(input);

        builder.setView(layout);


        builder.setPositiveButton(LanguageHandler.instance.getString("ct_dialog_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button closes the dialog on its own; closing it any other way never calls
                // back.
                callback.onResult(input.getText().toString());
            }
        });

        // create rather than show, so the keyboard mode and the show listener are set before the
        // dialog appears.
        AlertDialog dialog =   builder.create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                    // Focus is taken once the dialog is shown, so the visible keyboard types into
                    // the field.
                    input.requestFocus();
            }
        });

        dialog.show();

        return dialog;
    }
}
