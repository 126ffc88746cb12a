/*
 * Shows a dialog-style screen where tapping any of three values (minimum distance, maximum
 * distance, step) advances it to the next preset and saves it for the gun profile currently
 * selected in RangeCardActivity. onCreate builds a RangeCardSettings for that profile, wires the
 * click handlers and fills the lookup maps. Each handler reads the current value, looks up its
 * successor, saves it and redraws the three text views. The maps form cycles, so repeated taps
 * walk through the presets and wrap back to the first.
 */
package com.telmerel.bdx.Solutions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;

import java.util.HashMap;
import java.util.Map;

public class RangeCardSettingsActivity extends BdxActivity {

    /**
     * Fallbacks used when the current value is not a key in its cycle map, e.g. a stored minimum
     * of 75 becomes 100 on the next tap; package-private so other classes in this package can read
     * them.
     */
    static final int DEFAULT_MIN_RANGE = 100;
    static final int DEFAULT_MAX_RANGE = 1500;
    static final int DEFAULT_STEP = 100;

    /**
     * Preset minimum distances, visited in ascending order.
     */
    private static final int minRange1 = 25;
    private static final int minRange2 = 50;
    private static final int minRange3 = 100;
    private static final int minRange4 = 200;
    private static final int minRange5 = 300;

    /**
     * Preset maximum distances; after 5500 the cycle returns to 500.
     */
    private static final int maxRange1 = 500;
    private static final int maxRange2 = 750;
    private static final int maxRange3 = 1000;
    private static final int maxRange4 = 1500;
    private static final int maxRange5 = 2000;
    private static final int maxRange6 = 3000;
    private static final int maxRange7 = 5500;

    /**
     * Preset step sizes; after 100 the cycle returns to 5.
     */
    private static final int step1 = 5;
    private static final int step2 = 10;
    private static final int step3 = 20;
    private static final int step4 = 25;
    private static final int step5 = 50;
    private static final int step6 = 100;

    /**
     * Each map sends a preset to its successor; buildMaps fills them at the end of onCreate,
     * before any click can be delivered.
     */
    private final Map<Integer, Integer> rangeMinMap = new HashMap<>();
    private final Map<Integer, Integer> rangeMaxMap = new HashMap<>();
    private final Map<Integer, Integer> distanceStepMap = new HashMap<>();

    private TextView distance_min;
    private TextView distance_max;
    private TextView distance_step;

    private RangeCardSettings rangeCardSettings;

    @Override
    protected int getActivityNumber() {
        return Global.RANGECARDSETTINGS_ACTIVITY;
    }

    @Override
    protected int getActivityContentView() {
        return R.layout.dialog_range_card_settings;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.settingsView;
    }

    @Override
    protected String getActivityTitle() {
        return "Range Card Settings";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Settings are tied to the storage index of RangeCardActivity's static gun profile, so
        // that profile must be set before this screen opens.
        rangeCardSettings = new RangeCardSettings(Global.prefs, RangeCardActivity.gunProfile.storageIndex);

        distance_min = findViewById(R.id.tv_pref_201);
        distance_max = findViewById(R.id.tv_maxDistanceValue);
        distance_step = findViewById(R.id.tv_pref_203);

        ImageView iv_close = findViewById(R.id.iv_close);

        // Trace: a current minimum of 300 maps to 25, which is saved and shown; a value outside
        // the cycle falls back to DEFAULT_MIN_RANGE.
        distance_min.setOnClickListener(view -> {
            Integer min = rangeMinMap.get(rangeCardSettings.getMinDistance());
            rangeCardSettings.setMinDistanceAndSave(min == null ? DEFAULT_MIN_RANGE : min);
            refreshDisplay();
        });

        // A maximum of 5500 maps back to 500; a value outside the cycle resets to
        // DEFAULT_MAX_RANGE.
        distance_max.setOnClickListener(view -> {
            Integer max = rangeMaxMap.get(rangeCardSettings.getMaxDistance());
            rangeCardSettings.setMaxDistanceAndSave(max == null ? DEFAULT_MAX_RANGE : max);
            refreshDisplay();
        });

        // The step goes 5, 10, 20, 25, 50, 100 and then back to 5; a value outside the cycle
        // resets to DEFAULT_STEP.
        distance_step.setOnClickListener(view -> {
            Integer step = distanceStepMap.get(rangeCardSettings.getStep());
            rangeCardSettings.setStepAndSave(step == null ? DEFAULT_STEP : step);
            refreshDisplay();
        });

        iv_close.setOnClickListener(view -> finish());

        buildMaps();
    }

    @Override
    public void refreshDisplay() {
        distance_min.setText(String.valueOf(rangeCardSettings.getMinDistance()));
        distance_max.setText(String.valueOf(rangeCardSettings.getMaxDistance()));
        distance_step.setText(String.valueOf(rangeCardSettings.getStep()));
    }

    // Each map cycles a value to the next option, wrapping around at the end
    private void buildMaps() {
        rangeMinMap.put(minRange1, minRange2);
        rangeMinMap.put(minRange2, minRange3);
        rangeMinMap.put(minRange3, minRange4);
        rangeMinMap.put(minRange4, minRange5);
        rangeMinMap.put(minRange5, minRange1);

        rangeMaxMap.put(maxRange1, maxRange2);
        rangeMaxMap.put(maxRange2, maxRange3);
        rangeMaxMap.put(maxRange3, maxRange4);
        rangeMaxMap.put(maxRange4, maxRange5);
        rangeMaxMap.put(maxRange5, maxRange6);
        rangeMaxMap.put(maxRange6, maxRange7);
        rangeMaxMap.put(maxRange7, maxRange1);

        distanceStepMap.put(step1, step2);
        distanceStepMap.put(step2, step3);
        distanceStepMap.put(step3, step4);
        distanceStepMap.put(step4, step5);
        distanceStepMap.put(step5, step6);
        distanceStepMap.put(step6, step1);
    }
}
