/*
 * Shows a promotion layout with two buttons: close just finishes, and the action button asks
 * Android to open the custom URI in ONX_LINK in whatever app handles it.
 */
package com.telmerel.bdx.BaseMap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.R;

public class BaseMapActivity extends AppCompatActivity {

    private static final String ONX_LINK = "onxhunt://";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base_map_promotion);

        Button lblClose = findViewById(R.id.close_button);
        Button lblAction = findViewById(R.id.get_base_map_button);

        lblClose.setOnClickListener(view -> finish());
        lblAction.setOnClickListener(view -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ONX_LINK)));
            } catch (ActivityNotFoundException e) {
                // No app handles ONX_LINK on this device; just close the screen.
            }
            // The screen closes after the attempt, whether or not an app was found.
            finish();
        });
    }
}
