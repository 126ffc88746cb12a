/*
 * Final step of the bullet-library browse: lists the bullets for the caliber ("type") and vendor
 * passed in the launching intent, optionally narrowed by a search string. Tapping a bullet writes
 * its ammoID and the kind "abe" into that intent and returns it with RESULT_OK.
 * BulletLibraryList.onActivityResult in the earlier screens then forwards it back up the chain.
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

public class AmmoSelectBullet extends BulletLibraryList {


	@Override
	protected ArrayList<BLAmmoData> getListItems() {

		return getListItems(null);
	}



	@Override
	protected ArrayList<BLAmmoData> getListItems(String str) {

		// Null or empty means no filter. The full list is loaded once and cached in mListItems, so
		// later calls, including each onResume, reuse it.
		if (str == null || str.equals("")) {

			if (mListItems == null) {

				Intent myIntent = getIntent();
				final String type = myIntent.getStringExtra("type");
				final String vendorName = myIntent.getStringExtra("vendor-name");

				mListItems = new BulletLibrary(getBaseContext()).getBulletsByVendorAndSize(vendorName, type);
				for (final BLAmmoData data : mListItems) {

					data.mClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							myIntent.putExtra("selectedBulletID", data.ammoID);

							//bullet kind: abe or abx
							myIntent.putExtra("bulletKind", "abe");

							setResult(RESULT_OK, myIntent);

							finish();
						}
					};
				}
			}
			return mListItems;
		}

		Intent myIntent = getIntent();
		final String type = myIntent.getStringExtra("type");
		final String vendorName = myIntent.getStringExtra("vendor-name");

		// A filtered query is rebuilt on every call and not cached, so clearing the search falls
		// back to the cached full list.
		final ArrayList<BLAmmoData> filteredItems = new BulletLibrary(getBaseContext()).getBulletsByVendorAndSize(vendorName, type, str);
		for (final BLAmmoData data : filteredItems) {

			data.mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myIntent.putExtra("selectedBulletID", data.ammoID);

					//bullet kind: abe or abx
					myIntent.putExtra("bulletKind", "abe");

					setResult(RESULT_OK, myIntent);

					finish();
				}
			};
		}
		return filteredItems;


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

		titleView.setTypeface(this.font);
		titleView.setTextSize(BulletLibraryList.defaulttitlesize);
		titleView.setText(getResources().getString(R.string.library_selectbullet));

		// filterString starts as the intent's "filter" extra. If present, it is put in the search
		// box and applied, then cleared, so later resumes show the full list.
		if (this.filterString == null  || this.filterString.equals("")) {

			refreshList(this.getListItems());
		}
		else {
			searchView.setQuery(this.filterString, false);
			refreshList(this.getListItems(this.filterString));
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

		Intent myIntent = getIntent();
		final String type = myIntent.getStringExtra("type");
		final String vendorName = myIntent.getStringExtra("vendor-name");

		// The breadcrumb row shows the caliber and vendor chosen on the earlier screens.
		findViewById(R.id.ll_breadcrumbs3).setVisibility(View.VISIBLE);
		TextView tv_breadcrumbs3_caliber = findViewById(R.id.tv_breadcrumbs3_caliber);
		tv_breadcrumbs3_caliber.setText(type + " /");

		TextView tv_breadcrumbs3_brand = findViewById(R.id.tv_breadcrumbs3_brand);
		tv_breadcrumbs3_brand.setText(vendorName + " /");
	}
}
