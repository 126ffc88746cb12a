/*
 * Edits one ballistic profile (a Gun with its Sight, Bullet and Weapon parts) on a single portrait
 * screen. onCreate loads the profile named by the "profileid" extra or makes a new one, and
 * loadProfileDataintoWidgets renders it, converting stored inch, feet-per-second, yard, Fahrenheit
 * and grain values into the units chosen in PreferencesManager. Buttons and the bullet dialogs
 * change the profile object directly and then re-render. Typed text reaches the profile only in
 * saveProfileData, which parses every field back to stored units, range-checks them all, then
 * creates or updates the profile through ProfileManager. Bullet picks flow through select_core, a
 * selection activity, onActivityResult and, for library bullets, drag_curve_select.
 */
package com.telradex.common.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.ABCore;
import com.telradex.common.BulletLibrary;
import com.telradex.common.Convert;
import com.telradex.common.PreferencesManager;
import com.telradex.common.ProfileManager;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.bulletlibrary.AmmoSelectAbxBullet;
import com.telradex.common.bulletlibrary.AmmoSelectCaliber;
import com.telradex.common.core.abx_core;
import com.telradex.common.model.LanguageHandler;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;

import java.util.Locale;

/**
 * State lives in the profile object; the text fields are only a view of it until saveProfileData
 * copies them back, and every re-render overwrites typed but unsaved text with the profile's
 * values.
 */
public class ProfileEditorActivity extends AppCompatActivity {

	public PreferencesManager prefs;
	/**
	 * The profile being edited; handlers change its parts in place, so toggled values live in
	 * memory and reach storage only through saveProfileData.
	 */
	public Gun profile;
	public ProfileManager proMgr;
	public BulletLibrary bulletLibrary;

	/**
	 * Set in onCreate and read by the listeners and by loadProfileDataintoWidgets (scopeUnitsBtn);
	 * being static, each new onCreate replaces them with the newest instance's views.
	 */
	public static TextView dbBtn, dcBtn, twBtn, scopeUnitsBtn, clearDsfBtn;
	public static ImageView saveBtn, calBtn;
	static Activity thisActivity;

	/**
	 * Whole numbers shown in the Celsius temperature fields in place of a converted temperature
	 * when the speed in the same table column is zero; Java starts them at 0.
	 */
	public static int defualtT1, defualtT2, defualtT3,
			defualtT4, defualtT5, defualtT6;
	public static int defualtMV1, defualtMV2, defualtMV3,
			defualtMV4, defualtMV5, defualtMV6;

	
	
	/**
	 * Set to 1 by any instance's onCreate; nothing in this class resets it.
	 */
	static int created = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept statically so the dialog listeners can build Intents and saveProfileData can show
		// its toast with this Activity as the Context.
		thisActivity = this;
		created = 1;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_editor);

		prefs = new PreferencesManager(this);
		proMgr = new ProfileManager(this);
		bulletLibrary = new BulletLibrary(this);


		// The starting Intent must carry an extras bundle; a missing "profileid" string means a
		// new profile named from the language table, otherwise the profile is looked up by GUID.
		Bundle extras = getIntent().getExtras();
		String profileId = extras.getString("profileid");

		if (profileId == null) {
			profile = new Gun();
			profile.setName(LanguageHandler.instance.getString("ct_profile_newprofile"));
		} else {
			profile = proMgr.getProfileByGuid(profileId);
		}

		dbBtn = (TextView) findViewById(R.id.idBulletDB);
		dcBtn = (TextView) findViewById(R.id.bcUnits);
		twBtn = (TextView) findViewById(R.id.twUnits);
		clearDsfBtn = (TextView) findViewById(R.id.tv_dsf_clear);
		scopeUnitsBtn = (TextView) findViewById(R.id.scopeUnits);
		calBtn = (ImageView) findViewById(R.id.iv_cal);
		saveBtn = (ImageView) findViewById(R.id.iv_save);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");
		ViewGroup v = (ViewGroup) findViewById(R.id.profileView);
		Utilities.applyCustomFont(v, font);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Fields are filled before listeners attach; onResume fills them again right after, so the
		// first display is rendered twice.
		loadProfileDataintoWidgets();

		// Opens the solver choice dialog, which leads to a bullet selection activity.
		dbBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_core();
			}
		});
		// Toggles the drag selector between 0 and 1 only; any other value, such as 10 from the
		// drag dialog or a solver bullet id, is left as is and the screen is just refreshed.
		dcBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Bullet bullet = profile.getBullet();

				if (bullet.getDC() == 0) {
					bullet.setDC(1);

					if (bullet.getG7() <= 0) {
						// Switching to 1 fills an empty G7 from G1 with the factor 0.512, e.g. G1
						// 0.500 gives G7 0.256; a positive G7 already present is kept.
						bullet.setG7(bullet.getG1() * 0.512f);
					}

				} else if (bullet.getDC() == 1) {
					bullet.setDC(0);
					if (bullet.getG1() <= 0) {
						// The reverse step divides, so G7 0.256 gives back G1 0.500; a positive G1
						// is never overwritten.
						bullet.setG1(bullet.getG7() / 0.512f);
					}
				}

				loadProfileDataintoWidgets();
			}
		});
		clearDsfBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After clearing, the re-render reads getVl()[0] to choose the title and blanks
				// the clear label when it is zero.
				profile.clearDSF();
				loadProfileDataintoWidgets();

			}
		});
		twBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Weapon w = profile.getWeapon();

				// Only the sign flips; the field shows the absolute value and the twUnits label
				// carries the sign as a -R or -L suffix, e.g. 10 becomes -10 and shows 10.00 with
				// IN-L, which saveProfileData reads back.
				double bt = w.getBt();
				bt = bt * -1;
				w.setBt(bt);
				
				loadProfileDataintoWidgets();

			}
		});
		calBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfileData();
			}
		});
		dbBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_core();
			}
		});
		scopeUnitsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sight s = profile.getWeapon().getSight();

				// When getEUnits returns 1 the sight is set to 2 and labelled MOAS, otherwise set
				// to 1 and labelled MILS; the render uses 1 for MILS and anything else for MOAS.
				if (s.getEUnits() == 1) {
					s.setSightUnits(2);
					scopeUnitsBtn.setText("MOAS");
				} else {
					s.setSightUnits(1);
					scopeUnitsBtn.setText("MILS");
				}
			}
		});
		ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving; changes made to the profile object so far are not stored
                // by this class.
                finish();
            }
        });
	}

	/**
	 * Copies the profile into every field and unit label, converting by each preference:
	 * dimensions 1 inches else centimetres, speed 1 feet per second else metres per second, range
	 * 2 metres else yards, temperature 1 Fahrenheit else Celsius, weight 1 grains else grams. It
	 * replaces whatever was typed, so any step that must keep typed text copies it into the
	 * profile first.
	 */
	public void loadProfileDataintoWidgets() {

		//Load up the DIM entries
		if (prefs.getDimUnits() == 1) {

			((EditText) findViewById(R.id.shEntry)).setText(String.format("%1.2f", profile.getSHI()));
			((EditText) findViewById(R.id.zhEntry)).setText(String.format("%1.2f", profile.getZH()));
			((EditText) findViewById(R.id.zoEntry)).setText(String.format("%1.2f", profile.getZO()));
			((EditText) findViewById(R.id.twEntry)).setText(String.format("%2.2f", Math.abs(profile.getBT())));
			((EditText) findViewById(R.id.bdEntry)).setText(String.format("%1.3f", profile.getBD()));
			((EditText) findViewById(R.id.blEntry)).setText(String.format("%1.3f", profile.getBL()));
			
			((TextView) findViewById(R.id.shUnits)).setText("IN");
			((TextView) findViewById(R.id.zhUnits)).setText("IN");
			((TextView) findViewById(R.id.zoUnits)).setText("IN");
			((TextView) findViewById(R.id.bdUnits)).setText("IN");
			((TextView) findViewById(R.id.blUnits)).setText("IN");
			
			// Zero or negative values get the -L suffix; since the field shows Math.abs, the
			// suffix is the only place the sign survives.
			if (profile.getBT() > 0)
				((TextView) findViewById(R.id.twUnits)).setText("IN-R");
			else
				((TextView) findViewById(R.id.twUnits)).setText("IN-L");
			
		} else {
			
			//Display values in CM
			((EditText) findViewById(R.id.shEntry)).setText(String.format("%1.2f", Convert.in2cm(profile.getSHI())));
			((EditText) findViewById(R.id.zhEntry)).setText(String.format("%1.2f", Convert.in2cm(profile.getZH())));
			((EditText) findViewById(R.id.zoEntry)).setText(String.format("%1.2f", Convert.in2cm(profile.getZO())));
			((EditText) findViewById(R.id.twEntry)).setText(String.format("%2.2f", Math.abs(Convert.in2cm(profile.getBT()))));
			((EditText) findViewById(R.id.bdEntry)).setText(String.format("%1.3f", Convert.in2cm(profile.getBD())));
			((EditText) findViewById(R.id.blEntry)).setText(String.format("%1.3f", Convert.in2cm(profile.getBL())));
			
			((TextView) findViewById(R.id.shUnits)).setText("CM");
			((TextView) findViewById(R.id.zhUnits)).setText("CM");
			((TextView) findViewById(R.id.zoUnits)).setText("CM");
			((TextView) findViewById(R.id.bdUnits)).setText("CM");
			((TextView) findViewById(R.id.blUnits)).setText("CM");
			
			if (profile.getBT() > 0)
				((TextView) findViewById(R.id.twUnits)).setText("CM-R");
			else
				((TextView) findViewById(R.id.twUnits)).setText("CM-L");
		}
		//Load the MV and MV-T entries
		
		double[][] mv_temp = profile.getMVTemp();
		
		// Speeds use %3.0f and are rounded to whole numbers, so saving untouched fields can still
		// shift stored values slightly, more so after the metric conversion and back.
		if(prefs.getMVUnits() ==1){
			
			((EditText) findViewById(R.id.mvEntry)).setText(String.format("%3.0f", profile.getMV()));
			((EditText) findViewById(R.id.mv1)).setText(String.format("%3.0f", mv_temp[1][0]));
			((EditText) findViewById(R.id.mv2)).setText(String.format("%3.0f", mv_temp[1][1]));
			((EditText) findViewById(R.id.mv3)).setText(String.format("%3.0f", mv_temp[1][2]));
			((EditText) findViewById(R.id.mv4)).setText(String.format("%3.0f", mv_temp[1][3]));
			((EditText) findViewById(R.id.mv5)).setText(String.format("%3.0f", mv_temp[1][4]));
			((EditText) findViewById(R.id.mv6)).setText(String.format("%3.0f", mv_temp[1][5]));
			
			((TextView) findViewById(R.id.mvUnits)).setText("FPS");
			((TextView) findViewById(R.id.mvUnits2)).setText("FPS");
			
		} else{
			
			((EditText) findViewById(R.id.mvEntry)).setText(String.format("%3.0f", Convert.feet2meters(profile.getMV())));
			((EditText) findViewById(R.id.mv1)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][0])));
			((EditText) findViewById(R.id.mv2)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][1])));
			((EditText) findViewById(R.id.mv3)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][2])));
			((EditText) findViewById(R.id.mv4)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][3])));
			((EditText) findViewById(R.id.mv5)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][4])));
			((EditText) findViewById(R.id.mv6)).setText(String.format("%3.0f", Convert.feet2meters(mv_temp[1][5])));
			
			((TextView) findViewById(R.id.mvUnits)).setText("M/S");
			((TextView) findViewById(R.id.mvUnits2)).setText("M/S");
			
		}
		
		//Load up the ZR entry
		
		
		
		if (prefs.getRangeUnits() == 2) {

			((EditText) findViewById(R.id.zrEntry)).setText(String.format("%3.0f", Convert.yards2meters(profile.getZR())));
			((TextView) findViewById(R.id.zrUnits)).setText("M");

		} else {

			((EditText) findViewById(R.id.zrEntry)).setText(String.format("%3.0f", profile.getZR()));
			((TextView) findViewById(R.id.zrUnits)).setText("Y");

		}
		
		
		//Load all temperature data
		
		if(prefs.getTempUnits() == 1){
			
			((EditText) findViewById(R.id.t1)).setText(String.format("%3.0f", mv_temp[0][0]));
			((EditText) findViewById(R.id.t2)).setText(String.format("%3.0f", mv_temp[0][1]));
			((EditText) findViewById(R.id.t3)).setText(String.format("%3.0f", mv_temp[0][2]));
			((EditText) findViewById(R.id.t4)).setText(String.format("%3.0f", mv_temp[0][3]));
			((EditText) findViewById(R.id.t5)).setText(String.format("%3.0f", mv_temp[0][4]));
			((EditText) findViewById(R.id.t6)).setText(String.format("%3.0f", mv_temp[0][5]));
			
			((TextView) findViewById(R.id.tpUnits)).setText("F");
			
		}else{
			
			// In Celsius mode a temperature cell shows its converted value only when the row 1
			// speed in the same column is non-zero, else the matching defualtT value; saving then
			// treats that number as Celsius. Fahrenheit mode shows row 0 as stored with no
			// substitution.
			if(mv_temp[1][0] != 0){
				((EditText) findViewById(R.id.t1)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][0])));
			}else if( mv_temp[1][0] == 0){
				((EditText) findViewById(R.id.t1)).setText(Integer.toString(defualtT1));
			}
			
			if(mv_temp[1][1] != 0){
				((EditText) findViewById(R.id.t2)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][1])));
			}else if( mv_temp[1][1] == 0){
				((EditText) findViewById(R.id.t2)).setText(Integer.toString(defualtT2));
			}
			
			if(mv_temp[1][2] != 0){
				((EditText) findViewById(R.id.t3)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][2])));
			}else if( mv_temp[1][2] == 0){
				((EditText) findViewById(R.id.t3)).setText(Integer.toString(defualtT3));
			}
			
			if(mv_temp[1][3] != 0){
				((EditText) findViewById(R.id.t4)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][3])));
			}else if( mv_temp[1][3] == 0){
				((EditText) findViewById(R.id.t4)).setText(Integer.toString(defualtT4));
			}
			
			if(mv_temp[1][4] != 0){
				((EditText) findViewById(R.id.t5)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][4])));
			}else if( mv_temp[1][4] == 0){
				((EditText) findViewById(R.id.t5)).setText(Integer.toString(defualtT5));
			}
			
			if(mv_temp[1][5] != 0){
				((EditText) findViewById(R.id.t6)).setText(String.format("%3.0f", Convert.fahr2celsius(mv_temp[0][5])));
			}else if( mv_temp[1][5] == 0){
				((EditText) findViewById(R.id.t6)).setText(Integer.toString(defualtT6));
			}

			((TextView) findViewById(R.id.tpUnits)).setText("C");
		}
		
		
		((TextView) findViewById(R.id.bcUnits)).setText(profile.getBullet().getDCDisplay());
		
		((EditText) findViewById(R.id.nameEntry)).setText(profile.getName());
		((EditText) findViewById(R.id.bcEntry)).setText(String.format("%1.3f", profile.getBC()));
		((EditText) findViewById(R.id.ssfVEntry)).setText(String.format("%.3f", profile.getSSFV()));
		((EditText) findViewById(R.id.ssfHEntry)).setText(String.format("%.3f", profile.getSSFH()));
		
		// Weight is stored in grains; grams are shown through gr2gm and converted back with gm2gr
		// on save.
		if (prefs.getBWUnits() == 1) {
			((EditText) findViewById(R.id.bwEntry)).setText(String.format("%.1f", profile.getBW()));
			((TextView) findViewById(R.id.bwUnits)).setText("GR");
		} else {
			((EditText) findViewById(R.id.bwEntry)).setText(String.format("%.1f", Convert.gr2gm(profile.getBW())));
			((TextView) findViewById(R.id.bwUnits)).setText("GM");
		}

		// A zero first element of getVl() counts as uncalibrated: the title says so and the CLEAR
		// DSF label is emptied, leaving no visible text to tap.
		if (profile.getVl()[0] == 0) {
			((TextView) findViewById(R.id.tv_dsf_title)).setText("DROP SCALE (UNCALIBRATED)");
			((TextView) findViewById(R.id.tv_dsf_clear)).setText("");

		} else {
			((TextView) findViewById(R.id.tv_dsf_title)).setText("DROP SCALE (CALIBRATED)");
			((TextView) findViewById(R.id.tv_dsf_clear)).setText("CLEAR DSF");

		}

		if (profile.getSight().getEUnits() == 1) {
			scopeUnitsBtn.setText("MILS");
		} else {
			scopeUnitsBtn.setText("MOAS");
		}
		
		TextView tvBulletData = (TextView) findViewById(R.id.tv_bullet_data);
		// A drag selector of 10000 or more is treated as a solver bullet id whose brand and name
		// come from ABCore.corex; below that the bullet's BRAND and MODEL are used when both are
		// non-empty, else getBulletName.
		if(profile.getDC() >= 10000){
			tvBulletData.setText(String.format("BULLET: %s %s", ABCore.corex.abx_get_bullet_brand(profile.getDC()), ABCore.corex.abx_get_bullet_name(profile.getDC())));
		}else{
			Bullet b = profile.getBullet();
			if(b != null && b.getBRAND() != null && !b.getBRAND().isEmpty() && b.getMODEL() != null && !b.getMODEL().isEmpty()) {
				String s = String.format("BULLET: %s %s", b.getBRAND(), b.getMODEL());
				// This cut counts the "BULLET: " prefix, e.g. a 40-character string becomes its
				// first 30 characters plus "...", 33 in all; the branch below cuts the name before
				// adding the prefix.
				if (s.length() > 30)
					s = s.substring(0, 30) + "...";
				tvBulletData.setText(s);
			}else{
				String s = profile.getBullet().getBulletName(prefs);
				if (s.length() > 30)
					s = s.substring(0, 30) + "...";
				tvBulletData.setText(String.format("BULLET: %s", s));
			}
			
		}
	}

	/**
	 * Reads every field, converts to stored units (inches, feet per second, yards, Fahrenheit,
	 * grains), checks all against fixed ranges and writes to the profile only if every check
	 * passes; it then stores the profile and closes, otherwise it shows a toast.
	 */
	public void saveProfileData() {
		double shi = 0.0, zh = 0.0, zo = 0.0, bt = 0.0, bd = 0.0, bl = 0.0, mv = 0.0, mv1 = 0.0, mv2 = 0.0, mv3 = 0.0, mv4 = 0.0, mv5 = 0.0, mv6 = 0.0, zr = 0.0, t1F = 0.0, t2F = 0.0, t3F = 0.0, t4F = 0.0, t5F = 0.0, t6F = 0.0, bc = 0.0, ssfV = 0.0, ssfH = 0.0, bw = 0.0;

		// Parsing runs in one try block in a fixed order; the first unparsable field, such as an
		// empty one, skips every later read, so those values stay 0.0 and the name may stay unset.
		try {
			if (prefs.getDimUnits() == 1) {
				shi = Double.parseDouble(((EditText) (findViewById(R.id.shEntry))).getText().toString());
				zh = Double.parseDouble(((EditText) (findViewById(R.id.zhEntry))).getText().toString());
				zo = Double.parseDouble(((EditText) (findViewById(R.id.zoEntry))).getText().toString());
				bt = Double.parseDouble(((EditText) (findViewById(R.id.twEntry))).getText().toString());
				bd = Double.parseDouble(((EditText) (findViewById(R.id.bdEntry))).getText().toString());
				bl = Double.parseDouble(((EditText) (findViewById(R.id.blEntry))).getText().toString());
			} else {

				shi = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.shEntry))).getText().toString()));
				zh = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.zhEntry))).getText().toString()));
				zo = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.zoEntry))).getText().toString()));
				bt = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.twEntry))).getText().toString()));
				bd = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.bdEntry))).getText().toString()));
				bl = Convert.cm2in(Double.parseDouble(((EditText) (findViewById(R.id.blEntry))).getText().toString()));

			}

			//Let's convert the weight if we need to
			if (prefs.getBWUnits() == 1) bw = Double.parseDouble(((EditText) findViewById(R.id.bwEntry)).getText().toString());
			else bw = Convert.gm2gr(Double.parseDouble(((EditText) findViewById(R.id.bwEntry)).getText().toString()));

			//determine mv units
			if (prefs.getMVUnits() == 1) { //imperial mode [FPS]
				
				mv = Double.parseDouble(((EditText) (findViewById(R.id.mvEntry))).getText().toString());
				mv1 = Double.parseDouble(((EditText) (findViewById(R.id.mv1))).getText().toString());
				mv2 = Double.parseDouble(((EditText) (findViewById(R.id.mv2))).getText().toString());
				mv3 = Double.parseDouble(((EditText) (findViewById(R.id.mv3))).getText().toString());
				mv4 = Double.parseDouble(((EditText) (findViewById(R.id.mv4))).getText().toString());
				mv5 = Double.parseDouble(((EditText) (findViewById(R.id.mv5))).getText().toString());
				mv6 = Double.parseDouble(((EditText) (findViewById(R.id.mv6))).getText().toString());
			} else {
				
				mv = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mvEntry))).getText().toString()));
				mv1 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv1))).getText().toString()));
				mv2 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv2))).getText().toString()));
				mv3 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv3))).getText().toString()));
				mv4 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv4))).getText().toString()));
				mv5 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv5))).getText().toString()));
				mv6 = Convert.meters2feet(Double.parseDouble(((EditText) (findViewById(R.id.mv6))).getText().toString()));
				
			}

			// The sign comes from the label, not the field: a typed 10 with an -L label becomes
			// -10, applied after the centimetre conversion.
			String tbl = ((TextView) findViewById(R.id.twUnits)).getText().toString();

			if (tbl.contains("-L")) {
				bt = bt * -1;
			}

			// Range is stored in yards; metric mode converts the typed metres with meters2yards.
			if(prefs.getRangeUnits() == 2){
				zr = Convert.meters2yards(Double.parseDouble(((EditText) (findViewById(R.id.zrEntry))).getText().toString()));
			}else{
				zr = Double.parseDouble(((EditText) (findViewById(R.id.zrEntry))).getText().toString());
			}
			
			if(prefs.getTempUnits() == 1){
				t1F = Double.parseDouble(((EditText) (findViewById(R.id.t1))).getText().toString());
				t2F = Double.parseDouble(((EditText) (findViewById(R.id.t2))).getText().toString());
				t3F = Double.parseDouble(((EditText) (findViewById(R.id.t3))).getText().toString());
				t4F = Double.parseDouble(((EditText) (findViewById(R.id.t4))).getText().toString());
				t5F = Double.parseDouble(((EditText) (findViewById(R.id.t5))).getText().toString());
				t6F = Double.parseDouble(((EditText) (findViewById(R.id.t6))).getText().toString());
			}else{
				t1F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t1))).getText().toString()));
				t2F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t2))).getText().toString()));
				t3F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t3))).getText().toString()));
				t4F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t4))).getText().toString()));
				t5F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t5))).getText().toString()));
				t6F = Convert.celsius2fahr(Double.parseDouble(((EditText) (findViewById(R.id.t6))).getText().toString()));
			}
			
			// The name is written to the profile here, before validation, so it stays changed even
			// when the checks below reject the save.
			EditText nt = (EditText) findViewById(R.id.nameEntry);
			profile.setName(nt.getText().toString());
			
			
			bc = Double.parseDouble(((EditText) findViewById(R.id.bcEntry)).getText().toString());
			ssfV = Double.parseDouble(((EditText) findViewById(R.id.ssfVEntry)).getText().toString());
			ssfH = Double.parseDouble(((EditText) findViewById(R.id.ssfHEntry)).getText().toString());

		} catch (NumberFormatException e) {
			// A parse failure is only printed and the range checks decide. Because ssfH is read
			// last, any failure leaves it at 0.0, below its 0.5 minimum, so the save is always
			// rejected; moving its read earlier would change that.
			e.printStackTrace();
		}

		// Every check runs even after one fails, so the log gets one Profile debug line per bad
		// value, numbered 1 to 24 in check order; bounds are in stored units, so metric entries
		// are compared after conversion.
		boolean invalid = false;
		
		//Run integrity checks to make sure values are in range.
		if (shi < 0 || shi > (20)) {
			invalid = true;
			Log.d("Profile", "Error: 1 ");
		}
		if (zh < (-20) || zh > (20)) {
			invalid = true;
			Log.d("Profile", "Error: 2 ");
		}
		if (zo < (-20) || zo > (20)) {
			invalid = true;
			Log.d("Profile", "Error: 3 ");
		}
		if (bt < (-30) || bt > (30)) {
			invalid = true;
			Log.d("Profile", "Error: 4 ");
		}
		if (bd < 0 || bd > (2)) {
			invalid = true;
			Log.d("Profile", "Error: 5 ");
		}
		if (bl < 0 || bl > (5)) {
			invalid = true;
			Log.d("Profile", "Error: 6 ");
		}

		if (bw < 0 || bw > (2000)) {
			invalid = true;
			Log.d("Profile", "Error: 7 ");
		}
		// The main speed and all six table speeds must lie within 200 to 4500 feet per second, so
		// no table column can be saved as zero.
		if (mv < 200 || mv > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 8 ");
		}
		if (mv1 < 200 || mv1 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 9 ");
		}
		if (mv2 < 200 || mv2 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 10");
		}
		if (mv3 < 200 || mv3 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 11");
		}
		if (mv4 < 200 || mv4 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 12");
		}
		if (mv5 < 200 || mv5 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 13");
		}
		if (mv6 < 200 || mv6 > (4500)) {
			invalid = true;
			Log.d("Profile", "Error: 14");
		}
		// Temperatures are checked in Fahrenheit, -60 to 180, whatever unit was typed.
		if (t1F < (-60) || t1F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 15");
		}
		if (t2F < (-60) || t2F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 16");
		}
		if (t3F < (-60) || t3F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 17");
		}
		if (t4F < (-60) || t4F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 18");
		}
		if (t5F < (-60) || t5F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 19");
		}
		if (t6F < (-60) || t6F > (180)) {
			invalid = true;
			Log.d("Profile", "Error: 20");
		}
		if (zr < 0 || zr > (8000)) {
			invalid = true;
			Log.d("Profile", "Error: 21");
		}
		if (bc < 0 || bc > (2)) {
			invalid = true;
			Log.d("Profile", "Error: 22");
		}
		if (ssfV < .5 || ssfV > (1.5)) {
			invalid = true;
			Log.d("Profile", "Error: 23");
		}
		if (ssfH < .5 || ssfH > (1.5)) {
			invalid = true;
			Log.d("Profile", "Error: 24");
		}
		
		
		// Values reach the sight, bullet and weapon objects only after all checks pass.
		if (!invalid) {
			

			Sight s = profile.getSight();
			Bullet b = profile.getBullet();
			Weapon w = profile.getWeapon();
			
			
			s.setShi(shi);
			s.setZh(zh);
			s.setZo(zo);
			w.setBt(bt);
			
			b.setBD(bd);
			b.setBL(bl);
			b.setBW(bw);
			
			w.setMv(mv);
			
			// Row 1 holds the six speeds and row 0 the six Fahrenheit temperatures, column for
			// column, the layout loadProfileDataintoWidgets reads through getMVTemp.
			double[][] mv_temp = w.getMv_temp();
			
			mv_temp[1][0] = mv1;
			mv_temp[1][1] = mv2;
			mv_temp[1][2] = mv3;
			mv_temp[1][3] = mv4;
			mv_temp[1][4] = mv5;
			mv_temp[1][5] = mv6;
			
			mv_temp[0][0] = t1F;
			mv_temp[0][1] = t2F;
			mv_temp[0][2] = t3F;
			mv_temp[0][3] = t4F;
			mv_temp[0][4] = t5F;
			mv_temp[0][5] = t6F;
			
			w.setMv_temp(mv_temp);
						
			w.setZr(zr);
			b.setBC(bc);
			
			
			
			s.setSsfV(ssfV);
			s.setSsfH(ssfH);
			
			// A GUID that ProfileManager cannot find marks a new profile, which is created;
			// otherwise the stored copy is updated. The activity then closes.
			if (proMgr.getProfileByGuid(profile.getGUID()) == null) proMgr.createProfile(profile, false); else proMgr.updateProfile(profile, false);
			finish();
			
		}else{
			// On rejection nothing but the name is written and the activity stays open for
			// correction.
			Utilities.showExternalToast(thisActivity, "ERROR: One or more of the entries contains a value out of bounds.  Please check all inputs...");

		}
	}

	@Override
	public void onResume() {

		//Force the language to English
		Locale locale = new Locale("en");
		// The default locale is set to English on each resume; String.format here uses the default
		// locale, so numbers are written with a '.' separator, which Double.parseDouble in
		// saveProfileData needs.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		// This also runs after returning from a selection activity, since onActivityResult comes
		// before onResume, so typed but unsaved values are replaced by the profile's.
		loadProfileDataintoWidgets();
		super.onResume();

	}

	/**
	 * Shown after a library bullet is chosen; the choice sets the drag selector on the profile's
	 * current bullet: G1 to 0, G7 to 1, the custom curve to 10.
	 */
	public void drag_curve_select() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		//Load the drag solutions list
		final CharSequence[] dcList = new CharSequence[] { "G1", "G7", "AB Custom Curve"};

		builder.setTitle("Select a Drag Model").setItems(dcList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Bullet b = profile.getBullet();

				if (which == 0) b.setDC(which);
				else if (which == 1) b.setDC(which);
				else b.setDC(10);

				loadProfileDataintoWidgets();
			}
		});

		AlertDialog dcList_dlg = builder.create();
		dcList_dlg.show();

	}
	
	
	/**
	 * Offers the two solver choices. Before opening a selection activity it copies the typed name
	 * into the profile, because the re-render on return would otherwise replace it.
	 */
	public void select_core() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		//Load the solver list
		final CharSequence[] corex_list = new CharSequence[] {  "Elite Solver", "ABX Solver (Higher Accuracy)"};

		builder.setTitle("Select the AB Solver").setItems(corex_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Bullet b = profile.getBullet();
				
				EditText nt = (EditText) findViewById(R.id.nameEntry);
				profile.setName(nt.getText().toString());
								
				// Option 0 sets the current bullet's selector to 10 and opens the caliber picker
				// as request 2; if a library bullet comes back it replaces this bullet and
				// drag_curve_select sets the selector again. Option 1 opens the solver bullet
				// picker as request 4.
				if (which == 0) {
					b.setDC(10);
					Intent intent = new Intent(thisActivity, AmmoSelectCaliber.class);
					startActivityForResult(intent, 2);
				} else {
					Intent intent = new Intent(thisActivity, AmmoSelectAbxBullet.class);
					startActivityForResult(intent, 4);
				}
			}
		});

		AlertDialog corex_list_dlg = builder.create();
		corex_list_dlg.show();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results leave the profile untouched.
		if (resultCode != RESULT_OK || data == null) return;
		
		if(requestCode == 2) {
			// Caliber Bullet selection
			if(data.hasExtra("selectedBulletID")) {
				long bulletID = data.getLongExtra("selectedBulletID", 0);
				// A missing extra skips everything; an id the library cannot find keeps the
				// current bullet and shows no dialog.
				Bullet bullet = bulletLibrary.getBulletByID(bulletID);
				if(bullet != null) {
					profile.setBullet(bullet);
					drag_curve_select();
				}
			}
			
		} else if(requestCode == 4) {
			// AB bullet selection
			int bulletID = data.getIntExtra("selectedBulletID", 0);
			// Builds a fresh bullet whose drag selector is the returned solver id (0 if the extra
			// is absent), with BC fixed at 1 and diameter, weight, length, brand and name from
			// ABCore.corex; the render names it through the same core when that id is 10000 or
			// more.
			abx_core core = ABCore.corex;
			Bullet bullet = new Bullet();
			bullet.setBC(1);
			bullet.setDC(bulletID);
			bullet.setBD(core.abx_get_bullet_diameter(bulletID));
			bullet.setBW(core.abx_get_bullet_weight(bulletID));
			bullet.setBL(core.abx_get_bullet_length(bulletID));
			bullet.setBRAND(core.abx_get_bullet_brand(bulletID));
			bullet.setMODEL(core.abx_get_bullet_name(bulletID));
			profile.setBullet(bullet);
			loadProfileDataintoWidgets();
		}
	}
	
}
