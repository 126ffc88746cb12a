/*
 * Portrait screen that lists the locally stored profiles that are not marked deleted and lets the
 * user pick any number of them. Tapping a row or its icon adds or removes that profile's GUID in
 * the static selectedProfiles list, then rebuilds the whole list. A long press offers deletion,
 * but only while more than one row is shown. The list is rebuilt in onResume, and each rebuild
 * first strips the old rows. Continue returns RESULT_OK, while back and Cancel clear the selection
 * and close the screen.
 */
package com.telradex.common.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.ABActivity;
import com.telradex.common.Convert;
import com.telradex.common.ProfileManager;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Weapon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileSelectActivity extends ABActivity {
    public static ProgressDialog progress;
    public static ProgressDialog fetch_progress;
    /**
     * Number of rows built by the latest listProfiles pass; the long-press handler reads it to
     * decide whether deletion may be offered.
     */
    public static int tot_counter;
    /**
     * Number of rows in the latest pass whose GUID is currently in selectedProfiles.
     */
    public static int pro_counter;

    /**
     * Static, so the selection outlives this activity instance; it is cleared on create, on back
     * and on Cancel.
     */
    public static List<String> selectedProfiles = new ArrayList<>();
    /**
     * Lets the anonymous listeners and dialog builders reach the activity, since inside them this
     * is the listener.
     */
    public ProfileSelectActivity thisActivity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_select);
        // Starts every visit with nothing selected, even though the static list may hold GUIDs
        // from an earlier visit.
        selectedProfiles.clear();

        // Apply the Font to the whole Content Area
        Typeface font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");
        ViewGroup rel_layout = (ViewGroup) findViewById(R.id.id_rel_layout);
        // Only reaches views already in the layout; rows added later by listProfiles get the font
        // set one by one.
        Utilities.applyCustomFont(rel_layout, font);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Clear the permanent menu key flag so the overflow menu is shown
        try {
            // Any exception from this reflective change is swallowed, and the screen carries on
            // with the device's own setting.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {

        }
        ImageView ibtn = findViewById(R.id.iv_back);
        ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves no selection behind; the result stays at its default because setResult is
                // never called on this path.
                selectedProfiles.clear();
                finish();
            }
        });
        Button btn = findViewById(R.id.btn_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectedProfiles.clear();
                finish();
            }
        });
        btn = findViewById(R.id.btn_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Return to the parent activity with a result
                Intent resultIntent = thisActivity.getIntent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }
    /* ************************************
     * Remove Profile rows from View
     */
    public void removeList() {
        // findViewById returns only the first matching view, so the loop detaches one
        // profile_row_ll view per pass and stops once none is found.
        View vRow = findViewById(R.id.profile_row_ll);
        while (vRow != null) {
            vRow = findViewById(R.id.profile_row_ll);
            if (vRow != null) {
                ViewGroup vg = (ViewGroup) (vRow.getParent());
                if (vg != null) {
                    vg.removeView(vRow);
                }
            }
        }
    }

    /* ********************************
     *  List the Profiles
     */
    public void listProfiles() {
        // Must run first, because every toggle and delete calls this method again and would
        // otherwise stack a second copy of every row.
        removeList();
        tot_counter = 0;
        pro_counter = 0;
        ProfileManager pm = new ProfileManager(this);
        List<Gun> proData = (List<Gun>) pm.localProfiles().getData();
        if (proData != null) {
            for (int k = 0; k < proData.size(); k++) {

                Gun profile = proData.get(k);
                // The index k still advances past deleted profiles, so idNum shows the position in
                // the full stored list; with entry 0 deleted, the rows read 1, 2 and so on.
                if (profile.getDeleted() != true) {
                    LinearLayout insertPoint = (LinearLayout) findViewById(R.id.llInsert);
                    View v = getLayoutInflater().inflate(R.layout.list_abprofile_row, insertPoint, false);
                    TextView tv = (TextView) v.findViewById(R.id.idNum);
                    tv.setText(String.format("%d", k));
                    tot_counter++;
                    LinearLayout vl = (LinearLayout) findViewById(R.id.profile_row_ll);

                    insertPoint.addView(v);
                    Typeface font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");


                    TextView tv_profile = (TextView) v.findViewById(R.id.tv_profile);
                    TextView profileName = (TextView) v.findViewById(R.id.profileName);
                    profileName.setTypeface(font);
                    profileName.setTextSize(13.f);

                    TextView bulletName = (TextView) v.findViewById(R.id.bulletName);
                    bulletName.setTypeface(font);
                    bulletName.setTextSize(13.f);

                    TextView lblbc = (TextView) v.findViewById(R.id.bcText);
                    lblbc.setTypeface(font);
                    lblbc.setTextSize(13.f);

                    TextView lblmv = (TextView) v.findViewById(R.id.mvText);
                    lblmv.setTypeface(font);
                    lblmv.setTextSize(13.f);

                    TextView id1 = (TextView) v.findViewById(R.id.id01);
                    id1.setTypeface(font);
                    id1.setTextSize(13.f);

                    TextView id2 = (TextView) v.findViewById(R.id.id02);
                    id2.setTypeface(font);
                    id2.setTextSize(13.f);

                    TextView id3 = (TextView) v.findViewById(R.id.id03);
                    id3.setTypeface(font);
                    id3.setTextSize(13.f);

                    String pName = profile.getProfileName();
                    // Names longer than 30 characters keep their first 30 plus "...", so a
                    // 35-character name shows as 33 characters.
                    if (pName.length() > 30) {
                        pName = pName.substring(0,30) + "...";
                    }

                    profileName.setText(pName);

                    ImageView iconShowing = v.findViewById(R.id.iv_checked);

                    // The icon mirrors membership in selectedProfiles, so a rebuild is all it
                    // takes to refresh every row after a toggle.
                    if (selectedProfiles.contains(profile.getGUID())) {
                        iconShowing.setImageResource(R.mipmap.profile_synced);
                        pro_counter++;
                    }
                    else {
                        iconShowing.setImageResource(R.mipmap.profile_unsynced);
                    }


                    Bullet b = profile.getBullet();
                    Weapon w = profile.getWeapon();
                    bulletName.setText(b.getBulletName(getPrefs()));
                    // A BC of exactly 1.0 is shown as "Custom"; any other value gets three
                    // decimals, e.g. 0.475 shows as "0.475".
                    if (b.getBC()==1.0) {
                        lblbc.setText("Custom");
                    }
                    else {
                        lblbc.setText(String.format("%1.3f", b.getBC()));
                    }
                    // When MV units is 1, the stored value is printed as fps with no decimals,
                    // e.g. 2800.4 becomes "2800 fps"; otherwise it goes through
                    // Convert.feet2meters and is labeled m/s.
                    if (getPrefs().getMVUnits()==1) {
                        lblmv.setText(String.format("%3.0f fps", w.getMv()));
                    }
                    else {
                        lblmv.setText(String.format("%3.0f m/s", Convert.feet2meters(w.getMv())));
                    }
                    LinearLayout clicker = (LinearLayout) v.findViewById(R.id.idClicker);
                    // The GUID rides on the view's tag, so the shared listener code reads the id
                    // from whichever view was clicked.
                    clicker.setTag(R.string.TAG_IDENT_PROFILEID, profile.getGUID());
                    clicker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = (String) view.getTag(R.string.TAG_IDENT_PROFILEID);
                            if (selectedProfiles.contains(id)) {
                                //Remove the profile
                                selectedProfiles.remove(id);
                            }
                            else {
                                //Add the profile
                                selectedProfiles.add(id);
                            }
                            // Rebuilds every row so the icons and pro_counter reflect the new
                            // selection.
                            listProfiles();
                        }
                    });
                    clicker.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            // Because tot_counter counts only the rows from the latest pass, a
                            // single remaining profile can't be deleted here. Returning true in
                            // every case consumes the long press, so the tap toggle doesn't also
                            // fire.
                            if (tot_counter > 1) { //Must keep at least one profile
                                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                                builder.setTitle("Delete Profile?");

                                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        String id = (String) v.getTag(R.string.TAG_IDENT_PROFILEID);
                                        // The GUID is also dropped from the selection so a deleted
                                        // profile can't stay selected, and the list is then
                                        // rebuilt without it.
                                        getProfiles().deleteProfile(id);
                                        selectedProfiles.remove(id);
                                        listProfiles();
                                    }
                                });

                                // Cancel and dismissing the dialog both leave the profile and the
                                // selection untouched.
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }
                                });
                                builder.create().show();
                            }
                            return true;
                        }
                    });


                    // The icon carries the same GUID tag and toggle behavior as the row, so
                    // tapping either has the same effect.
                    iconShowing.setTag(R.string.TAG_IDENT_PROFILEID, profile.getGUID());
                    iconShowing.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String id = (String) view.getTag(R.string.TAG_IDENT_PROFILEID);
                            if (selectedProfiles.contains(id)) {
                                //Remove the profile
                                selectedProfiles.remove(id);
                            }
                            else {
                                //Add the profile
                                selectedProfiles.add(id);
                            }
                            listProfiles();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Forcing English before listProfiles runs makes its String.format calls, which use the
        // default locale, print a period as the decimal point, e.g. "0.475" rather than "0,475".
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        listProfiles();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
