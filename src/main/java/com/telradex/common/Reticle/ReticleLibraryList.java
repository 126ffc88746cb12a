/*
 * Gives each catalogue level the same screen: a search box above a RecyclerView, filled from the
 * subclass's getListItems. Each text change or submit runs getListItems again with the typed text
 * and swaps the whole list into the adapter. Row clicks go to the listener that each RLReticleData
 * carries, so the subclass decides what a pick opens.
 */
package com.telradex.common.Reticle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.model.RLReticleData;

import java.util.ArrayList;

/**
 * Base screen for the reticle catalogue levels (brand, scope, reticle); each subclass supplies its
 * own list. A level that gets a successful result from the next passes it up and finishes, so the
 * chain closes back to the first caller.
 */
public abstract class ReticleLibraryList extends Activity {

	public String filterString = "";
	public ArrayList<RLReticleData> mListItems;
	public SearchView searchView;
	public RecyclerView recyclerView;
	public ReticleAdapter adapter;

	public boolean isSelectingBrand = false;
	public boolean isSelectingScope = false;
	public boolean isSelectingReticle = false;

	/**
	 * Subclasses supply the rows with no filter and for a search text. The adapter shows whatever
	 * list it is given, and a null list shows as empty.
	 */
	protected abstract ArrayList<RLReticleData> getListItems();
	protected abstract ArrayList<RLReticleData> getListItems(String filter);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_bullet_library);

		recyclerView = findViewById(R.id.recyclerViewInsertionPoint);
		adapter = new ReticleAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		searchView = findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				refreshList(getListItems(query));
				// Returning false leaves the SearchView's own handling of the event in place.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				refreshList(getListItems(newText));
				return false;
			}
		});

		// Only stores the filter sent by the previous level, which is null when the intent has
		// none. Nothing here loads the first list, so the adapter shows no rows until refreshList
		// is called.
		this.filterString = getIntent().getStringExtra("filter");
	}

	public void refreshList(ArrayList<RLReticleData> items) {
		adapter.items = items;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel, including a custom code, is passed up as RESULT_OK with
		// the same data. A cancelled child leaves this level open for another pick.
		if (resultCode != RESULT_CANCELED) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	public class ReticleAdapter extends RecyclerView.Adapter<ReticleAdapter.ViewHolder> {

		ArrayList<RLReticleData> items;

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bullet_library_row, parent, false));
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RLReticleData item = items.get(position);
			holder.top.setText(item.getTitle());
			holder.bottom.setText(item.getCount());
			// The listener is set on every bind because recycled holders keep the last row's
			// listener. A row whose data has no listener clears it.
			holder.itemView.setOnClickListener(item.mClickListener);
		}

		@Override
		public int getItemCount() {
			return items == null ? 0 : items.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			final TextView top;
			final TextView bottom;

			ViewHolder(View itemView) {
				super(itemView);
				top = itemView.findViewById(R.id.textViewTop);
				bottom = itemView.findViewById(R.id.textViewBot);
			}
		}
	}
}
