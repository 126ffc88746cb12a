/*
 * Dialog that shows the dialog_loading layout over a window background shared by all instances,
 * with an optional label. After the content is set, any view whose content description contains
 * dismiss closes the dialog on click, but only while the dialog is cancelable.
 */
package com.telradex.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telradex.common.R;

import java.util.ArrayList;

public class LoadingDialog extends Dialog
{
    /**
     * Static, so the three-argument constructor changes the background of every loading dialog
     * created afterwards.
     */
    public static Drawable bg_color = new ColorDrawable(Color.TRANSPARENT);

    protected boolean cancelable;

     private String label = null;

    public LoadingDialog(Activity activity)
    {

        super(activity);

    }

    public LoadingDialog(Activity activity, String label)
    {
        super(activity);

        this.label = label;

    }

    public LoadingDialog(Activity activity, String label, Drawable bg_color)
    {
        super(activity);

        this.label = label;

        LoadingDialog.bg_color = bg_color;


    }

    @Override
    public void setCancelable(boolean flag){
        super.setCancelable(flag);
        // Kept here so the dismiss click handlers below can test it.
        cancelable = flag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupView();

        getWindow().setBackgroundDrawable(bg_color);

        ArrayList<View> views = new ArrayList<View>();
        // Matching is by content description, not visible text, so a view in the layout marked
        // with dismiss takes on this behavior.
        getWindow().getDecorView().findViewsWithText(views,
                "dismiss", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        if (views.size() > 0) {
            for (View view : views) {
                ((View) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(cancelable){
                            dismiss();
                        }
                    }
                });
            }
        }

        // Without a label, the layout's own text in tv_loadingText stays.
        if (label != null)
            ((TextView)findViewById(R.id.tv_loadingText)).setText(this.label);
    }

    private void setupView()
    {
        setContentView(R.layout.dialog_loading);
    }
}
