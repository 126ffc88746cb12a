/*
 * Gives activities a loading dialog, a one-button alert, a list-selection dialog and a main-thread
 * runner. Only one loading dialog is tracked in loadingDialog. Alerts and selection dialogs are
 * tracked in alertDialog, and each show dismisses a still-showing one first unless the caller
 * passes canStack. A Callable passed in runs when its dialog is dismissed, and any exception it
 * throws is printed rather than rethrown. lastTitle and lastText record what the latest dialog
 * showed.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.ui.LoadingDialog;

import java.util.List;
import java.util.concurrent.Callable;

public class DialogBaseActivity extends LocaleBaseActivity {
    private String lastTitle = null;
    private String lastText = null;
    private LoadingDialog loadingDialog = null;
    private AlertDialog alertDialog;
    private android.app.AlertDialog errorDialog;
    /**
     * Bound to the main looper, so runExternal can be called from any thread; it is static, so all
     * instances share it.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public DialogBaseActivity() {}

    public DialogBaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    //Loading Dialog

    protected void showLoadingActivity() {
        // Dismisses any earlier loading dialog first, so only the newest one stays tracked.
        hideLoadingActivity();
        loadingDialog = new LoadingDialog(DialogBaseActivity.this);
        loadingDialog.show();
    }

    protected void showLoadingActivity(final String titleId) {
        showLoadingActivity(titleId, null);
    }

    protected void showLoadingActivity(final String titleId, final Runnable onDismiss) {
        hideLoadingActivity();

        loadingDialog = new LoadingDialog(DialogBaseActivity.this, titleId);
        // Only a cancel runs onDismiss; dismissing through hideLoadingActivity does not call a
        // cancel listener.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if(onDismiss != null) {
                    onDismiss.run();
                }
            }
        });
        loadingDialog.show();
    }

    protected void hideLoadingActivity() {
        // The reference is kept after dismissing, so repeated calls dismiss the same dialog again.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns an inflater taken from the system service on first use and cached, instead of
        // the superclass inflater.
        if (layoutInflater == null)
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater;
    }
    private LayoutInflater layoutInflater;

    protected void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, null);
    }

    protected void showAlertDialog(String titleId, final String textId, final Callable<Void> callable) {
        showAlertDialog(titleId, textId, callable, false);
    }

    protected void showAlertDialog(String title, String text, final Callable<Void> callable, boolean canStack) {
        // Runs before the new dialog is built, so a showing alert is closed first unless canStack
        // is true.
        checkDialogStack(title, text, canStack);

        lastTitle = title;
        lastText = text;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(DialogBaseActivity.this);
        builder.setTitle(title)
                .setMessage(text)
                .setNegativeButton(getResources().getString(R.string.dialog_ok), (dialogInterface, i) -> dialogInterface.dismiss());

        alertDialog = builder.create();
        alertDialog.show();
        // Attached after show and run on any dismissal. Replacing this dialog through
        // checkDialogStack therefore also runs its callable.
        alertDialog.setOnDismissListener(dialogInterface -> {
            if(callable != null) {
                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void checkDialogStack(String title, String text, boolean canStack) {
        // title and text play no part in the decision. With canStack true the old dialog stays up,
        // and the caller then overwrites alertDialog, so the old one is no longer tracked.
        if (alertDialog != null && alertDialog.isShowing() && !canStack) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

    protected void showSelectDialog(String title, List<DialogOption> options, Callable<Void> callable, boolean canStack) {
        checkDialogStack(title, "", canStack);

        lastTitle = title;
        lastText = "";

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(DialogBaseActivity.this);
        builder.setTitle(title);

        // Labels are copied in list order, so the clicked index maps straight back to options.
        CharSequence[] items = new CharSequence[options.size()];
        int i = 0;
        for(DialogOption op : options) {
            items[i++] = op.text;
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                if(which < (options.size())) {
                    // Choosing an item also closes the dialog, so the option callback is followed
                    // by the dismiss callable.
                    DialogOption option = options.get(which);
                    try {
                        // Exceptions thrown by an option callback are printed and swallowed.
                        option.callback.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setOnDismissListener(dialogInterface -> {
            if(callable != null) {
                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //EXTERNAL RUNNER
    public void runExternal(Runnable runnable) {
        // Posts even when already on the main thread, so the runnable always runs later and never
        // inline.
        UIHandler.post(()-> {
            runnable.run();
        });
    }

    public void showExternalToast(String message) {
        Utilities.showExternalToast(DialogBaseActivity.this, message, Toast.LENGTH_LONG);
    }
}
