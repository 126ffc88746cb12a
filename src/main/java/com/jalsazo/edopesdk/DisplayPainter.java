package com.jalsazo.edopesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws black text and lines onto a white image of the card display's size: mode 2 is the
 * 264x176 display, modes 3 (landscape) and 4 (portrait) the 300x200 one, the rest the 200x96
 * one. In portrait the 300x200 image is drawn a quarter turn clockwise, 200 wide and 300 high.
 */
public class DisplayPainter {

    private final Bitmap mImage;
    private final Canvas mCanvas;
    private final Paint mPaint = new Paint();
    private final boolean mPortrait;

    public DisplayPainter() {
        this(null, 0);
    }

    public DisplayPainter(Context context, int mode) {
        int width = 200;
        int height = 96;
        if (mode == 2) {
            width = 264;
            height = 176;
        } else if (mode == 3 || mode == 4) {
            width = 300;
            height = 200;
        }
        mPortrait = mode == 4;
        mImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mImage.eraseColor(Color.WHITE);
        mCanvas = new Canvas(mImage);
        mPaint.setColor(Color.BLACK);
        mPaint.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Text whose top is at y, in the display's own orientation. Each character takes half the
     * size in width, the column the card lines are laid out for (19 columns of size 20 fill 200).
     */
    public void putText(String text, int x, int y, int size) {
        mPaint.setTextSize(size);
        mPaint.setTextScaleX(1f);
        mPaint.setTextScaleX(size / 2f / mPaint.measureText("0"));
        mCanvas.drawText(text, x, y - mPaint.ascent(), mPaint);
    }

    /** Text as putText, in the painter's orientation (turned in portrait mode). */
    public void putTextPortrait(String text, int x, int y, int size) {
        mCanvas.save();
        turn();
        putText(text, x, y, size);
        mCanvas.restore();
    }

    /** A line of the given width, in the painter's orientation. */
    public void putLine(int x1, int y1, int x2, int y2, int width) {
        mCanvas.save();
        turn();
        mPaint.setStrokeWidth(width);
        mCanvas.drawLine(x1, y1, x2, y2, mPaint);
        mCanvas.restore();
    }

    private void turn() {
        if (mPortrait) {
            mCanvas.translate(mImage.getWidth(), 0);
            mCanvas.rotate(90);
        }
    }

    public Bitmap getLocalDisplayImage() {
        return mImage;
    }
}
