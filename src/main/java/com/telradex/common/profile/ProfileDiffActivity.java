/*
 * Shows the field-by-field differences between two gun profiles held in static fields and lets the
 * user keep one of them. LocalProfile and RemoteProfile must be set before the activity runs,
 * because onResume builds the rows from Gun.Companion.Diff on both and the buttons read their
 * GUIDs. The choice goes back through the static selectedProfile rather than an Intent extra. The
 * local and remote buttons set it and finish with RESULT_OK. The back button clears it and
 * finishes without setting a result, which leaves the default cancelled result.
 */
package com.telradex.common.profile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telradex.common.ABActivity;
import com.telradex.common.R;
import com.telradex.common.Utilities;
import com.telradex.common.model.profile.Gun;
import com.telradex.common.model.profile.ProfileDiff;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

public class ProfileDiffActivity extends ABActivity {


    /**
     * Static, so the count is shared by every instance; listProfiles sets both to zero and then
     * adds one to tot_counter for each diff row.
     */
    static public int       tot_counter         = 0;
    static public int       pro_counter         = 0;

    private List<ProfileDiff> diff;

    static public ProgressDialog progress;
    static public ProgressDialog fetch_progress;

    /**
     * Gives the anonymous click listeners a direct handle on this activity so they can fetch its
     * launch Intent.
     */
    public ProfileDiffActivity thisActivity = this;

    static public  Gun   LocalProfile;
    static public  Gun   RemoteProfile;
    /**
     * The launching screen reads this after the activity finishes. onCreate clears it so a GUID
     * left from an earlier visit is not picked up.
     */
    public static String selectedProfile = "";  // GUID of selected profile.

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_diff);
        selectedProfile = "";
        Typeface font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");
        ViewGroup viewGroup = findViewById(R.id.id_rel_layout);
        Utilities.applyCustomFont(viewGroup, font);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Sets the framework's permanent-menu-key flag to false through reflection, so the device
        // is treated as having no hardware menu key. getDeclaredField throws if the field does not
        // exist, and the empty catch then keeps the default behaviour.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) { }

        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedProfile = "";
                finish();
            }
        });
        Button btn_local = (Button) findViewById(R.id.btn_local);
        btn_local.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedProfile = LocalProfile.getGUID();
                // Returns the Intent that launched this activity as the result data; the chosen
                // GUID itself travels in selectedProfile.
                Intent intent = thisActivity.getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        Button btn_remote = (Button) findViewById(R.id.btn_remote);
        btn_remote.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectedProfile = RemoteProfile.getGUID();
                Intent intent = thisActivity.getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    // Remove all the proFile rows
    public void removeList()
    {
        // findViewById returns the first match in the hierarchy, so each pass removes one view
        // with this id until a lookup returns null.
        View v = findViewById(R.id.profile_row_ll);
        while (v != null) {
            v = findViewById(R.id.profile_row_ll);
            if (v != null) {
                ViewGroup parent =     (ViewGroup) v.getParent();
                if (parent != null) {
                    parent.removeView(v);
                }
            }
        }
    }


    public void listProfiles()
    {
        // Old rows are cleared first, so every resume rebuilds the list instead of appending to
        // it.
        this.removeList();
        tot_counter = 0;
        pro_counter = 0;

        // One ProfileDiff for each differing field; a null or empty list leaves the container
        // without rows.
        List<ProfileDiff> diffs = Gun.Companion.Diff(LocalProfile, RemoteProfile);

        if(diffs != null) {
            if (diffs.size() > 0) {
                for (int i = 0; i < diffs.size(); i++) {
                    ProfileDiff pdiff = diffs.get(i);
                    LinearLayout ll=(LinearLayout)findViewById(R.id.llInsert);
                    LayoutInflater li = getLayoutInflater();
                    // Passing the parent with attachToRoot false gives the row the container's
                    // layout params, and the row is then added with addView below.
                    View row = li.inflate(R.layout.list_abdiff_row, ll, false);

                    TextView idNumTv = (TextView)row.findViewById(R.id.idNum);
                    // Shows the zero-based position, so the third difference is labelled 2.
                    idNumTv.setText(String.format("%d", i));

                    tot_counter++;

                    LinearLayout row_ll = (LinearLayout) findViewById(R.id.profile_row_ll);
                    ll.addView(row);

                    Typeface menu_font = Typeface.createFromAsset(getAssets(), "Industry-Medium.otf");

                    TextView tv_field = (TextView)row.findViewById(R.id.tv_field);
                    TextView tv_local = (TextView)row.findViewById(R.id.tv_localValue);
                    tv_local.setTypeface(menu_font);
                    tv_local.setTextSize(13);
                    TextView tv_remote = (TextView)row.findViewById(R.id.tv_remoteValue);
                    tv_remote.setTypeface(menu_font);
                    tv_remote.setTextSize(13);

                    // Each row shows the field name, then the local value, then the remote value,
                    // in the order they come from the diff.
                    tv_field.setText(pdiff.getFieldName());
                    tv_local.setText(pdiff.getLocalValue());
                    tv_remote.setText(pdiff.getRemoteValue());
                }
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

        // The list is rebuilt before super.onResume, so it reflects the current static profiles
        // every time the screen returns.
        this.listProfiles();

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
