/*
 * A compound view that shows a reticle image and draws computed shot points, range lines and
 * labels on top of it, with a magnification seek bar and a dialed-elevation text field. The
 * constructor inflates the layout and calls reset() then clear(false). Callers then set the image,
 * scale, zoom range and a ReticuleSolutionCalculator. clear(isSFP) rebuilds a mutable copy of
 * reticle_image and its Canvas, which every drawing path needs first. drawSubtensions and addShot
 * paint onto that canvas and remember what they drew, so magnification or dialed-elevation changes
 * can clear and replay them. Drawn label rows are tracked so a new label flips sides when it would
 * overlap one on the same side.
 */
package com.telradex.common.Reticle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.telradex.common.R;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class ReticleView extends LinearLayout {

    /**
     * Values accepted by text_alignment, setTextAlign and the drawTextToBitmap overload; RIGHT
     * places text to the left of its anchor x, and any other value behaves as LEFT.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    public static final int TEXT_ALIGNMENT_RIGHT = 1;
    /**
     * Inclusive bounds checked by updateDialedElevation; a value outside them is replaced by the
     * minimum.
     */
    public static final double MIN_DIALED_ELEVATION_MILS = 0;
    public static final double MAX_DIALED_ELEVATION_MILS = 150;

    private SeekBar seekBar;
    private TextView tv_mag_value;
    private TextView tv_magnification;
    private PhotoView imageView;

    private EditText et_dialed_elevation;
    private TextView tv_dialed_elevation;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Pixel position of the reticle centre in the bitmap; shot and subtension offsets are added to
     * it.
     */
    public int reticle_x;
    public int reticle_y;
    /**
     * Bitmap pixels per mil at base magnification; for SFP scopes drawShot divides it by
     * getZoomFactor().
     */
    public double pixels_per_mil;
    /**
     * Mil values scanned for range crossings; copied before SFP scaling so this array itself is
     * never rescaled.
     */
    public Double[] subtensions_mils;
    public boolean draw_subtensions = false;
    /**
     * Rows and sides of labels drawn since the last clear, read by textCollisionCheck.
     */
    private ArrayList<TextPosition> previousTextPositions = new ArrayList<>();
    /**
     * Font size as a fraction of canvas height, e.g. 0.06 on a 1000 px bitmap gives 60 px text.
     */
    public double font_size_percent = .06;
    /**
     * When null, drawSubtensions uses the constant-subtension path; otherwise these are fixed
     * pixel rows for each mark.
     */
    public Integer[] subtensions_y = null;
    public boolean range_units_is_yards = false;
    /**
     * Zero arguments of the last drawSubtensions call, replayed after magnification or
     * dialed-elevation changes.
     */
    private double last_zero_height;
    private double last_zero_range;
    public Bitmap reticle_image;
    private ReticuleSolutionCalculator reticuleSolutionCalculator;
    public boolean enable_dialed_elevation = true;
    /**
     * Subtracted from every shot elevation and added to each constant-subtension threshold, so
     * dialing shifts all drawn points.
     */
    private double dialed_elevation_mils = 0;
    public Double min_zoom = null;
    public Double max_zoom = null;
    /**
     * Magnification at which the reticle's mil values are true; must be non-null for any SFP
     * drawing because it is unboxed in the zoom ratio.
     */
    public Double base_zoom = null;
    private boolean isScopeSFP = false;
    public double current_magnification  = 1;
    /**
     * Every shot added since the last reset or clearShots, replayed in order after each redraw.
     */
    private ArrayList<DrawShot> drawShots = new ArrayList<>();
    private int text_alignment = TEXT_ALIGNMENT_LEFT;
    /**
     * Feeds getTextMargin, which scales label x positions away from their anchor.
     */
    private double text_horizontal_margin_percent = .05;

    public ReticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.reticle_view, this, true);

        seekBar = (SeekBar) view.findViewById(R.id.sb_mag);
        tv_mag_value = (TextView) view.findViewById(R.id.tv_mag_value);
        tv_magnification = (TextView) view.findViewById(R.id.tv_magnification);
        imageView = (PhotoView) findViewById(R.id.iv_reticle);
        et_dialed_elevation = (EditText) findViewById(R.id.et_dialed_elevation);
        tv_dialed_elevation = (TextView) findViewById(R.id.tv_dialed_elevation);

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // Done or Next applies the field value at once; the pending debounce timer is cancelled
        // first so a delayed update cannot overwrite this one.
        et_dialed_elevation.setOnEditorActionListener((v, actionId, event) -> { // fired when user hits the done or enter buttons on the keyboard
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                cancelDialedElevationInputTimer();
                Double valueInNativeMils = dialedElevationConversionHandler.convertUserInput(v);
                updateDialedElevation(valueInNativeMils, isScopeSFP);
                hideKeyboard(v);
                return true;
            }
            return false;
        });

        // Returning false lets the EditText still handle the key, so typed characters reach the
        // field.
        et_dialed_elevation.setOnKeyListener((v, keyCode, event) -> { // fired on key down and key up
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The value is read at key-up time, so a delayed update applies what the field
                // held at the last keystroke.
                Double valueInNativeMils = dialedElevationConversionHandler.convertUserInput(et_dialed_elevation);
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    updateDialedElevation(valueInNativeMils, isScopeSFP);
                    hideKeyboard(v);
                } else {
                    // Each non-Enter key restarts the timer, so only the last edit is applied,
                    // once typing has paused for 3000 ms.
                    cancelDialedElevationInputTimer();
                    final Timer inputTimer = new Timer();
                    dialedElevationInputTimer = inputTimer;
                    inputTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer runs a single task, so its thread ends once it fires.
                            inputTimer.cancel();
                            // TimerTask runs on a background thread, so the update that touches
                            // views and the canvas is posted to the UI thread.
                            v.post(() -> {
                                updateDialedElevation(valueInNativeMils, isScopeSFP);
                                dialedElevationInputTimer = null;
                            });
                        }
                    }, 3000);
                }
            }
            return false;
        });

        // reset must run before clear: clear applies the text colours that reset initialises, and
        // those int fields would otherwise still be 0.
        reset();
        clear(false);
    }

    /**
     * Returns every configurable field to its default and forgets shots and label rows, but leaves
     * the bitmap as it is until the next clear.
     */
    public void reset() {
        subtensions_mils = null;
        subtensions_y = null;
        range_units_is_yards = false;
        reticle_image = null;
        min_zoom = null;
        max_zoom = null;
        base_zoom = null;
        current_magnification = 1;
        shot_marker_color = Color.parseColor("#00FF00");
        shot_marker_radius_px = 5;
        enable_text_line = false;
        text_line_length_px = 210;
        text_line_color = Color.parseColor("#00FF00");
        text_line_width = 3;
        enable_support_lines = false;
        support_lines_color = Color.parseColor("#00FF00");
        support_lines_width = 3;
        subtension_line_length_px = 210;
        subtension_line_color = Color.parseColor("#F36B27");
        subtension_line_width = 3;
        subtension_marker_radius_px = 5;
        magnification_text_color = Color.parseColor("#FFFFFF");
        dialed_el_text_color = Color.parseColor("#FFFFFF");
        text_alignment = ReticleView.TEXT_ALIGNMENT_LEFT;
        dialed_elevation_mils = 0;

        // Before a conversion handler is set, for example during construction, the label and field
        // fall back to FieldFormatter.
        if (dialedElevationConversionHandler != null) {
            tv_dialed_elevation.setText(dialedElevationConversionHandler.getLabelText());
            dialedElevationConversionHandler.updateDisplayValue(et_dialed_elevation, dialed_elevation_mils);
        } else {
            FieldFormatter.UpdateUnits(tv_dialed_elevation, 32);
            FieldFormatter.Update(et_dialed_elevation, dialed_elevation_mils, 32);
        }

        drawShots.clear();
        previousTextPositions.clear();
    }

    /**
     * Decodes a resource and clears its near-white pixels, so the reticle lines appear over a
     * transparent background.
     */
    public void setImage(int reticle_image_id) {
        Bitmap image_orig = BitmapFactory.decodeResource(getResources(), reticle_image_id);
        reticle_image = ReticleView.Util.MAKE_TRANSPARENT(image_orig, 200);
    }

    /**
     * Stores the bitmap as given, with no transparency pass; the result shows only after the next
     * clear.
     */
    public void setImage(Bitmap image) {
        reticle_image = image;
    }

    /**
     * Redraws everything at the current magnification, then notifies the listener with the new
     * value.
     */
    public void updateMagnification(boolean isSFP) {
        // clear resets draw_subtensions to false, so its value has to be saved first to know
        // whether to redraw.
        boolean bSubtensionsDrawn = this.draw_subtensions;
        this.clear(isSFP);
        if (bSubtensionsDrawn) {
            this.drawSubtensions(this.last_zero_height, this.last_zero_range, isSFP);
        }
        // Replot any drawn shots;
        if (!drawShots.isEmpty()) {
            for (DrawShot drawShot : drawShots) {
                this.drawShot(drawShot, isSFP);
            }
        }

        if (magnificationChanged != null) {
            magnificationChanged.onMagnificationChanged(this.current_magnification);
        }
    }

    /**
     * Discards every drawing by replacing the canvas with a fresh copy of reticle_image, and
     * toggles the magnification and dialed-elevation controls.
     */
    public void clear(boolean isSFP) {
        // remove the subtensions and ranging text only.
        this.isScopeSFP = isSFP;

        if (isSFP) { // If scope is sfp, show the magnification control
            findViewById(R.id.magnification_layout).setVisibility(VISIBLE);
            // Only reached for SFP scopes, so min_zoom and max_zoom must be set by then or
            // unboxing throws.
            this.updateSeekBar(this.seekBar.getProgress());
            findViewById(R.id.tv_first_focal_plane).setVisibility(GONE);
        } else { // hide the magnification control
            findViewById(R.id.magnification_layout).setVisibility(GONE);
            findViewById(R.id.tv_first_focal_plane).setVisibility(VISIBLE);
        }
        if (!enable_dialed_elevation) { // hide the dialed elevation control
            findViewById(R.id.dialed_elevation_layout).setVisibility(GONE);
        } else {
            findViewById(R.id.dialed_elevation_layout).setVisibility(VISIBLE);
        }
        // With no reticle image the old canvas, possibly null, is kept; drawShot needs a non-null
        // canvas.
        if (this.reticle_image != null) {
            // Bitmap.copy needs a config, and getConfig can return null for some bitmaps, so
            // ARGB_8888 is used then.
            Bitmap.Config bitmapConfig = reticle_image.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            // The copy is made mutable so a Canvas can draw on it; reticle_image itself stays
            // untouched for the next clear.
            bitmap = this.reticle_image.copy(bitmapConfig, true);
            canvas = new Canvas(bitmap);
            imageView.setImageBitmap(bitmap);
        }

        this.draw_subtensions = false;
        tv_dialed_elevation.setTextColor(this.dialed_el_text_color);
        tv_magnification.setTextColor(this.magnification_text_color);
        tv_mag_value.setTextColor(this.magnification_text_color);
        // Labels on the fresh bitmap start with no neighbours, so previous rows are forgotten.
        previousTextPositions.clear();
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Dragging only updates the magnification label; the reticle is redrawn once, when the
        // user lets go.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                updateSeekBar(seekBar.getProgress());
            } catch (Exception e) {

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek bar is visible only for SFP scopes, so the redraw always passes true.
            ReticleView.this.updateMagnification(true);
        }
    };

    /**
     * Magnification moves in half-power steps. With min_zoom 4 and max_zoom 16 the bar's max is
     * 24, and progress 6 gives 4 + 3 = 7.0x.
     */
    private void updateSeekBar(double progress) {
        int max = (int) ((max_zoom - min_zoom) * 2);
        seekBar.setMax(max);
        current_magnification = ((min_zoom * 2) / 2.0) + (progress / 2.0);
        tv_mag_value.setText(String.format("%.1fx", current_magnification));
    }

    /**
     * Records the zero arguments so later redraws can repeat this call, then picks the path by
     * whether fixed pixel rows are set.
     */
    public void drawSubtensions(double zero_height_px, double zero_offset_px, boolean isSFP) {
        this.draw_subtensions = true;
        this.last_zero_height = zero_height_px;
        this.last_zero_range = zero_offset_px;

        if (this.subtensions_y == null) {
            this.draw_reticle_with_constant_subtensions(
                    this.canvas,
                    reticle_x,
                    reticle_y,
                    this.pixels_per_mil,
                    this.subtensions_mils,
                    isSFP,
                    zero_height_px,
                    zero_offset_px
            );
        } else {
            this.draw_reticle_with_non_constant_subtensions(
                    this.canvas,
                    reticle_x,
                    reticle_y,
                    this.pixels_per_mil,
                    this.subtensions_mils,
                    this.subtensions_y,
                    isSFP,
                    zero_height_px,
                    zero_offset_px
            );
        }
    }

    /**
     * Adds a shot with no label text.
     */
    public Canvas addShot(double elevation, double wind_mils, boolean isSFP) {
        return addShot(elevation, wind_mils, null, isSFP);
    }

    /**
     * The shot is stored before drawing so later redraws replay it, and the returned canvas is the
     * shared one.
     */
    public Canvas addShot(double elevation, double wind_mils, String text, boolean isSFP) {
        DrawShot drawShot = new DrawShot(elevation, wind_mils, text);
        this.isScopeSFP = isSFP;
        drawShots.add(drawShot);
        return drawShot(drawShot, false, isSFP);
    }

    private Canvas drawShot(DrawShot drawShot, boolean isSFP) {
        return drawShot(drawShot, false, isSFP);
    }

    /**
     * Converts a shot's mils to bitmap pixels around the reticle centre and draws either a
     * subtension line (convertToLine) or a dot with optional support lines and labels.
     */
    private Canvas drawShot(DrawShot drawShot, boolean convertToLine, boolean isSFP) {
        if (reticleRefreshed != null) reticleRefreshed.onWillRefresh();
        // The base magnification over the current one for SFP scopes, e.g. base 10x viewed at 5x
        // gives 2, and 1 otherwise. For SFP base_zoom must be set, or unboxing throws.
        double zoom = isSFP ? this.base_zoom / this.current_magnification : 1;
        double elevation_mils = drawShot.getElevationMils();
        double wind_mils = drawShot.getWind_mils();
        String text = drawShot.getLineText();
        double adjustedWindage = wind_mils;
        // Elevation is negated and the dialed value subtracted: elevation -3 with 1 mil dialed
        // gives 2, which at 20 px per mil is 40 px below reticle_y.
        double adjustedElevation = elevation_mils * (-1);
        adjustedElevation -= this.dialed_elevation_mils;
        Double[] pixels_per_mil2 = this.subtensions_mils == null ? new Double[0] : Arrays.copyOf(this.subtensions_mils, this.subtensions_mils.length);
        double zoomFactor = 1;
        if (isSFP) {
            pixels_per_mil2 = this.calculateSecondFocalPlane(pixels_per_mil2);
            // For SFP, pixels per mil shrink by base/current magnification: base 10x seen at 5x
            // halves 20 px per mil to 10.
            zoomFactor = this.getZoomFactor();
        }
        int elevation_px = this.reticle_y + (int) ((adjustedElevation) * (pixels_per_mil / zoomFactor));
        int windage_px = this.reticle_x + (int) (adjustedWindage * (pixels_per_mil / zoomFactor));
        // Points more than canvas-width/2 minus 30 px from the point (width/2, width/2) are not
        // drawn; with an 800 px canvas the limit is 370 px from (400, 400).
        if (!isDotInsideCircle(
                elevation_px,
                windage_px,
                this.canvas.getWidth() / 2,
                30)) {
            // Drawing outside of reticle. Do nothing.
            return this.canvas;
        }

        // Subtension marks: a coloured line runs from the point toward the label side, with the
        // label at its far end.
        if (convertToLine) {
            int line_end_x = windage_px + subtension_line_length_px;
            if (this.text_alignment == TEXT_ALIGNMENT_RIGHT) {
                line_end_x = windage_px - subtension_line_length_px;
            }
            if (text != null && !text.isEmpty()) {
                this.canvas = this.drawTextToBitmap(canvas, 1, text, line_end_x, elevation_px, this.subtension_line_color);
            }
            this.canvas = this.drawLineToBitmap(canvas, 1, windage_px, elevation_px, line_end_x, elevation_px, this.subtension_line_color);
        } else {
            this.canvas = this.drawShotToBitmap(canvas, 1, windage_px, elevation_px);

            // Support lines join the point to the reticle's horizontal and vertical axes.
            if (enable_support_lines) {
                this.canvas = this.drawHorizontalLineToBitmap(canvas, 1, windage_px, elevation_px, reticle_x);
                this.canvas = this.drawVerticalLineToBitmap(canvas, 1, windage_px, elevation_px, reticle_y);
            }

            // The text line extends toward the alignment side, and the label sits at its end;
            // without it the label sits on the dot.
            if (enable_text_line) {
                int line_end_x = windage_px + text_line_length_px;
                if (this.text_alignment == TEXT_ALIGNMENT_RIGHT) {
                    line_end_x = windage_px - text_line_length_px;
                }
                this.canvas = this.drawTextLineToBitmap(canvas, 1, windage_px, elevation_px, line_end_x, elevation_px);
                if (text != null && !text.isEmpty()) {
                    this.canvas = this.drawTextToBitmap(canvas, 1, text, line_end_x, elevation_px, this.text_line_color);
                }
            } else {
                if (text != null && !text.isEmpty()) {
                    this.canvas = this.drawTextToBitmap(canvas, 1, text, windage_px, elevation_px, this.text_line_color);
                }
            }
        }
        if (reticleRefreshed != null) reticleRefreshed.onDidRefresh();

        return this.canvas;
    }

    /**
     * Finds, for each subtension mil value in order, the last integer range before the ballistic
     * elevation crosses that value, and draws it as a labelled line. subtensions_mils must be
     * non-null and non-empty.
     */
    Canvas draw_reticle_with_constant_subtensions(
            Canvas bitmap_image,
            int zero_x,
            int zero_y,
            double pixels_per_mil,
            Double[] subtensions_mils,
            boolean isSFP,
            double zero_height_px,
            double zero_offset_px) {
        Double[] subtensions_mils2 = Arrays.copyOf(subtensions_mils, subtensions_mils.length);
        Solution[] solutions = new Solution[subtensions_mils2.length];
        int e = 2000;

        // Ranges are scanned one unit at a time from half the zero offset up to 2000, calling the
        // calculator once per range.
        int step = 1;
        // min shot distance on screen is zero offset
        int s = (int) zero_offset_px / 2;
        // p indexes the next subtension to match and ends as the count found; only the first p are
        // drawn.
        int p = 0;
        if (isSFP) {
            subtensions_mils2 = this.calculateSecondFocalPlane(subtensions_mils2);
        }

        Solution lastSolution = null;
        for (int range = s; range <= e; range += step) {
            Solution rangingSolution = this.reticuleSolutionCalculator.calculateBallistics(range);
            // A crossing counts only at or past the zero offset and when a previous solution
            // exists; that previous range is recorded. Example: with subtension 1.0 and 0 dialed,
            // if range 300 gives -0.98 and 301 gives -1.02, range 300 is stored.
            if (rangingSolution.elevation < -subtensions_mils2[p] - dialed_elevation_mils && range >= zero_offset_px && lastSolution != null) {
                solutions[p] = lastSolution;
                p += 1;
                if (p >= solutions.length) {
                    break;
                }
            }
            lastSolution = rangingSolution;
        }
        // Subtensions never crossed by range 2000 are skipped.
        for (int i = 0; i < subtensions_mils2.length; i++) {
            if (i < p) {
                double range = solutions[i].range;
                double windage = solutions[i].windage;
                // Label text comes from reticleRefreshed, which must be set whenever at least one
                // crossing is found.
                DrawShot drawShot = new DrawShot(
                        solutions[i].elevation,
                        solutions[i].windage,
                        this.reticleRefreshed.getSubtensionText(solutions[i])
                );
                drawShot(drawShot, true, isSFP);
            }
        }

        return bitmap_image;
    }

    private double calcZHDrop(double initialVelocity, double zeroHeight) {
        double g = 1.047;
        return Math.abs(zeroHeight / ((initialVelocity * g) / 100) / 3.43775);
    }


    /**
     * Matches ranges to fixed pixel rows: solutions[0] is the zero-offset solution, and each later
     * mil value is matched to the first range whose absolute elevation exceeds it. Lines are drawn
     * only when zero_height_px is 0.
     */
    Canvas draw_reticle_with_non_constant_subtensions(
            Canvas bitmap_image,
            int zero_x,
            int zero_y,
            double pixels_per_mil,
            Double[] subtensions_mils,
            Integer[] subtensions_marks,
            boolean isSFP,
            double zero_height_px,
            double zero_offset_px) {

        // Copies keep the caller's arrays unchanged when SFP scaling rewrites the mils in place.
        Double[] subtensions_mils2 = Arrays.copyOf(subtensions_mils, subtensions_mils.length);
        Integer[] subtensions_marks2 = Arrays.copyOf(subtensions_marks, subtensions_marks.length);
        Solution[] solutions = new Solution[subtensions_mils2.length];
        int e = 2000;
        int step = 1;
        // min shot distance on screen is zero offset
        int s = (int) zero_offset_px;

        // The scan starts at index 1, so subtensions_mils needs at least two entries and its first
        // value is never compared.
        int p = 1;
        // An empty marks array or a null first mark throws here, and nothing is drawn.
        try {
            // bail out when there is no usable first mark
            subtensions_marks2[0].intValue();
        } catch (Exception ex) {
            return bitmap_image;
        }
        if (isSFP) {
            subtensions_mils2 = this.calculateSecondFocalPlane(subtensions_mils2);
        }
        solutions[0] = this.reticuleSolutionCalculator.calculateBallistics(zero_offset_px);
        // Unlike the constant path, this one starts at the full zero offset and records the
        // crossing range itself.
        for (int range = s; range <= e; range += step) {
            Solution rangingSolution = this.reticuleSolutionCalculator.calculateBallistics(range);
            if (Math.abs(rangingSolution.elevation) > subtensions_mils2[p]) {
                solutions[p] = rangingSolution;
                p += 1;
                if (p >= solutions.length) {
                    break;
                }
            }
        }

        if(zero_height_px == 0) {
            for (int i = 0; i < subtensions_marks2.length; i++) {
                // Drawing stops at the first mark with no solution or a zero range.
                if (solutions[i] == null || solutions[i].range == 0) {
                    break;
                }
                double range = solutions[i].range;
                double windage = solutions[i].windage;
                // The label is the range with no decimals, e.g. 312.6 becomes "313".
                String subtension_text = String.format("%.0f", range);

                // Windage is scaled by the unscaled pixels_per_mil, while the line's row is the
                // mark's fixed pixel value.
                int windage_px = zero_x + (int) (windage * pixels_per_mil);

                int line_end_x = windage_px + subtension_line_length_px;
                if (this.text_alignment == TEXT_ALIGNMENT_RIGHT) {
                    line_end_x = windage_px - subtension_line_length_px;
                }
                bitmap_image = this.drawLineToBitmap(
                        bitmap_image,
                        1,
                        windage_px,
                        subtensions_marks2[i],
                        line_end_x,
                        subtensions_marks2[i],
                        this.subtension_line_color
                );
                bitmap_image = this.drawTextToBitmap(
                        bitmap_image,
                        1,
                        subtension_text,
                        line_end_x,
                        subtensions_marks2[i],
                        this.subtension_line_color
                );

                Log.d("WIND", "Windage: " + solutions[i].windage);
            }
        }else {
            // A non-zero zero height draws two fixed error lines instead of marks.
            bitmap_image = drawErrorToBitmap(bitmap_image, 1, "Error Drawing BDC Reticle", 710, 75);

            bitmap_image = drawErrorToBitmap(
                    bitmap_image,
                    1,
                    "Zero Height and Zero Offset Must be Zero",
                    500,
                    140);
        }
        return bitmap_image;
    }

    /**
     * With the default 0.05 margin this gives 1.025; left labels multiply x by it and right labels
     * divide by it.
     */
    private double getTextMargin() {
        return 1 + .5 * this.text_horizontal_margin_percent;
    }

    /**
     * Uses the view's current text_alignment.
     */
    public Canvas drawTextToBitmap(
            Canvas bitmapImage,
            float canvas_scale,
            String text,
            int x,
            int y,
            int fontColor
    ) {
        return drawTextToBitmap(bitmapImage, canvas_scale, text, x, y, this.text_alignment, fontColor);
    }

    /**
     * Draws text next to anchor x on row y, flipping to the other side when a same-side label is
     * already on a nearby row, and records the row used. On any exception it returns null, which
     * callers store back into the canvas field.
     */
    public Canvas drawTextToBitmap(
            Canvas bitmapImage,
            float canvas_scale,
            String text,
            int x,
            int y,
            int text_alignment,
            int fontColor
    ) {
        try {
            Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Font size follows canvas height, so labels keep their proportion on any bitmap size.
            int fontSize = (int) (bitmapImage.getHeight() * this.font_size_percent);
            paintText.setColor(fontColor);
            paintText.setTextSize(fontSize);
            float text_x = 0;
            float text_y = 0;
            if (text != null && !text.isEmpty()) {
                // Right-aligned text ends at x: x 400, text width 60, margin 1.025 gives
                // (400-60)/1.025, about 331.7; left-aligned starts at 400*1.025 = 410.
                text_x = (float) (text_alignment == TEXT_ALIGNMENT_RIGHT ?
                        (x * canvas_scale - paintText.measureText(text)) / this.getTextMargin()
                        : x * canvas_scale * this.getTextMargin());
                text_y = y * canvas_scale;
                Paint.FontMetrics fm = paintText.getFontMetrics();
                int lineHeight = (int) (fm.bottom - fm.top);
                // Rows closer than the line height minus 15 px count as overlapping.
                boolean bIsCollision = this.textCollisionCheck(text_y, lineHeight - 15, text_alignment);
                // The side flips once with no second check, so the flipped label may still overlap
                // a label on that side.
                if (bIsCollision) {
                    text_alignment = text_alignment == TEXT_ALIGNMENT_RIGHT ? TEXT_ALIGNMENT_LEFT : TEXT_ALIGNMENT_RIGHT;
                    text_x = (float) (text_alignment == TEXT_ALIGNMENT_RIGHT ?
                            (x * canvas_scale - paintText.measureText(text)) / this.getTextMargin()
                            : x * canvas_scale * this.getTextMargin());
                    text_y = y * canvas_scale;
                }

                bitmapImage.drawText(text, text_x, text_y, paintText);
                // The side actually used is recorded, so later labels see the flipped placement.
                this.previousTextPositions.add(new TextPosition((int) text_y, text_alignment));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

    /**
     * True only when a recorded label on the same side lies within lineHeight pixels vertically;
     * labels on opposite sides may share a row.
     */
    private boolean textCollisionCheck(float text_y, int lineHeight, int text_alignment) {
        for (TextPosition tp : this.previousTextPositions) {
            float check = tp.y - text_y;
            if (Math.abs(check) < lineHeight) {
                int tp_text_alignment = tp.text_alignment;
                if (tp_text_alignment == text_alignment) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Settings for the optional line from a shot dot to its label; values are reapplied by reset.
     */
    private boolean enable_text_line = false;
    private int text_line_length_px = 210;
    private int text_line_width = 3;
    private int text_line_color = Color.parseColor("#00FF00");

    /**
     * Draws a subtension line and fills a marker circle at its start, both with subtension width
     * and colour; returns null on failure.
     */
    public Canvas drawLineToBitmap(Canvas bitmapImage, float canvas_scale, int x, int y, int end_x, int end_y, int paintColor) {
        try {
            float start_x = x * canvas_scale;
            float start_y = y * canvas_scale;
            float stop_x = end_x * canvas_scale;
            float stop_y = end_y * canvas_scale;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(paintColor);
            paint.setStrokeWidth(subtension_line_width * canvas_scale);
            bitmapImage.drawLine(start_x, start_y, stop_x, stop_y, paint);

            bitmapImage.drawCircle(start_x, start_y, this.subtension_marker_radius_px * canvas_scale, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

    /**
     * Like drawLineToBitmap but with the text-line colour and width and no marker circle.
     */
    public Canvas drawTextLineToBitmap(Canvas bitmapImage, float canvas_scale, int x, int y, int end_x, int end_y) {
        try {
            float start_x = x * canvas_scale;
            float start_y = y * canvas_scale;
            float stop_x = end_x * canvas_scale;
            float stop_y = end_y * canvas_scale;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(text_line_color);
            paint.setStrokeWidth(text_line_width * canvas_scale);
            bitmapImage.drawLine(start_x, start_y, stop_x, stop_y, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

    /**
     * Settings for the lines from a shot to the reticle axes, drawn only when enabled.
     */
    private boolean enable_support_lines = false;
    private int support_lines_color = Color.parseColor("#00FF00");
    private int support_lines_width = 3;

    /**
     * Horizontal line on row y from the reticle's x to the shot's x.
     */
    public Canvas drawHorizontalLineToBitmap(Canvas bitmapImage, float canvas_scale, int x, int y, int zero_x) {
        float start_y = y * canvas_scale;
        float end_y = start_y;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(support_lines_color);
        paint.setStrokeWidth(support_lines_width * canvas_scale);
        bitmapImage.drawLine(zero_x * canvas_scale, start_y, x * canvas_scale, end_y, paint);

        return bitmapImage;
    }

    /**
     * Vertical line in column x from the reticle's y to the shot's y.
     */
    public Canvas drawVerticalLineToBitmap(Canvas bitmapImage, float canvas_scale, int x, int y, int zero_y) {
        float start_x = x * canvas_scale;
        float end_x = start_x;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(support_lines_color);
        paint.setStrokeWidth(support_lines_width * canvas_scale);
        bitmapImage.drawLine(start_x, zero_y * canvas_scale, end_x, y * canvas_scale, paint);

        return bitmapImage;
    }

    /**
     * Fills a circle of shot_marker_radius_px at the point, since a Paint fills by default.
     */
    public Canvas drawShotToBitmap(Canvas bitmapImage, float canvas_scale, int x, int y) {
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(this.shot_marker_color);
            paint.setStrokeWidth(this.shot_marker_radius_px * canvas_scale);

            bitmapImage.drawCircle(x * canvas_scale, y * canvas_scale, this.shot_marker_radius_px * canvas_scale, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

    /**
     * Fixed colour and a 30 px font scaled by canvas_scale, with a white shadow of radius 10
     * around the text.
     */
    public Canvas drawErrorToBitmap(
            Canvas bitmapImage,
            float canvas_scale,
            String text,
            int x,
            int y
    ) {
        try {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#F36B27"));
            int fontSize = (int) (30 * canvas_scale);
            paint.setTextSize(fontSize);
            paint.setShadowLayer(10, 0, 0, 0xFFFFFFFF);
            bitmapImage.drawText(text, x * canvas_scale, y * canvas_scale, paint);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return bitmapImage;
    }

    /**
     * base_zoom and current_magnification are the same ratio used in calculateSecondFocalPlane;
     * base 10x at 5x gives 2.
     */
    private Double getZoomFactor() {
        // Ratio of base zoom to current magnification, used to scale mil values for SFP scopes
        return base_zoom / this.current_magnification;
    }

    /**
     * Scales the array in place and returns it, so callers pass a copy: with ratio 2, a 1.5 mil
     * value becomes 3.0.
     */
    private Double[] calculateSecondFocalPlane(Double[] mils) {
        // Scales mil values by the ratio of base zoom to current magnification for SFP scopes
        double zoom = base_zoom / this.current_magnification;
        for(int i=0; i< mils.length; i++) {
            mils[i] = mils[i] * zoom;
        }
        return mils;
    }

    private double calculateSecondFocalPlane(double mils2) {
        // Scales a mil value by the ratio of base zoom to current magnification for SFP scopes
        double zoom_factor = base_zoom / this.current_magnification;
        return mils2 * zoom_factor;
    }

    /**
     * Inverse of updateSeekBar: magnification 7.3 with min_zoom 4 gives progress (7.3-4)*2 = 6.6,
     * truncated to 6, shown as 7.0x.
     */
    public void setCurrentMagnification(double magnification) {
        int progress = (int) ((magnification - (min_zoom * 2 / 2.0)) * 2);
        // updateSeekBar sets the bar's max before setProgress, which would otherwise clamp against
        // the previous max.
        updateSeekBar(progress);
        this.seekBar.setProgress(progress);
    }

    /**
     * The debounce timer started by the key listener; null when no delayed update is pending.
     */
    private Timer dialedElevationInputTimer;

    /**
     * Validates a dialed value in mils, falls back to the minimum on unreadable or out-of-range
     * input, then redraws like updateMagnification and reports the value.
     */
    private void updateDialedElevation(Double dialedElevation, boolean isSFP) {
        // Both fallback branches call the conversion handler without a null check, so it must be
        // set before user input arrives.
        if (dialedElevation == null) {
            // Value is illegible
            showDialedElevationInputError();
            if (dialedElevationChanged != null) {
                dialedElevationChanged.onDialedElevationInputError();
            }
            // Example: 151 mils is above 150, so listeners get the error with 151, the field shows
            // 0, and the reticle redraws with nothing dialed.
            Double defaultValue = MIN_DIALED_ELEVATION_MILS;
            dialedElevationConversionHandler.updateDisplayValue(et_dialed_elevation, defaultValue);
            dialedElevation = defaultValue;
        } else if (dialedElevation < MIN_DIALED_ELEVATION_MILS ||
                dialedElevation > MAX_DIALED_ELEVATION_MILS) {
            // Out-of-range value.
            showDialedElevationInputError();
            if (dialedElevationChanged != null) {
                dialedElevationChanged.onDialedElevationInputError(dialedElevation);
            }
            Double defaultValue = MIN_DIALED_ELEVATION_MILS;
            dialedElevationConversionHandler.updateDisplayValue(et_dialed_elevation, defaultValue);
            // This will make the reticle behave like dialed elevation was cleared.
            dialedElevation = defaultValue;
        }
        // Set before the redraw, since drawShot and the constant-subtension scan read it.
        this.dialed_elevation_mils = dialedElevation;
        // Saved because clear resets draw_subtensions.
        boolean bDrawnSubtensions = this.draw_subtensions;
        this.clear(isSFP);
        if (bDrawnSubtensions) {
            this.drawSubtensions(this.last_zero_height, this.last_zero_range, isSFP);
        }
        // Replot any drawn shots;
        if (!drawShots.isEmpty()) {
            for (DrawShot drawShot : drawShots) {
                this.drawShot(drawShot, isSFP);
            }
        }

        if (dialedElevationChanged != null) {
            dialedElevationChanged.onDialedElevationChanged(this.dialed_elevation_mils);
        }
    }

    private void showDialedElevationInputError() {
        // TODO Figure out a way to display that the input is incorrect.
    }

    /**
     * Only forgets shots and label rows; what is already drawn stays until the next clear.
     */
    public void clearShots() {
        drawShots.clear();
        previousTextPositions.clear();
    }

    /**
     * Refreshes the label and field at once so they match the handler's units.
     */
    public void setDialedElevationConversionHandler(
            DialedElevationConversionHandler dialedElevationConversionHandler
    ) {
        this.dialedElevationConversionHandler = dialedElevationConversionHandler;
        if (this.dialedElevationConversionHandler != null) {
            tv_dialed_elevation.setText(dialedElevationConversionHandler.getLabelText());
            dialedElevationConversionHandler.updateDisplayValue(et_dialed_elevation, this.dialed_elevation_mils);
        }
    }

    /**
     * Returns null before any bitmap exists; otherwise a copy of PhotoView's current pan and zoom
     * matrix, for restoring later.
     */
    public Matrix getCurrentPinchAndZoom() {
        if (bitmap == null) {
            return null;
        }
        PhotoView imageView = getImageView();
        Matrix matrix = new Matrix();
        imageView.getSuppMatrix(matrix);
        return matrix;
    }

    /**
     * A null matrix is ignored, leaving the current pan and zoom.
     */
    public void setCurrentPinchAndZoom(Matrix savedMatrix) {
        if (savedMatrix == null) {
            return;
        }
        PhotoView imageView = getImageView();
        imageView.setSuppMatrix(savedMatrix);
    }

    /**
     * Setting the field to null afterwards lets later calls skip the cancel.
     */
    private void cancelDialedElevationInputTimer() {
        if (dialedElevationInputTimer != null) {
            try {
                dialedElevationInputTimer.cancel();
            } catch (Exception ex) {
            }
            dialedElevationInputTimer = null;
        }
    }

    /**
     * Hides the soft keyboard for the window holding the given view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Tests whether (x, y) lies within radius minus scalar of the point (radius, radius).
     */
    private boolean isDotInsideCircle(int x, int y, int radius, int scalar) {
        double distance = Math.sqrt(Math.pow((x - radius), 2) + Math.pow((y - radius), 2));
        return distance <= radius - scalar;

    }

    /**
     * Colours applied to the dialed-elevation label, and to both magnification labels, on each
     * clear.
     */
    public int dialed_el_text_color;
    public int magnification_text_color;
    /**
     * Styling for shot dots and subtension lines; all are initialised in reset.
     */
    private int shot_marker_color;
    private int shot_marker_radius_px;
    private int subtension_line_length_px;
    private int subtension_line_color;
    private int subtension_line_width;
    private int subtension_marker_radius_px;

    /**
     * A class for drawing a shot on the reticle control.
     */
    private class DrawShot {
        /**
         * Fields are final, so each stored shot replays unchanged after redraws.
         */
        private final double elevation_mils;
        private final double wind_mils;
        private final String line_text;

        private DrawShot(double elevation_mils, double wind_mils, String line_text) {
            this.elevation_mils = elevation_mils;
            this.wind_mils = wind_mils;
            this.line_text = line_text;
        }

        /**
         * @return The elevation in mils to display the reticle.
         */
        public double getElevationMils() {
            return elevation_mils;
        }

        /**
         * @return The line text to display with the reticle.
         */
        public String getLineText() {
            return line_text;
        }

        /**
         * @return The wind MILs of the ballistics.
         */
        public double getWind_mils() {
            return wind_mils;
        }
    }

    /**
     * One drawn label's row (truncated to whole pixels by drawTextToBitmap) and side.
     */
    class TextPosition {
        final float y;
        final int text_alignment;

        public TextPosition(float y, int text_alignment) {
            this.y = y;
            this.text_alignment = text_alignment;
        }
    }

    /**
     * Called once per integer range in both scan loops, so up to about 2000 calls per
     * drawSubtensions.
     */
    public interface ReticuleSolutionCalculator {
        Solution calculateBallistics(double rangeInMeters);
    }

    /**
     * onWillRefresh and onDidRefresh bracket each drawShot; getSubtensionText labels lines in the
     * constant-subtension path.
     */
    public interface ReticleRefresh {
        void onWillRefresh();
        void onDidRefresh();
        String getSubtensionText(Solution solution);
    }

    /**
     * Called at the end of every updateMagnification with the magnification used for the redraw.
     */
    public interface MagnificationChanged {
        void onMagnificationChanged(double currentMagnification);
    }

    /**
     * Converts between the field's displayed units and native mils, and supplies the field's
     * label.
     */
    public interface DialedElevationConversionHandler {
        double convertUserInput(TextView textView);
        void updateDisplayValue(EditText editText, Double valueInNativeMils);
        String getLabelText();
    }

    /**
     * The no-argument error is for unreadable input, the overload for an out-of-range value;
     * onDialedElevationChanged follows every update, including fallbacks.
     */
    public interface DialedElevationChanged {
        void onDialedElevationInputError(double valueElevationMils);
        void onDialedElevationInputError();
        void onDialedElevationChanged(double elevationMils);
    }

    /**
     * Public callbacks; each use checks for null except getSubtensionText.
     */
    public ReticleRefresh reticleRefreshed;
    public MagnificationChanged magnificationChanged;
    public DialedElevationChanged dialedElevationChanged;

    /**
     * Set through setDialedElevationConversionHandler so the field and label refresh at once.
     */
    private DialedElevationConversionHandler dialedElevationConversionHandler;

    public double getDialedElevationMils() {
        return dialed_elevation_mils;
    }

    public PhotoView getImageView() {
        return imageView;
    }

    public void setDialedElTextColor(int dialed_el_text_color) {
        this.dialed_el_text_color = dialed_el_text_color;
    }

    public void setEnableSupportLines(boolean enableSupportLines) {
        this.enable_support_lines = enableSupportLines;
    }

    public void setEnableTextLine(boolean enableTextLine) {
        this.enable_text_line = enableTextLine;
    }

    public void setMagnificationTextColor(int magnificationTextColor) {
        this.magnification_text_color = magnificationTextColor;
    }

    public void setReticuleSolutionCalculator(ReticuleSolutionCalculator reticuleSolutionCalculator) {
        this.reticuleSolutionCalculator = reticuleSolutionCalculator;
    }

    public void setShotMarkerColor(int shotMarkerColor) {
        this.shot_marker_color = shotMarkerColor;
    }

    public void setShotMarkerRadius(int shotMarkerRadiusPx) {
        this.shot_marker_radius_px = shotMarkerRadiusPx;
    }

    public void setSubtensionLineColor(int subtensionLineColor) {
        this.subtension_line_color = subtensionLineColor;
    }

    public void setSubtensionLineLengthPx(int subtensionLineLengthPx) {
        this.subtension_line_length_px = subtensionLineLengthPx;
    }

    public void setSubtensionLineWidth(int subtensionLineWidth) {
        this.subtension_line_width = subtensionLineWidth;
    }

    public void setSubtensionMarkerRadius(int subtensionMarkerRadiusPx) {
        this.subtension_marker_radius_px = subtensionMarkerRadiusPx;
    }

    public void setSupportLinesColor(int supportLinesColor) {
        this.support_lines_color = supportLinesColor;
    }

    public void setSupportLinesWidth(int supportLinesWidth) {
        this.support_lines_width = supportLinesWidth;
    }

    public void setTextAlign(int textAlign) {
        this.text_alignment = textAlign;
    }

    public void setTextLineColor(int textLineColor) {
        this.text_line_color = textLineColor;
    }

    public void setTextLineLengthPx(int textLineLengthPx) {
        this.text_line_length_px = textLineLengthPx;
    }

    public void setTextLineWidth(int textLineWidth) {
        this.text_line_width = textLineWidth;
    }

    /**
     * Bitmap helpers.
     */
    public static class Util {
        /**
         * Returns a new ARGB_8888 bitmap, so the input is never altered and cleared pixels keep an
         * alpha channel.
         */
        public static Bitmap MAKE_TRANSPARENT(Bitmap bitmap, int threshold) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] allpixels = new int[width * height];
            bitmap.getPixels(allpixels, 0, width, 0, 0, width, height);

            for (int i = 0; i < allpixels.length; i++) {
                int pixelColor = allpixels[i];
                // Comparisons are strict: with threshold 200, (230, 240, 250) becomes transparent
                // but (230, 100, 250) and (200, 255, 255) stay.
                if (Color.red(pixelColor) > threshold &&
                        Color.green(pixelColor) > threshold &&
                        Color.blue(pixelColor) > threshold
                ) {
                    allpixels[i] = Color.TRANSPARENT;
                }
            }

            // Writes back the whole buffer, including untouched pixels.
            myBitmap.setPixels(allpixels, 0, width, 0, 0, width, height);
            return myBitmap;
        }
    }
}
