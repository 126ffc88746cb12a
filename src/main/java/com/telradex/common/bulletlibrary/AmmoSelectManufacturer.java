/*
 * Middle step of the bullet-library browse: lists the vendors that have bullets of the diameter
 * passed as the "type" extra. Tapping a vendor opens AmmoSelectBullet with the type, the vendor
 * and the current search text, using request code SELECT_AMMO. A selection coming back is
 * forwarded by the inherited onActivityResult.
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

public class AmmoSelectManufacturer extends BulletLibraryList {

	@Override
	protected ArrayList<BLAmmoData> getListItems() {

		return getListItems(null);
	}

	@Override
	protected ArrayList<BLAmmoData> getListItems(String str) {

		// As in AmmoSelectCaliber, only null counts as unfiltered; an empty string is treated as a
		// filter.
		if (str == null) {

			if (mListItems == null) {

				String type = getIntent().getStringExtra("type");
				mListItems = new BulletLibrary(getBaseContext()).getBulletsByVendor(type);
				for (BLAmmoData data : mListItems) {
					// The vendor name is captured per row, so each listener opens the bullet list
					// for its own vendor.
					final String vendor = data.getTitle();

					data.mClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent newIntent = new Intent(getBaseContext(), AmmoSelectBullet.class);
							newIntent.putExtra("type", type);
							newIntent.putExtra("vendor-name", vendor);
							newIntent.putExtra("filter", "");
							startActivityForResult(newIntent, BulletLibraryList.SELECT_AMMO);
						}
					};
				}
			}
			return mListItems;
		}

		String type = getIntent().getStringExtra("type");
		// This overwrites mListItems, so a later unfiltered call returns the most recent filtered
		// vendor list rather than rebuilding it.
		mListItems = new BulletLibrary(getBaseContext()).getBulletsByVendor(type, str);

		for (BLAmmoData data : mListItems) {
			final String vendor = data.getTitle();
			final String filter = str;

			data.mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent newIntent = new Intent(getBaseContext(), AmmoSelectBullet.class);
					newIntent.putExtra("type", type);
					newIntent.putExtra("vendor-name", vendor);
					newIntent.putExtra("filter", filter);
					startActivityForResult(newIntent, BulletLibraryList.SELECT_AMMO);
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
		titleView.setTypeface(font);
		titleView.setTextSize(BulletLibraryList.defaulttitlesize);
		titleView.setText(getResources().getString(R.string.library_selectmanufacturer));

		// An incoming "filter" extra is put in the search box and applied once, then cleared, so
		// later resumes refresh from mListItems.
		if (this.filterString == null || this.filterString.equals("")) {

			this.refreshList(this.getListItems());
		}
		else {
			searchView.setQuery(this.filterString, false);
			this.refreshList(this.getListItems(this.filterString));
		}
		this.filterString = null;

		final ImageView iv_back = findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.iv_close).setOnClickListener(onClickListener -> {
			finish();
		});

		String type = getIntent().getStringExtra("type");

		// The breadcrumb shows the diameter chosen on the previous screen.
		findViewById(R.id.ll_breadcrumbs2).setVisibility(View.VISIBLE);
		TextView tv_breadcrumbs2_caliber = findViewById(R.id.tv_breadcrumbs2_caliber);
		tv_breadcrumbs2_caliber.setText(type + " /");

	}
}
