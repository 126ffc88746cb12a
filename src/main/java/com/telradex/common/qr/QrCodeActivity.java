/*
 * Shows the bitmap from the static qr_image field in the dialog_qr_code layout, with a close
 * button that finishes the activity.
 */
package com.telradex.common.qr;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.telradex.common.R;

public class QrCodeActivity extends AppCompatActivity {

    /**
     * Must be set before this activity starts, since onCreate reads it only once.
     */
    public static Bitmap qr_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr_code);

        Button btnClose = findViewById(R.id.close_button);
        btnClose.setOnClickListener(v -> {
            finish();
        });

        ImageView ivDisplay = findViewById(R.id.iv_qr_display);
        ivDisplay.setImageBitmap(qr_image);
    }
}
