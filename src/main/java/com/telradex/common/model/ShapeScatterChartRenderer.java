package com.telradex.common.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.ColorInt;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.interfaces.dataprovider.ScatterDataProvider;
import com.github.mikephil.charting.renderer.ScatterChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws one fixed rectangle or circle behind the scatter points, centred in the chart content
 * area. Sizes are in units of a 119-unit square laid over that area.
 */
public class ShapeScatterChartRenderer extends ScatterChartRenderer {
    /**
     * The smaller side of the content area spans this many units, so a 119-unit shape exactly
     * fills it.
     */
    private final float CANVAS_SIZE_INCHES = 119;

    private float rectangleWidthInches  = 50;
    private float rectangleHeightInches = 50;
    private float circleRadiusInches    = 25;
    private Paint fillPaint;
    private final Paint outlinePaint;
    private boolean drawRectangle = false;
    private boolean drawCircle    = false;
    private float widthScaleFactor, heightScaleFactor, radiusScaleFactor;

    public ShapeScatterChartRenderer(ScatterDataProvider chart,
                                     ChartAnimator animator,
                                     ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);

        // Initialize default Paint objects
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);

        disableColorFill();
        disableAllShapes(); // Default state is no shapes

        // The content area may still have zero size before layout, so drawData recomputes the
        // factors on every frame.
        initScaling();
    }

    // Initialize scaling factors based on the fixed 119 x 119 canvas size
    private void initScaling() {
        // Calculate scale factor based on content area
        float scale = Math.min(mViewPortHandler.contentWidth(),
                               mViewPortHandler.contentHeight()) / CANVAS_SIZE_INCHES;
        // One shared factor keeps circles round and squares square. Example: a 595 x 476 px
        // content area gives 476 / 119 = 4 px per unit, so the default 50 x 50 rectangle is 200 px
        // across.
        widthScaleFactor = heightScaleFactor = radiusScaleFactor = scale;
    }

    /**
     * Shapes are drawn before the points so the points stay on top. They sit at the pixel centre
     * of the content area whatever the axis values are.
     */
    @Override
    public void drawData(Canvas c) {
        // Initialize scaling factors
        initScaling();

        // Calculate center point
        float centerX = mViewPortHandler.contentLeft() + mViewPortHandler.contentWidth() / 2f;
        float centerY = mViewPortHandler.contentTop() + mViewPortHandler.contentHeight() / 2f;

        // Draw rectangle if enabled
        if (drawRectangle) {
            drawRectangle(c, centerX, centerY);
        }

        // Draw circle if enabled
        if (drawCircle) {
            drawCircle(c, centerX, centerY);
        }

        // Draw the actual data points
        super.drawData(c);
    }

    private void drawRectangle(Canvas canvas, float centerX, float centerY) {
        // Calculate rectangle coordinates using width/height ratio
        float left   = centerX - (rectangleWidthInches * widthScaleFactor) / 2f;
        float top    = centerY - (rectangleHeightInches * heightScaleFactor) / 2f;
        float right  = centerX + (rectangleWidthInches * widthScaleFactor) / 2f;
        float bottom = centerY + (rectangleHeightInches * heightScaleFactor) / 2f;

        // Draw filled rectangle if color is set
        if (fillPaint != null) {
            // The fill is painted first so the 2 px outline drawn next stays visible over it.
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }

        // Draw outline
        canvas.drawRect(left, top, right, bottom, outlinePaint);
    }

    /**
     * At 4 px per unit, the default radius of 25 becomes 100 px. As with the rectangle, the fill
     * goes first and the outline over it.
     */
    private void drawCircle(Canvas canvas, float centerX, float centerY) {
        // Scale radius to maintain exact inches property
        float scaledRadius = circleRadiusInches * radiusScaleFactor;

        // Draw filled circle if color is set
        if (fillPaint != null) {
            canvas.drawCircle(centerX, centerY, scaledRadius, fillPaint);
        }

        // Draw outline
        canvas.drawCircle(centerX, centerY, scaledRadius, outlinePaint);
    }

    // Public configuration methods
    public void enableColorFill(@ColorInt int color) {
        // Creates a new Paint on each call. The outline is drawn whether or not a fill is set.
        fillPaint = new Paint();
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void disableAllShapes() {
        drawCircle = false;
        drawRectangle = false;
    }

    public void disableColorFill() {
        fillPaint = null;
    }

    /**
     * Turning one shape on always turns the other off. Passing false here turns the rectangle on
     * rather than hiding both; disableAllShapes hides both.
     */
    public void setDrawCircle(boolean draw, float radiusInches) {
        drawCircle   = draw;
        drawRectangle = !draw; // Mutually exclusive
        circleRadiusInches = radiusInches;
    }

    /**
     * Height comes before width in the argument order.
     */
    public void setDrawRectangle(boolean draw, float heightInches, float widthInches) {
        drawRectangle = draw;
        drawCircle   = !draw; // Mutually exclusive
        rectangleHeightInches = heightInches;
        rectangleWidthInches  = widthInches;
    }
}
