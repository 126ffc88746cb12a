/*
 * Edits the shared profile in Global.curProfile. onCreate binds the views and click handlers.
 * loadProfileDataintoWidgets shows the profile fields in the units chosen by the Preferences
 * flags, and saveProfileData parses them back into stored units. When a bullet has been picked in
 * AmmoSelectCaliber, Global.ammoSelected is set, and onResume copies that bullet into the profile
 * before redrawing the fields. onStart and onStop keep Global.running_activities in step so the
 * app can tell when every activity has stopped.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class GunProfileEditorActivity extends AppCompatActivity {

    /**
     * Set to the newest instance in onCreate; the dialog, toasts and help handlers use it instead
     * of the enclosing instance.
     */
    static Activity thisActivity;
    public static SharedPreferences prefs;
    static int created;

    /* shared with other files */

    public static ImageView dbImg;
    /**
     * These view references are public static for other code to reach, and each onCreate replaces
     * them with the new instance's views.
     */
    public static TextView dbBtn;
    public static TextView tv_save;
    public static TextView dcBtn;

    /**
     * super.onCreate and setContentView must run before any findViewById, or the lookups return
     * null.
     */
    protected void onCreate(Bundle savedInstanceState) {

        Typeface custom_font;

        thisActivity = this;

        created = 1;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gun_profile_editor);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        dbBtn = (TextView) findViewById(R.id.idBulletDB);
        dbImg = (ImageView) findViewById(R.id.iv_bullet_db);
        dcBtn = (TextView) findViewById(R.id.bcUnits);
        tv_save = (TextView) findViewById(R.id.tv_save);

        // The font is read from the assets on each create and applied to the views under
        // profileView.
        custom_font = Typeface.createFromAsset(getAssets(), "hn.ttf");
        Utilities.applyCustomFont((ViewGroup) findViewById(R.id.profileView), custom_font);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fills the fields before any handler can run; onResume fills them again afterwards.
        loadProfileDataintoWidgets();

        dbBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The typed name is copied into curProfile before leaving, because onResume
                // redraws nameEntry from curProfile.pro and would otherwise erase an unsaved name.
                EditText ev = (EditText) GunProfileEditorActivity.this.findViewById(R.id.nameEntry);
                Global.curProfile.pro = ev.getText().toString();

                try {
                    // A name on either the sight or the rangefinder field opens the library with
                    // request code 2. The chosen bullet comes back through Global.ammoSelected,
                    // which onResume handles.
                    if ((Global.BDX_SIGHT_NAME != null) || (Global.BDX_RANGEFINDER_NAME != null)) {
                        Intent i = new Intent(GunProfileEditorActivity.this, AmmoSelectCaliber.class);
                        GunProfileEditorActivity.this.startActivityForResult(i, 2);
                    } else {
                        Utilities.showExternalToast(thisActivity, "You must connect to a BDX device prior to using the bullet database...");
                    }
                } catch (Exception e) {
                    Utilities.showExternalToast(thisActivity, "You must connect to a BDX device prior to using the bullet database...");
                }
            }
        });
        dbImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText ev = (EditText) GunProfileEditorActivity.this.findViewById(R.id.nameEntry);
                Global.curProfile.pro = ev.getText().toString();

                // The image needs a name longer than five characters on either field, a tighter
                // test than the text button's null check.
                if ((Global.BDX_SIGHT_NAME != null && Global.BDX_SIGHT_NAME.length() > 5)
                        | (Global.BDX_RANGEFINDER_NAME != null && Global.BDX_RANGEFINDER_NAME.length() > 5)) {
                    Intent i = new Intent(GunProfileEditorActivity.this, AmmoSelectCaliber.class);
                    GunProfileEditorActivity.this.startActivityForResult(i, 2);
                } else {
                    Utilities.showExternalToast(thisActivity, "You must connect to a BDX device prior to using the bullet database...");
                }
            }
        });

        dcBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Switches dc between 0 (shown as G1) and 1 (shown as G7), scaling the BC to
                // match. For example, 0.500 at dc 0 becomes 0.256 at dc 1 (0.500 × 0.512), and
                // dividing by 0.512 gives 0.500 back. Any other dc value is left unchanged.
                if (Global.curProfile.dc == 0) {
                    Global.curProfile.dc = 1;
                    Global.curProfile.bc = Global.curProfile.bc * 0.512;
                } else if (Global.curProfile.dc == 1) {
                    Global.curProfile.dc = 0;
                    Global.curProfile.bc = Global.curProfile.bc / 0.512;
                }
                // The redraw writes every field from curProfile, so values typed but not yet saved
                // are replaced.
                loadProfileDataintoWidgets();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // saveProfileData already calls finish; the flag is set before the activity ends.
                saveProfileData();
                Global.profileJustSaved = true;
                finish();
            }
        });

        // Leaves without saving. Typed values other than the name copied by the library handlers
        // never reach curProfile.
        ImageView logoView = (ImageView) findViewById(R.id.iv_logo);
        logoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // set the on-click handler to the BC label

        findViewById(R.id.bcLbl).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prompt_for_bc_override();
            }
        });

        // set the on-click handler for the help button

        findViewById(R.id.iv_help).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.showHelpDialog(thisActivity,
                        "GUN PROFILE EDITOR",
                        "This view allows you to edit the specific details for your ammunition and firearm.\n\n" +
                                " First click on the NEW PROFILE name field at the top right of the view to create a unique name for the profile.  This name can be edited at any time by updating this field.\n\nNext, click on the BULLET LIBRARY button to select your Caliber, Manufacturer, Bullet Type and Weight.  Optionally, you can manually enter the bullet's diameter, weight and ballistic coefficient. The BDX app will automatically set the optimal drag curve model to either G1 or G7 depending on the bullet selected.\n\nFinally, enter your muzzle velocity and zero range. The profile will automatically default to 2600 FPS / 792 m/s muzzle velocity and a 100 yard/meter zero range as a starting point.  Enter your actual zero range and muzzle velocity measured with a chronograph.\n\nIf you do not know your exact muzzle velocity, you may enter the manufacturer's specified muzzle velocity or leave the default value as a starting point and then Calibrate it later in the RANGEFINDER or SIGHT view by selecting the MUZZLE VELOCITY CALIBRATION icon. It is important to obtain the most accurate muzzle velocity possible to allow for the most accurate ballistic calculations on target.");
            }
        });

    } /* onCreate */

    public void prompt_for_bc_override() {

        // The dialog is built on Utilities.UIHandler and only while thisActivity is non-null.
        Utilities.UIHandler.post(new Runnable() {
            @Override
            public void run() {

                if (thisActivity != null) {

                    AlertDialog.Builder popDialog = new AlertDialog.Builder(thisActivity);
                    popDialog.setTitle("Calculate Ballistic Coefficient (BC)?");
                    popDialog.setMessage(String.format("Calculate the BC automatically from the bullet weight and bullet diameter?\n\n" +
                            "You must set BOTH for it to be accurate. Otherwise, please choose a bullet from the library and the BC will be automatically set to the optimal value."));
                    popDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // An empty or non-numeric diameter or weight throws
                                // NumberFormatException and shows the toast. If only the weight
                                // fails, curProfile.bd has already been updated.
                                set_bc_from_bd_and_bw(); // set the appropriate BC from the given bullet weight and diameter
                            } catch (NumberFormatException e) {
                                Utilities.showExternalToast(thisActivity, "Please enter both the bullet diameter and bullet weight.");
                            }
                        }
                    });
                    popDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel hides the soft keyboard, but only when some view has focus.
                            View view = thisActivity.getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    });
                    popDialog.create().show();
                }
            }
        });
    }

    /**
     * Reads the diameter and weight in their displayed units, converts them to the stored units,
     * and works out a BC as weight / (7490 × diameter²). For example, 168 and 0.308 give 168 /
     * 710.53 ≈ 0.236 as G7.
     */
    void set_bc_from_bd_and_bw() {

        EditText ev = (EditText) findViewById(R.id.bdEntry);

        if (Preferences.application_bd_units == 1)
            Global.curProfile.bd = Double.parseDouble(ev.getText().toString());
        else {
            Global.curProfile.bd = Convert.cm2in(Double.parseDouble(ev.getText().toString()));
        }


        ev = (EditText) findViewById(R.id.bwEntry);

        if (Preferences.application_bw_units == 1)
            Global.curProfile.bw = Double.parseDouble(ev.getText().toString());
        else {
            Global.curProfile.bw = Convert.gm2gr(Double.parseDouble(ev.getText().toString()));
        }

        Global.curProfile.dc = 1;
        Global.curProfile.bc = (Global.curProfile.bw / (7490 * Global.curProfile.bd * Global.curProfile.bd));

        // Diameters under 0.230 switch to G1, the same cut that onResume uses. For example, 55 and
        // 0.224 give 0.1464 / 0.512 ≈ 0.286 as G1.
        if (Global.curProfile.bd < .230) {
            Global.curProfile.dc = 0;
            Global.curProfile.bc = (Global.curProfile.bc / 0.512);
        }

        // The unit label is set directly rather than through loadProfileDataintoWidgets, so the
        // other typed fields keep their text.
        if (Global.curProfile.dc == 0) {
            TextView tv = (TextView) findViewById(R.id.bcUnits);
            tv.setText("G1");
        } else {
            TextView tv = (TextView) findViewById(R.id.bcUnits);
            tv.setText("G7");
        }

        ev = (EditText) findViewById(R.id.bcEntry);
        // Only the BC field is rewritten; the diameter and weight fields keep what the user
        // entered.
        ev.setText(String.format("%1.3f", Global.curProfile.bc));
    }

    /**
     * Each value is paired with its unit label. Flag value 1 shows the stored value as it is (fps,
     * in, y, gr), and any other value shows it converted.
     */
    public void loadProfileDataintoWidgets() {

        EditText ev;
        TextView tx;

        if (Preferences.application_mv_units == 1) {
            ev = (EditText) findViewById(R.id.mvEntry);
            // %3.0f rounds to a whole number, so 2600.4 appears as "2600".
            ev.setText(String.format("%3.0f", Global.curProfile.mv));
            tx = (TextView) findViewById(R.id.mvUnits);
            tx.setText("fps");
        } else {
            ev = (EditText) findViewById(R.id.mvEntry);
            ev.setText(String.format("%3.0f", Convert.feet2meters(Global.curProfile.mv)));
            tx = (TextView) findViewById(R.id.mvUnits);
            tx.setText("m/s");
        }

        if (Preferences.application_bd_units == 1) {
            ev = (EditText) findViewById(R.id.bdEntry);
            ev.setText(String.format("%1.3f", Global.curProfile.bd));
            tx = (TextView) findViewById(R.id.bdUnits);
            tx.setText("in");
        } else {
            ev = (EditText) findViewById(R.id.bdEntry);
            ev.setText(String.format("%1.3f", Convert.in2cm(Global.curProfile.bd)));
            tx = (TextView) findViewById(R.id.bdUnits);
            tx.setText("cm");
        }

        if (Preferences.application_range_units == 1) {
            ev = (EditText) findViewById(R.id.zrEntry);
            ev.setText(String.format("%3.0f", Global.curProfile.zr));
            tx = (TextView) findViewById(R.id.zrUnits);
            tx.setText("y");
        } else {
            ev = (EditText) findViewById(R.id.zrEntry);
            ev.setText(String.format("%3.0f", Convert.yards2meters(Global.curProfile.zr)));
            tx = (TextView) findViewById(R.id.zrUnits);
            tx.setText("m");
        }

        // dc 0 is labelled G1, and every other value is labelled G7.
        if (Global.curProfile.dc == 0) {
            tx = (TextView) findViewById(R.id.bcUnits);
            tx.setText("G1");
        } else {
            tx = (TextView) findViewById(R.id.bcUnits);
            tx.setText("G7");
        }

        if (Preferences.application_bw_units == 1) {
            ev = (EditText) findViewById(R.id.bwEntry);
            ev.setText(String.format("%3.0f", Global.curProfile.bw));
            tx = (TextView) findViewById(R.id.bwUnits);
            tx.setText("gr");
        } else {
            ev = (EditText) findViewById(R.id.bwEntry);
            // Metric weight gets three decimals, while grains are rounded to a whole number.
            ev.setText(String.format("%.3f", Convert.gr2gm(Global.curProfile.bw)));
            tx = (TextView) findViewById(R.id.bwUnits);
            tx.setText("gm");
        }

        ev = (EditText) findViewById(R.id.nameEntry);
        // The name field is the last field to be redrawn before the BC.
        ev.setText(Global.curProfile.pro);

        ev = (EditText) findViewById(R.id.bcEntry);
        ev.setText(String.format("%1.3f", Global.curProfile.bc));
    }

    /**
     * Parses each field in its displayed unit and converts it back to the stored unit. If a field
     * fails to parse, the fields before it are already stored and the later ones keep their old
     * values; the profile is saved and the activity finishes either way.
     */
    public void saveProfileData() {

        try {
            EditText ev = (EditText) findViewById(R.id.mvEntry);

            if (Preferences.application_mv_units == 1)
                Global.curProfile.mv = Double.parseDouble(ev.getText().toString());
            else
                Global.curProfile.mv = Convert.meters2feet(Double.parseDouble(ev.getText().toString()));

            ev = (EditText) findViewById(R.id.bdEntry);

            if (Preferences.application_bd_units == 1)
                Global.curProfile.bd = Double.parseDouble(ev.getText().toString());
            else
                Global.curProfile.bd = Convert.cm2in(Double.parseDouble(ev.getText().toString()));

            ev = (EditText) findViewById(R.id.bwEntry);

            if (Preferences.application_bw_units == 1)
                Global.curProfile.bw = Double.parseDouble(ev.getText().toString());
            else
                Global.curProfile.bw = Convert.gm2gr(Double.parseDouble(ev.getText().toString()));

            ev = (EditText) findViewById(R.id.zrEntry);

            if (Preferences.application_range_units == 1)
                Global.curProfile.zr = Double.parseDouble(ev.getText().toString());
            else
                Global.curProfile.zr = Convert.meters2yards(Double.parseDouble(ev.getText().toString()));

            ev = (EditText) findViewById(R.id.nameEntry);
            Global.curProfile.pro = ev.getText().toString();

            ev = (EditText) findViewById(R.id.bcEntry);
            // The BC is stored as typed with no unit conversion, and dc is left as it was.
            Global.curProfile.bc = Double.parseDouble(ev.getText().toString());

        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }

        // Called after the try block, so curProfile is handed to Global.saveProfiletoDB even when
        // parsing stopped part way.
        Global.saveProfiletoDB();

        finish();
    }

    @Override
    public void onResume() {

        // Marks this screen as the current activity in the shared state.
        Global.ActivityNumber = Global.PROFILE_EDITOR_ACTIVITY;

        Global.app_went_to_background = false;

        // Forces English as the default locale and updates the resources, so String.format writes
        // '.' as the decimal mark, which Double.parseDouble in saveProfileData can read back.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // A bullet picked in the library sets the profile's BC type by diameter. Under 0.23 it
        // takes the G1 BC with dc 0, so 0.224 gives G1; otherwise it takes the G7 BC with dc 1.
        // The diameter and weight are copied in either case.
        if (Global.ammoSelected == true) {
            if (Global.selectedBulletBD < 0.23) {
                Global.curProfile.bc = Global.selectedBulletG1BC;
                Global.curProfile.dc = 0;
            } else {
                Global.curProfile.bc = Global.selectedBulletG7BC;
                Global.curProfile.dc = 1;
            }
            Global.curProfile.bd = Global.selectedBulletBD;
            Global.curProfile.bw = Global.selectedBulletBW;
        }

        // Cleared so that a selection is applied only once and a later resume does not overwrite
        // manual edits again.
        Global.ammoSelected = false;

        // Shows the updated profile; any unsaved text in the fields is replaced.
        loadProfileDataintoWidgets();

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts this activity as started in the shared counter that onStop decrements.
        int activities = Global.running_activities++;
    }

    @Override
    public void onStop() {

        super.onStop();

        // The decrement must pair with the increment in onStart. When the count reaches zero, no
        // counted activity is still started, and Global.handleAppWentToBackground runs.
        Global.running_activities--;
        if (Global.running_activities == 0)
            Global.handleAppWentToBackground();
    }
}
