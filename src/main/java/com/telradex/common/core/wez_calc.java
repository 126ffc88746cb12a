/*
 * Estimates the chance that a shot lands on a chosen target shape, from input spreads for three
 * inputs of an abm_core ballistic model plus a rifle spread. abm_compute_probability_hit copies
 * windErr, mvErr and rngErr into sensorAccuracy. abm_compute_phit then measures how nudging each
 * input shifts abm_core's elevation and windage, scales those shifts into per-input errors and
 * combines them by root-sum-square with the rifle term. It then dispatches on target_type to an
 * erf product or to a strip-by-strip numerical integral of a two-dimensional normal density. The
 * resulting spreads stay in fields, so buildShotSimulation draws shots from them only after a
 * probability call.
 */
package com.telradex.common.core;

import java.util.Random;

public class wez_calc {
	/**
	 * Row count of sensorAccuracy, unitEffects and systemErrors; row 0 perturbs abm.ws, row 1
	 * abm.mv and row 2 abm.maxr.
	 */
	private static final int NUM_EFFECTS = 3;

	/**
	 * Values for target_type that choose the branch in abm_compute_phit; an unlisted value makes
	 * the probability -1. Rectangle uses target_dim1 and target_dim2, circle uses cirRadius, and
	 * the other types use fixed built-in outlines.
	 */
	public final static int TARGET_IPSC=1;
	public final static int TARGET_RECTANGLE=2;
	public final static int TARGET_CIRCLE=3;
	public final static int TARGET_PRAIRIE_DOG=4;
	public final static int TARGET_COYOTE=5;
	public final static int TARGET_WHITE_TAIL_DEER=6;
	public final static int TARGET_ELK=7;
	

	public double cirRadius;	//The radius of the target if circle shaped.
	/**
	 * Starts as rifleErr, then abm_compute_phit overwrites it with a range-scaled spread that
	 * feeds both error totals and both uncertainty arrays.
	 */
	private double rifle_Accuracy;
	private double horiz_Prob;
	private double vert_Prob;
	private double tot_Prob;
	public double target_dim1;
	public double target_dim2;
	/**
	 * Combined standard deviations, kept after the call so buildShotSimulation can sample them;
	 * abm_compute_phit never leaves them below 0.01.
	 */
	private double verticalError;
	private double horizontalError;
	/**
	 * Per input row, the change in elevation [0] and windage [1] per unit of perturbation.
	 */
	private double[][] unitEffects;
	/**
	 * Each row is the matching unitEffects row times that input's accuracy, giving the raw shift
	 * caused by one accuracy step.
	 */
	private double[][] systemErrors;
	private double[] targetDims;
	private double[] sensorAccuracy;
	private double rifle_Angle;
	/**
	 * Caller-set accuracies, copied into sensorAccuracy at the start of each probability call.
	 */
	public double windErr;
	public double mvErr;
	public double rngErr;
	public double rifleErr;
	public int target_type = TARGET_IPSC;

	/**
	 * Rebuilt by buildShotSimulation as the three per-input vertical errors followed by the rifle
	 * term; the horizontal array has the same layout.
	 */
	public double[] verticalUncertaintyData;
	public double[] horizontalUncertaintyData;
	
	private Random random = new Random();

	private void abm_computeUE(abm_core abm)
	{
		// Baseline elevation and windage, taken once and reused as the reference for every
		// perturbed run.
		double dsbac[][] = new double[1][2];
		int index;
		double original_zr;
		double original_shi;
		
		// zr and shi stay at 1 and 0 for the baseline and all perturbed runs, and the saved values
		// are put back only after the loop.
		original_zr =	abm.zr;
		original_shi = abm.shi;
		abm.zr = 1.; abm.shi = 0;
		abm.abm_calc_ballistics();
		dsbac[0][0] = abm.elevation; dsbac[0][1] = abm.windage;
		// Each branch adds one accuracy to a single input, reruns the model, records a
		// forward-difference slope and then subtracts the same amount. For example, accuracy 2,
		// baseline elevation 10 and perturbed elevation 10.6 give unitEffects[0][0] = 0.3.
		for (int i=0; i<NUM_EFFECTS; i++)
		{
			if (i==0)
			{
				abm.ws += sensorAccuracy[i];
				abm.abm_calc_ballistics();
				index = i;
				// Each accuracy needs to be nonzero, because a zero divisor gives NaN or infinity
				// here, and that value then carries into systemErrors.
				unitEffects[index][0] = (abm.elevation-dsbac[0][0])/sensorAccuracy[i];
				unitEffects[index][1] = (abm.windage-dsbac[0][1])/sensorAccuracy[i];
				abm.ws -= sensorAccuracy[i];
			}	
			else if (i==1)
			{
				abm.mv += sensorAccuracy[i];
				abm.abm_calc_ballistics();
				index = i;
				unitEffects[index][0] = (abm.elevation-dsbac[0][0])/sensorAccuracy[i];
				unitEffects[index][1] = (abm.windage-dsbac[0][1])/sensorAccuracy[i];
				abm.mv -= sensorAccuracy[i];
			}	
			else if (i==2)
			{
				abm.maxr += sensorAccuracy[i];
				abm.abm_calc_ballistics();
				index = i;
				unitEffects[index][0] = (abm.elevation-dsbac[0][0])/sensorAccuracy[i];
				unitEffects[index][1] = (abm.windage-dsbac[0][1])/sensorAccuracy[i];
				abm.maxr -= sensorAccuracy[i];
			}	
		}
		abm.zr = original_zr;
		abm.shi = original_shi;
	}

	private void abm_compute_uncertainty()
	{
		// Multiplies each slope back by its accuracy, so the earlier example gives 0.3 × 2 = 0.6,
		// the raw elevation shift.
		for (int i=0; i<NUM_EFFECTS; i++)
			for (int j=0; j<2; j++)
				systemErrors[i][j] = unitEffects[i][j] * sensorAccuracy[i];
	}

	/* Polynomial approximation of the error function. */
	private double erf(double z)
	{
		double erfk , erfs;
		double right;

		right = z;
		// Evaluates a rational polynomial in erfk for |z| and restores the sign afterwards, so
		// erf(-z) = -erf(z).
		erfk = 1. / (1. + 0.3275911 * Math.abs(right));
		erfs = z<0 ? -1: 1;
		return   (erfs * (1. - 
							(((((1.061405429 * erfk + -1.453152027) * erfk + 1.421413741) * erfk + -0.284496736) * erfk +	0.254829592) * 
							erfk * Math.exp(-right*right))));
	}


	/* Probability that a normally distributed error with the given standard deviation
	   falls within a centered interval of the given size. */
	private double abm_compute_probability(double size, double error)
	{
		double p1, p2;
		
		// Uses the normal CDF (1+erf(x/√2))/2 at both interval edges. Size 2 with error 1 gives
		// about 0.841 - 0.159 = 0.683.
		p1 = (1+erf((-size/2)/(error)*(.70711)))*0.5;
		p2 = (1+erf(( size/2)/(error)*(.70711)))*0.5;
		return  (p2-p1);
	}


	private double abm_compute_circle_prob(double radius, double vError, double hError)
	{
		// The disc is cut into 200 vertical columns of width 2r/200, each split into 200 cells.
		// With r = 1, dx = 0.01 and the centre column is 2 high, so each cell there has an area of
		// about 1e-4.
		int ppi=200;
		double constFact;
		double[][] xarray = new double[ppi][1];
		double[][] yarray = new double[ppi][1];
		double[][] ybar = new double[ppi][1];
		double[][] p = new double[ppi][1];
		double[][] area = new double[ppi][1];
		double bullet_probability = 0;
		double va_error_sq;
		double ho_error_sq;
		double dx = 2*radius/ppi;
		int i, j;
		double arg;
		
		xarray[0][0] = -radius;
		/* Simulate flight of a bullet across vertical plane */
		constFact = 0.15915494309/vError/hError;	// 1/(2*pi*vError*hError)
		va_error_sq = vError*vError;
		ho_error_sq = hError*hError;
		// Only columns 1 to 198 are filled; columns 0 and 199 keep zero area, so they add nothing
		// to the sum.
		for (i=1; i<ppi-1; i++) 
		{
			xarray[i][0] = xarray[i-1][0]+dx; 
			yarray[i][0] = Math.sqrt(radius*radius*(1-xarray[i][0]*xarray[i][0]/radius/radius));  
			ybar[i][0] = -yarray[i][0];
			p[i][0] = yarray[i][0]*2/ppi;
			area[i][0] = p[i][0] * dx;
		}
		for (i=1; i<ppi; i++)
			for (j=0; j<ppi-1; j++) 
			{
				// arg climbs from the lower edge in steps of p. The column's x is scaled by vError
				// and arg by hError.
				arg = ybar[i][0] + (j)*p[i][0];
				bullet_probability  = bullet_probability + area[i][0]*constFact*Math.exp(-0.5*(xarray[i][0]*xarray[i][0]/va_error_sq + (arg*arg) / ho_error_sq));
			}
		return (bullet_probability);
	}

	private double abm_compute_IPSC_prob(double vError, double hError)
	{
		int ppi=200;
		double constFact;
		double[][] xarray = new double[ppi][1];
		double[][] yarray = new double[ppi][1];
		double[][] ybar = new double[ppi][1];
		double[][] p = new double[ppi][1];
		double[][] area = new double[ppi][1];
		double bullet_probability = 0;
		double va_error_sq;
		double ho_error_sq;
		// The outline spans 45 units from -22.5, and both errors are multiplied by 2.54 before
		// use, so their units must match that scaling.
		double dx = 45.0/ppi;
		double arg;
		double y;
		int i, j;

		vError = vError*2.54;
		hError = hError*2.54;
		constFact = 0.15915494309/vError/hError;	// 1/(2*pi*vError*hError)
		va_error_sq = vError*vError; 
		ho_error_sq = hError*hError;

		ybar[0][0] = -22.5;
		yarray[0][0] = 17.5; 
		xarray[0][0] = -22.5;
		for (i=1; i<ppi-1; i++) 
		{
			xarray[i][0] = xarray[i-1][0] + dx;
			// ybar is the lower edge and yarray the upper edge. Each slopes in the outer columns
			// and is flat in the middle, so at x = 0 the column runs from -37.5 to 37.5, giving p
			// = 75/200 = 0.375.
			if (xarray[i][0] < -15.0)
				ybar[i][0] = ybar[i-1][0] - 2.0*dx;
			else if ((xarray[i][0] > -15.0) && (xarray[i][0] < 15.0))
				ybar[i][0] = -37.5;
			else  
				ybar[i][0] = ybar[i-1][0] + 2.0*dx;

			if (xarray[i][0] < -17.5)
				yarray[i][0] = yarray[i-1][0] + 1.0*dx;
			else if ((xarray[i][0] > -17.5) && (xarray[i][0] < -7.5))
				yarray[i][0] = 22.5;
			else if ((xarray[i][0] > -7.5) && (xarray[i][0] < 7.5))
				yarray[i][0] = 37.5;
			else if ((xarray[i][0] > 7.5) && (xarray[i][0] < 17.5))
				yarray[i][0] = 22.5;
			else  
				yarray[i][0] = yarray[i-1][0] - 1.0*dx;
			y = yarray[i][0]-ybar[i][0]; p[i][0] = y/ppi;
			area[i][0] = p[i][0] * dx;
		}
		for(i=1; i<ppi-1; i++)
			for (j=0; j<ppi-1; j++) 
			{
				arg = ybar[i][0] + (j)*p[i][0];
				bullet_probability = bullet_probability + (area[i][0]*constFact*Math.exp(-0.5*(xarray[i][0]*xarray[i][0]/va_error_sq + (arg*arg)/ho_error_sq)));
			}
		return(bullet_probability);
	}


	float abm_compute_deer_big_game(float vError, float hError)
	{
		float[][] xarray = new float[200][1];
		float[][] yarray = new float[200][1];
		float[][] ybar = new float[200][1];
		float[][] area = new float[200][1];
		float[][] p = new float[200][1];
		float vertical_error_sq;
		float horizontal_error_sq;
		float d_x;
		float y;
		float arg;
		float bullet_probability = 0.0f;
		float constFact;

		// Spans 10.5 units from x = -4.5. Here yarray is the flat lower edge (-5, or -4 from x =
		// 2.5), and ybar is the upper curve 1.2·√(x+4.5)+1.5.
		d_x = 10.5f / 200;
		constFact = 0.15915494f/vError/hError;	// 1/(2*pi*vError*hError)
		vertical_error_sq = vError * vError;
		horizontal_error_sq = hError * hError;

		yarray[0][0] = -5.0f; ybar[0][0] = 1.5f; xarray[0][0] = -4.5f;
		for(int i=1; i<=198; i++) 
		{
			xarray[i][0]=xarray[i-1][0]+d_x;
			if (xarray[i][0]<2.5f)
				yarray[i][0] = -5.0f;
			else
				yarray[i][0] = -4.0f;
			// At x = 0 this gives about 4.05, so the column is about 9.05 high and p is about
			// 0.045; summing starts from yarray, not ybar.
			ybar[i][0] = (float) (Math.sqrt(xarray[i][0] + 4.5) * 1.2 + 1.5);
			y=ybar[i][0]-yarray[i][0]; 
			p[i][0] = y/200; 
			area[i][0] = p[i][0] * d_x;
		}
		
		for(int i=1; i<=198; i++)
		{
			for(int j = 0; j<=198; j++) 
			{
				arg = yarray[i][0] + (j)*p[i][0];
				bullet_probability = bullet_probability + (float)(area[i][0]*constFact*Math.exp(-0.5f*(xarray[i][0]*xarray[i][0]/vertical_error_sq + (arg*arg)/horizontal_error_sq)));
			}
		}
		return(bullet_probability);
	}


	float abm_compute_elk_splattering_target(float vError, float hError)
	{
		float[][] xarray = new float[200][1];
		float[][] yarray = new float[200][1];
		float[][] ybar = new float[200][1];
		float[][] area = new float[200][1];
		float[][] p = new float[200][1];
		float bullet_probability;
		float vertical_error_sq;
		float horizontal_error_sq;
		float d_x;
		float y;
		float arg;
		float constFact;

		// Spans 25 units from x = -10. ybar is a V-shaped lower edge with its lowest point at -12,
		// and yarray = 2·√(x+10) is the upper edge, so at x = 0 the column is about 18.3 high.
		d_x = 25f / 200;
		bullet_probability = 0.0f;
		constFact = 0.15915494f/vError/hError;	// 1/(2*pi*vError*hError)
		vertical_error_sq = vError * vError; 
		horizontal_error_sq = hError * hError;

		float elk_initial_y = 0.0f; float elk_initial_x = -10.0f;
		yarray[0][0] = elk_initial_y;
		ybar[0][0] = elk_initial_y;
		xarray[0][0] = elk_initial_x;
		for (int i=1; i<199; i++)
		{
			xarray[i][0] = xarray[i-1][0] + d_x;
			if (xarray[i][0]<0.0f) 
				ybar[i][0] = -1.2f*xarray[i][0] - 12.0f; 
			else
				ybar[i][0] = 1.0f*xarray[i][0] - 12.0f; 
			yarray[i][0] = (float)(Math.sqrt(xarray[i][0] + Math.abs(elk_initial_x)) * 2.0f);

			y = yarray[i][0] - ybar[i][0]; 
			p[i][0] = y / 200; 
			area[i][0] = p[i][0] * d_x;
		}

		for(int i = 1; i < 199; i++)
			for (int j = 0; j < 199 ; j++) 
			{
				arg = ybar[i][0] + (j)*p[i][0];
				bullet_probability = bullet_probability + (float)(area[i][0] * constFact * Math.exp(-0.5f * (xarray[i][0] * xarray[i][0] / vertical_error_sq + (arg * arg) / horizontal_error_sq)));
			}
		return(bullet_probability);
	}


	float abm_compute_deer_vitals_target(float vError, float hError)
	{
		float[][] xarray = new float[200][1];
		float[][] yarray = new float[200][1];
		float[][] ybar = new float[200][1];
		float[][] area = new float[200][1];
		float[][] p = new float[200][1];
		float bullet_probability;
		float d_x;
		float y;
		float arg;
		float vertical_error_sq;
		float horizontal_error_sq;
		float constFact;

		// Spans 12 units from x = -6 under a flat top at 4. The lower edge is flat at -3.5 between
		// -3.5 and 1 and sloped outside that range, so at x = 0 the column is 7.5 high.
		d_x = 12 / 200f;
		bullet_probability = 0.0f;
		constFact = 0.15915494f/vError/hError;	// 1/(2*pi*vError*hError)
		vertical_error_sq = vError * vError;
		horizontal_error_sq = hError * hError;

		xarray[0][0] = -6.0f;
		yarray[0][0] = 4.0f;
		ybar[0][0] = -2.0f; 
		for(int i = 1; i < 199; i++) 
		{
			xarray[i][0] = xarray[i-1][0] + d_x;
			if (xarray[i][0]<-3.5f)
				ybar[i][0] =  -0.375f*xarray[i][0] - 24.5f;
			else if ((xarray[i][0] > -3.5f)&&(xarray[i][0] < 1f))
				ybar[i][0] = -3.5f;
			else
				ybar[i][0] = 1.0f*xarray[i][0] - 4.5f;
			yarray[i][0] = 4f;
			y = yarray[i][0] - ybar[i][0];
			p[i][0] = y / 200;
			area[i][0] = p[i][0] * d_x;
		}

		for(int i = 1; i < 199; i++)
			for (int j = 0 ; j < 199 ; j++) 
			{
				arg = ybar[i][0] + (j) * p[i][0];
				bullet_probability = bullet_probability + (float)(area[i][0] * constFact * Math.exp(-0.5f * (xarray[i][0] * xarray[i][0] / vertical_error_sq + (arg * arg) / horizontal_error_sq)));
			}
		return(bullet_probability);
	}


	float abm_compute_coyote_vitals_target(float vError, float hError)
	{
		float[][] xarray = new float[200][1];
		float[][] yarray = new float[200][1];
		float[][] ybar = new float[200][1];
		float[][] area = new float[200][1];
		float[][] p = new float[200][1];
		float bullet_probability = 0.0f;
		// Spans 4.74 units from x = -2.5. The top is flat at 1.75 left of 0 and then follows an
		// elliptical arc, and the bottom is -2.1 from x = -0.9 onward, so at x = 0 the column is
		// 3.85 high.
		float d_x = 4.74f / 200f;
		float y;
		float arg;
		float vertical_error_sq = vError * vError; 
		float horizontal_error_sq = hError * hError;
		float constFact = 0.15915494f/vError/hError;	// 1/(2*pi*vError*hError)

		xarray[0][0] = -2.5f; 
		yarray[0][0] = 1.75f; 
		ybar[0][0] = 1.5f;
		for(int i = 1; i<=198; i++) 
		{
			xarray[i][0] = xarray[i-1][0] + d_x;
			if (xarray[i][0]<-0.9f)
				ybar[i][0] =  -2.3333333f*xarray[i][0] - 4.2f;
			else 
				ybar[i][0] = -2.1f;
			if (xarray[i][0]<0)
				yarray[i][0] = 1.75f;
			else
				yarray[i][0] = (float)(1.75f*Math.sqrt(1-xarray[i][0]*xarray[i][0]/5.0625f));
			y = yarray[i][0]-ybar[i][0]; 
			p[i][0] = y / 200; 
			area[i][0] = p[i][0] * d_x;
		}

		for(int i=1 ; i<=198; i++)
		{
			for (int j = 0; j<=198 ; j++) 
			{
				arg = ybar[i][0] + (j)*p[i][0];
				bullet_probability = bullet_probability + (float)(area[i][0]*constFact*Math.exp(-0.5f*(xarray[i][0]*xarray[i][0]/vertical_error_sq + (arg*arg)/horizontal_error_sq)));
			}
		}
		return(bullet_probability);
	}


	float abm_compute_prairie_dog_target(float vError, float hError)
	{
		/* Prairie dog modelled as an ellipse with semi-axes 1.26 and 2 */
		return abm_compute_ellipse_prob(1.26f,2f,vError,hError);
	}


	float abm_compute_ellipse_prob(float semim_x, float semim_y, float vError, float hError)
	{
		float[][] xarray = new float[200][1];
		float[][] yarray = new float[200][1];
		float[][] ybar = new float[200][1];
		float[][] area = new float[200][1];
		float[][] p = new float[200][1];
		// Same column scheme as the circle, but with semi-axis semim_x across x and semim_y along
		// each column; the prairie-dog target calls it with 1.26 and 2.
		float d_x = semim_x * 2 / 200f;
		float constFact;
		float vertical_error_sq;
		float horizontal_error_sq;
		float bullet_probability;
		float arg;
		xarray[0][0] = -semim_x;
		constFact = 0.15915494f/vError/hError;	// 1/(2*pi*vError*hError)
		vertical_error_sq = vError * vError;
		horizontal_error_sq = hError * hError;
		bullet_probability = 0.0f;

		for (int i=1; i<199; i++) 
		{
			xarray[i][0] = xarray[i-1][0]+d_x; 
			yarray[i][0] = (float) (semim_y * Math.sqrt(1-xarray[i][0]*xarray[i][0]/semim_x/semim_x));  
			ybar[i][0] = -yarray[i][0];
			p[i][0] = yarray[i][0]*2/200;
			area[i][0] = p[i][0]*d_x;
		}

		for (int i=1; i<200; i++)
		{
			for (int j=0; j<199; j++) 
			{
				arg = ybar[i][0] + (j)*p[i][0];
				bullet_probability  = bullet_probability + (float)(area[i][0]*constFact*Math.exp(-0.5f*(xarray[i][0]*xarray[i][0]/vertical_error_sq + (arg*arg) / horizontal_error_sq)));
			}
		}
		return (bullet_probability);
	}

	private void abm_compute_phit(abm_core abm)
	{
		// Clears the totals and both matrices so that values from a previous call cannot leak into
		// the root-sum-square.
		verticalError = 0.0f;
		horizontalError = 0.0f;
		tot_Prob = 0.0f;
		for(int i = 0; i < NUM_EFFECTS; i++)
			for(int j = 0; j < 2; j++)
			{
				systemErrors[i][j] = 0.0f;
				unitEffects[i][j] = 0.0f;
			}

		abm_computeUE(abm);
		abm_compute_uncertainty();

		// Root-sum-square over the inputs, so vertical shifts of 3 and 4 combine to 5.
		for(int i = 0; i < NUM_EFFECTS; i++) 
		{
			horizontalError = Math.sqrt(horizontalError*horizontalError + systemErrors[i][1]*systemErrors[i][1]);
			verticalError   = Math.sqrt(verticalError*verticalError + systemErrors[i][0]*systemErrors[i][0]);
		}
	
		// Turns the angle into a spread that grows with maxr. With rifleErr 1 and maxr 100,
		// tan(7.27e-5)·100·36 gives about 0.262.
		rifle_Accuracy = abm.maxr * Math.tan(rifle_Angle) * 36;
		horizontalError = Math.sqrt(horizontalError*horizontalError + rifle_Accuracy*rifle_Accuracy);
		verticalError = Math.sqrt(verticalError*verticalError + rifle_Accuracy*rifle_Accuracy);
		// Sets a floor on both spreads so that the divisions in constFact and in the erf arguments
		// stay finite.
		if(verticalError < 0.01) verticalError = 0.01;
		if(horizontalError < 0.01) horizontalError = 0.01;
		if(target_type == TARGET_RECTANGLE)       
		{
			tot_Prob = 0.0f;
			// Treats the horizontal and vertical errors as independent, so the hit chance is the
			// product of two interval probabilities, with width matched to the horizontal error
			// and height to the vertical error.
			horiz_Prob = abm_compute_probability(targetDims[0], horizontalError);
			vert_Prob  = abm_compute_probability(targetDims[1], verticalError);
			tot_Prob = horiz_Prob * vert_Prob;
			// Each branch caps the summed or multiplied result at 1.
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_CIRCLE)    
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_circle_prob(cirRadius, verticalError, horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_IPSC)      
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_IPSC_prob(verticalError, horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_COYOTE)
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_coyote_vitals_target((float)verticalError, (float)horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_PRAIRIE_DOG)
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_prairie_dog_target((float)verticalError, (float)horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_WHITE_TAIL_DEER)
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_deer_vitals_target((float)verticalError, (float)horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else if(target_type == TARGET_ELK)
		{
			tot_Prob = 0.0f;
			tot_Prob = abm_compute_elk_splattering_target((float)verticalError, (float)horizontalError);
			if(tot_Prob >= 1.0) tot_Prob = 1.0f;
		}
		else
			tot_Prob = -1.0f;

	}

	/* Generates random shot offsets (horizontal, vertical) from the computed error spreads */
	public double[][] buildShotSimulation(int numberOfShots)
	{
		// Needs a prior abm_compute_probability_hit call, since systemErrors is null until then.
		// If both spreads are at the 0.01 floor, every shot lands within a few hundredths of the
		// origin.
		double[][] shots = new double[numberOfShots][2];
		for(int i=0; i < numberOfShots; i++){
            
		double y=randomGaussian(0,Math.abs(horizontalError));        
		double z=randomGaussian(0,Math.abs(verticalError));
            
		if(horizontalError<0) y*=-1;
		if(verticalError<0)	z*=-1;
            
		shots[i][0]=y;
		shots[i][1]=z;
		}
        // Rebuilt on every call; the rifle term is the last element of both arrays because it is
        // added equally to both directions.
        verticalUncertaintyData = new double[] {systemErrors[0][0], systemErrors[1][0], systemErrors[2][0], rifle_Accuracy};
        horizontalUncertaintyData = new double[] {systemErrors[0][1], systemErrors[1][1], systemErrors[2][1], rifle_Accuracy};
        return shots;
    }

	private double randomGaussian(double mean, double stddev){
        // 1 - nextDouble lies in (0,1], so log(u1) never sees zero. The sine form of the
        // Box–Muller method gives one normal sample per pair.
        double u1 = 1.0 - random.nextDouble(); //uniform(0,1] random doubles
        double u2 = 1.0 - random.nextDouble();
        double randStdNormal = Math.sqrt(-2.0 * Math.log(u1)) * Math.sin(2.0 * Math.PI * u2); //random normal(0,1)
        return mean + stddev * randStdNormal;
	}	

	public double abm_compute_probability_hit(abm_core abm)
	{
		// Fresh arrays on each call, so values from earlier calls are not reused.
		sensorAccuracy = new double[NUM_EFFECTS];
		unitEffects = new double[NUM_EFFECTS][2];
		systemErrors = new double[NUM_EFFECTS][2];
		targetDims = new double[2];
		
		// ou is held at 0 for every ballistic run in this computation and restored before
		// returning.
		int orig_ou = abm.ou;
		abm.ou = 0;
		sensorAccuracy[0] = windErr;
		sensorAccuracy[1] = mvErr;
		sensorAccuracy[2] = rngErr;
		targetDims[0] = target_dim1;
		targetDims[1] = target_dim2;
		// Zero sizes become 0.00001. The cirRadius replacement is written back to the public
		// field, so it persists after the call.
		if(targetDims[0] == 0) targetDims[0] = 0.00001;
		if(targetDims[1] == 0) targetDims[1] = 0.00001;
		if(cirRadius == 0) cirRadius = 0.00001;
		rifle_Accuracy = rifleErr;
		// Converts rifleErr into the angle used by abm_compute_phit; rifleErr 1 gives about
		// 7.27e-5.
		rifle_Angle = rifle_Accuracy * 2.908880e-4 / 4;
		abm_compute_phit(abm);
		abm.ou = orig_ou;
		return tot_Prob;
	}
}
