/*
 * Shows a fixed list of 22 ABX library bullets and returns the one the user taps to the calling
 * activity. onResume rebuilds the rows each time, reading diameter, brand, name and weight from
 * ABCore.corex. Each row's click handler puts the bullet id and the kind "abx" into the result and
 * finishes.
 */
package com.telradex.common.bulletlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.ABCore;
import com.telradex.common.Convert;
import com.telradex.common.PreferencesManager;
import com.telradex.common.R;

public class AmmoSelectAbxBullet extends AppCompatActivity {

	/**
	 * Set to the most recent instance in onCreate; nothing here clears it.
	 */
	static Activity thisActivity;

    public PreferencesManager prefs;

	public static ImageView iv_back;
	public static TextView tv_title;
	public static ScrollView scroll_view;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ammo_select_abx_bullet);
		thisActivity = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        prefs = new PreferencesManager(this);

		scroll_view =  findViewById(R.id.scroll_view);
		iv_back = findViewById(R.id.iv_back);
		tv_title = findViewById(R.id.tv_title);

		final Typeface font1 = Typeface.createFromAsset(getAssets(), "Industry-Book.otf");
		tv_title.setTypeface(font1);

		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
    }

    @Override
    protected void onResume()
    {
		// The scroll offset is read before the rows are removed and applied after they are
		// re-added, so returning from another screen keeps the user's place in the list.
		int scroll_x = scroll_view.getScrollX();
		int scroll_y = scroll_view.getScrollY();

        LinearLayout linearLayout = findViewById(R.id.ll_insertion);
        linearLayout.removeAllViews();

        // Row indices 0 to 21 map to bullet ids 10000 to 10021.
        for (int i = 0; i < 22; i++)
         generate_bullet_list_row(i);

		scroll_view.scrollTo(scroll_x, scroll_y);

        super.onResume();
    }

    public void generate_bullet_list_row(final int selected)
    {
		final Typeface font1 = Typeface.createFromAsset(getAssets(),"Industry-Demi.otf");

        LinearLayout linearLayout = findViewById(R.id.ll_insertion);

		// Inflated without a parent, so layout attributes on the row's XML root are not applied
		// when addView attaches it.
		LinearLayout l_row = (LinearLayout)getLayoutInflater().inflate(R.layout.list_bullet_library_row, null);
		TextView tv_top = l_row.findViewById(R.id.textViewTop);
		TextView tv_bot = l_row.findViewById(R.id.textViewBot);

		// ABX bullet ids start at 10000
		int calID = 10000;
		int bulletID = calID + selected;
        String str_top = String.format("%.3f - %s %s", ABCore.corex.abx_get_bullet_diameter(bulletID), ABCore.corex.abx_get_bullet_brand(bulletID), ABCore.corex.abx_get_bullet_name(bulletID));

        String str_bot;

        // A weight-unit preference of 1 shows the stored weight in grains, for example "175.0 GR".
        // Any other value converts it to grams with Convert.gr2gm.
        if (prefs.getBWUnits() == 1)
            str_bot = String.format("%.1f GR", ABCore.corex.abx_get_bullet_weight(bulletID));
        else
            str_bot = String.format("%.1f GM", Convert.gr2gm(ABCore.corex.abx_get_bullet_weight(bulletID)));

		tv_top.setText(str_top);
		tv_bot.setText(str_bot);

		tv_top.setTypeface(font1);
		tv_bot.setTypeface(font1);
		tv_top.setTextSize(15);
		tv_bot.setTextSize(12);

		l_row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int calID = 10000;
				// For selected 5 this gives 10005, the same id whose data the row displays.
				int bulletID = calID + selected;
				Log.d("SELECTED", "DC = " + bulletID);

				// The launching intent is reused as the result, so any extras the caller passed in
				// come back alongside selectedBulletID and bulletKind.
				Intent resultIntent = getIntent();
				resultIntent.putExtra("selectedBulletID", bulletID);
				//bullet kind: abe or abx
				resultIntent.putExtra("bulletKind", "abx");
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		linearLayout.addView(l_row);
    }
}
