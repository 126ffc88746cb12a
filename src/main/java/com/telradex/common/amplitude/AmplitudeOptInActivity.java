/*
 * Shows the opt-in layout with a switch and a continue button; tapping continue reads the switch
 * state and closes the activity, and every resume calls refresh. getAmplitudeName returns a
 * localized string resource naming this screen.
 */
package com.telradex.common.amplitude;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;

import com.telradex.common.R;

public class AmplitudeOptInActivity extends Activity {
    private Switch amplitude_opt_in_switch;
    private Button btn_continue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opt_in);
        amplitude_opt_in_switch = findViewById(R.id.amplitude_opt_in_switch);
        btn_continue = findViewById(R.id.btn_continue);
        // The switch is read at tap time, so the value is the user's last toggle.
        btn_continue.setOnClickListener(v -> {
            boolean opt_in = amplitude_opt_in_switch.isChecked();
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public String getAmplitudeName() {
        return getString(R.string.amplitude_screen_opt_in_screen);
    }

    public void refresh() { }
}
