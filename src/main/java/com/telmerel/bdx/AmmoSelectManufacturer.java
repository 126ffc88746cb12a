/*
 * Middle step of the bullet picker: reads the chosen diameter from the "type" extra and lists the
 * vendors that have bullets of that size. A tap opens AmmoSelectBullet with both the diameter and
 * the vendor name, using request code 3. getListItems caches the entries and their listeners.
 * onResume re-inflates the rows from that cache each time the screen is shown. onStart and onStop
 * keep the shared Global.running_activities count.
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
import java.util.List;
import java.util.Locale;

public class AmmoSelectManufacturer extends BulletLibraryList {

	ArrayList<AmmoData> mListItems;
	
	@Override
	protected List<AmmoData> getListItems() {
		if (mListItems == null) {
			// The "type" extra is read once, when the list is first built, and the same value is
			// captured by every listener.
			final String type = getIntent().getStringExtra("type");
			mListItems = BulletLibrary.getInstance().getBulletsByVendor(type);
			for (final AmmoData ad: mListItems) {
				// Each entry's title is the vendor name. It is captured per entry so that each row
				// sends its own vendor.
				final String vendor = ad.getTitle();
				ad.mClickListener = new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{
						Intent myIntent = new Intent(getBaseContext(), AmmoSelectBullet.class);
						myIntent.putExtra("type", type);
						myIntent.putExtra("vendor-name", vendor);
						// The next screen returns the intent it received, so on success both
						// extras set here come back with the result.
						startActivityForResult(myIntent, 3);								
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
	    
        // Calling setContentView again drops the previous rows, so the loop below rebuilds a fresh
        // list each time.
        setContentView(R.layout.list_bullet_library);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
        tv_title.setTypeface(myTypeface);
        tv_title.setTextSize(15.0F);
        tv_title.setText("SELECT MANUFACTURER");        
        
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
	        
			textViewTiler.setText(ammoData.getTitle());
			textViewSize.setText(ammoData.getCount());
										
			listClick.setOnClickListener(ammoData.mClickListener);
			LinearLayout list = (LinearLayout) findViewById(R.id.linearLayoutInsertionPoint);
			list.addView(row);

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
	    // The next screen's onStart runs before the previous screen's onStop, so in-app navigation
	    // never lets the count reach zero.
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
