/*
 * Base activity for the bullet-library list screens: sets up a RecyclerView with
 * BulletInsertionPointViewAdapter and a SearchView, and leaves the list contents to subclasses
 * through the two getListItems methods. Search text goes to filterResults, which queries on a
 * worker thread and hands the result to refreshList on the UI thread. The screens are chained with
 * startActivityForResult. onActivityResult forwards a successful result to the previous screen and
 * finishes, so one selection closes every screen of the chain.
 */
package com.telradex.common.bulletlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;
import java.util.List;

public abstract class BulletLibraryList extends Activity {

	/**
	 * Request codes for the child screens; onActivityResult below forwards only SELECT_VENDOR,
	 * SELECT_TYPE and SELECT_AMMO.
	 */
	public static final int SELECT_VENDOR =1;
	public static final int SELECT_TYPE =2;
	public static final int SELECT_AMMO =3;
	public static final int SELECT_ABX =4;

	/**
	 * Holds the launching intent's "filter" extra after onCreate; subclasses read it in onResume
	 * to set the initial search.
	 */
	public String filterString = "";
	private List<LinearLayout> layoutList;

	private LayoutInflater layoutInflater;
	private LinearLayout linearLayout;

	/**
	 * These fields are static, so the layout and style settings are shared by every list screen in
	 * the process.
	 */
	public static int layout_2 = R.layout.list_bullet_library;

	public static Typeface defaultfont = null;
	public static int defaulttitlesize = 15;
	public static int defaultsubtitlesize = 12;
	public static int rowlayout = R.layout.list_bullet_library_row;

	public RecyclerView recyclerViewInsertionPoint;
	public BulletInsertionPointViewAdapter pointViewAdapter;
	public Typeface font;
	public ArrayList<BLAmmoData> mListItems;
	public SearchView searchView;
	private int filterGeneration;
	private final Object filterLock = new Object();


	protected abstract ArrayList<BLAmmoData> getListItems();
	protected abstract ArrayList<BLAmmoData> getListItems(String str);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BulletLibraryList.layout_2);

		this.recyclerViewInsertionPoint = (RecyclerView)findViewById(R.id.recyclerViewInsertionPoint);
		this.pointViewAdapter = new BulletInsertionPointViewAdapter(this );
		this.recyclerViewInsertionPoint.setLayoutManager(new LinearLayoutManager(this));
		this.recyclerViewInsertionPoint.setAdapter(this.pointViewAdapter);

		searchView = findViewById(R.id.searchView);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				filterResults(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterResults(newText);
				return false;
			}
		});



		// getStringExtra returns null when the extra is absent, which subclasses treat as no
		// filter.
		this.filterString = getIntent().getStringExtra("filter");



	}

	@Override
	public void onResume() {

		super.onResume();

	}

	private void filterResults(String newText) {

		// The query runs off the UI thread and the list is swapped on the UI thread. Queries run
		// one at a time, and only the results of the latest query set the list.
		final int generation = ++filterGeneration;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BLAmmoData> results;
				synchronized (filterLock) {
					results = getListItems(newText);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For example, typing "3" then "30" quickly starts generations 1 and 2. If
						// generation 1 finishes last, its results are dropped because
						// filterGeneration is already 2.
						if (generation == filterGeneration) {
							refreshList(results);
						}
					}
				});
			}
		});

		thread.start();
	}



	public void refreshList(ArrayList<BLAmmoData> ammoData) {

		this.pointViewAdapter.ammoData = ammoData;
		// The whole list is replaced, so the adapter is told that every row may have changed.
		this.pointViewAdapter.notifyDataSetChanged();

	}
    public List<LinearLayout> getLayoutList() {

		if (layoutList == null) {
			layoutList = new ArrayList<LinearLayout>();
		}
		return layoutList;
	}

	@Override
	public LayoutInflater getLayoutInflater() {

		if (layoutInflater == null) {
			layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return layoutInflater;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == SELECT_VENDOR || requestCode == SELECT_TYPE ||requestCode == SELECT_AMMO) {
			// Make sure the request was successful
			if (resultCode != RESULT_CANCELED) {

				// Passes the child's data on unchanged, marked RESULT_OK even when the child used
				// some other non-canceled code.
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	public LinearLayout getLinearLayout(){
		return linearLayout;
	}

}
