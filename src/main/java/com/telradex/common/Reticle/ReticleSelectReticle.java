/*
 * Shows the reticles for the brand and scope named in the launching intent's "brand" and "scope"
 * extras, optionally narrowed by a search filter, and hands the chosen reticle back to the caller.
 * getListItems fetches the list from ReticleManager and attaches to each item a click listener
 * that returns its reticle ID with RESULT_OK and closes the screen without a transition animation.
 * The unfiltered list is cached in mListItems, and mListFiltered decides when it must be rebuilt.
 * onResume marks this screen as the reticle step, applies any pending filterString once, then
 * clears it.
 */
package com.telradex.common.Reticle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

/**
 * <h1>Library Feature, List all available reticle for selected brand and scope</h1>
 *
 */
public class ReticleSelectReticle extends ReticleLibraryList {

	/**
	 * True while mListItems holds a filtered result, so the next unfiltered request reloads the
	 * full list instead of reusing the filtered one.
	 */
	private boolean mListFiltered;

	@Override
	protected ArrayList<RLReticleData> getListItems() {
		return getListItems(null);
	}

	@Override
	protected ArrayList<RLReticleData> getListItems(String filter) {
		Intent intent;
		if (filter==null || filter.equals("")) {
			// The list and its listeners are rebuilt only when there is no list yet or the last
			// one was filtered; otherwise the cached list is returned as is.
			if (mListItems==null || mListFiltered) {
				mListFiltered = false;
				intent = getIntent();
				final String scopeString = intent.getStringExtra("scope");
				final String brandString = intent.getStringExtra("brand");
				mListItems = ReticleManager.instance.getScopesByBrandAndScope(brandString, scopeString);
				for (final RLReticleData item: mListItems) {
					@SuppressWarnings("unused") final String val=item.getTitle();
					item.mClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The ID is put on the same intent that started this activity, so the
							// caller gets the original brand and scope extras back along with
							// "selectedReticleID".
							intent.putExtra("selectedReticleID", item.reticleID);
							setResult(Activity.RESULT_OK, intent);
							finish();
							overridePendingTransition(0,0);
						}
					};
				}
			}
		} else {
			// Filtered results are never cached: every non-empty filter queries ReticleManager
			// again.
			mListFiltered = true;
			intent = getIntent();
			final String scopeString = intent.getStringExtra("scope");
			final String brandString = intent.getStringExtra("brand");
			mListItems = ReticleManager.instance.getScopesByBrandAndScope(brandString, scopeString, filter);
			for (final RLReticleData item: mListItems) {
				@SuppressWarnings("unused") final String val=item.getTitle();
				item.mClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent.putExtra("selectedReticleID", item.reticleID);
						setResult(Activity.RESULT_OK, intent);
						finish();
						overridePendingTransition(0,0);
					}
				};
			}
		}
		return mListItems;
	}

	@Override
	public void onResume() {
		super.onResume();
		isSelectingBrand = false;
		isSelectingScope = false;
		isSelectingReticle = true;
		final TextView headline = (TextView)findViewById(R.id.tv_title);
		headline.setText(getResources().getString(R.string.library_selectreticle));
		// The pending filter is shown in the search view without submitting it (false) and applied
		// directly; nulling it below means later resumes show the full list.
		if (filterString!=null && !filterString.equals("")) {
			searchView.setQuery(filterString, false);
			refreshList(getListItems(filterString));
		} else {
			refreshList(getListItems());
		}
		filterString = null;

		// back button
		final ImageView backbttn = (ImageView) findViewById(R.id.iv_back);
		backbttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns the bitmap unchanged.
	 */
	public Bitmap reticleImageCleanUp(Bitmap img) {
		return img;
	}

}
