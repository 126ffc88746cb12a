/*
 * Lets the user edit the gun profile held in the static editProfile field.
 * loadProfileDataIntoWidgets converts the stored values into the display units chosen in
 * Preferences and fills the form. setProfileData reads the form back, converts it to inches,
 * grains, feet per second, yards and Fahrenheit, checks the ranges and commits the values. Most
 * actions call setProfileData first, so typed entries survive the reload that follows. On resume,
 * the Global.ammoSelected flag makes the chosen library bullet's drag curve and BC apply. Saving
 * goes through Global, can chain into the next legacy profile, and the profile can also be
 * exported as a QR code image.
 */
package com.telmerel.bdx.Profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.BulletLibrary.Bullet;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.BulletSelection.AmmoSelectCaliber;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.DragModelDialog;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Model.QRCode;
import com.telmerel.bdx.Model.QRCodeDataTypes;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.util.List;
import java.util.Locale;

public class GunProfileEditorActivity extends BdxActivity {
	private static final String TAG = "GunProfileEditorActivity";

	/**
	 * Drag curve codes stored in GunProfile.dc; anything other than G1 or G7 is treated as a
	 * custom curve whose points live in editProfile.DC.
	 */
	public static final int DRAG_CURVE_G1 = 0;
	public static final int DRAG_CURVE_G7 = 1;
	public static final int DRAG_CURVE_CUSTOM = 10;

	/**
	 * BC assigned when the custom curve is picked in the drag model dialog, since the custom
	 * points carry the drag data instead of a coefficient.
	 */
	private static final double DRAG_CURVE_CUSTOM_BC = 1.0;

	/**
	 * Shared profile being edited; it must be set before this activity starts, because onCreate
	 * immediately reads it through loadProfileDataIntoWidgets and any null here fails at the first
	 * field access.
	 */
	public static GunProfile editProfile;

	/** Whether the last setProfileData call rejected an out-of-range entry. */
	private boolean profileDataError;

    @Override
    protected int getActivityNumber() {
        return Global.PROFILE_EDITOR_ACTIVITY;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TextView selectedBulletTextView = (TextView) findViewById(R.id.idBulletDB);
		final ImageView imageView = (ImageView) findViewById(R.id.iv_bullet_db);
		final TextView bcButton = (TextView) findViewById(R.id.bcUnits);
		final TextView saveButton = (TextView) findViewById(R.id.tv_save);
		final TextView tdEntry = (TextView) findViewById(R.id.tdEntry);
		final ImageView mQrImageView = (ImageView) findViewById(R.id.iv_qrcode);
		
		// The widgets are filled before any listener can run; setProfileData later depends on the
		// tag set here on tdEntry to know the twist direction.
		loadProfileDataIntoWidgets();
		
		// Click on the bullet library
		selectedBulletTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBulletLibrary();
			}
		});
		
		// Click on the bullet library (picture)
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBulletLibrary();
			}
		});

		bcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleDragCurve();
			}
		});

		mQrImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The QR screen is opened only when the bitmap was built, because it reads the
				// image left in QrCodeActivity.qr_image.
				if (generateQRCode()) {
					displayQRCode();
				}
			}
		});
	
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndClose();
			}
		});
		
		tdEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only Elite users can flip the twist direction.
				if (!Global.isElite()) {
					return;
				}
				
				// The twist field is copied into bt first so the flip starts from the entered
				// magnitude even if setProfileData rejects other fields and leaves bt untouched;
				// negating then turns for example 10.0 Right into -10.0, which the reload shows as
				// Left.
				updateTwistRateField();
				setProfileData();
				editProfile.bt = -editProfile.bt;
				loadProfileDataIntoWidgets();
			}
		});
		
		findViewById(R.id.bcLbl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The BC calculator is not offered while a custom drag curve is active, since the
				// form's BC fields are disabled then.
				if (editProfile.dc == DRAG_CURVE_CUSTOM) {
					return;
				}
				
				showCalculateBallisticCoefficientDialog();
			}
		});
		
		findViewById(R.id.scopeUnitEntry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editProfile.isScopeMILS()) {
					editProfile.setScopeMOA();
				} else {
					editProfile.setScopeMILS();
				}
				
				// Entries are captured before the refresh so that switching between MILS/MRAD and
				// MOA does not throw away unsaved typing.
				setProfileData();
				refreshDisplay();
			}
		});
	}
	
	@Override
	protected void backOnClickListener() {
		// close without asking if an existing profile is unchanged
		if (Global.saveProfileNumber != -1) {
			setProfileData();
			GunProfile old = Profiles.loadGunProfile(editProfile.storageIndex);
			if (editProfile.equals(old)) {
				close();
				return;
			}
		}
		
		saveDialog();
	}
	
	private void saveAndClose() {
		setProfileData();
		// Out-of-range entries stop the save and leave the editor open; setProfileData has already
		// shown the error toast.
		if (profileDataError) {
			return;
		}
		editProfile.validElite = 1;
		
		// New profiles are inserted, while existing ones are saved at their stored position.
		if (Global.saveProfileNumber == -1) {
			Global.saveNewProfileToDB(editProfile);			
		} else {
			Global.saveValidProfile(editProfile);		
		}

		// Checked after saving, so the profile just saved is no longer counted among the legacy
		// profiles still waiting.
		boolean continueLegacyProfileUpdate = !Profiles.legacyProfilesToSync().isEmpty();
		
		// Check to see if there are any legacy elite profiles left to update...
		if (Profiles.isUpdatingLegacyProfiles) {
			
			if (continueLegacyProfileUpdate) {
				showShouldContinueLegacyProfilesUpdate();
			} else {
				// With no legacy profiles left, the update pass is marked finished before the
				// editor closes.
				Profiles.finishedUpdatingLegacyProfiles = true;
				close();
			}
			
		} else {
			close();
		}
		
		// finish() only schedules the close, so this flag is still set while the activity is
		// finishing.
		if (!Global.isElite()) {
			Global.profileJustSaved = true;
		}
	}
	
	private void close() {
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set once a bullet has been picked from the library; handleDragModelSelection clears it,
		// so later resumes do not apply the same bullet again.
		if (Global.ammoSelected) {
			handleDragModelSelection();
		}
	}
	
	/**
	 * Toggle the Ballistic Coefficient between the two forms
	 */
	private void toggleDragCurve() {
		// Captures typed entries so that only dc and bc change across the reload below.
		setProfileData();

		Bullet bullet = BulletLibrary.getInstance().getBulletByID(editProfile.ammoId);
		
		boolean isBulletCustom = true;
		
		if (bullet != null) {
			isBulletCustom = bullet.isCustom(
					editProfile.bd,
					editProfile.bl,
					editProfile.bw,
					editProfile.dc,
					editProfile.bc);
		}
		
		// G1 and G7 swap with each other, and a custom curve goes to G1; the BC is taken from the
		// library bullet for the new curve, and without a matching bullet the old BC value is
		// kept.
		if (editProfile.dc == DRAG_CURVE_G1) {
			editProfile.dc = DRAG_CURVE_G7;
			if (bullet != null) editProfile.bc = bullet.g7;
		} else if (editProfile.dc == DRAG_CURVE_G7) {
			editProfile.dc = DRAG_CURVE_G1;
			if (bullet != null) editProfile.bc = bullet.g1;
		} else {
			// CUSTOM BULLET
			editProfile.dc = DRAG_CURVE_G1;
			if (bullet != null) {
				editProfile.bc = bullet.g1;
			}
		}
		
		loadProfileDataIntoWidgets();
	}
	

	/**
	 * Select the proper drag model after selecting a bullet from the library
	 */
	private void handleDragModelSelection() {
		// Cleared first so this runs only once per library selection.
		Global.ammoSelected = false;
		// Kept in a local so the dismiss callback uses the bullet chosen now, whatever
		// Global.selectedBullet holds later.
		Bullet selectedBullet = Global.selectedBullet;
		
		if (Global.isElite()) {
			final DragModelDialog dialog = new DragModelDialog(this);
			
			dialog.show();
	
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
	
					// Defaults to the custom curve; the choice made in the dialog is read from
					// DragModelDialog.SelectedModel only after it closes.
					double bc = DRAG_CURVE_CUSTOM_BC;
					int dragCurve = DRAG_CURVE_CUSTOM;
					
					if (DragModelDialog.SelectedModel == DRAG_CURVE_G1) {
						bc = selectedBullet.g1;
						dragCurve = DRAG_CURVE_G1;
					}
	
					if (DragModelDialog.SelectedModel == DRAG_CURVE_G7) {
						bc = selectedBullet.g7;
						dragCurve = DRAG_CURVE_G7;
					}
	
					setProfileWithBullet(selectedBullet, bc, dragCurve);
				}
			});
		} else {
			double bc = selectedBullet.g7;
			int dragCurve = DRAG_CURVE_G7;
			
			// Non-Elite users get no choice: bullets narrower than 0.23 in use G1 and the rest G7,
			// so for example a 0.224 in bullet gets its g1 value and a 0.308 in bullet gets g7.
			if (selectedBullet.bd < 0.23){
				bc = selectedBullet.g1;
				dragCurve = DRAG_CURVE_G1;
			}
			
			setProfileWithBullet(selectedBullet, bc, dragCurve);
		}
	}
	
	private void setProfileWithBullet(Bullet bullet, double bc, int dc) {
		editProfile.bc = bc;
		editProfile.dc = dc;

		editProfile.bd = bullet.bd;
		editProfile.bl =  bullet.bl;
		editProfile.bw =  bullet.bw;
		
		editProfile.ammoId = bullet.id;
		// The profile's ammo label is built from the bullet's brand and model, separated by a
		// space.
		editProfile.pro_ammo = String.format("%s %s", bullet.brand, bullet.model);

		// Custom curves also copy the bullet's Mach and drag-coefficient arrays into the profile's
		// GunProfile.DCPTS rows of DC.
		if (dc == DRAG_CURVE_CUSTOM) {
			// Set custom data points
			for (int i = 0; i < GunProfile.DCPTS; i++) {
				editProfile.DC[i][0] = bullet.mach[i];
				editProfile.DC[i][1] = bullet.cd[i];
			}
		}
		
		loadProfileDataIntoWidgets();
	}

	/**
	 * Show the caliber bullet select list before selecting a bullet
	 * 
	 * After one is selected, it will eventually call method 'handleDragModelSelection'
	 */
	private void showBulletLibrary() {
		// Entries are captured before leaving, because the bullet chosen later is applied by
		// reloading every widget from editProfile.
		setProfileData();
		
		// You must be connected to a device first
		if (!(isValidDevice(Global.BDX_SIGHT_NAME) || isValidDevice(Global.BDX_RANGEFINDER_NAME))) {
			Utilities.showExternalToast(this, "You must connect to a BDX device prior to using the bullet database...");
			return;
		}

		Intent intent = new Intent(this, AmmoSelectCaliber.class);
		startActivity(intent);
	}

	private boolean isValidDevice(String deviceName) {
		// A device name counts only when it is non-null and longer than five characters.
		return deviceName != null && deviceName.length() > 5;
	}
	
	/**
	 * Ask whether to save the changes before closing
	 */
	public void saveDialog() {
		// Posted to the UI handler so the dialog is built on the main thread.
		Utilities.UIHandler.post(new Runnable() {
			@Override
			public void run() {
		        // Save goes through saveAndClose, so invalid entries keep the editor open; Discard
		        // closes without writing anything.
		        AlertDialog.Builder builder = new AlertDialog.Builder(GunProfileEditorActivity.this);
		        builder.setTitle("Save Profile?");
		        builder.setMessage("Do you want to save your changes?");
	
		        builder.setPositiveButton("Save Changes", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		    			saveAndClose();
		    		}
		    	});
	
		        builder.setNegativeButton("Discard Changes", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	close();
		            }
		        });
		        
		        AlertDialog alert = builder.create();
		        alert.show();				
			}
		});
	}
	
	/**
	 * Prompt the user to calculate the ballistic coefficient based on the bullet diameter and bullet weight.
	 */
	public void showCalculateBallisticCoefficientDialog() {
		Utilities.UIHandler.post(new Runnable() {
			@Override
			public void run() {
		        AlertDialog.Builder builder = new AlertDialog.Builder(GunProfileEditorActivity.this);
		        builder.setTitle("Calculate Ballistic Coefficient (BC)?");
		        builder.setMessage("Calculate the BC automatically from the bullet weight and bullet diameter?\n\nYou must set BOTH for it to be accurate. Otherwise, please choose a bullet from the library and the BC will be automatically set to the optimal value.");
	
		        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// The estimate uses whatever diameter and weight are currently typed,
		            	// since setBcFromBdAndBw reads the form first.
		            	setBcFromBdAndBw();
		    		}
		    	});
	
		        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	hideKeyboardIfCurrentFocus();
		            }
		        });
		        
		        AlertDialog alert = builder.create();
		        alert.show();	
			}
		});
	}
	
	void setBcFromBdAndBw() {
		setProfileData();
		
		// Estimate the BC from the bullet weight and diameter
		editProfile.dc = DRAG_CURVE_G7;
		// Estimated G7 BC is the weight divided by 7490 times the diameter squared; for example
		// 175 gr at 0.308 in gives 175 / (7490 × 0.094864) ≈ 0.246.
		editProfile.bc = editProfile.bw / (
				7490.0 * editProfile.bd * editProfile.bd);
		
		// If it's in the sub-caliber range...
		if (editProfile.bd < 0.23){
			// Switch to G1 and set the BC
			editProfile.dc = DRAG_CURVE_G1;
			editProfile.bc = editProfile.bc / 0.512;
		}

		String dragCurve;
		if (editProfile.dc == DRAG_CURVE_G1){
			dragCurve = "G1";
		} else {
			dragCurve = "G7";
		}
		
		// Only the BC widgets are updated; editProfile.bc and dc already hold the new values, and
		// the rest of the form is left as typed.
		setFieldString(R.id.bcUnits, dragCurve);
		setFieldString(R.id.bcEntry, String.format(Locale.US, "%1.3f", editProfile.bc));
	}
	
	private void hideKeyboardIfCurrentFocus() {
		View view = getCurrentFocus();
		if (view != null) {
	        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

    @Override
    protected void refreshDisplay() {
        loadProfileDataIntoWidgets();
    }

	/**
	 * Load profile data into display
	 */
	public void loadProfileDataIntoWidgets() {
		double bd = editProfile.bd;
		double bl = editProfile.bl;
		String bulletUnits = "in";
		
		// Profiles store lengths in inches, weight in grains, velocity in feet per second, range
		// in yards and temperature in Fahrenheit; each block converts to the display unit only
		// when the preference asks for another one.
		if (!Preferences.isApplicationBulletDiameterUnitsInches()) {
			bd = Convert.in2cm(bd);
			bl = Convert.in2cm(bl);
			bulletUnits = "cm";
		}

		setFieldString(R.id.bdEntry, String.format(Locale.US, "%1.3f", bd));
		setFieldString(R.id.bdUnits, bulletUnits);
		setFieldString(R.id.blEntry, String.format(Locale.US, "%1.3f", bl));
		setFieldString(R.id.blUnits, bulletUnits);

		double bw = editProfile.bw;
		String bulletWeightUnits = "gr";
		
		if (!Preferences.isApplicationBulletWeightUnitsGrains()) {
			bw = Convert.gr2gm(editProfile.bw);
			bulletWeightUnits = "gm";
		}

		setFieldString(R.id.bwEntry, String.format(Locale.US, "%.1f", bw));
		setFieldString(R.id.bwUnits, bulletWeightUnits);

		String gunUnits = "in";
		double sh = editProfile.shi;
		double zh = editProfile.zh;
		double zo = editProfile.zo;
		double tw = editProfile.bt;
		// Twist is stored signed, negative meaning Left, so only its magnitude is converted and
		// shown, and the sign becomes the direction text below.
		double abs_tw = Math.abs(tw);

		if (!Preferences.isApplicationGunParametersInches()) {
			sh = Convert.in2cm(sh);
			zh = Convert.in2cm(zh);
			zo = Convert.in2cm(zo);
			abs_tw = Convert.in2cm(abs_tw);
			gunUnits = "cm";
		}

		setFieldString(R.id.shEntry, String.format(Locale.US, "%1.2f", sh));
		setFieldString(R.id.shUnits, gunUnits);
		setFieldString(R.id.zhEntry, String.format(Locale.US, "%1.2f", zh));
		setFieldString(R.id.zhUnits, gunUnits);
		setFieldString(R.id.zoEntry, String.format(Locale.US, "%1.2f", zo));
		setFieldString(R.id.zoUnits, gunUnits);

		String mvUnits = "fps";
		double mv = editProfile.mv;

		if (!Preferences.isApplicationMuzzleVelocityUnitsFps()) {
			mv = Convert.feet2meters(editProfile.mv);
			mvUnits = "m/s";
		}

		setFieldString(R.id.mvEntry, String.format(Locale.US, "%3.0f", mv));
		setFieldString(R.id.mvUnits, mvUnits);

		// disable MV if MVTempTable in use
		final TextView mvTV = (TextView) findViewById(R.id.mvEntry);
		// Only the first temperature table entry is checked; if its temperature or velocity is
		// non-zero, the plain MV field is disabled and tapping its row explains why.
		if (editProfile.mv_temp[0][0] != 0 || editProfile.mv_temp[1][0] != 0) {
			disable(mvTV);
			
			findViewById(R.id.ll_mv).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utilities.showExternalToast(GunProfileEditorActivity.this, "MV disabled while entries exist in MV Temp Table.");
				}
			});

		} else {
			enable(mvTV);
			// Removes the explanatory listener when the table is empty again.
			findViewById(R.id.ll_mv).setOnClickListener(null);
		}

		String ztUnits = "y";
		double zr = editProfile.zr;

		if (!Preferences.isApplicationRangeUnitsYards()) {
			zr = Convert.yards2meters(zr);
			ztUnits = "m";
		}

		setFieldString(R.id.zrEntry, String.format(Locale.US, "%3.0f", zr));
		setFieldString(R.id.zrUnits, ztUnits);

		// Everything is enabled here first so that leaving a custom curve makes the fields
		// editable again; the CC branch below disables them.
		final TextView bdTV = (TextView) findViewById(R.id.bdEntry);
		enable(bdTV);
		
		final TextView bwTV = (TextView) findViewById(R.id.bwEntry);
		enable(bwTV);
		
		final TextView blTV = (TextView) findViewById(R.id.blEntry);
		enable(blTV);
		
		final TextView bcTV = (TextView) findViewById(R.id.bcEntry);
		enable(bcTV);
		
		final TextView bcLbl = (TextView) findViewById(R.id.bcLbl);
		enable(bcLbl);
		
		String dragCurve;
		if (editProfile.dc == DRAG_CURVE_G1) {
			dragCurve = "G1";
		} else if (editProfile.dc == DRAG_CURVE_G7 || !Global.isElite()) {
			dragCurve = "G7";
		} else {
			dragCurve = "CC";
			disablePremiumFeatures();
		}

		setFieldString(R.id.bcUnits, dragCurve);
		setFieldString(R.id.twEntry, String.format(Locale.US, "%1.2f", abs_tw));

		TextView tv = (TextView) findViewById(R.id.twUnits);
		TextView tv2 = (TextView) findViewById(R.id.tdEntry);

		String tdString;
		if (tw >= 0) {
			tdString = "Right";
		} else {
			tdString = "Left";
		}

		tv.setText(gunUnits);
		// The tag, not the visible text, is what setProfileData and updateTwistRateField read to
		// decide the sign of the twist.
		tv2.setTag(tdString);
		tv2.setText(tdString);

		// MV Temp Table (Up to 4)
		// MV Temp Table = 0 is a special case for disabling MV temp table
		int[] mvtt_mv = { R.id.mv1, R.id.mv2, R.id.mv3, R.id.mv4 };
		int[] mvtt_t = { R.id.t1, R.id.t2, R.id.t3, R.id.t4 };
		String tempUnits = Preferences.isApplicationTemperatureUnitsFahrenheit() ? "f" : "c";

		for (int i = 0; i < 4; i++) {
			double tempMv = editProfile.mv_temp[1][i];
			double temp = editProfile.mv_temp[0][i];

			if (!Preferences.isApplicationMuzzleVelocityUnitsFps()) {
				tempMv = Convert.feet2meters(tempMv);
			}

			if (!Preferences.isApplicationTemperatureUnitsFahrenheit()) {
				temp = Convert.fahr2celsius(temp);
			}

			// Empty table slots show a temperature of 0; without this, a stored 0 F would show as
			// -18 when Celsius is selected.
			if (tempMv <= 0) {
			    temp = 0;
            }

			setFieldString(mvtt_mv[i], String.format(Locale.US, "%3.0f", tempMv));
			setFieldString(mvtt_t[i], String.format(Locale.US, "%3.0f", temp));
			setFieldString(R.id.mvUnits2, mvUnits);
			setFieldString(R.id.tpUnits, tempUnits);
		}

		// set profile name and BC
		setFieldString(R.id.nameEntry, editProfile.pro);
		setFieldString(R.id.bcEntry, String.format(Locale.US, "%1.3f", editProfile.bc));

		// set scope String Factors
		setFieldString(R.id.ssvEntry, String.format(Locale.US, "%.3f", editProfile.ssfV));
		setFieldString(R.id.sshEntry, String.format(Locale.US, "%.3f", editProfile.ssfH));
		
		if (Global.isElite()) {
			setFieldString(R.id.scopeUnitEntry, editProfile.isScopeMILS() ? "MRAD" : "MOA");
		} else {
			setFieldString(R.id.scopeUnitEntry, editProfile.isScopeMILS() ? "MILS" : "MOA");
		}

		int[] en = {
			R.id.ll_ssH,		//0
			R.id.ll_ssV,		//1
			R.id.ll_bl,			//2

			R.id.ll_tr,			//3
			R.id.ll_td,			//4
			R.id.ll_tr_space,	//5

			R.id.ll_zo,			//6
			R.id.ll_zo_space,	//7
			R.id.ll_zh,			//8
			R.id.ll_zh_space,	//9
		};
		
		// Scope string factors, bullet length, twist and zero-offset rows are shown only to Elite
		// users.
		boolean isElite = Global.isElite();
		
		for (int id : en) {
			findViewById(id).setVisibility(isElite ? View.VISIBLE : View.GONE);
		}
		
		// set BC from bullet database if not Elite
		if (!isElite) {
			// For non-Elite users on a custom curve, the BC field shows the library bullet's G7
			// value instead of the stored BC; nothing is shown in its place when the bullet is not
			// found.
			if (editProfile.dc == DRAG_CURVE_CUSTOM) {
				Bullet b = BulletLibrary.getInstance().getBulletByID(editProfile.ammoId);
				if (b != null) {
					setFieldString(R.id.bcEntry, String.format(Locale.US, "%1.3f", b.g7));					
				}
			}
		}
	}
	
	private void disablePremiumFeatures(){
		final TextView bdTV = (TextView) findViewById(R.id.bdEntry);
		disable(bdTV);
		
		final TextView bwTV = (TextView) findViewById(R.id.bwEntry);
		disable(bwTV);
		
		final TextView blTV = (TextView) findViewById(R.id.blEntry);
		disable(blTV);
		
		final TextView bcTV = (TextView) findViewById(R.id.bcEntry);
		disable(bcTV);
		
		final TextView bcLbl = (TextView) findViewById(R.id.bcLbl);
		disable(bcLbl);
	}
	
	private void disable(TextView tv){
		tv.setFocusable(false);
		tv.setEnabled(false);
		tv.setTextColor(Color.parseColor("#ff8B8F8F"));
	}
	
	private void enable(TextView tv){
		tv.setEnabled(true);
		tv.setFocusable(true);
		tv.setFocusableInTouchMode(true);
		tv.setTextColor(Color.parseColor("#FFFFFFFF"));
	}

	/**
	 * Read the entered values into the edited profile
	 */
	public void setProfileData() {
		double sh = getDouble(R.id.shEntry);
		double tr = getDouble(R.id.twEntry);
		double zh = getDouble(R.id.zhEntry);
		double zo = getDouble(R.id.zoEntry);

		// Each group of entries is converted back to storage units according to its unit
		// preference before validation.
		if (Preferences.application_gun_parameters != 2) {
			sh = Convert.cm2in(sh);
			tr = Convert.cm2in(tr);
			zh = Convert.cm2in(zh);
			zo = Convert.cm2in(zo);
		}

		double bd = getDouble(R.id.bdEntry);
		double bl = getDouble(R.id.blEntry);
		String tdString = (String) findViewById(R.id.tdEntry).getTag();

		// A Left direction stores the twist as negative, so 10.0 Left becomes -10.0.
		if(tdString.equals("Left")){
			tr = tr * -1;
		}
					
		if (Preferences.application_bd_units != 1) {
			bd = Convert.cm2in(bd);
			bl = Convert.cm2in(bl);
		}

		double bw = getDouble(R.id.bwEntry);

		if (Preferences.application_bw_units != 1) {
			bw = Convert.gm2gr(bw);
		}

		double zr = getDouble(R.id.zrEntry);

		if (Preferences.application_range_units == 2) {
			zr = Convert.meters2yards(zr);
		}

		double mv = getDouble(R.id.mvEntry);
		double mvtt1 = getDouble(R.id.mv1);
		double mvtt2 = getDouble(R.id.mv2);
		double mvtt3 = getDouble(R.id.mv3);
		double mvtt4 = getDouble(R.id.mv4);

		if (Preferences.application_mv_units != 1) {
			mv = Convert.meters2feet(mv);
			mvtt1 = Convert.meters2feet(mvtt1);
			mvtt2 = Convert.meters2feet(mvtt2);
			mvtt3 = Convert.meters2feet(mvtt3);
			mvtt4 = Convert.meters2feet(mvtt4);
		}

		double tt1 = getDouble(R.id.t1);
		double tt2 = getDouble(R.id.t2);
		double tt3 = getDouble(R.id.t3);
		double tt4 = getDouble(R.id.t4);

		if (Preferences.application_temp_units != 1) {
			tt1 = Convert.celsius2fahr(tt1);
			tt2 = Convert.celsius2fahr(tt2);
			tt3 = Convert.celsius2fahr(tt3);
			tt4 = Convert.celsius2fahr(tt4);
		}
		
		// Don't store temp values if there's no associated MV value
		if (mvtt1 == 0) {
			tt1 = 0;
		}
		if (mvtt2 == 0) {
			tt2 = 0;
		}
		if (mvtt3 == 0) {
			tt3 = 0;
		}
		if (mvtt4 == 0) {
			tt4 = 0;
		}

		// The name is stored even when validation below fails; every other field is committed only
		// if all checks pass.
		editProfile.pro = getFieldString(R.id.nameEntry);
		double bc = getDouble(R.id.bcEntry);

		double ssv = getDouble(R.id.ssvEntry);
		double ssh = getDouble(R.id.sshEntry);

		boolean error = false;

		// Limits are in storage units: sight height 0–20 in, diameter 0–2 in, weight 0–2000 gr, MV
		// 200–8000 fps, table MVs 0–8000, temperatures -60–180 F, zero range 0–8000 yd and BC 0–2;
		// bullet length, zero height, zero offset, twist and string factors are not checked.
		if (sh < 0 || sh > 20) {
			Log.d(TAG, "Error: 1 ");
			error = true;
		}

		if (bd < 0 || bd > 2) {
			Log.d(TAG, "Error: 5 ");
			error = true;
		}

		if (bw < 0 || bw > 2000) {
			Log.d(TAG, "Error: 7 ");
			error = true;
		}

		if (mv < 200 || mv > 8000) {
			Log.d(TAG, "Error: 8 ");
			error = true;
		}

		if (mvtt1 < 0 || mvtt1 > 8000) {
			Log.d(TAG, "Error: 9 ");
			error = true;
		}

		if (mvtt2 < 0 || mvtt2 > 8000) {
			Log.d(TAG, "Error: 10");
			error = true;
		}

		if (mvtt3 < 0 || mvtt3 > 8000) {
			Log.d(TAG, "Error: 11");
			error = true;
		}

		if (mvtt4 < 0 || mvtt4 > 8000) {
			Log.d(TAG, "Error: 12");
			error = true;
		}

		if (tt1 < -60 || tt1 > 180) {
			Log.d(TAG, "Error: 15");
			error = true;
		}

		if (tt2 < -60 || tt2 > 180) {
			Log.d(TAG, "Error: 16");
			error = true;
		}

		if (tt3 < -60 || tt3 > 180) {
			Log.d(TAG, "Error: 17");
			error = true;
		}

		if (tt4 < -60 || tt4 > 180) {
			Log.d(TAG, "Error: 18");
			error = true;
		}

		if (zr < 0 || zr > 8000) {
			Log.d(TAG, "Error: 21");
			error = true;
		}

		if (bc < 0 || bc > 2) {
			Log.d(TAG, "Error: 22");
			error = true;
		}

		// Recorded so saveAndClose can refuse to save after a failed read.
		profileDataError = error;

		if (!error) {
			editProfile.shi = sh;
			editProfile.bd = bd;
			editProfile.bw = bw;
			editProfile.mv = mv;
			editProfile.zr = zr;
			editProfile.bc = bc;
			editProfile.zh = zh;
			editProfile.zo = zo;
			editProfile.bt = tr;
			editProfile.bl = bl;

			editProfile.ssfH = ssh;
			editProfile.ssfV = ssv;

			editProfile.mv_temp[1][0] = mvtt1;
			editProfile.mv_temp[1][1] = mvtt2;
			editProfile.mv_temp[1][2] = mvtt3;
			editProfile.mv_temp[1][3] = mvtt4;

			editProfile.mv_temp[0][0] = tt1;
			editProfile.mv_temp[0][1] = tt2;
			editProfile.mv_temp[0][2] = tt3;
			editProfile.mv_temp[0][3] = tt4;
		} else {
			Utilities.showExternalToast(this, "ERROR: One or more of the entries contains a value out of bounds.  Please check all inputs...");
		}
	}
	
	/**
	 * Writes only the signed twist into bt, without validating or touching any other field.
	 */
	public void updateTwistRateField(){
		double tr = getDouble(R.id.twEntry);
		if (Preferences.application_gun_parameters != 2) {
			tr = Convert.cm2in(tr);
		}
		String tdString = (String) findViewById(R.id.tdEntry).getTag();
		
		if(tdString.equals("Left")){
			tr = tr * -1;
		}
		
		editProfile.bt = tr;
	}

	private boolean generateQRCode() {
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		try {
			QRCode qrCode = new QRCode();
			// The payload records the app version, name, beta version type and profile data type,
			// with the profile serialized against the payload's uuid.
			qrCode.appVersion = getVersionCode();
			qrCode.appName = "BDX";
			qrCode.versionType = QRCodeDataTypes.VERSION_BETA;
			qrCode.dataType = QRCodeDataTypes.TYPE_PROFILE;
			qrCode.data = editProfile.toQrCodeString(qrCode.uuid);

			Gson gson = new GsonBuilder().create();
			// The whole payload object is turned into JSON with Gson, and that text is what the QR
			// code encodes.
			String json = gson.toJson(qrCode);

			// The requested size is 750 by 750 pixels; the bitmap is sized from the matrix's own
			// dimensions so it always matches what the encoder returned.
			BitMatrix bitMatrix = qrCodeWriter.encode(json, BarcodeFormat.QR_CODE, 750, 750);
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();

			// Create bitmap from bitMatrix image
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			
			// Handed over through a static field, which QrCodeActivity reads once started.
			QrCodeActivity.qr_image = bmp;

			return true;

		} catch (WriterException e) {
			e.printStackTrace();
		}

		// Something went wrong!
		return false;
	}

	private void displayQRCode() {
		startActivity(new Intent(this, QrCodeActivity.class));
	}
	
	private String getVersionCode() {
		// Falls back to "0" when the package info cannot be found.
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e);
		}
		return Integer.toString(versionCode);
	}

	private void showShouldContinueLegacyProfilesUpdate() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("BDX");

		builder.setMessage("Profile Saved.\n\nUpdate next profile?");

		// Update opens the next legacy profile, while Ignore closes the editor and leaves the
		// remaining profiles as they are.
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				nextLegacyEliteProfile();
			}
		});

		builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

		return;
	}
	
	private void nextLegacyEliteProfile() {
		// Only reached after saveAndClose found this list non-empty, so the first entry exists.
		List<GunProfile> legacyProfiles = Profiles.legacyProfilesToSync();
		
		// pick the first one
		editProfile = legacyProfiles.get(0);
		// Setting the storage index makes the next save overwrite that stored profile instead of
		// inserting a new one.
		Global.saveProfileNumber = editProfile.storageIndex;

		// The profile is reloaded from storage by index, so the editor works on the stored copy
		// rather than the list entry.
		editProfile = Profiles.loadGunProfile(editProfile.storageIndex);
		
		// Guns reopen this editor, which reads the static editProfile; other profiles go to the
		// crossbow editor.
		Class<?> classType = editProfile.isGun() ? GunProfileEditorActivity.class : CrossbowProfileEditorActivity.class;
		finish();
		startActivity(new Intent(this, classType));
	}

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_gun_profile_editor;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.profileView;
    }

    @Override
    protected String getActivityTitle() {
        return "Gun Profile Editor";
    }
}
