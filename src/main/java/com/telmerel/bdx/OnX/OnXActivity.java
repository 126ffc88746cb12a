package com.telmerel.bdx.OnX;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.R;

// Implementation detail for accessing the onX Maps website/app from within the app.
public class OnXActivity extends AppCompatActivity {

    private static final String ONX_LINK = "https://www.onxmaps.com/hunt/r/sse3mwp24";

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.dialog_onx_promotion);

        final Button cancel_button = findViewById(R.id.onx_cancel_button);
        final Button accept_button = findViewById(R.id.onx_accept_button);

        // Cancel or exit onX.
        cancel_button.setOnClickListener((View v) -> { finish(); });

        // Launch the onX app or website with the referral link.
        accept_button.setOnClickListener((View v) -> {
            // Android routes the https link to an app that handles it, otherwise to a browser.
            // With no handler, startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ONX_LINK));
            startActivity(intent);
            // Finishing here makes Back go past this dialog rather than return to it.
            finish();
        });
    }

}
