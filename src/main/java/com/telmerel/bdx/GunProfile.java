/*
 * Holds one ballistic gun profile as public fields, fills them with sample values, and converts
 * them to and from a flat JSON array. ProfileToJson and JSONToProfile walk the fields in the same
 * fixed order, so a value is identified only by its position in the array. InitGunProfile must run
 * before JSONToProfile, because that method writes into the arrays InitGunProfile allocates. Table
 * sizes come from the static counts, and both directions read them at run time.
 */
package com.telmerel.bdx;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;

class GunProfile {
	/**
	 * These counts are not final. Changing one after profiles exist makes the loops disagree with
	 * the arrays already allocated and with arrays already serialised. With the default counts the
	 * JSON array has 104 entries: 14 scalars, 64 table values, 6 + 6 factors, 12 temperatures,
	 * then sUnits and pro.
	 */
	public static int DCPTS = 32;
	public static int DSFS = 6;
	public static int MVTEMPS = 6;

	public int valid = 0;			// Profile Status
	public int checked = 0; 		// Profile Available
 	public double 	bd;				// Bullet Diameter
	public double 	bl; 			// Bullet Length
	public double 	bw; 			// Bullet Weight
	public double 	bt; 			// Twist Rate
	public int 	sd; 			// Sight Side
	public int 	dc; 			// Drag Comp Sel
	public double 	bc; 			// Drag Comp Func	
	public double	[][] DC;		// Drag Comp Table  32x2
	public double 	mv; 			// Muzzle Velocity
	public double 	zr; 			// Reference Zero
	public double 	shi; 			// Sight Height
	public double 	zo; 			// Zero Offset	
	public double 	zh; 			// Zero Holdover	
	public double	[] dsf ;			// Deadshot Factors
	public double 	[]vl;
	public double 	[][]mv_temp;
	public int sUnits;
	public String pro;
	public String cmd1,cmd2,cmd3,cmd4,cmd5,cmd6,cmd7,cmd8,cmd9;
	
	public void InitGunProfile(){
		int is,id;		

		DC = new double [DCPTS][2];
		dsf = new double[DSFS];
	    vl = new double[DSFS];
	    mv_temp = new double[2][MVTEMPS];

		//Sample Data
		bd = 0.308;		// Bullet Diameter
		bl = 1.240; 	// Bullet Length
		bw = 175; 		// Bullet Weight
		bt = 11.25; 	// Twist Rate
		sd = 1; 		// Sight Side
		dc = 1; 		// Drag Comp Sel
		bc = 0.243; 	// Drag Comp Func	
		mv = 2600; 		// Muzzle Velocity
		if (Preferences.application_range_units == 1)
			zr = 100; 	// Reference Zero
		else
			zr = Convert.meters2yards(100);	
		shi = 2;		// Sight Height
		for (is=0; is<DSFS; is++){
			dsf[is] = 1.0;
			vl[is] = 0.0;
		}

		for(id=0;id<DCPTS;id++){			// Drag Comp Table
			// The default drag table puts (id+1)/1000 in both columns, so row 0 holds 0.001 and
			// row 31 holds 0.032.
			DC[id][0] = (id+1)/1000.0;
			DC[id][1] = DC[id][0];
		}
		mv_temp[0][0] = 0;
		mv_temp[0][1] = 0;
		mv_temp[0][2] = 0;		
		mv_temp[0][3] = 0;	
		mv_temp[0][4] = 0;	
		mv_temp[0][5] = 0;		
		mv_temp[1][0] = 0;
		mv_temp[1][1] = 0;
		mv_temp[1][2] = 0;		
		mv_temp[1][3] = 0;	
		mv_temp[1][4] = 0;	
		mv_temp[1][5] = 0;	

		// zo and zh are never set here and keep Java's default of 0.0.
		sUnits = 2;
		// The format string has no specifiers, so this simply yields "UserGun".
		pro = String.format("UserGun");	    
	}

	public String ProfileToJson() {
		JSONArray gun = new JSONArray();
		String outstr = "";

		try {
			int idx = 0;
			gun.put(idx++, valid);
			gun.put(idx++, checked);
			gun.put(idx++, bd);
			gun.put(idx++, bl);
			gun.put(idx++, bw);
			gun.put(idx++, bt);
			gun.put(idx++, sd);
			gun.put(idx++, dc);
			gun.put(idx++, bc);
			gun.put(idx++, mv);
			gun.put(idx++, zr);
			gun.put(idx++, shi);
			gun.put(idx++, zo);
			gun.put(idx++, zh);
			for(int i=0;i<DCPTS;i++){
				for(int j=0;j<2;j++){
					gun.put(idx++, DC[i][j]);
				}
			}
			for(int i=0;i<DSFS;i++){
				gun.put(idx++, dsf[i]);
			}
			for(int i=0;i<DSFS;i++){
				gun.put(idx++, vl[i]);
			}
			for(int i=0;i<2;i++){
				for(int j=0;j<MVTEMPS;j++){
					gun.put(idx++, mv_temp[i][j]);
				}
			}

			gun.put(idx++, sUnits);
			// pro is written without advancing idx because it is the last entry, index 103 with
			// the default counts.
			gun.put(idx, pro);
			outstr = gun.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return outstr;
	}

	public void JSONToProfile(String inString) {
		JSONArray gun;
		try {
			// The update is not atomic: if a read fails partway, fields read so far hold their new
			// values and the rest keep their old ones. If InitGunProfile has not run, the null
			// arrays raise a NullPointerException, which this catch does not handle.
			gun = new JSONArray(inString);
			int idx = 0;
			valid = gun.getInt(idx++);
			checked = gun.getInt(idx++);
			bd = gun.getDouble(idx++);
			bl = gun.getDouble(idx++);
			bw = gun.getDouble(idx++);
			bt = gun.getDouble(idx++);
			sd = gun.getInt(idx++);
			dc = gun.getInt(idx++);
			bc = gun.getDouble(idx++);
			mv = gun.getDouble(idx++);
			zr = gun.getDouble(idx++);
			shi = gun.getDouble(idx++);
			zo = gun.getDouble(idx++);
			zh = gun.getDouble(idx++);
			for(int i=0;i<DCPTS;i++){
				for(int j=0;j<2;j++){
					DC[i][j] = gun.getDouble(idx++);
				}
			}
			for(int i=0;i<DSFS;i++){
				dsf[i] = gun.getDouble(idx++);
			}
			for(int i=0;i<DSFS;i++){
				vl[i] = gun.getDouble(idx++);
			}
			for(int i=0;i<2;i++){
				for(int j=0;j<MVTEMPS;j++){
					mv_temp[i][j] = gun.getDouble(idx++);
				}
			}
			sUnits = gun.getInt(idx++);
			// Reading pro last, at the same position ProfileToJson wrote it, relies on both
			// methods having used the same counts.
			pro = gun.getString(idx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
