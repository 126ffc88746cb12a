/*
 * RecyclerView adapter shared by the bullet-library list screens. Each row shows a data item's
 * title and count and forwards taps to the item's own mClickListener. The owning activity sets
 * ammoData and font directly and calls notifyDataSetChanged through BulletLibraryList.refreshList.
 * bind applies the font and fixed text sizes and, for some diameter titles, appends a list of
 * common names.
 */
package com.telradex.common.bulletlibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.model.BLAmmoData;

import java.util.ArrayList;

public class BulletInsertionPointViewAdapter extends RecyclerView.Adapter<BulletInsertionPointViewAdapter.ViewHolder>
{
    private static final String TAG = BulletInsertionPointViewAdapter.class.getSimpleName();


    /**
     * Set by the activity; null is treated as an empty list.
     */
    ArrayList<BLAmmoData> ammoData;

    private final LayoutInflater mInflater;
    public Typeface font;


    public BulletInsertionPointViewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.list_bullet_library_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Exceptions while binding are logged instead of thrown, so a bad item, such as one with a
        // null title, leaves that row unchanged rather than crashing the list.
        try {
            holder.bind(ammoData.get(position));
        }
        catch (Exception e) {
            Log.e(TAG, "onBindViewHolder: " + e.toString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {

        if (ammoData == null)
            return 0;
        return ammoData.size();
    }


    // stores and recycles views as they are scrolled off screen
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private TextView topTextView;
        private TextView botTextView;

        private View dataRow;

        public ViewHolder(View itemView) {
            super(itemView);

            dataRow = itemView;
            topTextView = itemView.findViewById(R.id.textViewTop);
            botTextView = itemView.findViewById(R.id.textViewBot);
        }


        /**
         * The font is read from the adapter on every bind, so a font assigned after the rows were
         * created still reaches them when they are rebound.
         */
        public void bind(BLAmmoData dat) {

            topTextView.setTypeface(font);
            topTextView.setTextSize(15);

            botTextView.setTypeface(font);
            botTextView.setTextSize(12);

            String str = dat.getTitle();
            // Titles are matched as exact strings, so "0.308" becomes "0.308 (0.30 cal, 7.62mm)"
            // while "0.30" or "0.3080" is left as is.
            if(str.equals("0.224")) {
                str += " (0.22, 0.223, 5.56mm)";
            }
            else if(str.equals("0.243")) {
                str += " (6mm)";
            }
            else if(str.equals("0.257")) {
                str += " (0.25 cal)";
            }
            else if(str.equals("0.264")) {
                str += " (6.5mm)";
            }
            else if(str.equals("0.277")) {
                str += " (0.270 cal, 6.8mm)";
            }
            else if(str.equals("0.284")) {
                str += " (0.280 cal, 7mm)";
            }
            else if(str.equals("0.308")) {
                str += " (0.30 cal, 7.62mm)";
            }
            else if(str.equals("0.510")) {
                str += " (0.50 cal)";
            }
           topTextView.setText(str);
           botTextView.setText(dat.getCount());
            // Each item carries its own listener, so a recycled row view takes on the action of
            // whatever item it currently shows.
            dataRow.setOnClickListener(dat.mClickListener);
        }
    }



}
