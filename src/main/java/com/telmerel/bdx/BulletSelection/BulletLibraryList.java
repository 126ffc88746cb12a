/*
 * Shared screen logic for the three selection activities. It draws the title bar and adds rows to
 * the R.id.linearLayoutInsertionPoint container. Each row shows a title, a count and a click
 * handler, and every inserted row is also tracked in a private list. Subclasses must call
 * super.onResume before inserting rows, because this onResume empties the container.
 */
package com.telmerel.bdx.BulletSelection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the selection screens. Subclasses supply items and their click listeners, and their
 * onResume adds one row per item, after this one has removed the rows of the last.
 */
public abstract class BulletLibraryList  extends BdxActivity {
    /**
     * Request codes for the chained screens; onActivityResult treats all three the same way.
     */
    protected static final int SELECT_VENDOR = 1;
    protected static final int SELECT_TYPE   = 2;
    protected static final int SELECT_AMMO   = 3;

    @Override
    protected int getActivityNumber() {
        // The selection screens report the profile editor's activity number to BdxActivity.
        return Global.PROFILE_EDITOR_ACTIVITY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        ((LinearLayout) findViewById(R.id.linearLayoutInsertionPoint)).removeAllViews();
        getLayoutList().clear();
    }

    @Override
    protected void refreshDisplay() {

    }

    // A selection made further down the chain closes this list as well
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED, as after pressing back on the child, leaves this list open. Any other
        // result closes it and passes RESULT_OK upward. So a RESULT_OK from AmmoSelectBullet
        // unwinds the manufacturer screen and then the caliber screen.
        if((requestCode == SELECT_VENDOR || requestCode == SELECT_TYPE || requestCode == SELECT_AMMO) && resultCode != RESULT_CANCELED) {
            setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * Takes a String, so calls with a string literal resolve to this method rather than
     * Activity.setTitle(CharSequence). It writes into the layout's own title view, in the
     * inherited font at size 15.
     */
    protected void setTitle(String titleText) {
        final TextView title = findViewById(R.id.tv_title);
        title.setTypeface(font);
        title.setTextSize(15);
        title.setText(titleText);
    }

    protected void insertRow(String topText, String bottomText, View.OnClickListener clickHandler) {
        // The row is inflated without a parent and then attached to the insertion point below. The
        // click handler goes on the inner idListClick layout, not on the row itself.
        final LinearLayout row = (LinearLayout) this.getLayoutInflater().inflate(R.layout.list_bullet_library_row, null);

        final TextView tv1 = row.findViewById(R.id.textViewTop);
        final TextView tv2 = row.findViewById(R.id.textViewBot);
        final LinearLayout clickLayout = row.findViewById(R.id.idListClick);

        tv1.setTypeface(font);
        tv1.setTextSize(18);
        tv2.setTypeface(font);
        tv2.setTextSize(14);
        tv1.setText(topText);
        tv2.setText(bottomText);
        clickLayout.setOnClickListener(clickHandler);

        final LinearLayout layout = findViewById(R.id.linearLayoutInsertionPoint);
        layout.addView(row);
        getLayoutList().add(row);
    }

    /**
     * Created lazily; rows are only added in insertRow and cleared in onResume.
     */
    private List<LinearLayout> layoutList;
    private List<LinearLayout> getLayoutList() {
        if(layoutList == null)
            layoutList = new ArrayList<LinearLayout>();
        return layoutList;
    }

    @Override
    protected int getActivityContentView() {
        return R.layout.list_bullet_library;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.listView;
    }

    @Override
    protected String getActivityTitle() {
        return "Bullet Library";
    }


    /**
     * The subclass items to show; each must carry its click listener, since insertRow uses it as
     * is.
     */
    protected abstract List<AmmoData> getListItems();
}
