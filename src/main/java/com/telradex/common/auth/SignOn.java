/*
 * Sign-in screen offering Google and Apple buttons, a guest option and terms and privacy links.
 * Each provider button hands off to FirebaseUI through Firebase, and the result comes back to
 * onActivityResult under Firebase.DefaultRequestCode; a signed-in user there triggers the token
 * update and closes the screen, otherwise an error dialog keeps the user here. The guest option
 * closes the screen, optionally after a confirmation dialog. Dialog texts come from
 * LanguageHandler.instance by key.
 */
package com.telradex.common.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.R;
import com.telradex.common.model.LanguageHandler;

public class SignOn  extends AppCompatActivity {
    /**
     * Static, so it applies to every instance; when false the guest option finishes at once
     * without the confirmation dialog.
     */
    public static boolean showDismissDialog = true;
    /**
     * Needed because inside the anonymous listeners `this` is the listener, not the activity, and
     * AlertDialog.Builder needs the activity as its context.
     */
    public Activity thisActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_on_options);

        Button loginButton = (Button) findViewById(R.id.logingooglebutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passing SignOn.this makes this activity the one that receives the sign-in result
                // in onActivityResult.
                Firebase.SignOnGoogle(SignOn.this);
            }
        });

        Button loginButtonApple = (Button) findViewById(R.id.loginapplebutton);
        loginButtonApple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Firebase.SignOnApple(SignOn.this);
            }
        });

        TextView guest = (TextView)findViewById(R.id.signin_guest);
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SignOn.showDismissDialog) {
                    new AlertDialog.Builder(thisActivity)
                            .setTitle(LanguageHandler.instance.getString("ct_skipsignin_title"))
                            .setMessage(LanguageHandler.instance.getString("ct_skipsignin_message"))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(LanguageHandler.instance.getString("ct_skipsignin_continue"), new DialogInterface.OnClickListener() {
                                // The positive button closes the screen; the negative button has a
                                // null listener, so it only dismisses the dialog.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .setNegativeButton(LanguageHandler.instance.getString("ct_skipsignin_cancel"), null)
                            .show();
                }else {
                    finish();
                }
            }
        });

        TextView terms = (TextView)findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the URL to whichever app handles ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/policies/"));
                startActivity(browserIntent);
            }
        });

        TextView privacy = (TextView)findViewById(R.id.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/policies/"));
                startActivity(browserIntent);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted: success is decided by whether Firebase now has a current
        // user, so a cancelled flow with an already signed-in user still finishes.
        if (requestCode == Firebase.DefaultRequestCode ) {
            // Successfully signed in
            if (Firebase.IsSignedIn()) {
                ABFirebaseTokenService.Companion.updateToken(this);
                finish();
            } else {
                new AlertDialog.Builder(thisActivity)
                        .setTitle(LanguageHandler.instance.getString("ct_signin_error_title"))
                        .setMessage(LanguageHandler.instance.getString("ct_signin_error_message"))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton(LanguageHandler.instance.getString("ct_signin_error_ok"), null)
                        .show();
            }
        }
    }
}
