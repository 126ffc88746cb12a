/*
 * Lists the locally stored gun profiles and lets the user create, edit, delete or activate them.
 * Each resume rebuilds the list: it removes the old rows, loads profiles from ProfileManager,
 * skips deleted ones, and fills one row per profile with name, bullet, BC and muzzle velocity,
 * marking the active one. Tapping a row opens ProfileEditorActivity. A long press offers deletion.
 * Tapping the check icon activates that profile, and both delete and activate rebuild the list.
 * The views, counters and thisActivity are static and shared across instances, so the static
 * removeList and the handlers depend on onCreate having set thisActivity.
 */
package com.telradex.common.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.ABActivity;
import com.telradex.common.Convert;
import com.telradex.common.ProfileManager;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.bluetooth.DeviceData;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Weapon;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/*
 * Manage the Profiles
 */
public class ProfileListActivity extends ABActivity
{
    static public int max_profiles = 10;

    /**
     * tot_counter counts the rows shown by the latest listing and gates both creation (below 25)
     * and deletion (more than one row). pro_counter counts rows that match the active profile.
     */
    static public int tot_counter  = 0;
    static public int pro_counter  = 0;
    /**
     * Set to 1 by onCreate; onDestroy does not clear it.
     */
    static public int created = 0;

    static public boolean profiles_received = false;

    /**
     * Static handles to this screen's views. Only iv_new_pro and iv_settings are assigned here,
     * and onDestroy nulls those two.
     */
    static public ImageView iv_new_pro, iv_hud, iv_profiles, iv_enviro, iv_target, iv_settings;

    static public ProgressDialog progress;
    static public ProgressDialog fetch_progress;

    /**
     * Holds the most recently created instance until it is destroyed. The static removeList and the row handlers go
     * through it, so they need onCreate to have run first.
     */
    static public Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned first so that the static removeList and the row handlers resolve views in this
        // instance.
        thisActivity = this;
        created = 1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        Typeface font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");
        ViewGroup viewGroup = findViewById(R.id.id_rel_layout);
        Utilities.applyCustomFont(viewGroup, font);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Same reflection step as in the diff screen: the permanent-menu-key flag is set to false,
        // and any failure is swallowed so the default stays.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) { }

        iv_new_pro = (ImageView) findViewById(R.id.iv_new_pro);

        iv_settings = (ImageView) findViewById(R.id.iv_settings);

        iv_new_pro.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0 ) {
                // Only profiles shown by the last listing count toward this limit, so deleted ones
                // are excluded. With 25 rows showing, a tap shows a toast instead of opening the
                // editor.
                if (tot_counter >= 25) {
                    Utilities.showExternalToast(thisActivity,
                                                "You cannot add any more profiles.  Either edit a current profile or delete a profile to create a new profile...");
                } else {
                    Intent intent = new Intent(thisActivity, ProfileEditorActivity.class);
                    // An int -1 under this key marks a new profile, while the edit handler passes
                    // a String GUID under the same key.
                    intent.putExtra("profileid", -1);
                    ProfileListActivity.this.startActivity(intent);
                }
            }
        });

        iv_settings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0 ) {
            }
        });

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Remove all the proFile rows
    public static void removeList()
    {
        // Each pass finds the first remaining view with this id and detaches it from its parent,
        // until findViewById returns null.
        View v = thisActivity.findViewById(R.id.profile_row_ll);
        while (v != null) {
            v = thisActivity.findViewById(R.id.profile_row_ll);
            if (v != null) {
                ViewGroup parent =     (ViewGroup) v.getParent();
                if (parent != null) {
                    parent.removeView(v);
                }
            }
        }
    }


    // Read and display the profiles
    public void listProfiles()
    {
        // Clearing first makes this method safe to call again after a delete or an activation: it
        // redraws the list instead of appending to it.
        this.removeList();
        tot_counter = 0;
        pro_counter = 0;

        ProfileManager manager = new ProfileManager(this);
        // The raw cast treats the stored data as a list of Gun; a null list leaves the screen
        // empty.
        List<Gun> profiles = (List) manager.localProfiles().getData();
        // Fetched once per listing and compared with each row's id to choose between the synced
        // and unsynced icons.
        Gun activeProfile = getProfiles().getActiveProfile();
        if(profiles != null) {
            for (int i = 0; i < profiles.size(); i++) {
                Gun profile = profiles.get(i);
                // Deleted profiles stay in storage but get no row and do not count toward
                // tot_counter.
                if(profile.getDeleted()) {
                    continue;
                }
                LinearLayout ll=(LinearLayout)thisActivity.findViewById(R.id.llInsert);
                LayoutInflater li = thisActivity.getLayoutInflater();
                View row = li.inflate(R.layout.list_profile_row, ll, false);

                TextView idNumTv = (TextView)row.findViewById(R.id.idNum);
                // Uses the storage index, so labels skip numbers where deleted profiles were
                // passed over; for example, rows read 0 and 2 when profile 1 is deleted.
                idNumTv.setText(String.format("%d", i));

                tot_counter++;

                LinearLayout row_ll = (LinearLayout) thisActivity.findViewById(R.id.profile_row_ll);
                ll.addView(row);

                Typeface menu_font = Typeface.createFromAsset(thisActivity.getAssets(), "Industry-Medium.otf");

                TextView tv_profile = (TextView)row.findViewById(R.id.tv_profile);
                TextView tv_profileName = (TextView)row.findViewById(R.id.profileName);
                tv_profileName.setTypeface(menu_font);
                tv_profileName.setTextSize(13);
                TextView tv_bulletName = (TextView)row.findViewById(R.id.bulletName);
                tv_bulletName.setTypeface(menu_font);
                tv_bulletName.setTextSize(13);
                TextView tv_field1 = (TextView)row.findViewById(R.id.bcText);
                tv_field1.setTypeface(menu_font);
                tv_field1.setTextSize(13);
                TextView tv_field2 = (TextView)row.findViewById(R.id.mvText);
                tv_field2.setTypeface(menu_font);
                tv_field2.setTextSize(13);
                TextView tv_id01 = (TextView)row.findViewById(R.id.id01);
                tv_id01.setTypeface(menu_font);
                tv_id01.setTextSize(13);
                TextView tv_id02 = (TextView)row.findViewById(R.id.id02);
                tv_id02.setTypeface(menu_font);
                tv_id02.setTextSize(13);
                TextView tv_id03 = (TextView)row.findViewById(R.id.id03);
                tv_id03.setTypeface(menu_font);
                tv_id03.setTextSize(13);

                String pname = profile.getProfileName();
                // Names longer than 30 characters are cut to their first 30 plus three dots, so a
                // 34-character name displays as 33 characters.
                if(pname.length() > 30){
                    pname = pname.substring(0,30) + "...";
                }

                tv_profileName.setText(pname);

                ImageView  ck_profile = (ImageView) row.findViewById(R.id.iv_checked);
                // The row whose gun profile id matches the active profile gets the synced icon and
                // adds to pro_counter; every other row gets the unsynced icon.
                if(activeProfile.getGunProfileID()==profile.getGunProfileID()) {
                    ck_profile.setImageResource(R.mipmap.profile_synced);
                    pro_counter++;
                } else {
                    ck_profile.setImageResource(R.mipmap.profile_unsynced);
                }

                Bullet singleBullet = profile.getBullet();
                Weapon singleWeapon = profile.getWeapon();

                tv_bulletName.setText(singleBullet.getBulletName(getPrefs()));
                // A BC of exactly 1.0 displays as Custom. Any other value prints with three
                // decimals, for example 0.475.
                if(singleBullet.getBC() == 1.0){
                    tv_field1.setText("Custom");
                } else {
                    tv_field1.setText(String.format("%1.3f", singleBullet.getBC()));
                }
                // An MV units setting of 1 prints the stored velocity as whole fps, so 2800.4
                // shows as 2800 fps. Any other setting converts it with Convert.feet2meters and
                // prints whole m/s.
                if(getPrefs().getMVUnits() == 1) {
                    tv_field2.setText(String.format("%3.0f fps",singleWeapon.getMv()));
                } else {
                    tv_field2.setText(String.format("%3.0f m/s", Convert.feet2meters(singleWeapon.getMv())));
                }

                /////// EDIT PROFILE ///////////
                LinearLayout ll2=(LinearLayout)row.findViewById(R.id.idClicker);
                // The GUID is stored as a tag so each listener reads it from the view it fires on.
                ll2.setTag(R.string.TAG_IDENT_PROFILEID, profile.getGUID() );
                ll2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0 ) {
                        String id = (String) arg0.getTag(R.string.TAG_IDENT_PROFILEID);

                        /// Launch the editor window for this profile
                        Intent intent = new Intent(thisActivity, ProfileEditorActivity.class);
                        // Opens the editor for the tapped row's profile, identified by its GUID.
                        intent.putExtra("profileid", id);
                        thisActivity.startActivity(intent);
                    }
                });

                /////// DELETE PROFILE ///////////
                ll2.setOnLongClickListener(new View.OnLongClickListener(){
                                               @Override
                                               public boolean onLongClick(final View v) {
                                                   // Deletion is offered only while more than one
                                                   // profile is listed, so the last one cannot be
                                                   // removed. Returning true consumes the long press in
                                                   // either case.
                                                   if (tot_counter > 1) {
                                                       AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                                                       builder.setTitle("Delete Profile?");
                                                       builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               String id = (String) v.getTag(R.string.TAG_IDENT_PROFILEID);
                                                               // Deletes by GUID and then rebuilds, which also
                                                               // updates tot_counter for later limit checks.
                                                               getProfiles().deleteProfile(id);
                                                               listProfiles();
                                                           }
                                                       });

                                                       // Cancel and dismissing the dialog only close it;
                                                       // nothing is changed.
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

                                                       AlertDialog dialog = builder.create();
                                                       dialog.show();

                                                   }
                                                   return true;
                                               }
                                           }
                );

                /////// Make profile active ///////////
                ck_profile.setTag(R.string.TAG_IDENT_PROFILEID, profile.getGUID() );
                ck_profile.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View arg0)
                    {
                        String id = (String) arg0.getTag(R.string.TAG_IDENT_PROFILEID);
                        ProfileManager manager = new ProfileManager(thisActivity);
                        // After switching the active profile, the stored device solution is
                        // cleared and the list is redrawn so the synced icon moves to this row.
                        manager.setActiveProfile(id);
                        DeviceData.clearSolution();
                        listProfiles();
                    }
                });

            }
        }
    }


    @Override
    public void onResume() {

        // Force the English locale
        Locale locale = new Locale("en");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Rebuilding on every resume shows changes saved while another screen, such as the editor,
        // was in front.
        this.listProfiles();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only the instance that still owns the static references clears them. Destroying an older
        // instance after a newer one was created therefore leaves the newer one's references in
        // place.
        if (thisActivity == this) {
            thisActivity = null;
            iv_new_pro = null;
            iv_settings = null;
        }
        super.onDestroy();
    }


}
