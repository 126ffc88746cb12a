/*
 * Abstract base for saved profiles: subclasses supply copying, JSON conversion, equality and
 * update, while the base holds a random guid, scope units, notes and a pro name, and validate
 * checks only that the pro name is present.
 */
package com.telradex.common.model;

import android.text.TextUtils;

import java.util.UUID;

public abstract class Profile {

	public int scopeUnits = 1;

	public String guid = UUID.randomUUID().toString();

	public Profile(){
	}
	
	public static String ERROR_INVALID = "ERROR_INVALID";
	public static String ERROR_OUTOFRANGE = "ERROR_OUTOFRANGE";

	public abstract Profile copy();

	public abstract String ProfileToJson();


	public abstract void JSONToProfile(String json);


	public abstract String getJsonType();

	public abstract double GetZR();


	@Override
	public abstract boolean equals(Object object);

	public abstract void update(Profile profile);

	public String notes = null;
	
	public String pro = null;

	public ValidationSummary validate() {
		ValidationSummary summary = new ValidationSummary();

		// A null or empty pro fails validation with an ERROR_INVALID entry under the key pro.
		if (TextUtils.isEmpty(this.pro)) {
			 summary.getErrors().put("pro", 
					 	new ValidationError(ERROR_INVALID, LanguageHandler.instance.getString("field_pro"), 0, 0, 0)
					 	);  // PRO name is invalid.
			summary.setValid(false);
		}
		return summary;
	}// end validate
	
}
