/*
 * Builds a licence screen in code: a WebView fills the space above a row of two equal-width
 * buttons. The static fields must be set before the activity starts, because onCreate loads
 * EULA_Resource and accept writes EULA_VERSION under PREF_EULA_KEY. The outcome is left in the
 * static accepted and EULADeclined flags, which can be read after the screen finishes.
 */
package com.telradex.common.Eula;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows the licence agreement at EULA_Resource (a URL, e.g. file:///android_asset/eula.html) with
 * Accept and Decline. Accepting stores EULA_VERSION under PREF_EULA_KEY in the "ABCOMMONTOOLS"
 * preferences; declining sets EULADeclined, which EulaManager then answers by closing the app.
 */
public class EulaActivity extends Activity {

    public static String EULA_Resource;
    public static String PREF_EULA_KEY;
    public static int EULA_VERSION;
    public static boolean accepted = false;
    public static boolean EULADeclined = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        WebView text = new WebView(this);
        text.loadUrl(EULA_Resource);
        // A height of 0 with weight 1 gives the WebView all the height left after the button row.
        root.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button decline = new Button(this);
        decline.setText("Decline");
        decline.setOnClickListener(v -> decline());
        Button accept = new Button(this);
        accept.setText("Accept");
        accept.setOnClickListener(v -> accept());
        // Width 0 with weight 1 on each button splits the row evenly between Decline and Accept.
        buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(accept, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
    }

    public void accept() {
        // The version number is stored, not just a yes. apply writes in the background, and the
        // flags are set right after it.
        getSharedPreferences("ABCOMMONTOOLS", Context.MODE_PRIVATE).edit().putInt(PREF_EULA_KEY, EULA_VERSION).apply();
        accepted = true;
        EULADeclined = false;
        finish();
    }

    public void decline() {
        accepted = false;
        EULADeclined = true;
        finish();
    }
}
