/*
 * Shows the dialog_qr_code layout with the bitmap held in qr_image, and the close button finishes
 * the activity.
 */
package com.telmerel.bdx.Profiles;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.R;

public class QrCodeActivity extends AppCompatActivity {
    /**
     * Must be set before the activity starts; being static, it outlives each instance. A null
     * leaves the ImageView empty.
     */
    public static Bitmap qr_image = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qr_code);

        Button close_button = findViewById(R.id.close_button);
        close_button.setOnClickListener(v -> {
            finish();
        });

        ImageView iv_qr = findViewById(R.id.iv_qr_display);
        iv_qr.setImageBitmap(qr_image);
    }
}
