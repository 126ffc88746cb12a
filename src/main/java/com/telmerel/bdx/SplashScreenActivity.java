/*
 * Sets no layout of its own. It locks portrait, blocks the main thread for one second inside
 * onCreate, then starts MainActivity and finishes itself, so Back does not return here.
 */
package com.telmerel.bdx;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            Thread.sleep(1000);
        }
        catch (Exception e) {}

        startActivity(new Intent(this, MainActivity.class));
        this.finish();

    }

}
