package com.telmerel.bdx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ARCHModeActivity extends AppCompatActivity {

    private static final String ARCH_MODE_LINK = "https://www.vendor.example/archery-mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the promotion dialog layout
        setContentView(R.layout.dialog_arch_mode_promotion);

        // Both ids must exist in dialog_arch_mode_promotion; otherwise findViewById returns null
        // and setting the listeners fails.
        Button closeButton = (Button) findViewById(R.id.close_button);
        Button learnMoreButton = (Button) findViewById(R.id.learn_more_button);

        // Close button click listener
        closeButton.setOnClickListener(v -> finish());

        // Learn more button click listener
        learnMoreButton.setOnClickListener(v -> {
            // Open the ARCH mode URL in a browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ARCH_MODE_LINK));
            startActivity(intent);
            // Finishing after the browser launches means pressing back from the browser skips this
            // promotion screen.
            finish();
        });
    }
}
