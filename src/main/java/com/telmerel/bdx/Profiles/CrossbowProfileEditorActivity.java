/*
 * Edits a crossbow GunProfile held in the static editProfile. refreshDisplay writes its stored
 * values into the entry fields in the units chosen in Preferences. setProfileData parses them
 * back, converts them to stored units, checks bounds and writes them only if all checks pass.
 * saveAndClose runs setProfileData first, then stores a new profile or updates an existing one
 * through Global, depending on Global.saveProfileNumber. Back navigation compares the parsed
 * entries with the stored copy and either closes or asks with saveDialog.
 */
package com.telmerel.bdx.Profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.util.Locale;

// Implementation for the Crossbow Profile creation/editing screen.
public class CrossbowProfileEditorActivity extends BdxActivity {

    private static final String TAG = "CrossbowProfileEditorActivity";
    /**
     * Shared by every method here. Entries are parsed into it in place, so it can differ from the
     * stored copy before anything is saved.
     */
    public static GunProfile editProfile;
    public TextView tv_save;
    /**
     * Set by each setProfileData call and read by saveAndClose right after that call.
     */
    private boolean profileDataValid;

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_crossbow_profile_editor;
    }

    @Override
    protected int getActivityNumber() {
        return Global.PROFILE_EDITOR_ACTIVITY;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.profileView;
    }

    @Override
    protected String getActivityTitle() {
        return "Crossbow Profile Editor";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The save label takes the same path as choosing Save Changes in the dialog.
        this.tv_save = findViewById(R.id.tv_save);
        this.tv_save.setOnClickListener((View view) -> {
            saveAndClose();
        });
    }

    @Override
    protected void backOnClickListener() {
        //We should ask for save before exiting
        GunProfile storedProfile;

        // A value of -1 marks a new profile, which has no stored copy to compare with, so the
        // dialog is always shown for it.
        if (Global.saveProfileNumber != -1) {
            // Parsing first means an unedited metric field yields the exact stored value, so
            // equals does not report a change caused only by rounding.
            setProfileData();
            storedProfile = Profiles.loadGunProfile(editProfile.storageIndex);
            if (editProfile.equals(storedProfile)) {
                //no need to save. nothing changed
                close();
                return;
            }
        }

        saveDialog();
    }

    // --------------------------------------------------------------------------------------------

    private void saveAndClose() {
        // We should save it as it is part of the flow.
        //first update the field if save
        setProfileData();
        // setProfileData has already shown the error toast here.
        if (!profileDataValid) return;

        //set the global values and save
        // Saving is skipped when validation failed, so the screen stays open for correction.
        if (Global.saveProfileNumber == -1) Global.saveNewProfileToDB(editProfile);
        else Global.saveValidProfile(editProfile);
        finish();

        // The profileJustSaved flag is only set for non-elite users.
        if (!Global.isElite()) {
            Global.profileJustSaved = true;
        }
        close();
    }

    private void close() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs every time the screen comes back to the front, not only on the first show.
        Global.ammoSelected = false;
    }

    @Override
    protected void refreshDisplay() {
        // Stored values are always inches, fps, yards and grains; only the displayed text is
        // converted. Code 2 selects inches for sh and meters for range, and code 1 selects fps and
        // grains. Any other value selects the other unit. String.format uses Locale.US, so the
        // text always uses the decimal point that parseDouble expects.
        if (Preferences.application_gun_parameters == 2) {
            ((EditText) findViewById(R.id.shEntry)).setText(String.format(Locale.US, "%1.2f", editProfile.shi));
            ((TextView) findViewById(R.id.shUnits)).setText("in");
        } else {
            ((EditText) findViewById(R.id.shEntry)).setText(String.format(Locale.US, "%1.2f", Convert.in2cm(editProfile.shi)));
            ((TextView) findViewById(R.id.shUnits)).setText("cm");
        }
        // "%3.0f" pads to three characters, so 91.44 shows as " 91". setProfileData formats with
        // the same pattern when it compares the text.
        if (Preferences.application_mv_units == 1) {
            ((EditText) findViewById(R.id.mvEntry)).setText(String.format(Locale.US, "%3.0f", editProfile.mv));
            ((TextView) findViewById(R.id.mvUnits)).setText("fps");
        } else {
            ((EditText) findViewById(R.id.mvEntry)).setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(editProfile.mv)));
            ((TextView) findViewById(R.id.mvUnits)).setText("m/s");
        }
        if (Preferences.application_range_units == 2) {
            ((EditText) findViewById(R.id.zrEntry)).setText(String.format(Locale.US, "%3.0f", Convert.yards2meters(editProfile.zr)));
            ((TextView) findViewById(R.id.zrUnits)).setText("m");
        } else {
            ((EditText) findViewById(R.id.zrEntry)).setText(String.format(Locale.US, "%3.0f", editProfile.zr));
            ((TextView) findViewById(R.id.zrUnits)).setText("y");
        }
        ((EditText) findViewById(R.id.nameEntry)).setText(editProfile.pro);
        if (Preferences.application_bw_units == 1) {
            ((EditText) findViewById(R.id.bwEntry)).setText(String.format(Locale.US, "%.1f", editProfile.bw));
            ((TextView) findViewById(R.id.bwUnits)).setText("gr");
        } else {
            ((EditText) findViewById(R.id.bwEntry)).setText(String.format(Locale.US, "%.1f", Convert.gr2gm(editProfile.bw)));
            ((TextView) findViewById(R.id.bwUnits)).setText("gm");
        }
    }

    public void setProfileData() {
        // A parse failure leaves mv at 0, which also fails the 100 fps minimum below.
        double sh = 0, mv = 0, zr = 0, bw = 0;
        boolean validated = true;

        // Parsing stops at the first bad entry, so later values stay 0 and the name is not
        // updated. Any bad entry fails validation.
        try {
            if (Preferences.application_gun_parameters == 2) {
                sh = Double.parseDouble(((EditText) findViewById(R.id.shEntry)).getText().toString());
            } else {
                String shText = ((EditText) findViewById(R.id.shEntry)).getText().toString();
                // When the text equals what refreshDisplay would show, the stored inches are kept.
                // Converting the rounded centimetres back would change an untouched value
                // slightly.
                sh = shText.equals(String.format(Locale.US, "%1.2f", Convert.in2cm(editProfile.shi))) ? editProfile.shi : Convert.cm2in(Double.parseDouble(shText));
            }
            if (Preferences.application_bw_units == 1) {
                bw = Double.parseDouble(((EditText) findViewById(R.id.bwEntry)).getText().toString());
            } else {
                String bwText = ((EditText) findViewById(R.id.bwEntry)).getText().toString();
                bw = bwText.equals(String.format(Locale.US, "%.1f", Convert.gr2gm(editProfile.bw))) ? editProfile.bw : Convert.gm2gr(Double.parseDouble(bwText));
            }
            if (Preferences.application_mv_units == 1) {
                mv = Double.parseDouble(((EditText) findViewById(R.id.mvEntry)).getText().toString());
            } else {
                String mvText = ((EditText) findViewById(R.id.mvEntry)).getText().toString();
                // The same round-trip check applies here. For example, a stored 300 fps shows as
                // rounded metres per second, and converting that back would not give exactly 300.
                mv = mvText.equals(String.format(Locale.US, "%3.0f", Convert.feet2meters(editProfile.mv))) ? editProfile.mv : Convert.meters2feet(Double.parseDouble(mvText));
            }
            if (Preferences.application_range_units == 2) {
                String zrText = ((EditText) findViewById(R.id.zrEntry)).getText().toString();
                zr = zrText.equals(String.format(Locale.US, "%3.0f", Convert.yards2meters(editProfile.zr))) ? editProfile.zr : Convert.meters2yards(Double.parseDouble(zrText));
            } else {
                zr = Double.parseDouble(((EditText) findViewById(R.id.zrEntry)).getText().toString());
            }
            EditText epn = findViewById(R.id.nameEntry);
            // The name is written before the bounds checks, so it updates even when a numeric
            // value later fails.
            editProfile.pro = epn.getText().toString();
        } catch (NumberFormatException e) {
            // An entry that could not be parsed fails validation.
            Log.e("CrossbowProfileEditorActivity", e);
            validated = false;
        }
        // Bounds are checked in stored units after conversion. A metric entry such as 350 m/s
        // becomes about 1148 fps and fails the 1000 fps limit.
        if ((sh < 0) || (sh > 20)) {
            Log.d("Profile", "Error: 1 ");
            validated = false;
        }
        if ((bw < 0) || (bw > 1000)) {
            Log.d("Profile", "Error: 7 ");
            validated = false;
        }
        if ((mv < 100) || (mv > 1000)) {
            Log.d("Profile", "Error: 8 ");
            validated = false;
        }
        if ((zr < 0) || (zr > 1000)) {
            Log.d("Profile", "Error: 21");
            validated = false;
        }


        // All four numeric fields are written together or not at all, so editProfile never holds a
        // mix of new and old measurements.
        profileDataValid = validated;
        if (validated) { // all good!
            editProfile.shi = sh;
            editProfile.bw = bw;
            editProfile.mv = mv;
            editProfile.zr = zr;
        } else {
            Utilities.showExternalToast(this, "ERROR: One or more of the entries contains a value out of bounds.  " +
                    "Please check all inputs...");
        }
    }

    public void saveDialog() {
        // Posting to UIHandler builds and shows the dialog on the handler's thread rather than
        // inside the caller.
        Utilities.UIHandler.post(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CrossbowProfileEditorActivity.this);
            alertDialogBuilder.setTitle("Save Profile?");
            alertDialogBuilder
                    .setMessage("Do you want to save your changes?")
                    .setPositiveButton("Save Changes", (DialogInterface dialog, int id) -> {
                        // If the entries are invalid, saveAndClose returns early and the screen
                        // stays open after the dialog closes.
                        saveAndClose();
                    })
                    .setNegativeButton("Discard Changes", (DialogInterface dialog, int id) -> {
                        // Nothing is written to storage, although setProfileData may already have
                        // changed the name in editProfile.
                        close();
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        });
    }
}
