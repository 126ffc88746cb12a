/*
 * Scatter chart that plots points given in inches as X markers on a borderless, non-interactive
 * chart, optionally over a rectangle or circle drawn by ShapeScatterChartRenderer. Callers pass
 * points and a target center to addNewPoints, then call refreshGraph to build the data set and
 * renderer. Axis ranges are sized from the view's aspect ratio so one chart unit covers the same
 * pixels on both axes. The size is known only after layout, so the last points and center are kept
 * and replayed by onChatInitializationCompleted once a nonzero size is recorded in static fields
 * shared by every instance.
 */
package com.telradex.common.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.telradex.common.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScatterChartView extends ScatterChart {

    /**
     * Example: 12 inches multiplied by this factor gives 37 chart units.
     */
    public final static float COORDINATES_CONVERSION_FACTOR = 3.08333333333f; // Convert inches to chart units. 37/12

    /**
     * Target centers are offsets in chart units, added after the inch values are scaled, so they
     * are not multiplied by the conversion factor.
     */
    public final static float[] IPSC_VITALS_CENTER = new float[]{0f , 0f}; // (WIDTH, HEIGHT)
    public final static float[] ELK_VITALS_CENTER = new float[]{-47.5f , -27f}; // (WIDTH, HEIGHT)
    public final static float[] DEER_VITALS_CENTER = new float[]{-8.0f , -10f}; // (WIDTH, HEIGHT)
    public final static float[] COYOTE_VITALS_CENTER = new float[]{2f , 2f}; // (WIDTH, HEIGHT)
    public final static float[] PRAIRIE_DOG_VITALS_CENTER = new float[]{6f , 2.6f}; // (WIDTH, HEIGHT)

    /**
     * Entries accumulate across addNewPoints calls until clearAllPoints; refreshGraph hands the
     * chart a copy rather than this list.
     */
    private final List<Entry> scatterEntries = new ArrayList<>();
    private int horizontal_axis_line_count; //these represent range from axis +/- these counts
    private int vertical_axis_line_count;
    /**
     * outlineColor comes from the tint attribute and shapeFillColor from fillColor, while
     * colorDebug keeps the default outline color for the test markers.
     */
    private int colorDebug, outlineColor, shapeFillColor;
    /**
     * These sizes are used only when the rectangle or circle outline is enabled; the width also
     * sets the circle size.
     */
    private float rectangle_target_height = 100, rectangle_target_width = 100;
    private boolean isEnableRectangle = false, isEnableCircle = false, isEnableShapeFill = false;
    /**
     * The last points and center passed to addNewPoints, kept so they can be replotted once the
     * view has a size.
     */
    private double[][] pointsHeightWidthInches;
    private float[] center;

    /**
     * These are static, so every instance reads and writes the same recorded size;
     * isChartInitialized and initScaling use them rather than the view's own getWidth and
     * getHeight.
     */
    public static int chart_height = 0;
    public static int chart_width = 0;

    public ScatterChartView(Context context)
    {
        super(context);
        removeBorder();
        initialize(context, null);
    }

    public ScatterChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        removeBorder();
        initialize(context, attrs);
    }

    public ScatterChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        removeBorder();
        initialize(context, attrs);
    }

    /**
     * Zero offsets let the plot area fill the whole view, so the equal-scale axis ranges from
     * initScaling map evenly onto the view's pixels.
     */
    private void removeBorder() {
        setViewPortOffsets(0f, 0f, 0f, 0f);
        setExtraOffsets(0f, 0f, 0f, 0f);
        setMinOffset(0f);
    }

    /**
     * Reads tint and fillColor from the layout attributes, falling back to the aborange color for
     * the outline and light grey for the fill. Any exception leaves the fallback in place, and
     * shapeFillColor stays 0 if its attributes cannot be obtained. Both typed arrays are recycled,
     * then the first plot is posted to run after layout.
     */
    private void initialize(Context context, AttributeSet attrs) {
        //region define color of outline and shape fill. If the outline color is undefined, default to 'colorDebug'
        outlineColor = context.getColor(R.color.aborange);
        colorDebug = outlineColor;
        TypedArray outlineColorAttributeAttributes = null;
        TypedArray shapeFillColorAttributes = null;
        try{
            outlineColorAttributeAttributes = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.tint }, 0, 0);
            try{
                outlineColor = outlineColorAttributeAttributes.getColor(0, colorDebug);
            }catch (Exception ex){}
        }catch (Exception ex){}
        try{
            shapeFillColorAttributes = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.fillColor }, 0, 0);
            shapeFillColor = shapeFillColorAttributes.getColor(0, Color.rgb(200, 200, 200));
        }catch (Exception ex){}
        if (outlineColorAttributeAttributes!=null) {
            outlineColorAttributeAttributes.recycle();
        }
        if (shapeFillColorAttributes!=null) {
            shapeFillColorAttributes.recycle();
        }
        //endregion

        post(() -> onChatInitializationCompleted());
    }

    /**
     * Removes grid lines, labels, axis lines, description and legend, and turns off zoom and
     * highlight gestures, so only the data and shapes are visible.
     */
    @Override
    public void init() {
        super.init();

        getXAxis().setDrawGridLines(false);
        getAxisLeft().setDrawGridLines(false);
        getAxisRight().setDrawGridLines(false);
        getXAxis().setDrawLabels(false);
        getAxisLeft().setDrawLabels(false);
        getAxisRight().setDrawLabels(false);

        getXAxis().setDrawAxisLine(false);
        getAxisLeft().setDrawAxisLine(false);
        getAxisRight().setDrawAxisLine(false);

        getDescription().setEnabled(false);
        getLegend().setEnabled(false);

        setScaleEnabled(false);
        setPinchZoom(false);
        setDoubleTapToZoomEnabled(false);
        setHighlightPerTapEnabled(false);
        setHighlightPerDragEnabled(false);
    }

    /**
     * Each redraw recomputes the axis ranges from the recorded size and sets every axis symmetric
     * around zero, which keeps chart coordinate 0,0 at the middle of the view; the gesture
     * settings are reapplied here too.
     */
    @Override
    public void invalidate() {

        initScaling();

        setScaleEnabled(false);
        setPinchZoom(false);
        setDoubleTapToZoomEnabled(false);
        setHighlightPerTapEnabled(false);
        setHighlightPerDragEnabled(false);

        getXAxis().setAxisMinimum(-horizontal_axis_line_count);
        getXAxis().setAxisMaximum(+horizontal_axis_line_count);
        getAxisLeft().setAxisMinimum(-vertical_axis_line_count);
        getAxisLeft().setAxisMaximum(+vertical_axis_line_count);
        getAxisRight().setAxisMinimum(-vertical_axis_line_count);
        getAxisRight().setAxisMaximum(+vertical_axis_line_count);

        final XAxis xl = getXAxis();
        final YAxis yr = getAxisRight();
        final YAxis yl = getAxisLeft();

        xl.setGranularity(1f);
        yr.setGranularity(1f);
        yl.setGranularity(1f);

        xl.setLabelCount(32, true);
        yr.setLabelCount(32, true);
        yl.setLabelCount(32, true);

        super.invalidate();
    }

    /**
     * Gives the longer side more chart units so that units are square. For example, a 1080 by 540
     * view has a ratio of 2, so x spans -400 to 400 and y spans -200 to 200, about 1.35 pixels per
     * unit on both axes. Nothing changes until a nonzero size is recorded.
     */
    private void initScaling() {
        if (isChartInitialized()) {
            float ratio = getViewWidth()/getViewHeight();
            if (ratio > 1) {
                horizontal_axis_line_count = (int) (ratio * 200);
                vertical_axis_line_count = 200;
            } else {
                horizontal_axis_line_count = 200;
                vertical_axis_line_count = (int) (200 / ratio);
            }
        }
    }

    /**
     * Records the view's size when it is nonzero, rescales and redraws, then replots any stored
     * points; clearing first keeps a replay from adding the same points twice.
     */
    private void onChatInitializationCompleted() {

        if (getWidth() != 0 && getHeight() != 0) {
            chart_width = getWidth();
            chart_height = getHeight();
        }

        initScaling();

        invalidate();

        if (pointsHeightWidthInches != null && center != null) {
            // Pass any points to the chart to plot.
            clearAllPoints();
            addNewPoints(pointsHeightWidthInches, center);
            refreshGraph();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Covers a view that becomes visible before any size has been recorded.
        if (!isChartInitialized() && visibility == VISIBLE) {
            onChatInitializationCompleted();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs whenever the view has a nonzero size that differs from the recorded one.
        if (w != 0 && h != 0 && (chart_width != w || chart_height != h)) {
            chart_height = h;
            chart_width = w;
            // Posting defers the replot until the current layout pass finishes, with the new size
            // already stored.
            post(() -> onChatInitializationCompleted());
        }
    }

    /**
     * Keeps the stored points and center, so a later size change still replays them.
     */
    public void clearAllPoints(){
        scatterEntries.clear();
    }

    /**
     * Stores the points before checking readiness: when no size is recorded yet, nothing is added
     * now and the replay adds the points later. Each pair is height then width, rounded to three
     * decimals (1.23456 becomes 1.235) and passed on as width then height, and points outside the
     * visible area are dropped.
     */
    public synchronized void addNewPoints(double[][] pointsHeightWidthInches, float[] center){

        this.pointsHeightWidthInches = pointsHeightWidthInches;
        this.center = center;

        if (isChartInitialized()) {
            initScaling();
            if (pointsHeightWidthInches != null) {
                for (double[] coordinate : pointsHeightWidthInches) {
                    float convertedHeight = (float) (Math.round(coordinate[0] * 1000d) / 1000d);
                    float convertedWidth = (float) (Math.round(coordinate[1] * 1000d) / 1000d);
                    Entry newPoint = createNewPoint(convertedWidth, convertedHeight, center);
                    if (newPoint != null) {
                        scatterEntries.add(newPoint);
                    }
                }
            }
        }
    }

    /**
     * Orders entries by chart x, which the chart library's data set lookups expect.
     */
    public void sortEntries()
    {
        if (scatterEntries.isEmpty())
            return;

        Collections.sort(scatterEntries, new Comparator<Entry>()
        {
            @Override
            public int compare(final Entry item1, final Entry item2)
            {
                return Float.compare(item1.getX(), item2.getX());
            }
        });
    }

    /**
     * Converts inches to chart units around center, then rejects points within 5 units of an edge.
     * The converted y becomes the entry's x, so it is bounded by horizontal_axis_line_count, and
     * the converted x by vertical_axis_line_count. Example: 12 inches across and 0 down with the
     * IPSC center gives x 37 and y 0, stored as Entry(0, 37); with a vertical count of 200 the
     * limit is 195, so the point is kept.
     */
    public Entry createNewPoint(float xCoordInches, float yCoordInches, float center[]){

        float coordinates[] = convertToCoordinates(xCoordInches, yCoordInches, center);
        float xCoordPoints = coordinates[0];
        float yCoordPoints = coordinates[1];

        int PADDING = 5; // Measured in chart units
        boolean yCheck = yCoordPoints < -(horizontal_axis_line_count - PADDING) || yCoordPoints > horizontal_axis_line_count - PADDING;
        boolean xCheck = xCoordPoints < -(vertical_axis_line_count - PADDING) || xCoordPoints > vertical_axis_line_count - PADDING;

        if (yCheck || xCheck) {
            // Points outside the visible range are skipped.
            return null;
        }

        return new Entry(yCoordPoints,xCoordPoints);
    }

    private float[] convertToCoordinates(float xCoordInches, float yCoordInches, float center[]){
        return new float[]{center[0] + (xCoordInches * COORDINATES_CONVERSION_FACTOR), center[1] + (yCoordInches * COORDINATES_CONVERSION_FACTOR)};
    }

    /**
     * Rebuilds the data set from a sorted copy of the entries and replaces the renderer on every
     * call. The rectangle takes precedence when both shapes are enabled, and the fill color is set
     * whenever shape fill is enabled, whatever the shape; changes made through the setters show
     * only after this runs.
     */
    public void refreshGraph(){
        sortEntries();

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(outlineColor);
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);

            ShapeScatterChartRenderer shapeScatterChartRenderer = new ShapeScatterChartRenderer( this, getAnimator(), getViewPortHandler());
        if (isEnableRectangle){
            shapeScatterChartRenderer.setDrawRectangle(true, rectangle_target_height, rectangle_target_width);
        } else if (isEnableCircle){
            shapeScatterChartRenderer.setDrawCircle(true, rectangle_target_width);
        }else{
            shapeScatterChartRenderer.disableAllShapes();
        }
        if (isEnableShapeFill){
            shapeScatterChartRenderer.enableColorFill(shapeFillColor);
        }

        setRenderer(shapeScatterChartRenderer);
        invalidate();
    }

    /**
     * Returns true once any instance has recorded a nonzero size in the shared static fields.
     */
    private boolean isChartInitialized() {
        return getViewWidth() != 0f && getViewHeight() != 0f;
    }

    /**
     * Picks the test markers by target type: 4 to 7 select the prairie dog, coyote, deer and elk
     * centers, and any other value selects the IPSC layout. Each helper appends to scatterEntries
     * and sets the data directly, without the shape renderer.
     */
    private void draw4CornerTest(int targetType) {
        switch (targetType) {
            case 4:
                draw4CornerTestPrairieDog();
                break;

            case 5:
                draw4CornerTestCoyote();
                break;

            case 6:
                draw4CornerTestDeer();
                break;

            case 7:
                draw4CornerTestELK();
                break;

            default:
                draw4CornerTestIPSC();
                break;
        }
    }

    /**
     * Four points at equal distance above, below, left and right of the IPSC center, drawn with
     * alpha 0 so they cannot be seen.
     */
    private void draw4CornerTestIPSC() {
        Entry topPoint = createNewPoint(0f, -15.0604515f, IPSC_VITALS_CENTER);
        Entry rightPoint = createNewPoint(15.0604515f, 0f, IPSC_VITALS_CENTER);
        Entry bottomPoint = createNewPoint(0f, 15.0604515f, IPSC_VITALS_CENTER);
        Entry leftPoint = createNewPoint(-15.0604515f, 0f, IPSC_VITALS_CENTER);

        addScatterEntries(topPoint);
        addScatterEntries(rightPoint);
        addScatterEntries(bottomPoint);
        addScatterEntries(leftPoint);

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(Color.argb(0, 255, 255, 255));
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);
    }

    /**
     * Five points: one at the center offset itself and one 36 inches along each direction, drawn
     * in colorDebug. The deer, coyote and prairie dog versions differ only in the center used.
     */
    private void draw4CornerTestELK() {
        Entry topPoint = createNewPoint(0f,0f , ELK_VITALS_CENTER);
        Entry rightPoint = createNewPoint(0f, -36.0f, ELK_VITALS_CENTER);
        Entry bottomPoint = createNewPoint(36.0f, 0f , ELK_VITALS_CENTER);
        Entry leftPoint = createNewPoint(0f, 36.0f, ELK_VITALS_CENTER);
        Entry center = createNewPoint(-36f, 0f, ELK_VITALS_CENTER);

        addScatterEntries(topPoint);
        addScatterEntries(rightPoint);
        addScatterEntries(bottomPoint);
        addScatterEntries(leftPoint);
        addScatterEntries(center);

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(colorDebug);
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);
    }

    /**
     * Same five-point pattern as the elk test, placed around DEER_VITALS_CENTER.
     */
    private void draw4CornerTestDeer() {
        Entry topPoint = createNewPoint(0f,0f , DEER_VITALS_CENTER);
        Entry rightPoint = createNewPoint(0f, -36.0f, DEER_VITALS_CENTER);
        Entry bottomPoint = createNewPoint(36.0f, 0f , DEER_VITALS_CENTER);
        Entry leftPoint = createNewPoint(0f, 36.0f, DEER_VITALS_CENTER);
        Entry center = createNewPoint(-36f, 0f, DEER_VITALS_CENTER);

        addScatterEntries(topPoint);
        addScatterEntries(rightPoint);
        addScatterEntries(bottomPoint);
        addScatterEntries(leftPoint);
        addScatterEntries(center);

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(colorDebug);
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);
    }

    private void draw4CornerTestCoyote() {
        Entry topPoint = createNewPoint(0f,0f , COYOTE_VITALS_CENTER);
        Entry rightPoint = createNewPoint(0f, -36.0f, COYOTE_VITALS_CENTER);
        Entry bottomPoint = createNewPoint(36.0f, 0f , COYOTE_VITALS_CENTER);
        Entry leftPoint = createNewPoint(0f, 36.0f, COYOTE_VITALS_CENTER);
        Entry center = createNewPoint(-36f, 0f, COYOTE_VITALS_CENTER);

        addScatterEntries(topPoint);
        addScatterEntries(rightPoint);
        addScatterEntries(bottomPoint);
        addScatterEntries(leftPoint);
        addScatterEntries(center);

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(colorDebug);
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);
    }

    private void draw4CornerTestPrairieDog() {
        Entry topPoint = createNewPoint(0f,0f , PRAIRIE_DOG_VITALS_CENTER);
        Entry rightPoint = createNewPoint(0f, -36.0f, PRAIRIE_DOG_VITALS_CENTER);
        Entry bottomPoint = createNewPoint(36.0f, 0f , PRAIRIE_DOG_VITALS_CENTER);
        Entry leftPoint = createNewPoint(0f, 36.0f, PRAIRIE_DOG_VITALS_CENTER);
        Entry center = createNewPoint(-36f, 0f, PRAIRIE_DOG_VITALS_CENTER);

        addScatterEntries(topPoint);
        addScatterEntries(rightPoint);
        addScatterEntries(bottomPoint);
        addScatterEntries(leftPoint);
        addScatterEntries(center);

        final ScatterDataSet set1 = new ScatterDataSet(deepCopyListOfEntries(scatterEntries), "");
        set1.setScatterShape(ScatterShape.X);
        set1.setColor(colorDebug);
        set1.setDrawValues(false);
        set1.setScatterShapeSize(8f);

        final ScatterData scatterData = new ScatterData(set1);
        setData(scatterData);
    }

    /**
     * createNewPoint returns null for points outside the visible area, and those are skipped here.
     */
    private void addScatterEntries(Entry newEntry){
         if (newEntry == null) return;
         scatterEntries.add(newEntry);
    }

    /**
     * Each Entry is copied so the data set handed to the chart never shares Entry objects with
     * scatterEntries, which later calls keep changing.
     */
    public List<Entry> deepCopyListOfEntries(List<Entry> listToCopy) {
        List<Entry> copy = new ArrayList<>(listToCopy.size());
        for (Entry entry : listToCopy) {
            copy.add(entry.copy());
        }
        return copy;
    }

    private void showDebugDataPoints(){}

    /**
     * Returns the shared recorded height, which can differ from this view's own height when
     * several instances exist.
     */
    private float getViewHeight() {
        return chart_height;
    }

    private float getViewWidth() {
        return chart_width;
    }

    /**
     * The shape setters only record flags; refreshGraph applies them.
     */
    public void setEnableCircle(boolean enableCircle) { isEnableCircle = enableCircle; }

    public void setEnableRectangle(boolean enableRectangle) {
        isEnableRectangle = enableRectangle;
    }

    public void setEnableShapeFill(boolean enableShapeFill) { isEnableShapeFill = enableShapeFill; }

    /**
     * rectangle_target_width also serves as the circle size in refreshGraph.
     */
    public void setRectangleDimensions(float target_height, float target_width){
        rectangle_target_height = target_height;
        rectangle_target_width = target_width;
    }
}
