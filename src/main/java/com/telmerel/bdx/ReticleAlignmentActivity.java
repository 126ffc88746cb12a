/*
 * Drives the rangefinder's reticle alignment mode over Bluetooth LE. onStart puts the device into
 * alignment mode and asks for the current offsets. Presses on the horizontal and vertical buttons
 * send one-step adjustments followed by a range request, and the reset and range buttons send the
 * clear and range commands. While resumed, a polling thread checks DeviceData.refreshDisplay every
 * 500 ms to trigger a redraw, and leaves the screen once Global.btConnected goes false. Leaving
 * through backOnClickListener sends the end-of-mode command at most once per instance and then
 * finishes the activity.
 */
package com.telmerel.bdx;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.Service.FieldFormatter;

public class ReticleAlignmentActivity extends BdxActivity {

    private ImageView iv_hor;
    private ImageView iv_ver;
    private ImageView iv_hor_arrow;
    private ImageView iv_ver_arrow;
    private TextView tv_horizontal;
    private TextView tv_vertical;
    private TextView tv_range;
    private TextView tv_range_label;
    private ImageView iv_reticle;

    /**
     * Polling thread, null whenever none is running, so onResume starts a new one only if none
     * exists; the thread sets this back to null itself when its loop exits.
     */
    private Thread backgroundThread = null;
    /**
     * Written on the UI thread by onResume and onPause and read by the polling thread; clearing it
     * stops the loop after the current sleep.
     */
    private volatile boolean isRunBackgroundThread = true;

    /**
     * Set once the end-of-mode command goes out and never reset, so repeated calls to
     * backOnClickListener (pause, lost link, back) send it at most once.
     */
    private boolean endReticleAlignmentSent = false;

    public ReticleAlignmentActivity(){
    }

    @Override
    protected int getActivityNumber(){return Global.RANGEFINDER_RETICLE_ALIGNMENT_ACTIVITY;}

    @Override
    protected int getActivityContentView(){return R.layout.activity_reticle_alignment;}

    @Override
    protected int getActivityRootLayout(){return R.id.reticleAlignmentView;}

    @Override
    protected String getActivityTitle(){return "Reticle Alignment";}


    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        iv_hor = (ImageView) findViewById(R.id.iv_reticle_horizontal_button);
        iv_ver = (ImageView) findViewById(R.id.iv_reticle_vertical_button);
        iv_hor_arrow = (ImageView) findViewById(R.id.id_iv_reticle_horizontal_image);
        iv_ver_arrow = (ImageView) findViewById(R.id.id_iv_reticle_vertical_image);
        tv_horizontal = (TextView) findViewById(R.id.id_tv_reticle_horizontal_value);
        tv_vertical = (TextView) findViewById(R.id.id_tv_reticle_vertical_value);
        tv_range = (TextView) findViewById(R.id.id_tv_range_value);
        tv_range_label = (TextView) findViewById(R.id.id_tv_range_label);
        TextView resetButton = (TextView) findViewById(R.id.id_tv_reset_button);
        ImageView getRangeButton = (ImageView) findViewById(R.id.id_iv_reticle_range_button);
        iv_reticle = (ImageView)findViewById(R.id.iv_reticle);

        resetButton.setOnClickListener(mResetButtonListener);
        getRangeButton.setOnClickListener(mGetRangeButtonListener);

        iv_hor.setOnTouchListener(mHorSelectButtonListener);
        iv_ver.setOnTouchListener(mVerSelectButtonListener);

    }

    private View.OnClickListener mResetButtonListener = new View.OnClickListener() {
        public void onClick(View v){
            sendBLEReticleClear();
        }
    };

    private View.OnClickListener mGetRangeButtonListener = new View.OnClickListener() {
        public void onClick(View v){
            sendBLEGetRange();
        }
    };

    /**
     * The horizontal button is split at its midpoint: a press right of centre sends +1 on x, left
     * of centre sends -1; e.g. width 200 and touch x 150 > 100 gives sendBLEAlignment(1, 0). Only
     * ACTION_DOWN acts, and returning true consumes the gesture, so each press sends one step plus
     * one range request.
     */
    private View.OnTouchListener mHorSelectButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                if(event.getX() > (iv_hor.getWidth()/2.0)){
                    sendBLEAlignment(1, 0);
                }else{
                    sendBLEAlignment(-1, 0);
                }
                sendBLEGetRange();
            }
            return true;
        }
    };

    /**
     * Same split on the vertical button; view y grows downward, so the lower half sends +1 on y
     * and the upper half -1.
     */
    private View.OnTouchListener mVerSelectButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                if(event.getY() > (iv_ver.getHeight()/2.0)){
                    sendBLEAlignment(0, 1);
                }else{
                    sendBLEAlignment(0, -1);
                }
                sendBLEGetRange();
            }
            return true;
        }
    };

    @Override
    public void onResume(){

        super.onResume();

        isRunBackgroundThread = true;
        if(backgroundThread == null) {
            backgroundThread = new Thread(() -> {
                Looper.prepare();
                while (isRunBackgroundThread) {
                    // The flag is cleared before redrawing, so an update that arrives during the
                    // redraw raises it again and is picked up on the next pass.
                    if(DeviceData.refreshDisplay){
                        DeviceData.refreshDisplay = false;
                        refreshDisplayExternal();
                    }

                    // After the link drops, backOnClickListener skips the end-of-mode command
                    // because btConnected is false, and only finishes.
                    if(Global.btConnected == false) {
                        backOnClickListener();
                    }
                    Global.sleep(500L);
                }
                backgroundThread = null;
            });
            backgroundThread.start();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the polling loop; the call that follows means pausing always ends alignment mode
        // and closes this screen.
        isRunBackgroundThread = false;

        backOnClickListener();
    }

    @Override
    public void onStart(){
        super.onStart();

        startBLEReticleAlignment();
    }

    @Override
    protected void backOnClickListener() {
        // The end command needs a live connection and is sent once; finish runs in every case.
        if(Global.btConnected && endReticleAlignmentSent == false){
            endReticleAlignmentSent = true;
            Global.mBluetoothLeService.send_end_reticle_alignment_mode();
        }
        finish();
    }

    @Override
    public void refreshDisplay(){

        // Only magnitudes are shown; the sign goes into the arrows, so negative y shows up,
        // negative x shows left, and zero or positive shows down or right.
        tv_horizontal.setText(String.valueOf(Math.abs(DeviceData.reticle_alignment_x)));
        tv_vertical.setText(String.valueOf(Math.abs(DeviceData.reticle_alignment_y)));

        if(DeviceData.reticle_alignment_y < 0){
            iv_ver_arrow.setImageResource(R.mipmap.id_arrow_up);
        }else{
            iv_ver_arrow.setImageResource(R.mipmap.id_arrow_down);
        }

        if(DeviceData.reticle_alignment_x < 0){
            iv_hor_arrow.setImageResource(R.mipmap.id_arrow_left);
        }else{
            iv_hor_arrow.setImageResource(R.mipmap.id_arrow_right);
        }

        // Range text comes from DeviceData.manualrange, and the label beside it gets the matching
        // unit.
        FieldFormatter.Update(tv_range, DeviceData.manualrange, 7);
        FieldFormatter.UpdateUnits(tv_range_label, 7);
        // The reticle image is a 20×20 dp square whose left and top margins are 6 dp plus the x
        // and y offsets, so each step moves it 1 dp; e.g. x = -3, y = 2 gives margins of 3 dp left
        // and 8 dp top.
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(Global.DPToPixel(20, getBaseContext().getResources().getDisplayMetrics()), Global.DPToPixel(20, getBaseContext().getResources().getDisplayMetrics()));
        mlp.setMargins(Global.DPToPixel((6 + DeviceData.reticle_alignment_x), getBaseContext().getResources().getDisplayMetrics()), Global.DPToPixel((6 + DeviceData.reticle_alignment_y), getBaseContext().getResources().getDisplayMetrics()), 0,0);
        iv_reticle.setLayoutParams(mlp);

    }

    private void sendBLEGetRange(){Global.mBluetoothLeService.send_manual_range();}

    private void sendBLEReticleClear(){Global.mBluetoothLeService.send_clear_reticle_alignment();}

    /**
     * Called from onStart, so each time the screen becomes visible the device is put into
     * alignment mode and then asked for its stored offsets.
     */
    private void startBLEReticleAlignment(){
        Global.mBluetoothLeService.send_put_in_reticle_alignment_mode();
        Global.mBluetoothLeService.send_get_reticle_alignment();
    }

    /**
     * hor and ver are step deltas; the touch listeners pass only -1, 0 or 1, with one axis always
     * 0.
     */
    private void sendBLEAlignment(int hor, int ver){Global.mBluetoothLeService.send_adjust_reticle_alignment(hor, ver);}

}
