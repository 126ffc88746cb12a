/*
 * First step of the bullet picker: shows every bullet diameter in the library, each with its
 * count. A tap opens AmmoSelectManufacturer for that diameter using request code 1. getListItems
 * builds the entries once and attaches a listener to each, capturing the raw diameter title.
 * onResume rebuilds the rows on every showing, and for eight known diameters it adds common
 * caliber names to the label. onStart and onStop keep the shared Global.running_activities count.
 */
package com.telmerel.bdx;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.ArrayList;
import java.util.Locale;

public class AmmoSelectCaliber extends BulletLibraryList {

	ArrayList<AmmoData> mListItems;
	
	@Override
	protected ArrayList<AmmoData> getListItems() {
		if (mListItems == null) {
			Intent myIntent = getIntent();		
			final String vendor = myIntent.getStringExtra("vendor-name");
			// The size list comes from the whole library; the "vendor-name" extra read above does
			// not filter it.
			mListItems = BulletLibrary.getInstance().getBulletsBySize();
			for (final AmmoData ad: mListItems) {
				// The title is captured before any display relabelling, so the raw title is what
				// goes out as "type". For example, the row shown as "0.308 (0.30 cal, 7.62mm)"
				// still sends "0.308".
				final String caliberTitle = ad.getTitle();
				ad.mClickListener = new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						Intent myIntent = new Intent(getBaseContext(), AmmoSelectManufacturer.class);
						myIntent.putExtra("type", caliberTitle);
						// This screen stays underneath while the manufacturer list is open, so the
						// back arrow on the next screen returns here.
						startActivityForResult(myIntent, 1);								
					}
				};
			}
		}
		
		return mListItems;
	}

    @Override
    public void onResume() {
        super.onResume();
        Global.app_went_to_background = false;

		// English is forced before inflating, so resources and default-locale formatting ignore
		// the device language.
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());        
        
        // Replacing the content view on each resume discards the old rows, so the loop below can
        // append without duplicating them.
        setContentView(R.layout.list_bullet_library);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
        tv_title.setTypeface(myTypeface);
        tv_title.setTextSize(15.0F);
        tv_title.setText("SELECT CALIBER");        
        
        for (AmmoData ammoData: getListItems()) {
			LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.list_bullet_library_row, null);
			TextView textViewTiler = (TextView) row.findViewById(R.id.textViewTop);
			TextView textViewSize = (TextView) row.findViewById(R.id.textViewBot);
			LinearLayout listClick = (LinearLayout) row.findViewById(R.id.idListClick);
			
	        myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
	        textViewTiler.setTypeface(myTypeface);
	        textViewTiler.setTextSize(18);
	        textViewSize.setTypeface(myTypeface);
	        textViewSize.setTextSize(14);	        
	        
	        String titleText = ammoData.getTitle();
	        // These are exact string matches. Any title not among these eight is shown unchanged,
	        // and a variant spelling such as "0.30" would not match "0.308".
	        if (titleText.equals("0.224")) {
	        	titleText = titleText + " (0.22, 0.223, 5.56mm)";
	        } else if (titleText.equals("0.243")) {
	        	titleText = titleText + " (6mm)";
	        } else if (titleText.equals("0.257")) {
	        	titleText = titleText + " (0.25 cal)";
	        } else if (titleText.equals("0.264")) {
	        	titleText = titleText + " (6.5mm)";
	        } else if (titleText.equals("0.277")) {
	        	titleText = titleText + " (0.270 cal, 6.8mm)";
	        } else if (titleText.equals("0.284")) {
	        	titleText = titleText + " (0.280 cal, 7mm)";
	        } else if (titleText.equals("0.308")) {
	        	titleText = titleText + " (0.30 cal, 7.62mm)";
	        } else if (titleText.equals("0.510")) {
	        	titleText = titleText + " (0.50 cal)";
	        } 	        
			textViewTiler.setText(titleText);
			textViewSize.setText(ammoData.getCount());
										
			listClick.setOnClickListener(ammoData.mClickListener);
			LinearLayout list = (LinearLayout) findViewById(R.id.linearLayoutInsertionPoint);
			list.addView(row);

			// Each row is also kept in the base class's layout list.
			getLayoutList().add(row);						
		}

        // Back
	    
	    ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
	    iv_back.setOnClickListener(new View.OnClickListener() {
	            @Override
				public void onClick(View v) 
	            {
					finish();	
	            }
	        });			        
        
    }    
    
	@Override
	public void onStart() {
		super.onStart();
	    // The next screen's onStart runs before this one's onStop, so the count reaches zero only
	    // when the app itself leaves the foreground.
	    ++Global.running_activities;
	}        
	
	@Override
	public void onStop() {
		super.onStop();
		--Global.running_activities;
	    if (Global.running_activities == 0) {
	      // App in background  
			Global.handleAppWentToBackground();
	    }
	}       
	
}
