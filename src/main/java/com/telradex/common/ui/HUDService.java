/*
 * Turns a touch on a view into a direction in degrees, measured clockwise from the top of the
 * view's center and snapped to a multiple of the precision step. The angle c from the horizontal
 * axis is mapped per screen quadrant, with y growing downward.
 */
package com.telradex.common.ui;

import android.view.MotionEvent;
import android.view.View;

public class HUDService {


    public static double getWindFromImage(View imageview, MotionEvent event) {
        return getWindFromImage(imageview,event,30);
    }

    public static double getWindFromImage(View imageview, MotionEvent event, int precision) {

        int windDirection = 0;

        int left  = imageview.getLeft();
        int right = imageview.getRight();

        double width = imageview.getWidth();
        double height =  imageview.getHeight();


        double middleX = width/ 2;
        double middleY = height / 2;

        double x = event.getX() - middleX; // x position of touch relative to the middle of image
        double y = event.getY() - middleY; // y position of touch relative to the middle of image

        // For a tap at x=10, y=-10 with step 30, c is 45, 90-45 is 45, and 1.5 rounds to 2, giving
        // 60. A tap on the exact center gives NaN, which rounds to 0.
        double c = Math.toDegrees(  Math.atan ( Math.abs(y) / Math.abs(x)   ));


        // first  90  degres
        if ( x >= 0 && y <= 0 )  {
            windDirection = ( (int) Math.round((90 - c)/   precision ) ) *      precision  ;

            // A step that does not divide 90 can round past the quadrant: step 60 near the right
            // edge gives 120, which is reset to 0.
            if ( windDirection > 90 || windDirection < 0 )
                windDirection = 0;
        }

        // second 90  degres
        else if ( x >= 0 && y > 0 ) {
            windDirection = ( (int)  Math.round( ( c ) / precision ))  * precision + 90 ;

            if ( windDirection > 180 || windDirection < 90)
                windDirection = 180;
        }

        // third 90 degrees
        else if ( x < 0 && y > 0)  {

            windDirection =  ( 270 - ( (int)Math.round( c / precision ))  * precision  );

            if ( windDirection > 270 || windDirection < 180)
                windDirection = 180;
        }

        // fourth 90 degrees
        else {
            windDirection = ( (int)Math.round(c / precision) ) *     precision + 270 ;

            if ( windDirection > 360 || windDirection < 270)
                windDirection = 0;
        }

        return windDirection;

    }


}
