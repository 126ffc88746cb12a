/*
 * Range card bounds, defaulting to 100 to 1000 in steps of 100 and capped at 5000 steps, saved and
 * loaded as JSON through Gson; a null JSON string yields the defaults.
 */
package com.telradex.common.model;

import com.google.gson.Gson;

public class RangecardSettings
{
	

	public double minRange = 100;
	public double maxRange = 1000;
	public double step  = 100;
	public double maxSteps = 5000;



	public RangecardSettings()
	{
    }

	public String ToJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static RangecardSettings FromJSON(String json)
	{
		if(json == null) return new RangecardSettings();
		Gson gson = new Gson();
		return gson.fromJson(json, RangecardSettings.class);
	}

}
