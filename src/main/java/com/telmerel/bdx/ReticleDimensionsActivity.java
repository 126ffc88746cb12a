/*
 * Lets the user pick a reticle shape, grid style and angular unit, and previews the matching
 * reticle image. onResume seeds the three choices from DeviceData and the current profile's scope
 * units, and refreshDisplay builds a drawable resource name from them and fills the labels.
 * Tapping the type, grid or unit label cycles that choice and redraws. The choices live only in
 * this activity's string fields, and nothing in this class writes them back to the device.
 */
package com.telmerel.bdx;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;

public class ReticleDimensionsActivity extends BdxActivity {

    private ImageView iv_reticle;
    private TextView tv_reticle_type;
    private TextView tv_reticle_dimensions;
    private TextView tv_grid_type;
    private TextView tv_grid_size;
    private TextView tv_reticle_unit;

    // Vars
    String reticleType = "";
    String gridType = "";
    String dimensionType = "";
    /**
     * Reticle size kept as text in mrad; shown as is for mrad and converted for moa.
     */
    String reticleDimensions = "";

    public ReticleDimensionsActivity(){
    }

    @Override
    protected int getActivityNumber(){return Global.RANGEFINDER_RETICLE_DIMENSIONS_ACTIVITY;}

    @Override
    protected int getActivityContentView(){return R.layout.activity_rangefinder_settings_reticle_dimensions;}

    @Override
    protected int getActivityRootLayout(){return R.id.rangefinderReticleDimensionsView;}

    @Override
    protected String getActivityTitle(){return "Reticle Dimensions";}

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        tv_reticle_type = (TextView)findViewById(R.id.tv_reticle_type);
        tv_reticle_dimensions = (TextView)findViewById(R.id.tv_reticle_dimensions);
        tv_grid_type = (TextView)findViewById(R.id.tv_grid_type);
        tv_grid_size = (TextView)findViewById(R.id.tv_grid_size);
        tv_reticle_unit = (TextView)findViewById(R.id.tv_reticle_unit);
        iv_reticle = (ImageView)findViewById(R.id.iv_reticle);

        tv_reticle_type.setOnClickListener(mReticleType);
        tv_grid_type.setOnClickListener(mGridType);
        tv_reticle_unit.setOnClickListener(mReticleUnit);

    }

    @Override
    public void onResume() {

        switch (DeviceData.rangefinder_reticle_grid) {
            case 0:
                gridType = "off";
                break;
            case 1:
                gridType = "full";
                break;
            case 2:
                gridType = "half";
                break;
        }

        // Any mode other than 1 or 2 falls to square; size is fixed per shape, 1.5 for square and
        // circle and 2.5 for duplex.
        switch (DeviceData.rangefinder_reticle_mode) {
            default:
                reticleType = "square";
                reticleDimensions = "1.5";
                break;
            case 1:
                reticleType = "circle";
                reticleDimensions = "1.5";
                break;
            case 2:
                reticleType = "duplex";
                reticleDimensions = "2.5";
                break;
        }

        // Any grid value other than 0 or 1 becomes "half", so gridType is always set when
        // refreshDisplay runs.
        switch (DeviceData.rangefinder_reticle_grid) {
            case 0:
                gridType = "off";
                break;
            case 1:
                gridType = "full";
                break;
            default:
                gridType = "half";
                break;
        }

        // scope_units 1 selects mrad; every other value selects moa.
        if (Global.curProfile.scope_units == 1) {
            dimensionType = "mrad";
        } else {
            dimensionType = "moa";
        }

        refreshDisplay();

        super.onResume();
    }

    @Override
    public void refreshDisplay(){

        // Name is built from the choices, e.g. square, full, mrad gives
        // "@mipmap/id_reticle_square_full_mrad", while grid off gives "@mipmap/id_reticle_square"
        // with no unit; getIdentifier returns 0 when no such resource exists.
        String drawableFileName = "@mipmap/id_reticle";
        drawableFileName += "_" + reticleType;

        if (!gridType.equals("off")) {
            drawableFileName += "_" + gridType;
            drawableFileName += "_" + dimensionType;
        }

        int id = getResources().getIdentifier(drawableFileName, "drawable", getPackageName());
        iv_reticle.setImageResource(id);
        // Capitalises the first letter, e.g. "duplex" becomes "Duplex"; substring needs non-empty
        // strings, which onResume's switches guarantee.
        tv_reticle_type.setText(reticleType.substring(0,1).toUpperCase() + reticleType.substring(1));
        tv_grid_type.setText(gridType.substring(0,1).toUpperCase() + gridType.substring(1));
        tv_reticle_unit.setText(dimensionType.toUpperCase());

        // For moa the mrad size is converted and formatted to one decimal place.
        if (dimensionType.equals("moa")) {
            tv_reticle_dimensions.setText(String.format("%.01f", Convert.mils2moas(Double.parseDouble(reticleDimensions))));
        } else {
            tv_reticle_dimensions.setText(reticleDimensions);
        }

        // Outcomes: grid off shows "Off" and a blank size; grid full or half in moa shows size 10;
        // grid full or half in mrad shows size 5.
        if (gridType.equals("off") || dimensionType.equals("moa")) {
            if (gridType.equals("off") || dimensionType.equals("mrad")) {
                tv_grid_type.setText("Off");
                tv_grid_size.setText("");
            } else {
                tv_grid_size.setText("10");
            }
        } else {
            tv_grid_size.setText("5");
        }
    }

    /**
     * Cycles square, circle, duplex and back to square, setting the size that belongs to each
     * shape.
     */
    public void reticleTypeTapped() {
        switch (reticleType) {
            case "square":
                reticleType = "circle";
                reticleDimensions = "1.5";
                break;
            case "circle":
                reticleType = "duplex";
                reticleDimensions = "2.5";
                break;
            case "duplex":
                reticleType = "square";
                reticleDimensions = "1.5";
                break;
        }
        refreshDisplay();
    }


    /**
     * Cycles off, full, half and back to off.
     */
    public void gridTypeTapped() {
        switch (gridType) {
            case "off":
                gridType = "full";
                break;
            case "full":
                gridType = "half";
                break;
            case "half":
                gridType = "off";
                break;
        }
        refreshDisplay();
    }

    /**
     * Toggles between mrad and moa.
     */
    public void reticleUnitTapped() {
        switch (dimensionType) {
            case "mrad":
                dimensionType = "moa";
                break;
            case "moa":
                dimensionType = "mrad";
                break;
        }
        refreshDisplay();
    }


    private View.OnClickListener mReticleType = new View.OnClickListener() {
        public void onClick(View v){
            reticleTypeTapped();
        }
    };

    private View.OnClickListener mGridType = new View.OnClickListener() {
        public void onClick(View v){
            gridTypeTapped();
        }
    };

    private View.OnClickListener mReticleUnit = new View.OnClickListener() {
        public void onClick(View v){
            reticleUnitTapped();
        }
    };
}
