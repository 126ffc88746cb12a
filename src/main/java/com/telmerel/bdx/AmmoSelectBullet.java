/*
 * Final step of the bullet picker: lists the bullets that match the caliber ("type") and vendor
 * ("vendor-name") passed in the intent. A tap copies that bullet's values into Global and returns
 * RESULT_OK to the screen that started this one. getListItems builds the entries once and gives
 * each its click listener. onResume rebuilds the whole screen from those cached entries each time
 * it is shown. onStart and onStop maintain the shared Global.running_activities count, which is
 * used to detect when the app goes to the background.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.BulletLibrary.Bullet;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.ArrayList;
import java.util.Locale;

public class AmmoSelectBullet extends BulletLibraryList {

	ArrayList<AmmoData> mListItems;
	
	@Override
	protected ArrayList<AmmoData> getListItems() {
		// The list is built only on the first call, so listeners are attached once and later
		// resumes reuse the same entries.
		if (mListItems == null) {
			Intent myIntent = getIntent();		
			final String type = myIntent.getStringExtra("type");
			final String vendor = myIntent.getStringExtra("vendor-name");
			
			mListItems = BulletLibrary.getInstance().getBulletsByVendorAndSize(vendor, type);
			for (final AmmoData ad: mListItems) {
				ad.mClickListener = new View.OnClickListener() 
				{
					public void onClick(View arg0) 
					{

						// The entry's long ID is cast to int. That same int is then used to look
						// the bullet up again in the library, so the copied bd, bw, g1 and g7
						// values come from the library record.
						Global.ammoID = (int) ad.getID();
						Bullet b = BulletLibrary.getInstance().getBulletByID(Global.ammoID);
					    Global.selectedBulletBD = b.bd;
					    Global.selectedBulletBW = b.bw;
					    Global.selectedBulletG1BC = b.g1;
					    Global.selectedBulletG7BC = b.g7;
					    Global.ammoSelected = true;
					    // Sends back the same intent this screen was started with, still holding
					    // its "type" and "vendor-name" extras, then closes the screen.
					    setResult(Activity.RESULT_OK, myIntent);
					    finish();				

							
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

		// English is forced before the layout is inflated, so resources and default-locale
		// formatting do not follow the device language.
		Locale locale = new Locale("en");
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());        
        
        // Calling setContentView on every resume replaces the previous view tree, so all rows
        // below are inflated again from the cached list.
        setContentView(R.layout.list_bullet_library);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
        tv_title.setTypeface(myTypeface);
        tv_title.setTextSize(15.0F);
        tv_title.setText("SELECT BULLET");        
        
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

			// Each new row is also recorded in the base class's layout list.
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
	    // When one screen starts another, the new screen's onStart runs before the old screen's
	    // onStop. Moving between screens inside the app therefore never drops the count to zero;
	    // only leaving the app does.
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
