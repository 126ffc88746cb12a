/*
 * Draws a fixed reticle image scaled to fit and centred in the view, then overlays range labels
 * computed from a GunProfile through SolverService. For each subtension mark, the solver is
 * stepped one yard at a time to find where the bullet's drop first passes that mark, and a label
 * with a leader line is drawn one mark height lower than the previous one, shifted sideways by the
 * windage there. The zero range gets its own label, placed by the sign and size of the profile's
 * zh. drawTextToBitmap and drawLineToBitmap halve the given coordinates and multiply them by
 * display density.
 */
package com.telradex.common.Reticle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telradex.common.ABCore;
import com.telradex.common.Convert;
import com.telradex.common.R;
import com.telradex.common.core.SolverService;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;

public class TestReticleView extends View {
	/**
	 * Profile fed to the solver; created once in init with GunProfile's defaults.
	 */
	private GunProfile gunProfile;
	/**
	 * When true, labels show yards as returned; otherwise ranges go through Convert.yards2meters.
	 */
	private boolean rangeUnitsIsYards = false;

	public TestReticleView(Context context) {
		super(context);
		init(null, 0);
	}

	public TestReticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TestReticleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// A failure in the GunProfile constructor is swallowed, leaving gunProfile null.
		try {
			gunProfile = new GunProfile();
			rangeUnitsIsYards = false;
		} catch (Exception e) {

		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Load the bitmap from resources
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.id_ret_g3);

		if(bitmap != null) {
			final float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			// Determine scaled dimensions to fit the bitmap within the view while keeping the aspect ratio
			int scaledWidth, scaledHeight;
			final float viewAspectRatio = (float) viewWidth / viewHeight;

			// A bitmap wider than the view fills the width, otherwise the height; e.g. a 2000x1000
			// image (2.0) in a 1080x1920 view (0.5625) becomes 1080x540, placed with top =
			// (1920-540)/2 = 690.
			if (aspectRatio > viewAspectRatio) {
				scaledWidth = viewWidth;
				scaledHeight = (int) (scaledWidth / aspectRatio);
			} else {
				scaledHeight = viewHeight;
				scaledWidth = (int) (scaledHeight * aspectRatio);
			}

			// Create a scaled version of the bitmap to fit the view
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

			// Calculate the position to center the bitmap
			final int left = (viewWidth - scaledBitmap.getWidth()) / 2;
			final int top = (viewHeight - scaledBitmap.getHeight()) / 2;

			// Draw the scaled bitmap onto the canvas at the calculated position
			canvas.drawBitmap(scaledBitmap, left, top, null);

			// Recycle the original bitmap if it's different from the scaled bitmap to free up memory
			if (bitmap != scaledBitmap) {
				bitmap.recycle();
			}

			// Offsets and mark size are given in units the helpers halve before scaling by
			// density; the eleven values 0 to 10 ask for eleven marks.
			draw_reticle_with_constant_subtensions(canvas, 1076, 542, 125, new double[]{0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0});
		}
	}

	// draws a range label and marker for each subtension, shifted horizontally by the windage
	Canvas draw_reticle_with_constant_subtensions(Canvas result, int x_offset, int y_offset, int subtension_size, double[] subtension_values) {

		float deviceDensity = getResources().getDisplayMetrics().density;
		double[] ranges = new double[subtension_values.length];
		double[] windages = new double[subtension_values.length];
		// Index of the next mark to match; slot 0 is kept for the zero range, so matching starts
		// at 1.
		int segments = 1;
		// Scans 50 to 2000 yards inclusive in one-yard steps.
		for (int r = (int) (100.0 / 2); r <= 2000; r++) { // +1 yard intervals only
			final GunProfile prof = gunProfile;
			final double rRange = r;
			final Solution sol = SolverService.CalculateBallistics(prof, rRange);
			// With a non-zero zh, each range under 800 beyond zr whose elevation is within 0.05 of
			// zero is recorded as the zero, so the last such range wins.
			if (gunProfile.zh != 0 && Math.abs(sol.elevation) < 0.05 && r < 800) { // assume its the zero
				if (rRange > gunProfile.zr) { // ignore zero at an intermediate range
					ranges[0] = rRange;
					windages[0] = sol.windage;
				}
			}

			// Mark i is reached at the first range at or beyond zr where elevation falls below
			// -subtension_values[i]; with values 0..10, mark 1 is the first range with elevation
			// under -1. If 2000 yards is reached first, segments stays short and the remaining
			// marks are not drawn.
			if (sol.elevation < -subtension_values[segments] && rRange >= gunProfile.zr) {
				ranges[segments] = ABCore.corem.maxr;
				windages[segments] = sol.windage;
				if (++segments >= subtension_values.length)
					break;
			}
		}
		// With zh equal to zero, the zero is taken as zr itself, with the windage solved at that
		// range.
		if (gunProfile.zh == 0) {
			final GunProfile prof = gunProfile;
			final Solution sol = SolverService.CalculateBallistics(prof,
					prof.zr);
			ranges[0] = gunProfile.zr;
			windages[0] = sol.windage;
		}

		// pre-compute the Y position where to put the zero indicator
		final double vertZeroPos = Math.abs(gunProfile.zh / 1.047 / 3.43775);
		int y = 0;
		// Only the first segments marks produce output; y advances one subtension_size for each of
		// them.
		for (int i = 0, didZero = 0; i < subtension_values.length; i++) {
			if (i < segments) {
				// For zh of zero or above nothing happens here and execution falls through to the
				// plain label block.
				if (gunProfile.zh >= 0) {
					// plain range label below
				}
				else if (i < vertZeroPos) {
					if (didZero==0) {

						final StringBuilder segment = new StringBuilder();
						if (rangeUnitsIsYards)
							segment.append(String.format("%.0f",Double.valueOf(gunProfile.zr)));
						else
							segment.append(String.format("%.0f",Double.valueOf(Convert.yards2meters(gunProfile.zr))));

						// Labels sit 210 units right of the mark point, and both ends of the
						// leader line move sideways by windage times the mark size.
						final int xtest = x_offset + 210 + (int)(windages[i] * subtension_size);
						final int ytest = y_offset + y + (int)(subtension_size * vertZeroPos);
						result = drawTextToBitmap(result, deviceDensity, segment.toString(), xtest, ytest);
						result = drawLineToBitmap(result, deviceDensity, x_offset + (int)(windages[i] * subtension_size), ytest, xtest, ytest);
					}
					// remember so we don't do twice
					didZero++;
					y += subtension_size;
					continue;
				}
				{
					final StringBuilder segment = new StringBuilder();
					if (rangeUnitsIsYards)
						segment.append(String.format("%.0f",Double.valueOf(ranges[i])));
					else
						segment.append(String.format("%.0f",Double.valueOf(Convert.yards2meters(ranges[i]))));
					final int xtest = x_offset + 210 + (int) (windages[i] * subtension_size);
					// Plain labels sit at the running y with no extra vertical offset.
					final int ytest = y_offset + y;
					result = drawTextToBitmap(result, deviceDensity, segment.toString(), xtest, ytest);
					result = drawLineToBitmap(result, deviceDensity, x_offset + (int) (windages[i] * subtension_size), ytest, xtest, ytest);
				}
				y += subtension_size;
			}
		}
		return result;
	}

	public Canvas drawTextToBitmap(Canvas result, float deviceDensity, final String gText, int x, int y) {
		// Coordinates are halved and then scaled by density; e.g. x 1076 becomes 538, which is
		// 1076 px at density 2.
		x = x/2;
		y = y/2;
		Paint paint;
		try {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#F36B27"));
			paint.setTextSize((int) (30 * deviceDensity));
			paint.setShadowLayer(10f, 0f, 0f, Color.WHITE);
			result.drawText(gText, x * deviceDensity, y * deviceDensity, paint); 

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On an exception the stack trace is printed and null is returned instead of the canvas.
		return null;
	}

	public Canvas drawLineToBitmap(Canvas result, float deviceDensity, int x1, int y1, int x2, int y2) {
		// Same halving and density scaling as drawTextToBitmap, so text and lines line up.
		x1 = x1/2;
		y1 = y1/2;
		x2 = x2/2;
		y2 = y2/2;
		Paint paint;
		try {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.parseColor("#F36B27"));
			paint.setStrokeWidth(3 * deviceDensity);
			result.drawLine(x1 * deviceDensity,
					y1 * deviceDensity,
					x2 * deviceDensity,
					y2 * deviceDensity,
					paint);

			// A dot marks the first endpoint, which callers set at the windage-shifted mark point.
			result.drawCircle(x1 * deviceDensity,
					y1 * deviceDensity,
					5 * deviceDensity,
					paint);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
