/*
 * Lists the stored gun and crossbow profiles and lets the user create, scan, edit, delete, sort
 * and choose the active profile, and sync profiles to a BDX Elite rangefinder over Bluetooth or to
 * the cloud. onResume registers the sync receiver and calls refreshDisplay, which rebuilds the
 * rows through listProfiles and addGunProfileRow. Device sync goes from showSyncProfilesMessage to
 * connectToRangefinder, and deviceReady then runs syncProfiles. Cloud upload uses toWebProfiles
 * and ProfileManager; download sets isPull so the receiver imports the result through
 * toLocalProfiles. Screens share state through static fields: Global.curProfile,
 * Global.saveProfileNumber and each editor activity's editProfile.
 */
package com.telmerel.bdx.Profiles;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.telradex.common.ManagerBase;
import com.telradex.common.ProfileManager;
import com.telradex.common.auth.Firebase;
import com.telradex.common.auth.SignOn;
import com.telradex.common.model.profile.Bullet;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.Sight;
import com.telradex.common.model.profile.Weapon;
import com.telradex.common.ui.DialogService;
import com.telradex.common.ui.LoadingDialog;
import com.telmerel.bdx.BLE.BtDeviceNames;
import com.telmerel.bdx.BLE.BtServiceCommands;
import com.telmerel.bdx.BLE.DeviceProfileHash;
import com.telmerel.bdx.BLE.Library.CommunicationException;
import com.telmerel.bdx.Ballistics.Ballistics;
import com.telmerel.bdx.Boilerplate.BdxBluetoothActivity;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Convert;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.Model.GunProfileMeta;
import com.telmerel.bdx.Model.ProfileCaliberComparator;
import com.telmerel.bdx.Model.ProfileCreatedComparator;
import com.telmerel.bdx.Model.ProfileNameComparator;
import com.telmerel.bdx.Model.QRCode;
import com.telmerel.bdx.Model.QRCodeDataTypes;
import com.telmerel.bdx.Preferences;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Solutions.RangeCardActivity;
import com.telmerel.bdx.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GunProfileListActivity extends BdxBluetoothActivity {
    private static final String TAG = "GunProfileListActivity";

    private TextView tv_sort;
    private ImageView iv_sync,
                      iv_sync_profiles,
                      iv_sync_warn;

    private LoadingDialog pd;

    private static final boolean isSynced = true;
    /**
     * signing_in is set when cloudSync opens the sign-on screen, so onResume retries the sync once
     * on return. isPull tells the receiver whether a finished sync was a download whose profiles
     * must replace the local ones.
     */
    private boolean
            signing_in = false,
            isPull = false;

    /**
     * Taken from the rangefinder name in onCreate. It controls the title, the device-sync button,
     * the range card, the legacy warning and the per-row sync toggle. Global.isElite() is a
     * separate runtime check and is used alongside it.
     */
    private boolean isElite = false;

    private static final int REQUEST_IMAGE_CAPTURE = 1888;
    private static final int CAMERA_REQUEST = 1888;
    private static final int CAMERA_PERMISSION_REQUESTED = 0;

    /**
     * totalProfileCount is reset on every listProfiles call and guards both deletion (at least one
     * profile must remain) and creation (at most Global.MAX_PROFILES). hotspotTapCount counts
     * title taps for setProfilesToLegacy.
     */
    private int
            totalProfileCount = 0,
            hotspotTapCount = 0;

    @Override
    protected int getActivityNumber() {
        return Global.PROFILE_LIST_ACTIVITY;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.profileListView;
    }

    @Override
    protected String getActivityTitle() {
        if (isElite) {
            return "Gun Profiles - Elite";
        }
        return "Gun Profiles";
    }

    @Override
    protected int getActivityContentView() {
        return R.layout.activity_gun_profile_list;
    }

    // region lifecycle functions


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests the barcode scanner module ahead of time so the SCAN CODE button can start a
        // scan; neither the success nor the failure result is acted on.
        super.onCreate(savedInstanceState);

        ModuleInstallClient moduleInstallClient = ModuleInstall.getClient(this);
        GmsBarcodeScanner gmsBarcodeScanner = GmsBarcodeScanning.getClient(this);

        moduleInstallClient
                .installModules(
                        ModuleInstallRequest.newBuilder().addApi(gmsBarcodeScanner).build()
                )
                .addOnSuccessListener(response -> response.areModulesAlreadyInstalled())
                .addOnFailureListener(e -> {
                });

        // The profile edition follows the rangefinder name, so it is fixed for the life of this
        // activity instance.
        isElite = BtDeviceNames.isElite(Global.BDX_RANGEFINDER_NAME);

        TextView
                btn_new_profile,
                tv_title;

        btn_new_profile = findViewById(R.id.tv_new_profile);
        tv_sort = findViewById(R.id.tv_order);
        iv_sync_warn = findViewById(R.id.iv_sync_warn);
        iv_sync_profiles = findViewById(R.id.iv_sync_profiles);
        tv_title = findViewById(R.id.tv_title);

        btn_new_profile.setOnClickListener(view -> newProfileDialog());

        iv_sync_profiles.setOnClickListener(view -> syncProfilesDialog());

        // Title taps feed a hidden counter; see setProfilesToLegacy.
        tv_title.setOnClickListener(view ->
                setProfilesToLegacy()
        );

        tv_sort.setOnClickListener(view ->
                        toggleProfileSort()
        );

        iv_sync = findViewById(R.id.iv_sync);

        // Passing true allows the sign-on screen to open if the user is not signed in.
        iv_sync.setOnClickListener(view -> cloudSync(true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so sync-complete and
        // sync-error broadcasts are handled only while this screen is in the foreground.
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telradex.common.SYNC_PROFILES");
        filter.addAction("com.telradex.common.SYNC_PROFILES_ERROR");
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        refreshDisplay();
        // The flag is cleared before the dialog is shown, so the help appears once per save rather
        // than on every resume.
        if(Global.profileJustSaved) {
            Global.profileJustSaved = false;
            displaySyncAlert();
        }

        // When the legacy-profile update flow started from showEliteProfileWarning has finished,
        // the device-sync prompt is offered again. The in-progress flag below is cleared on every
        // resume either way.
        if (Profiles.finishedUpdatingLegacyProfiles) {
            Profiles.finishedUpdatingLegacyProfiles = false;
            showSyncProfilesMessage();
        }

        Profiles.isUpdatingLegacyProfiles = false;

        // Coming back from the sign-on screen started by cloudSync, the sync is retried without
        // permission to reopen sign-on. If sign-in failed, nothing else happens and signing_in is
        // cleared.
        if ( signing_in) {
            cloudSync(false);
        }

        signing_in = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Hook of BdxBluetoothActivity for when the device is ready. Here it starts the profile
     * transfer, but only on Elite rangefinders.
     */
    @Override
    protected void deviceReady() {

        // If the rangefinder isn't BDX Elite it doesn't accept these commands
        if(!Global.isElite()) {
            return;
        }

        syncProfiles();
    }

    /**
     * Shows the sync-warning icon when the profile hash last stored for this rangefinder differs
     * from a fresh hash of the profiles marked for sync, meaning a local change hasn't reached the
     * device. It then sets the sort label (0 Default, 1 Name, 2 Caliber) and rebuilds the list.
     */
    @Override
    public void refreshDisplay() {

        iv_sync_profiles.setVisibility(isElite ? View.VISIBLE : View.GONE);

        iv_sync_warn.setVisibility(View.GONE);
        // If this is active need to make sure hashes match otherwise some profile isn't synced
        if (Global.isElite()) {
            String local_hash = DeviceProfileHash.getInstance(Global.BDX_RANGEFINDER_NAME).getProfilesHash(),
                    profiles_hash = Profiles.buildSyncedProfilesHash();

            iv_sync_warn.setVisibility(local_hash.equals(profiles_hash) ? View.GONE : View.VISIBLE);
        }

        if (Preferences.application_profile_sort == 2) {
            tv_sort.setText("Sort By: Caliber");
        } else if (Preferences.application_profile_sort == 1) {
            tv_sort.setText("Sort By: Name");
        } else {
            tv_sort.setText("Sort By: Default");
        }
        listProfiles();
    }

    private void hideWaitDialog() {
        // Dismisses the base class's connectionDialog, the one showWaitDialog updates during a
        // transfer.
        dismissDialog(connectionDialog);
    }

    // endregion

    // region application

    public void listProfiles() {
        // Clears the old rows, wraps each valid profile in a GunProfileMeta, sorts by the saved
        // sort mode (1 name, 2 caliber, anything else creation order) and adds one row per
        // profile. Row labels come from the sorted position, not the storage slot: with three
        // profiles sorted by name, the alphabetically first shows as "Profile 1" whatever its
        // slot.
        GunProfileMeta meta;
        int i = 1;

        removeList();

        List<GunProfile> valid_profiles = Profiles.getValidProfiles();
        List<GunProfileMeta> profiles = new ArrayList<>();

        // Count of valid profiles only, used by the delete and create guards.
        totalProfileCount = valid_profiles.size();

        for (GunProfile profile : valid_profiles) {
            meta = new GunProfileMeta();
            meta.Profile = profile;
            meta.Number  = i;

            profiles.add(meta);

            ++i;
        }

        if (Preferences.application_profile_sort == 1) {
            Collections.sort(profiles, new ProfileNameComparator());
        } else if (Preferences.application_profile_sort == 2) {
            Collections.sort(profiles, new ProfileCaliberComparator());
        } else {
            Collections.sort(profiles, new ProfileCreatedComparator());
        }

        i = 1;

        for (GunProfileMeta item : profiles) {
            addGunProfileRow(i, item.Profile);

            ++i;
        }
    }

    /**
     * Inflates one row into llInsert and fills it from gp, formatted in the user's chosen units.
     * Its click handlers act on gp.storageIndex, so they reach the right stored profile whatever
     * the sort order.
     */
    private void addGunProfileRow(int i, final GunProfile gp) {
        LinearLayout insertPoint = (LinearLayout) this.findViewById(R.id.llInsert);
        final LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.list_gun_profile_row, insertPoint, false);

        // The font is applied before the view is attached, so every child in the inflated row gets
        // it.
        Utilities.applyCustomFont((ViewGroup) v, font);

        insertPoint.addView(v);

        TextView tv_profile = v.findViewById(R.id.tv_profile);
        TextView tv_profile_name = v.findViewById(R.id.tv_profile_name);
        TextView tv_bullet_name = v.findViewById(R.id.tv_bullet_name);
        TextView tv_bc = v.findViewById(R.id.tv_bc);
        TextView tv_mv = v.findViewById(R.id.tv_mv);

        TextView tv_projectile_type = v.findViewById(R.id.tv_projectile_type);
        TextView tv_bullet_caliber_label = v.findViewById(R.id.tv_bullet_caliber);
        TextView tv_muzzle_velocity = v.findViewById(R.id.tv_muzzle_velocity);

        ImageView iv_range_card = v.findViewById(R.id.iv_range_card);

        final RadioButton rb_should_profile_sync = v.findViewById(R.id.rb_should_profile_sync);

        ImageView iv_legacy_profile_warning = v.findViewById(R.id.iv_legacy_profile_warning);

        tv_profile_name.setText(gp.pro);
        // The number i is the sorted position passed in from listProfiles.
        tv_profile.setText("Profile " +i+ (gp.isGun() ? " (GUN)" : " (CROSSBOW)"));

        tv_projectile_type.setText(gp.isGun() ? "Bullet - " : "Arrow - ");

        tv_bullet_caliber_label.setText(gp.isGun() ? "BC -" : "Arrow Speed -");



        // For a crossbow, the BC field is labelled "Arrow Speed -" and shows muzzle velocity.
        // "%3.0f" drops decimals, so an mv of 400 in fps units reads "400 fps". For guns this text
        // is replaced below.
        tv_bc.setText(String.format("%3.0f " + (Preferences.isApplicationMuzzleVelocityUnitsFps() ? "fps" : "m/s"), Preferences.isApplicationMuzzleVelocityUnitsFps() ? gp.mv : Convert.feet2meters(gp.mv)));

        // Crossbow rows leave the MV label and value blank, since the speed is already shown in
        // the BC field.
        tv_muzzle_velocity.setText(gp.isGun() ? "MV -" : " ");
        tv_mv.setText(" ");

        // Crossbow weight line: a bw of 300 in grain units reads "300 gr". Gun rows replace it
        // below with diameter and weight.
        String bullet_name_txt = "%3.0f " + (Preferences.isApplicationBulletWeightUnitsGrains() ? "gr" : "gm");
        bullet_name_txt = String.format(bullet_name_txt, Preferences.isApplicationBulletWeightUnitsGrains() ? gp.bw : Convert.gr2gm(gp.bw));

        tv_bullet_name.setText(bullet_name_txt);

        if (gp.isGun()) {

            // dc 0 shows G1, 10 shows CC and any other value shows G7. For example, dc 1 with bc
            // 0.243 reads "0.243 G7".
            String dc_type = (gp.dc == 0) ? "G1" : "G7";

            if (gp.dc == 10) {
                dc_type = "CC";
            }

            tv_bc.setText(String.format("%1.3f " + dc_type, gp.bc));

            double display_mv = gp.mv;

            // Profiles with a muzzle-velocity temperature table show the interpolated velocity
            // from Ballistics.abm_interp_mv instead of the stored mv. Unit conversion then
            // follows.
            if (gp.hasMVTT()) {
                display_mv = Ballistics.abm_interp_mv(gp);
            }

            String units_suffix = "fps";

            if (!Preferences.isApplicationMuzzleVelocityUnitsFps()) {
                display_mv = Convert.feet2meters(display_mv);
                units_suffix = "m/s";
            }

            tv_mv.setText(String.format("%3.0f " + units_suffix, display_mv));

            // Gun bullet line joins diameter and weight: bd 0.308 and bw 175 in inch and grain
            // units read 0.308" 175.0 gr. In metric, Convert.in2cm and Convert.gr2gm give the
            // values, with " cm" and "gm" suffixes.
            double bind = Preferences.isApplicationBulletDiameterUnitsInches() ?
                    gp.bd :
                    Convert.in2cm(gp.bd);

            units_suffix = Preferences.isApplicationBulletDiameterUnitsInches() ? "\"" : " cm";

            double bwt = Preferences.isApplicationBulletWeightUnitsGrains() ?
                    gp.bw :
                    Convert.gr2gm(gp.bw);

            String bullet_wt_units = Preferences.isApplicationBulletWeightUnitsGrains() ?
                    "gr" : "gm";

            bullet_name_txt = "%1.3f" + units_suffix + " %.1f " + bullet_wt_units;

            bullet_name_txt = String.format(bullet_name_txt, bind, bwt);

            tv_bullet_name.setText(bullet_name_txt);


        }

        LinearLayout
                first_column = v.findViewById(R.id.ll_profile_information),
                second_column = v.findViewById(R.id.ll_profile_name);

        // Both columns open the editor on tap and ask to delete on long press.
        first_column.setOnClickListener(view -> tapToEditProfile(gp.storageIndex));
        second_column.setOnClickListener(view -> tapToEditProfile(gp.storageIndex));

        first_column.setOnLongClickListener(view -> longPressToDeleteProfile(gp.storageIndex));
        second_column.setOnLongClickListener(view -> longPressToDeleteProfile(gp.storageIndex));

        ImageView iv_checked = v.findViewById(R.id.iv_checked);

        // The icon marks the active ("checked") profile.
        iv_checked.setImageResource(gp.isChecked() ? R.mipmap.id_profile_synced : R.mipmap.id_profile_unsynced);

        // Makes the tapped profile the only checked one. Every slot from 0 to MAX_PROFILES-1 is
        // loaded and saved with checked set to 1 for this storage index and 0 for the rest. The
        // in-memory gp is then marked and saved too and becomes Global.curProfile, and the list is
        // rebuilt so each row's icon updates.
        iv_checked.setOnClickListener(view -> {

                    GunProfile p;
                    for (int j = 0; j < Global.MAX_PROFILES; ++j) {
                        p = Profiles.loadGunProfile(j);
                        p.checked = (gp.storageIndex == j) ? 1 : 0;

                        Profiles.saveProfile(p, false);
                    }

                    gp.checked = 1;

                    Profiles.saveProfile(gp, false);

                    Global.curProfile = gp;

                    displaySyncAlert();

                    listProfiles();

                }
        );

        // The range card shows only on gun rows in the Elite edition. It is also enabled only when
        // Global.isElite() holds; otherwise a tap explains the connection requirement.
        iv_range_card.setVisibility((isElite
                                        && gp.isGun()
                                    ) ?
                View.VISIBLE :
                View.GONE
        );

        // INVISIBLE rather than GONE keeps the row layout the same whether or not the warning
        // shows.
        iv_legacy_profile_warning.setVisibility(isElite && gp.isGun() && !gp.isValidElite() ? View.VISIBLE : View.INVISIBLE);

        final boolean
                v_is_elite = isElite && Global.isElite();

        iv_range_card.setEnabled(v_is_elite);
        iv_range_card.setImageResource(v_is_elite ? R.mipmap.iv_solution : R.mipmap.iv_solution_inactive);

        rb_should_profile_sync.setVisibility(isElite && gp.isGun() ? View.VISIBLE : View.GONE);

        // Whatever the toggles do, setChecked on the next line leaves the button matching
        // gp.isSync().
        if(!gp.isSync() && rb_should_profile_sync.isChecked()) {
            rb_should_profile_sync.toggle();
        } else if(gp.isSync() && !rb_should_profile_sync.isChecked()) {
            rb_should_profile_sync.toggle();
        }

        rb_should_profile_sync.setChecked(gp.isSync());

        iv_range_card.setOnClickListener(view -> {
                    if (!v_is_elite) {
                        displayEliteConnectionRequired();
                        return;
                    }

                // The range card screen reads its profile from this static field, so it must be
                // set before the activity starts.
                RangeCardActivity.gunProfile = gp;
                Intent intent = new Intent(GunProfileListActivity.this, RangeCardActivity.class);
                startActivity(intent);
        });

        final int sn = gp.storageIndex;
        // Reloads the profile from its slot before toggling, so the saved copy, not the row's
        // snapshot, is changed. refreshDisplay then rebuilds every row and re-checks the device
        // hash, which usually shows the sync warning after a change.
        rb_should_profile_sync.setOnClickListener(view -> {
            GunProfile p = Profiles.loadGunProfile(sn);
            p.toggleSync();
            Profiles.saveProfile(p, false);
            refreshDisplay();
        });

    }

    /**
     * findViewById returns only the first match, so rows sharing the profile_row_ll id are found
     * and removed one at a time until the lookup returns null. If no row exists at first, the loop
     * never runs.
     */
    private void removeList() {
        View v = findViewById(R.id.profile_row_ll);

        for (;v != null;) {
            v = findViewById(R.id.profile_row_ll);

            if (v != null) {
                ViewGroup parent = (ViewGroup) v.getParent();

                if (parent != null) {
                    parent.removeView(v);
                }
            }
        }
    }

    /**
     * Returning true consumes the long press, so the row's tap handler doesn't also fire. With
     * only one valid profile, deletion is refused.
     */
    private boolean longPressToDeleteProfile(final int storageIndex) {
        if (totalProfileCount <= 1) {
            Utilities.showExternalToast(
                    this,
                    "You cannot delete this profile.  One profile must be active at all times."
            );

            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Profile?");

        builder.setPositiveButton(
                "Delete",
                (dialogInterface, i) -> {
                    GunProfile p = Profiles.loadGunProfile(storageIndex);

                    Log.d("GunProfileList", "Deleting profile... " + storageIndex);

                    // Deleting the active profile first moves "checked" to the lowest other valid
                    // slot. For example, with slots 0 (active), 1 and 2 valid, deleting 0 makes
                    // slot 1 active.
                    if (p.isChecked()) {

                        for (int j = 0; j < Global.MAX_PROFILES; ++j) {
                            GunProfile profile = Profiles.loadGunProfile(j);
                            if (profile.valid == 1 && storageIndex != j) {
                                profile.checked = 1;
                                Profiles.saveProfile(profile, true);
                                break;
                            }
                        }
                    }

                    // Deletion only marks the slot invalid and unchecked; the slot stays in
                    // storage and can be reused.
                    p.valid = 0;
                    p.checked = 0;

                    Profiles.saveProfile(p, false);

                    listProfiles();
                }
        );

        builder.setNegativeButton(
                "Cancel",
                (dialogInterface, i) -> doNothing()
        );

        builder.setOnCancelListener(
                dialogInterface -> doNothing()
        );

        AlertDialog dialog = builder.create();

        dialog.show();

        return true;
    }

    /**
     * Records the slot in Global.saveProfileNumber, picks the gun or crossbow editor by profile
     * type and hands it the loaded profile through that editor's static editProfile. The
     * rangefinder is disconnected before the editor opens.
     */
    private void tapToEditProfile(int save_profile_number) {
        Global.saveProfileNumber = save_profile_number;

        Class activity = GunProfileEditorActivity.class;

        GunProfile bgp = Profiles.loadGunProfile(save_profile_number);

        if (!bgp.isGun()) {
            activity = CrossbowProfileEditorActivity.class;
            CrossbowProfileEditorActivity.editProfile = bgp;
        } else {
            GunProfileEditorActivity.editProfile = bgp;
        }

        disconnectRangefinder();
        startActivity(new Intent(GunProfileListActivity.this, activity));
    }

    private void newProfileDialog() {
        // Creation is blocked once the number of valid profiles reaches Global.MAX_PROFILES.
        if (totalProfileCount >= Global.MAX_PROFILES) {
            Utilities.showExternalToast(
                    this,
                    "You cannot add any more profiles.  Either edit a current profile or delete a profile to create a new profile..."
            );

            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("PROFILE TYPE");

        dialog.setMessage("BDX has the ability to calculate ballistic solutions for both GUN and CROSSBOW platforms.\n\n" +
                               "Would you like to create a GUN or CROSSBOW profile.");

        // Negative is GUN, positive is CROSSBOW and neutral is SCAN CODE. Each new profile uses -1
        // for Global.saveProfileNumber instead of a storage index, unlike tapToEditProfile.
        dialog.setNegativeButton("GUN", (dialogInterface, i) -> {
            Intent intent;

            GunProfile pro = new GunProfile();
            pro.proType = 0;

            // Make new profile
            Global.saveProfileNumber = -1;

            pro.pro = "PROFILE NAME";

            //Default Sight Height
            pro.shi = 1.75;

            GunProfileEditorActivity.editProfile = pro;

            intent = new Intent(GunProfileListActivity.this, GunProfileEditorActivity.class);

            startActivity(intent);
        });

        // Crossbow defaults: 400 for velocity, 300 grains, sight height 2.75 and zero range 20.
        dialog.setPositiveButton("CROSSBOW", (dialogInterface, i) -> {
            Intent intent;

            GunProfile pro = new GunProfile();

            pro.proType = 1;

            // Make new profile
            Global.saveProfileNumber = -1;
            pro.pro = "PROFILE NAME";

            // Default Muzzle Velocity
            pro.mv = 400;
            //Default Weight Grains
            pro.bw = 300;

            //Default Sight Height
            pro.shi = 2.75;

            //Default Sight Zero
            pro.zr = 20;

            CrossbowProfileEditorActivity.editProfile = pro;

            intent = new Intent(GunProfileListActivity.this, CrossbowProfileEditorActivity.class);

            startActivity(intent);
        });

        dialog.setNeutralButton("SCAN CODE", (dialogInterface, i) -> {
            // Scans QR codes only. A result is used only when its QRCode data type is
            // TYPE_PROFILE; other codes, cancellation and failure are ignored without a message.
            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this,
                    new GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .enableAutoZoom()
                            .build()
            );

            scanner.startScan()
                    .addOnSuccessListener(barcode -> {
                        String rawValue = barcode.getRawValue();

                        QRCode qr_code = new QRCode(rawValue);

                        if (qr_code.dataType == QRCodeDataTypes.TYPE_PROFILE) {
                            GunProfile pro = new GunProfile();

                            // The profile is built from the QR payload and its uuid, and its type
                            // then picks the editor it opens in as a new profile.
                            pro.fromQrCode(qr_code.data, qr_code.uuid);

                            if (pro.isGun()) {
                                Global.saveProfileNumber = -1;

                                GunProfileEditorActivity.editProfile = pro;

                                startActivity(new Intent(GunProfileListActivity.this, GunProfileEditorActivity.class));
                            } else {
                                Global.saveProfileNumber = -1;

                                CrossbowProfileEditorActivity.editProfile = pro;

                                startActivity(new Intent(GunProfileListActivity.this, CrossbowProfileEditorActivity.class));
                            }
                        }
                    })
                    .addOnCanceledListener(
                            () -> {
                                // Task canceled
                            }
                    )
                    .addOnFailureListener(
                            e -> {
                            }
                    );
        });

        dialog.create().show();
    }

    // endregion

    // region dialogs
    private void displayEliteConnectionRequired() {
        // Shown when a range card is tapped while Global.isElite() is false.
        showDialog(buildAlertDialog(
                "In order to view Targets or Ranges, you must have connected to your " +
                            Global.BDX_RANGEFINDER_NAME +
                            " within the last 60 days.",
                false
        ));
    }

    private void syncProfilesDialog() {
        // If legacy Elite profiles exist, the user is first offered to update them; either choice
        // can lead on to the sync prompt.
        if (Profiles.hasLegacyElite()) {
            showEliteProfileWarning();
        } else {
            showSyncProfilesMessage();
        }
    }

    /**
     * When signed in, offers Upload (index 0), Download (index 1) or Cancel, which matches no case
     * and does nothing. Otherwise, and only if show_dialog is true and no sign-in is already
     * pending, it opens the sign-on screen and sets signing_in so onResume retries.
     */
    private void cloudSync(boolean show_dialog) {
        if (auth_check()) {
            DialogService.showDialog(
                    this,
                    "Upload or Download Profiles?",
                    new String[] {"Upload", "Download", "Cancel"},
                    which -> {
                        ProfileManager manager = new ProfileManager(this);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                        switch (which) {
                            case 0:
                                DialogService.showConfirmDialog(
                                        this,
                                        "Upload Profiles?",
                                        "WARNING: This will replace ALL profiles on the web with ones on this device.  Are you sure you want to do this?",
                                        ok -> {
                                            isPull = false;

                                            // The web list is built from local profiles before the
                                            // remote ones are deleted. The upload replaces every
                                            // remote profile: delete all, save, create each
                                            // converted profile, save again, then sync in the
                                            // background.
                                            List<Gun> wpl = toWebProfiles();

                                            manager.deleteAll(true);

                                            manager.save(manager.localProfiles());

                                            for (int i = 0; i < wpl.size(); ++i) {
                                                manager.createProfile(wpl.get(i), true);
                                            }

                                            manager.save(manager.localProfiles());
                                            manager.syncInBackground();

                                            // The receiver dismisses this loading dialog when the
                                            // sync broadcast arrives.
                                            pd = new LoadingDialog(this, "Please wait... Syncing profiles...");
                                            pd.show();
                                        }
                                );
                                break;
                            case 1:
                                DialogService.showConfirmDialog(
                                        this,
                                        "Download Profiles?",
                                        "WARNING: This will replace ALL profiles on your device with ones you've synced to the web.  Are you sure you want to do this?",
                                        ok -> {
                                            // Only the flag and a background sync happen here; the
                                            // receiver imports the downloaded profiles when
                                            // SYNC_PROFILES arrives.
                                            isPull = true;

                                            manager.syncInBackground();
                                        }
                                );
                                break;
                        }
                    }
            );
        } else {
            if (!signing_in) {
                if (show_dialog) {
                    showCloudSyncSignOnDisplay(show_dialog);

                    signing_in = true;
                }
            }
        }
    }

    /**
     * Update sets isUpdatingLegacyProfiles and opens the editor on the first profile returned by
     * legacyProfilesToSync, loaded fresh from its slot and made Global.curProfile. Ignore goes
     * straight to the sync prompt.
     */
    private void showEliteProfileWarning() {
        DialogInterface.OnClickListener
                ok =
                    (dialogInterface, i) -> {
                        Profiles.isUpdatingLegacyProfiles = true;

                        List<GunProfile> profiles = Profiles.legacyProfilesToSync();

                        GunProfile p = profiles.get(0);

                        Global.saveProfileNumber = p.storageIndex;

                        Global.curProfile = Profiles.loadGunProfile(p.storageIndex);

                        Class activity = GunProfileEditorActivity.class;

                        if (!Global.curProfile.isGun()) {
                            activity = CrossbowProfileEditorActivity.class;
                            CrossbowProfileEditorActivity.editProfile = Global.curProfile;
                        } else {
                            GunProfileEditorActivity.editProfile = Global.curProfile;
                        }

                        startActivity(new Intent(this, activity));
                    },
                not_now =
                        (dialogInterface, i) -> showSyncProfilesMessage();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("BDX");
        dialog.setMessage(
                "Warning: For the most accurate solutions, your AB Elite device requires that the profile(s) " +
                           "be updated by reselecting your bullet from the AB Bullet Library, verifying your sight height, and barrel twist."
        );
        dialog.setPositiveButton("Update", ok);
        dialog.setNegativeButton("Ignore", not_now);

        showDialog(dialog.create());
    }

    private void showSyncProfilesMessage() {
        // The warning that the active profile is always sent is dropped when that profile is both
        // checked and marked for sync.
        String active_profile_warning = "\n\nWarning: Your BDX Active Profile will always be sent. ";

        if (Global.curProfile.isChecked() && Global.curProfile.isSync()) {
            active_profile_warning = "";
        }

        showDialog(buildAlertDialog(
                "Warning: Syncing weapon profiles will overwrite profiles on your " +
                            Global.BDX_RANGEFINDER_NAME +
                            " device." +
                            active_profile_warning,
                (dialogInterface, i) -> {
                    // Confirming calls sync() on the active profile and connects. deviceReady then
                    // runs syncProfiles on an Elite device. Cancelling stops any BLE scan.
                    Global.curProfile.sync();
                    connectToRangefinder();

                    refreshDisplayExternal();
                },
                (dialogInterface, i) -> {
                    stopBleScan();
                    refreshDisplayExternal();
                }
        ));
    }

    public void showCloudSyncSignOnDisplay(boolean show_dialog) {
        if (show_dialog) {
            // The dismiss option on the sign-on screen is turned off before it opens.
            Intent intent = new Intent(this, SignOn.class);
            SignOn.showDismissDialog = false;

            startActivity(intent);
        }
    }

    // endregion

    // region sync profiles
    private void syncProfiles() {
        // Sends, in this order: the profile count, each profile's command strings, the active
        // profile's transfer index, and the hash of the synced profiles. The same hash is stored
        // locally for this rangefinder so refreshDisplay stops showing the sync warning. A
        // CommunicationException on the count or on any profile shows "Profile transfer
        // interrupted." and finishes the activity.
        showWaitDialog("Initializing profile transfer to " + Global.BDX_RANGEFINDER_NAME + ".");

        if (getBluetoothLeService() == null) {
            hideWaitDialog();
            showDialog(buildAlertDialog(
                    "Could not initialize profile transfer to " + Global.BDX_RANGEFINDER_NAME + ".",
                    false
            ));
            return;
        }

        List<GunProfile> profiles = Profiles.profilesToSync();

        int total_profiles = profiles.size(),
                profile_counter = 1;

        BtServiceCommands _mBtServiceCommands = new BtServiceCommands(getBluetoothLeService());
        // The command helper waits before the first command is sent.
        _mBtServiceCommands.waitForWindMeter();

        try
        {
            _mBtServiceCommands.sendNumberOfGunsCommand(total_profiles);
        } catch (CommunicationException e) {
            hideWaitDialog();
            showDialog(buildAlertDialog("Profile transfer interrupted.", false));
            finish();
            return;
        }

        for (GunProfile _p : profiles) {

            String msg = "Sending " + profile_counter + " of " + total_profiles + " profiles to " + Global.BDX_RANGEFINDER_NAME + ".";

            Log.i(TAG, msg);
            showWaitDialog(msg);

            ProfileTransfer pt = new ProfileTransfer(_p);
            List<String> ptList = pt.generateCommandString();

            try
            {
                _mBtServiceCommands.sendProfile(ptList);
            }
            catch (CommunicationException e) {
                showDialog(buildAlertDialog("Profile transfer interrupted.", false));
                finish();
                return;
            }

            ++profile_counter;
        }

        showWaitDialog("Settings active profile to " + Global.curProfile.pro + ".");
        // The device refers to the active profile by its position in the transfer, not its storage
        // slot.
        int ndx = Profiles.getTransferIndex(Global.curProfile);
        _mBtServiceCommands.sendSetCurrentProfile(ndx);
        String profile_hash = Profiles.buildSyncedProfilesHash();
        _mBtServiceCommands.sendSetProfileChecksum(profile_hash);

        DeviceProfileHash dbf = DeviceProfileHash.getInstance(Global.BDX_RANGEFINDER_NAME);
        dbf.saveProfileHash(profile_hash);

        disconnectRangefinder();

        hideWaitDialog();
    }
// endregion

    // region cloud sync

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        // On SYNC_PROFILES after a download, replaces local profiles with those the manager holds,
        // but only if there is at least one. An empty download leaves the device profiles
        // unchanged. Any exception is shown as an alert. On SYNC_PROFILES_ERROR, the message comes
        // from ManagerBase.lastException when set. Both paths dismiss the loading dialog if one
        // exists.
        @Override
        public void onReceive(Context context, Intent intent) {
            ProfileManager manager = new ProfileManager(context);

            if (Objects.equals(intent.getAction(), "com.telradex.common.SYNC_PROFILES")) {
                try {
                    if (isPull) {
                        List<Gun> profiles = (List<Gun>) manager.localProfiles().getData();

                        if (profiles.size() > 0) {
                            toLocalProfiles(profiles);
                        }

                        refreshDisplayExternal();
                    }

                    Toast.makeText(
                            context,
                            "Profile sync finished.",
                            Toast.LENGTH_LONG
                    ).show();

                } catch (Exception e) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(GunProfileListActivity.this);

                    dialog.setMessage(
                            "An error occurred while syncing profiles: " + e.getLocalizedMessage()
                    );
                    dialog.setNegativeButton("OK", (dialog1, which) ->
                            dialog1.cancel()
                    );

                    dialog.create().show();
                }

                if (pd != null) {
                    pd.dismiss();
                }

            } else if (Objects.equals(intent.getAction(), "com.telradex.common.SYNC_PROFILES_ERROR")) {

                Exception e = ManagerBase.lastException;

                String message = "An error occurred while syncing profiles.";

                if (e != null) {
                    message = "An error occurred while syncing profiles: " + e.getLocalizedMessage();
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(GunProfileListActivity.this);

                dialog.setMessage(message);
                dialog.setNegativeButton("OK", (dialog1, which) ->
                        dialog1.cancel()
                );

                dialog.create().show();

                if (pd != null) {
                    pd.dismiss();
                }
            }
        }

    };

    /**
     * Converts each valid local profile into a Gun tagged "SIGBDX". proType goes in as a string
     * legacy tag, the DCPTS-row drag table is split into Mach and drag-coefficient arrays, and the
     * creation time goes in the bullet notes. Fields without a Gun setter travel in a JSON extra.
     * If building the JSON fails, that weapon is still added without the extra.
     */
    public List<Gun> toWebProfiles() {
        List<Gun>  weapons = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        for (GunProfile profile : Profiles.getValidProfiles()) {
            Gun weapon = new Gun();

            Sight sight = weapon.getSight();
            Bullet bullet = weapon.getBullet();
            Weapon pWeapon = weapon.getWeapon();

            weapon.setTags("SIGBDX");
            weapon.setName(profile.pro);
            weapon.setLegacyTag(String.valueOf(profile.proType));

            bullet.setBD(profile.bd);
            bullet.setBL(profile.bl);
            bullet.setBW(profile.bw);
            pWeapon.setBt(profile.bt);
            pWeapon.setSd(profile.sd);
            bullet.setDC(profile.dc);
            bullet.setBC(profile.bc);
            pWeapon.setMv(profile.mv);
            pWeapon.setZr(profile.zr);
            sight.setShi(profile.shi);

            double[] mach_numbers = new double[GunProfile.DCPTS];
            double[] drag_coefficients = new double[GunProfile.DCPTS];

            for (int i = 0; i < GunProfile.DCPTS; ++i) {
                mach_numbers[i] = profile.DC[i][0];
                drag_coefficients[i] = profile.DC[i][1];
            }

            bullet.setMACH(mach_numbers);
            bullet.setCD(drag_coefficients);

            weapon.setDsf(profile.dsf);
            weapon.setVl(profile.vl);

            pWeapon.setMv_temp(profile.mv_temp);

            sight.setZh(profile.zh);
            sight.setZo(profile.zo);
            sight.setSightUnits(profile.sUnits);
            bullet.setDESCRIPTION(profile.pro_ammo);
            sight.setSsfV(profile.ssfV);
            sight.setSsfH(profile.ssfH);

            // The notes use the same pattern that toLocalProfiles parses back, so the creation
            // time survives a round trip.
            bullet.setNOTES(sdf.format(profile.created));

            JSONObject extra = new JSONObject();
            try {
                extra.put("validElite", profile.validElite);
                extra.put("scope_unit", profile.scope_units);
                extra.put("echo_zero_x", profile.echo_zero_x);
                extra.put("echo_zero_y", profile.echo_zero_y);
                extra.put("echo_shape", profile.echo_shape);
                extra.put("echo_color", profile.echo_color);

                weapon.setExtra(extra.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            weapons.add(weapon);
        }

        return weapons;
    }

    /**
     * Inverse of toWebProfiles. Downloaded profiles fill slots from 0 upward in list order, and
     * every later slot up to MAX_PROFILES is overwritten with a blank GunProfile. For example,
     * three downloads fill slots 0-2 and clear the rest. The first profile becomes checked and
     * Global.curProfile; none are marked for device sync.
     */
    public void toLocalProfiles(List<Gun> weapons) {
        int i = 0;
        boolean err;
        boolean should_warn = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        GunProfile profile;

        for (Gun weapon : weapons) {
            err = false;
            profile = new GunProfile();
            profile.shouldSync = 0;
            profile.checked = 0;

            if (i == 0) {
                profile.checked = 1;
            }

            Sight sight = weapon.getSight();
            Bullet bullet = weapon.getBullet();
            Weapon pWeapon = weapon.getWeapon();

            profile.pro = weapon.getName();
            try {
                // A missing or non-numeric legacy tag falls back to 0, so the profile is treated
                // as a gun.
                profile.proType = Integer.parseInt(weapon.getLegacyTag());
            } catch (Exception e) {
                profile.proType = 0;
            }
            profile.bd = bullet.getBD();
            profile.bl = bullet.getBL();
            profile.bw = bullet.getBW();
            profile.bt = pWeapon.getBt();
            profile.sd = (int) pWeapon.getSd();
            profile.dc = bullet.getDC();
            profile.bc = bullet.getBC();
            profile.mv = pWeapon.getMv();
            profile.zr = pWeapon.getZr();
            profile.shi = sight.getShi();

            double[] mach_numbers = bullet.getMACH();
            double[] drag_coefficients = bullet.getCD();


            // Drag arrays shorter than DCPTS leave the default drag table in place and flag the
            // profile for the bullet-library recovery below.
            if (mach_numbers.length < GunProfile.DCPTS ||
                    drag_coefficients.length < GunProfile.DCPTS) {
                err = true;
            } else {
                for (int j = 0; j < GunProfile.DCPTS; ++j) {
                    profile.DC[j][0] = mach_numbers[j];
                    profile.DC[j][1] = drag_coefficients[j];
                }
            }

            profile.dsf = weapon.getDsf();
            profile.vl = weapon.getVl();

            profile.mv_temp = pWeapon.getMv_temp();

            profile.zh = sight.getZh();
            profile.zo = sight.getZo();
            profile.sUnits = sight.getEUnits();
            profile.pro_ammo = bullet.getDESCRIPTION();
            profile.ssfV = sight.getSsfV();
            profile.ssfH = sight.getSsfH();

            // An unparseable or missing creation note is replaced with the current time.
            try {
                profile.created = sdf.parse(bullet.getNOTES());
            } catch (Exception e) {
                profile.created = Calendar.getInstance().getTime();
            }

            // Missing keys get explicit defaults (scope_unit 2, echo values 0), except validElite,
            // which keeps the new profile's value. If the extra string can't be parsed at all, the
            // exception is caught and every one of these fields keeps the new profile's value.
            try {
                JSONObject extra = new JSONObject(weapon.getExtra());

                if (extra.has("validElite")) {
                    profile.validElite = extra.getInt("validElite");
                }

                if (extra.has("scope_unit")) {
                    profile.scope_units = extra.getInt("scope_unit");
                } else {
                    profile.scope_units = 2;
                }

                if (extra.has("echo_zero_x")) {
                    profile.echo_zero_x = extra.getInt("echo_zero_x");
                } else {
                    profile.echo_zero_x = 0;
                }

                if (extra.has("echo_zero_y")) {
                    profile.echo_zero_y = extra.getInt("echo_zero_y");
                } else {
                    profile.echo_zero_y = 0;
                }

                if (extra.has("echo_shape")) {
                    profile.echo_shape = extra.getInt("echo_shape");
                } else {
                    profile.echo_shape = 0;
                }

                if (extra.has("echo_color")) {
                    profile.echo_color = extra.getInt("echo_color");
                } else {
                    profile.echo_color = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (err) {

                // The custom drag curve could not be restored; look the bullet up in the bullet library
                // by name, weight, diameter and length.
                if (profile.dc == 10) {
                    List<com.telmerel.bdx.BulletLibrary.Bullet> matches = BulletLibrary.getInstance().getMatchingBullets(
                            profile.pro_ammo,
                            profile.bw,
                            profile.bd,
                            profile.bl
                    );

                    // With exactly one library match, its Mach and drag-coefficient table is
                    // copied in. With none or several, the profile falls back to G7 using the
                    // cloud bullet's G7 value, and a warning is shown after the import. Flagged
                    // profiles whose dc isn't 10 keep the default table without a warning.
                    if (matches.size() > 0) {
                        if (matches.size() > 1) {
                            //Cannot find exact profile match.  Default to a g7 dragcurve.
                            should_warn = true;
                            profile.dc = 1;
                            profile.bc = bullet.getG7();

                        } else {
                            com.telmerel.bdx.BulletLibrary.Bullet match = matches.get(0);
                            for (int j = 0; j < GunProfile.DCPTS; ++j) {
                                profile.DC[j][0] = match.mach[j];
                                profile.DC[j][1] = match.cd[j];
                            }
                        }

                    } else {
                        //Could not find an exact match.  Defaulting to a g7 dragcurve.
                        should_warn = true;
                        profile.dc = 1;
                        profile.bc = bullet.getG7();
                    }
                }
            }

            // i is incremented here, so it equals 1 right after the first profile is written,
            // which the check below uses.
            int writeIndex = i++;
            Global.saveValidProfile(writeIndex, profile);

            //First global saveValidProfile is curprofile.  We have to ensure the curprofile is saved from synced profiles
            if (i == 1) {
                Global.curProfile = profile;
            }
        }

        for (;i < Global.MAX_PROFILES; ++i) {
            Global.saveProfile(i, new GunProfile());
        }

        if (should_warn) {
            DialogService.showDismissDialog(
                    this,
                    "Sync Error",
                    "Cloud sync detected an issue with one of your profiles custom drag curves. " +
                            "You may need to reselect your bullet from the bullet library.",
                    new DialogService.DialogResultInterface() {
                        @Override
                        public void onResult(int index) {

                        }
                    }
            );
        }
    }
    // endregion

    // region auth
    public boolean auth_check() {
        // Sign-in state comes from the Firebase helper and decides whether cloudSync syncs or asks
        // to sign on.
        return Firebase.IsSignedIn();
    }
    // endregion

    //region helper functions
    private void setProfilesToLegacy() {
        // Hidden reset: the first ten title taps only count, and the eleventh clears validElite on
        // every valid profile and resets the counter. The legacy warning then shows on Elite gun
        // rows.
        if (hotspotTapCount < 10) {
            ++hotspotTapCount;
            return;
        }

        hotspotTapCount = 0;

        for (GunProfile profile : Profiles.getValidProfiles()) {
            profile.validElite = 0;

            Profiles.saveProfile(profile, true);
        }

        refreshDisplayExternal();
    }

    private void toggleProfileSort() {
        // Cycles the sort mode 0, 1, 2 and back to 0, saving it so the choice persists, then
        // redraws.
        ++Preferences.application_profile_sort;

        if (Preferences.application_profile_sort > 2) {
            Preferences.application_profile_sort = 0;
        }

        Preferences.saveSettings();

        refreshDisplayExternal();
    }
// endregion

    // region display functions
    public void displaySyncAlert() {
        // Opens the help entry titled "Active Profile Sync". It runs after a profile is saved or a
        // new active profile is chosen.
        Utilities.showHelpDialog(this, "Active Profile Sync");
    }
    // endregion
}
