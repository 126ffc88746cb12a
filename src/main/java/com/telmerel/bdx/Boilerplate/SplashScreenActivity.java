/*
 * Waits one second on the main thread, then opens MainActivity and finishes itself so that Back
 * does not return to the splash.
 */
package com.telmerel.bdx.Boilerplate;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.MainActivity;

public class SplashScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.sleep(1000);

        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
