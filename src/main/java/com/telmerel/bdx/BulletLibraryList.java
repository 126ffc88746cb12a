/*
 * Abstract base activity for list screens that lazily caches its layout inflater, its
 * insertion-point layout and a list of row layouts, and closes itself with RESULT_OK when a
 * selection screen started with one of its three request codes comes back with anything other than
 * a cancel. Subclasses supply the AmmoData items through getListItems.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telmerel.bdx.BulletLibrary.AmmoData;

import java.util.ArrayList;
import java.util.List;

public abstract class BulletLibraryList extends Activity {
	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;
	private List<LinearLayout> layoutList;

	protected static final int SELECT_VENDOR = 1;
	protected static final int SELECT_TYPE = 2;
	protected static final int SELECT_AMMO = 3;

	abstract protected List<AmmoData> getListItems();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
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
			// The inflater comes from the base context's system service rather than the activity's
			// own, and is fetched once and then reused.
			layoutInflater = (LayoutInflater) getBaseContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		return layoutInflater;
	}

	public LinearLayout getLinearLayout() {
		if (linearLayout == null) {
			// findViewById returns null until a content view containing this id has been set, and
			// a null result is not cached, so a later call retries the lookup.
			linearLayout = (LinearLayout) findViewById(R.id.linearLayoutInsertionPoint);
		}

		return linearLayout;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_VENDOR:
		case SELECT_TYPE:
		case SELECT_AMMO:
			// A result code of 0 is RESULT_CANCELED. Any other code, including custom ones, makes
			// this screen report RESULT_OK to its own caller and close, so a success in a nested
			// selection passes back up the chain.
			if (resultCode == 0) { // cancelled
				break; // do nothing
			} else {
				setResult(RESULT_OK);
				finish();
			}

			break;
		}
	}
}
