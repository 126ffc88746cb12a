/*
 * Common base for the app's screens: subclasses supply the layout, root view, screen number, title
 * and refresh routine, and this class does the shared setup. onCreate records the screen number in
 * Global, applies a custom font, forces an English locale and prepares the language and
 * profile-tag state. onResume wires the optional back, logo and help icons, then posts
 * refreshDisplay. onStart and onStop keep an app-wide count of started screens to detect a move to
 * the background, and small helpers read text fields and build or show BDX alert dialogs.
 */
package com.telmerel.bdx.Boilerplate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.CTLanguage;
import com.telradex.common.ProfileManager;
import com.telradex.common.model.LanguageHandler;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.R;
import com.telmerel.bdx.RangefinderActivity;
import com.telmerel.bdx.Utilities;

import java.util.Locale;

public abstract class BdxActivity extends AppCompatActivity {

    private static final String TAG = "BdxActivity";
    private static final int REQUEST_ENABLE_BT = 1;
    protected Typeface font = null;
    protected boolean hasSightTurnedOn, hasRangefinderTurnedOn;

    /**
     * Subclasses give the layout resource, the id of the view group that receives the custom font,
     * the number stored in Global.ActivityNumber, the refresh run on each resume and the title
     * passed to the help dialog.
     */
    protected abstract int getActivityContentView();
    protected abstract int getActivityRootLayout();
    protected abstract int getActivityNumber();
    protected abstract void refreshDisplay();
    protected abstract String getActivityTitle();

    protected void backOnClickListener() {
        finish();
        // The flag is cleared before the rangefinder screen starts, so one request causes only one
        // return.
        if (Global.returnToRangefinderActivity) {
            Global.returnToRangefinderActivity = false;
            Intent rangefinderIntent = new Intent();
            rangefinderIntent.setClass(this, RangefinderActivity.class);
            startActivity(rangefinderIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.ActivityNumber = this.getActivityNumber();
        setContentView(getActivityContentView());

        //Custom font
        font = Typeface.createFromAsset(getAssets(), "hn.ttf");
        // The root layout id must name a ViewGroup, or this cast fails.
        Utilities.applyCustomFont((ViewGroup) findViewById(getActivityRootLayout()), font);

        //Fix language
        Locale locale = new Locale("en");
        // English is forced for the default locale and the base context's resources, whatever the
        // device language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        // CTLanguage is constructed only while LanguageHandler.instance is still null.
        if (LanguageHandler.instance == null) {
            new CTLanguage(this);
        }

        ProfileManager.filterTags = "SIGBDX";
    }

    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started.
     */
    protected ActivityResultLauncher<Intent> emptyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> doNothing());

    /**
     * The result code is checked, so a user who declines to turn on Bluetooth leaves the BLE
     * service uninitialized.
     */
    protected ActivityResultLauncher<Intent> bluetoothResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The BLE service is initialized once the user has turned Bluetooth on.
                if (result.getResultCode() == RESULT_OK) Global.mBluetoothLeService.initialize(this);
            });

    @Override
    public void onResume() {
        super.onResume();
        Global.app_went_to_background = false;
        // Subclass layouts may lack these icons, hence the null checks; back and logo both lead to
        // backOnClickListener.
        ImageView iv_back = findViewById(R.id.iv_back);
        if (iv_back != null) iv_back.setOnClickListener(view -> backOnClickListener());
        ImageView iv_logo = findViewById(R.id.iv_logo);
        if (iv_logo != null) iv_logo.setOnClickListener(view -> backOnClickListener());
        ImageView iv_help = findViewById(R.id.iv_help);
        if (iv_help != null) iv_help.setOnClickListener(view -> Utilities.showHelpDialog(this, getActivityTitle()));
        // Posted rather than called directly, so the refresh runs later through UIHandler.
        refreshDisplayExternal();
    }

    public void onStart(){
        super.onStart();
        // Counts started screens across every BdxActivity; Android starts the next screen before
        // stopping the previous one, so switching screens does not bring the count to zero.
        Global.running_activities++;
    }
    public void onStop(){
        super.onStop();
        Global.running_activities--;
        // Only a stop that brings the count to zero is treated as the app going to the background.
        if(Global.running_activities==0) Global.handleAppWentToBackground();
    }

    @Override
    public void onBackPressed() {
        // System back follows the same path as the back icon, including the return to the
        // rangefinder screen.
        backOnClickListener();
    }

    /**
     * Parses the text of the given view as a double; returns 0 if it is not a number.
     */
    protected double getDouble(int component_id){
        // An empty or non-numeric field throws NumberFormatException, which is logged, and 0 is
        // returned; " 12.5" gives 12.5 and "" gives 0.
        double output = 0;
        try {
            output = Double.parseDouble(getFieldString(component_id));
        } catch (NumberFormatException nfe) {
            Log.e(TAG, nfe);
        }
        return output;
    }

    protected String getFieldString(int component_id) {
        // The view must be a TextView or a subclass of it, or the cast fails.
        return ((TextView) findViewById(component_id)).getText().toString();
    }

    protected void setFieldString(int component_id, String component_text) {
        TextView _component = findViewById(component_id);
        _component.setText(component_text);
    }

    protected void refreshDisplayExternal() {
        Utilities.UIHandler.post(this::refreshDisplay);
    }

    protected void enableTextView(TextView theComponent) {
        theComponent.setTextColor(Color.parseColor("#FFFFFF"));
        theComponent.setEnabled(true);
    }

    protected void disableTextView(TextView theComponent) {
        theComponent.setTextColor(Color.parseColor("#b5b5b5"));
        theComponent.setEnabled(false);
    }

    protected void showDialog(Dialog dialog) {
        // Dialogs are not posted while the activity is finishing, so none is shown on a window
        // being torn down.
        if (!isFinishing()) {
            Utilities.UIHandler.post(dialog::show);
        }
    }

    protected AlertDialog buildAlertDialog(String msg, boolean show_cancel_button) {
        // OK dismisses the dialog, and Cancel is shown only when show_cancel_button is true.
        return buildAlertDialog(msg, (dialog, which) -> dialog.dismiss(), null, show_cancel_button);
    }

    protected AlertDialog buildAlertDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // This overload always shows Cancel.
        return buildAlertDialog(msg, positive, negative, true);
    }

    private AlertDialog buildAlertDialog(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean show_cancel_button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BDX");
        builder.setMessage(msg);
        builder.setPositiveButton("OK", positive);
        if (show_cancel_button) builder.setNegativeButton("Cancel", negative);
        return builder.create();
    }

    /**
     * Intentionally empty callback.
     */
    protected void doNothing() { }
}
