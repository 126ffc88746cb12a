/*
 * Lists the scopes of the brand named in the intent's "brand" extra, optionally narrowed by a
 * search filter, and opens the reticle list for the tapped scope. Each item's click listener
 * starts the activity class returned by getReticleSelectReticle with request code 2, passing the
 * brand, the item's title as "scope" and the active filter. The unfiltered list is cached in
 * mListItems and rebuilt only when missing or after a filtered query replaced it. onResume marks
 * this screen as the scope step, applies any pending filterString once and then clears it.
 */
package com.telradex.common.Reticle;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

/**
 * <h1>Library Feature, List available scope for selected brand</h1>
 *
 */
public class ReticleSelectScope extends ReticleLibraryList {

	/**
	 * Read from the intent on each rebuild; the listeners read this field when tapped rather than
	 * keeping their own copy.
	 */
	String brand;

	/** True while mListItems holds a filtered result rather than all scopes for the brand. */
	private boolean mListFiltered;

	@Override
	protected ArrayList<RLReticleData> getListItems() {
		return getListItems(null);
	}

	@Override
	protected ArrayList<RLReticleData> getListItems(String filter) {
		if (filter==null || filter.equals("")) {
			// Reuses the cached list and listeners unless no list exists yet or the current one
			// came from a filter.
			if (mListItems==null || mListFiltered) {
				brand = getIntent().getStringExtra("brand");
				mListItems = ReticleManager.instance.getScopesByBrand(brand);
				mListFiltered = false;
				for (final RLReticleData item: mListItems) {
					// The item's title is captured here and sent on as the "scope" extra.
					final String val=item.getTitle();
					item.mClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getBaseContext(), getReticleSelectReticle());
							intent.putExtra("brand", brand);
							intent.putExtra("scope", val);
							// Taps on the unfiltered list pass an empty filter; the filtered
							// branch passes the current query instead.
							intent.putExtra("filter", "");
							startActivityForResult(intent, 2);
							overridePendingTransition(0,0);
						}
					};
				}
			}
		} else {
			brand = getIntent().getStringExtra("brand");
			// Filtered results are never cached: every non-empty filter queries ReticleManager
			// again.
			mListItems = ReticleManager.instance.getScopesByBrand(brand, filter);
			mListFiltered = true;
			for (final RLReticleData item: mListItems) {
				final String val=item.getTitle();
				item.mClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(), getReticleSelectReticle());
						intent.putExtra("brand", brand);
						intent.putExtra("scope", val);
						intent.putExtra("filter", filter);
						startActivityForResult(intent, 2);
						overridePendingTransition(0,0);
					}
				};
			}
		}
		return mListItems;
	}
	
	/**
	 * Overridable hook choosing which activity class opens when a scope is tapped; subclasses can
	 * return their own.
	 */
	public Class<?> getReticleSelectReticle() {
		return ReticleSelectReticle.class;
	}

	@Override
	public void onResume() {
		super.onResume();
		isSelectingBrand = false;
		isSelectingScope = true;
		isSelectingReticle = false;
		// The pending filter is placed in the search view without submitting it (false) and
		// applied directly; nulling it afterwards makes later resumes show the full list.
		if (filterString!=null && !filterString.equals("")) {
			searchView.setQuery(filterString, false);
			refreshList(getListItems(filterString));
		} else {
			refreshList(getListItems());
		}
		filterString = null;
		final TextView headline = (TextView)findViewById(R.id.tv_title);
		headline.setText(getResources().getString(R.string.library_selectscope));

		// back button
		final ImageView backbttn = (ImageView) findViewById(R.id.iv_back);
		backbttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
