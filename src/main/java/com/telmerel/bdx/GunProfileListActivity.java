/*
 * Lists the gun profiles kept in shared preferences and lets the user open one in the editor,
 * start a new one, delete one with a long press, or make one active by tapping its indicator.
 * listProfiles clears the rows, reads every slot key from "profile0" up to MAX_PROFILES - 1 into
 * the shared Global.curProfile, and adds a row for each valid profile while counting them in
 * tot_counter. Row listeners and refreshDisplay are static and reach the screen through
 * thisActivity, so onCreate must run before any of them. onResume rebuilds the list each time the
 * screen comes back, and onStart and onStop keep a running-screen count.
 */
package com.telmerel.bdx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class GunProfileListActivity extends AppCompatActivity {

    /**
     * Set in onCreate. The static methods use it to find views and as the context for dialogs,
     * toasts and intents.
     */
    public static Activity thisActivity;

    /**
     * Number of valid profiles found by the last listProfiles pass. It blocks new profiles once
     * every slot is full and blocks deletion when only one profile is left.
     */
    public static int tot_counter = 0;

    public static TextView tv_new_profile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        thisActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gun_profile_list);

        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Typeface hn = Typeface.createFromAsset(this.getAssets(), "hn.ttf");
        ViewGroup vg = (ViewGroup) (findViewById(R.id.profileListView));
        // Applies the asset font to every view in the list container at once. Rows added later get
        // the font set one by one in listProfiles.
        Utilities.applyCustomFont(vg, hn);

        tv_new_profile = (TextView) findViewById(R.id.tv_new_profile);

        tv_new_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each of the MAX_PROFILES slots holds at most one valid profile. A count that has
                // reached the maximum therefore means no slot is free.
                if (tot_counter >= Global.MAX_PROFILES) {
                    Utilities.showExternalToast(thisActivity, "You cannot add any more profiles.  Either edit a current profile or delete a profile to create a new profile...");
                }
                else {
                    // Row clicks set saveProfileNumber to the row's slot index. A new profile gets
                    // -1 instead, since it has no slot yet.
                    Global.saveProfileNumber = -1;
                    // After listProfiles, curProfile still holds the last slot it parsed. It is
                    // reset to defaults so the editor does not open with that profile's data.
                    Global.curProfile.InitGunProfile();
                    Global.curProfile.pro = String.format("New Profile");
                    Intent intent = new Intent(GunProfileListActivity.this, GunProfileEditorActivity.class);
                    GunProfileListActivity.this.startActivity(intent);
                }
            }
        });

        ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo);
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo closes this screen and returns to the previous one.
                finish();
            }
        });

        View iv_help = findViewById(R.id.iv_help);
        iv_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.showHelpDialog(thisActivity, "GUN PROFILES", "Create and manage up to 25 gun profiles from this view.  By default, the application maintains one active gun profile that is synchronized to your BDX device upon connection.\n\nCreate a new profile by clicking on the NEW PROFILE button in the top right hand corner of this view.\n\nEdit an existing profile by clicking on the profile.\n\nDelete a profile by clicking and holding on the profile name.\n\n Change the active profile by clicking within the open circle to the right of the profile name, your active profile will be indicated by the blue BDX logo to the right of the profile name.");
            }
        });

    }

    /**
     * findViewById returns only the first view with the row id, so each pass of the loop removes
     * one row. It stops when no row with that id is left.
     */
    static public void removeList() {

        View child = thisActivity.findViewById(R.id.profile_row_ll);

        while (child != null) {
            child = thisActivity.findViewById(R.id.profile_row_ll);
            if (child != null) {
                ViewGroup parent = (ViewGroup) child.getParent();
                if (parent != null) {
                    parent.removeView(child);
                }
            }
        }
    }


    static public void listProfiles() {

        removeList();

        // Reset so the count reflects only the slots read in this pass.
        tot_counter = 0;

        for (int i = 0; i < Global.MAX_PROFILES; i++) {

            final LinearLayout insertPoint = (LinearLayout) thisActivity.findViewById(R.id.llInsert);

            // The row is inflated without attaching it. It is added to insertPoint only if the
            // slot turns out to hold a valid profile.
            final View profilerow = thisActivity.getLayoutInflater().inflate(R.layout.list_gun_profile_row, insertPoint, false);

            // finds the json obj in sharedpref with this profile num
            String nProfile = Global.prefs.getString("profile" + i, null);
            // Each call overwrites the shared Global.curProfile, so after the loop it holds the
            // data of the last slot read.
            Global.curProfile.JSONToProfile(nProfile);

            TextView idNum = (TextView) profilerow.findViewById(R.id.idNum);
            // Stores the slot index as hidden text. The listeners parse it back to rebuild the
            // key; for example, slot 3 is stored as "3" and looked up as "profile3".
            idNum.setText(String.format("%d", i));

            if (Global.curProfile.valid == 1) {

                tot_counter++;

                LinearLayout row = (LinearLayout) thisActivity.findViewById(R.id.profile_row_ll);

                insertPoint.addView(profilerow);

                Typeface hn = Typeface.createFromAsset(thisActivity.getAssets(), "hn.ttf");

                TextView tv_profile = (TextView) profilerow.findViewById(R.id.tv_profile);
                tv_profile.setTypeface(hn);

                TextView tv_profile_name = (TextView) profilerow.findViewById(R.id.tv_profile_name);
                tv_profile_name.setTypeface(hn);

                TextView tv_bullet_name = (TextView) profilerow.findViewById(R.id.tv_bullet_name);
                tv_bullet_name.setTypeface(hn);

                TextView tv_bc = (TextView) profilerow.findViewById(R.id.tv_bc);
                tv_bc.setTypeface(hn);

                TextView tv_mv = (TextView) profilerow.findViewById(R.id.tv_mv);
                tv_mv.setTypeface(hn);

                TextView id01 = (TextView) profilerow.findViewById(R.id.id01);
                id01.setTypeface(hn);

                TextView id02 = (TextView) profilerow.findViewById(R.id.id02);
                id02.setTypeface(hn);

                TextView id03 = (TextView) profilerow.findViewById(R.id.id03);
                id03.setTypeface(hn);

                tv_profile_name.setText(Global.curProfile.pro);
                // The counter is incremented before this label is set, so labels number the valid
                // profiles from 1 and ignore slot indexes. Valid slots 0, 2 and 5 show as Profile
                // 1, 2 and 3.
                tv_profile.setText(String.format("Profile %d", tot_counter));

                // dc 0 is shown as a G1 coefficient and any other value as G7, with three
                // decimals, for example "0.475 G1".
                if (Global.curProfile.dc == 0) {
                    tv_bc.setText(String.format("%1.3f G1", Global.curProfile.bc));
                } else {
                    tv_bc.setText(String.format("%1.3f G7", Global.curProfile.bc));
                }

                // The velocity is stored in feet per second. It is shown unchanged when
                // application_mv_units is 1, and otherwise passed through Convert.feet2meters,
                // with no decimals in either case.
                if (Preferences.application_mv_units == 1) {
                    tv_mv.setText(String.format("%3.0f fps", Global.curProfile.mv));
                }
                else {
                    tv_mv.setText(String.format("%3.0f m/s", Convert.feet2meters(Global.curProfile.mv)));
                }

                // Four unit combinations: diameter in inches or through in2cm, and weight as whole
                // grains or through gr2gm with three decimals. The trailing %s always receives an
                // empty string.
                if (Preferences.application_bd_units == 1) {
                    if (Preferences.application_bw_units == 1) {
                        tv_bullet_name.setText(String.format("%1.3f\" %3.0f gr %s", Global.curProfile.bd, Global.curProfile.bw, ""));
                    }
                    else {
                        tv_bullet_name.setText(String.format("%1.3f\" %.3f gm %s", Global.curProfile.bd, Convert.gr2gm(Global.curProfile.bw), ""));
                    }
                }
                else {
                    if (Preferences.application_bw_units == 1) {
                        tv_bullet_name.setText(String.format("%1.3f cm %3.0f gr %s", Convert.in2cm(Global.curProfile.bd), Global.curProfile.bw, ""));
                    }
                    else {
                        tv_bullet_name.setText(String.format("%1.3f cm %.3f gm %s", Convert.in2cm(Global.curProfile.bd), Convert.gr2gm(Global.curProfile.bw), ""));
                    }
                }

                LinearLayout idClicker = (LinearLayout) profilerow.findViewById(R.id.idClicker);

                idClicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView profileNum = (TextView) profilerow.findViewById(R.id.idNum);

                        // The slot comes from the row's idNum text rather than the loop variable,
                        // so each listener acts on the slot its own row was built from.
                        Global.saveProfileNumber = Integer.parseInt(profileNum.getText().toString());

                        // finds the json obj in sharedpref with this profile num
                        String nProfile = Global.prefs.getString("profile" + profileNum.getText().toString(), null);
                        // The profile is reloaded because curProfile holds whichever slot
                        // listProfiles parsed last, not this row's.
                        Global.curProfile.JSONToProfile(nProfile);

                        Intent intent = new Intent(GunProfileListActivity.thisActivity, GunProfileEditorActivity.class);
                        GunProfileListActivity.thisActivity.startActivity(intent);

                    }
                });

                idClicker.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Deletion is offered only while more than one valid profile exists, so at
                        // least one always remains.
                        if (tot_counter > 1) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(thisActivity);
                            adb.setTitle("Delete Profile?");

                            adb.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    TextView profileNum = (TextView) profilerow.findViewById(R.id.idNum);

                                    Global.saveProfileNumber = Integer.parseInt(profileNum.getText().toString());

                                    // finds the json obj in sharedpref with this profile num
                                    String nProfile = Global.prefs.getString("profile" + profileNum.getText().toString(), null);
                                    // The slot being deleted is loaded so its checked flag can be
                                    // read.
                                    Global.curProfile.JSONToProfile(nProfile);

                                    Log.d("GunProfileList", "Deleting profile... " + profileNum.getText().toString());

                                    // When the active profile is deleted, the first other valid
                                    // slot in index order is marked active. For example, deleting
                                    // active slot 0 while slots 0, 3 and 4 are valid makes slot 3
                                    // active.
                                    if (Global.curProfile.checked == 1) {
                                        // Was the active profile, make next active
                                        GunProfile xxx = new GunProfile();
                                        xxx.InitGunProfile();
                                        for (int ii = 0; ii < Global.MAX_PROFILES; ii++) {
                                            nProfile = Global.prefs.getString("profile" + ii, null);
                                            xxx.JSONToProfile(nProfile);
                                            if (xxx.valid == 1) {
                                                if (Integer.parseInt(profileNum.getText().toString()) != ii) {
                                                    xxx.checked = 1;
                                                    String newNT = xxx.ProfileToJson();
                                                    SharedPreferences.Editor editor = Global.prefs.edit();
                                                    editor.putString("profile" + ii, newNT);
                                                    editor.apply();
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // The slot is not removed. It is rewritten as invalid and
                                    // unchecked, and listProfiles skips it because valid is no
                                    // longer 1.
                                    Global.curProfile.valid = 0;
                                    Global.curProfile.checked = 0;

                                    SharedPreferences.Editor editor = Global.prefs.edit();
                                    editor.putString("profile" + profileNum.getText().toString(), Global.curProfile.ProfileToJson());
                                    editor.apply();

                                    // Rebuilds the rows so the deleted profile disappears and
                                    // tot_counter drops.
                                    listProfiles();
                                }
                            });

                            // Cancelling or dismissing only closes the dialog; nothing is written.
                            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {

                                }
                            });

                            AlertDialog d = adb.create();
                            d.show();
                        } else {
                            Utilities.showExternalToast(thisActivity, "You cannot delete this profile.  One profile must be active at all times.");
                        }

                        // Returning true consumes the long press in both branches.
                        return true;
                    }
                });

                // active profile indicator
                final ImageView ivChecked = (ImageView) profilerow.findViewById(R.id.iv_checked);

                // The synced image marks the active profile and the unsynced image marks the
                // others.
                if (Global.curProfile.checked == 1) {
                    ivChecked.setImageResource(R.mipmap.id_profile_synced);
                } else {
                    ivChecked.setImageResource(R.mipmap.id_profile_unsynced);
                }

                ivChecked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView profileNum = (TextView) profilerow.findViewById(R.id.profileNum);
                        TextView idNum = (TextView) profilerow.findViewById(R.id.idNum);

                        // One scratch profile is reused for every slot in the loop below.
                        GunProfile yyy = new GunProfile();
                        yyy.InitGunProfile();

                        SharedPreferences.Editor editor = Global.prefs.edit();

                        // Every slot is rewritten: the tapped slot gets checked = 1 and all others
                        // get 0, so only the tapped profile stays active. The tapped slot is also
                        // loaded into curProfile, and curProfileNum is set to it.
                        for(int ii = 0; ii < Global.MAX_PROFILES; ii++) {

                            String profile = Global.prefs.getString("profile" + ii, null);
                            yyy.JSONToProfile(profile);

                            if (Integer.parseInt(idNum.getText().toString()) == ii) {
                                yyy.checked = 1;
                                Global.curProfile.JSONToProfile(profile);
                                Global.curProfileNum = ii;
                            }
                            else {
                                yyy.checked = 0;
                            }

                            editor.putString("profile" + ii, yyy.ProfileToJson());
                        }
                        // All slot changes are queued in one editor and applied together.
                        editor.apply();

                        // The sync notice is shown before the list is rebuilt with the new
                        // indicator.
                        displaySyncAlert();

                        listProfiles();

                    }
                });


            }

        }

    }

    static public void displaySyncAlert() {
        Utilities.showHelpDialog(thisActivity, "Active Profile Sync", "Profile selection and modifications will not be active on your BDX device until you connect with that device by selecting it from the BDX main menu.  Your Active profile that is loaded into your BDX device is always shown on the device page of the BDX app.");
    }

    @Override
    public void onResume() {

        // Records this screen as the current one in the shared state.
        Global.ActivityNumber = Global.PROFILE_LIST_ACTIVITY;

        Global.app_went_to_background = false;

        // Forces English on every resume. String.format uses the default locale, so this keeps
        // values such as "0.475 G1" with a dot rather than a comma.
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Rebuilds the list on each resume, so changes saved in the editor appear when the user
        // returns.
        refreshDisplay();

        // The flag is cleared as soon as it is seen, so the sync notice appears once per save.
        if (Global.profileJustSaved) {
            Global.profileJustSaved = false;
            displaySyncAlert();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Increments the shared count of started screens. onStop decrements it.
        int run_act = Global.running_activities;
        run_act++;
        Global.running_activities = run_act;

    }

    @Override
    public void onStop() {
        super.onStop();

        int run_act = Global.running_activities;
        run_act--;
        Global.running_activities = run_act;
        // A count of zero means no counted screen is started, which triggers the app's background
        // handling.
        if (run_act == 0) {
            Global.handleAppWentToBackground();
        }

    }

    static public void refreshDisplay() {
        listProfiles();
    }

}
