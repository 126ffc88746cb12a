/*
 * Shows a clock-face image on which a tap sets the wind direction in DeviceData.wd, in degrees at
 * 30-degree clock positions. The touch listener converts a press into an angle around the image
 * centre and picks a direction. refreshWindDisplay then rounds the stored value to the nearest 30
 * degrees, shows the matching clock image and writes the snapped value back. The refresh runs for
 * every touch event, not only the press, so the image follows DeviceData.wd.
 */
package com.telmerel.bdx.Solutions;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.telmerel.bdx.Boilerplate.BdxActivity;
import com.telmerel.bdx.DeviceData;
import com.telmerel.bdx.Global;
import com.telmerel.bdx.R;

public class WindDirectionActivity extends BdxActivity {
    public ImageView iv_wind;
    public ImageView iv_close;

    @Override
    protected int getActivityNumber() {
        return Global.WINDSELECT_ACTIVITY;
    }

    @Override
    protected int getActivityContentView() {
        return R.layout.dialog_wind_direction;
    }

    @Override
    protected int getActivityRootLayout() {
        return R.id.wind_direction_view;
    }

    @Override
    protected String getActivityTitle() {
        return "Wind Direction";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        iv_wind = findViewById(R.id.iv_wind);

       // Only ACTION_DOWN changes the direction, while moves and releases just redraw; returning
       // true consumes the event so the later events of the same gesture keep arriving here.
       iv_wind.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handleWindDirectionTap(event);
            }
            refreshWindDisplay();

            return true;

        });
    }

    // Maps the tap position relative to the image centre to a clock direction in degrees
    private void handleWindDirectionTap(MotionEvent event) {
        // Coordinates are shifted so the image centre is the origin; screen y grows downward, so a
        // negative y means the tap is above centre.
        double midXOfImage = iv_wind.getWidth() / 2.0;
        double midYOfImage = iv_wind.getHeight() / 2.0;

        double x = event.getX() - midXOfImage;
        double y = event.getY() - midYOfImage;

        // Angle from the horizontal, from 0 to 90 degrees, using absolute values so the signs of x
        // and y decide the quadrant separately. With x at 0 the ratio is infinite and the angle is
        // 90; with both at 0 it is NaN, which fails every band so the quadrant's starting value is
        // kept.
        double tapAngle = Math.toDegrees(Math.atan(Math.abs(y) / Math.abs(x)));

        int windValue;

        // Upper-right quadrant, including taps level with the centre. From 0 to 15 degrees it
        // gives 90, up to 45 it gives 60, up to 75 it gives 30, and steeper taps keep 0. Example:
        // 10 px right and 20 px up gives atan(2), about 63.4 degrees, so 30.
        if (x >= 0 && y <= 0) {
            windValue = 0;
            if (tapAngle >= 0 && tapAngle <= 15) {
                windValue = 90;
            } else if (tapAngle > 15 && tapAngle <= 45) {
                windValue = 60;
            } else if (tapAngle > 45 && tapAngle <= 75) {
                windValue = 30;
            }
        } else if (x >= 0 && y > 0) {
            windValue = 180;
            if (tapAngle > 0 && tapAngle <= 15) {
                windValue = 90;
            } else if (tapAngle > 15 && tapAngle <= 45) {
                windValue = 120;
            } else if (tapAngle > 45 && tapAngle <= 75) {
                windValue = 150;
            }
        } else if (x < 0 && y > 0) {
            windValue = 180;
            if (tapAngle > 0 && tapAngle <= 15) {
                windValue = 270;
            } else if (tapAngle > 15 && tapAngle <= 45) {
                windValue = 240;
            } else if (tapAngle > 45 && tapAngle <= 75) {
                windValue = 210;
            }
        } else {
            windValue = 0;
            if (tapAngle >= 0 && tapAngle <= 15) {
                windValue = 270;
            } else if (tapAngle > 15 && tapAngle <= 45) {
                windValue = 300;
            } else if (tapAngle > 45 && tapAngle <= 75) {
                windValue = 330;
            }
        }

        // Stored in the shared static field; the listener's following refresh snaps it and draws
        // the matching image.
        DeviceData.wd = windValue;
    }

    @Override
    public void refreshDisplay() {
        refreshWindDisplay();
    }

    public void refreshWindDisplay() {
        // Dividing by 30 and rounding picks the clock position, e.g. 100 degrees gives round(3.33)
        // = 3, which is shown and stored as 90. Values of 345 or more round to 12 and values under
        // 15 round to 0, so both reach the default case, which shows 12 o'clock and stores 0.
        int windDirectionIndicatorValue = (int) Math.round(DeviceData.wd / 30.0);
        switch (windDirectionIndicatorValue) {
            case 1:
                iv_wind.setImageResource(R.mipmap.id_clock_030);
                DeviceData.wd = 30;
                break;
            case 2:
                iv_wind.setImageResource(R.mipmap.id_clock_060);
                DeviceData.wd = 60;
                break;
            case 3:
                iv_wind.setImageResource(R.mipmap.id_clock_090);
                DeviceData.wd = 90;
                break;
            case 4:
                iv_wind.setImageResource(R.mipmap.id_clock_120);
                DeviceData.wd = 120;
                break;
            case 5:
                iv_wind.setImageResource(R.mipmap.id_clock_150);
                DeviceData.wd = 150;
                break;
            case 6:
                iv_wind.setImageResource(R.mipmap.id_clock_180);
                DeviceData.wd = 180;
                break;
            case 7:
                iv_wind.setImageResource(R.mipmap.id_clock_210);
                DeviceData.wd = 210;
                break;
            case 8:
                iv_wind.setImageResource(R.mipmap.id_clock_240);
                DeviceData.wd = 240;
                break;
            case 9:
                iv_wind.setImageResource(R.mipmap.id_clock_270);
                DeviceData.wd = 270;
                break;
            case 10:
                iv_wind.setImageResource(R.mipmap.id_clock_300);
                DeviceData.wd = 300;
                break;
            case 11:
                iv_wind.setImageResource(R.mipmap.id_clock_330);
                DeviceData.wd = 330;
                break;
            default:
                iv_wind.setImageResource(R.mipmap.id_clock_000);
                DeviceData.wd = 0;
        }
    }
}
