/*
 * First step of the bullet-library browse: lists bullet diameters from BulletLibrary. Tapping one
 * opens AmmoSelectManufacturer for that diameter with request code SELECT_VENDOR. When a later
 * screen returns a selection, the inherited onActivityResult passes it back and finishes this
 * screen as well.
 */
package com.telradex.common.bulletlibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telradex.common.BulletLibrary;
import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;

public class AmmoSelectCaliber extends BulletLibraryList {


	@Override
	protected ArrayList<BLAmmoData> getListItems() {

		return getListItems(null);
	}

	@Override
	protected ArrayList<BLAmmoData> getListItems(String str) {

		// Only null means unfiltered here, so an empty search string goes through the filtered
		// branch below.
		if (str == null) {

			if (mListItems == null) {
				Intent myIntent = getIntent();
				final String vendorName = myIntent.getStringExtra("vendor-name");

				mListItems = new BulletLibrary(getBaseContext()).getBulletsBySize();
				for (BLAmmoData data : mListItems) {
					final String title = data.getTitle();

					data.mClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent newIntent = new Intent(getBaseContext(), AmmoSelectManufacturer.class);
							newIntent.putExtra("type", title);
							newIntent.putExtra("filter", "");
							startActivityForResult(newIntent, BulletLibraryList.SELECT_VENDOR);
						}
					};
				}
			}
			return mListItems;
		}

		// The filtered list replaces mListItems. The current search text is passed on as the next
		// screen's "filter" extra, so that screen starts with the same query.
		mListItems = BulletLibrary.getInstance().getBulletsBySize(str);
		for (BLAmmoData data : mListItems) {
			final String title = data.getTitle();
			final String filter = str;

			data.mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newIntent = new Intent(getBaseContext(), AmmoSelectManufacturer.class);
					newIntent.putExtra("type", title);
					newIntent.putExtra("filter", filter);
					startActivityForResult(newIntent, BulletLibraryList.SELECT_VENDOR);
				}
			};
		}
		return mListItems;

	}

	@Override
	public void onResume() {

		super.onResume();

		TextView titleView = (TextView)findViewById(R.id.tv_title);
		if (BulletLibraryList.defaultfont == null) {
			this.font = Typeface.createFromAsset(getAssets(),"Industry-Book.otf");
		}
		else
		{
			this.font = BulletLibraryList.defaultfont;
		}
		// The adapter's font is set before the list is refreshed, so rows bound afterwards use it.
		this.pointViewAdapter.font = this.font;

		titleView.setTypeface(font);
		titleView.setTextSize(BulletLibraryList.defaulttitlesize);
		titleView.setText(getResources().getString(R.string.library_selectcaliber));

		final ImageView iv_back = findViewById(R.id.iv_back);
		// Unlike the later screens, this one ignores filterString and always shows the unfiltered
		// list on resume.
		this.refreshList(this.getListItems());

		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.iv_close).setOnClickListener(onClickListener -> {
			finish();
		});
	}

}
