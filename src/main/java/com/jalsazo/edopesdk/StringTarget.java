/*
 * Holds one target's name, drop, two wind strings and a wind-direction flag, and converts it to
 * and from a JSONObject with the keys name, drop, wind, wind2 and windDir.
 */
package com.jalsazo.edopesdk;

import org.json.JSONException;
import org.json.JSONObject;

public class StringTarget {
    public String name;
    public String drop;
    public String wind1;
    public String wind2;
    public boolean windDir;

    public StringTarget(JSONObject t) {
        this.name = t.optString("name");
        this.drop = t.optString("drop");
        // The field wind1 is read from the key "wind", not "wind1", and toJSONObject writes it
        // back under that same key, so a round trip keeps the value.
        this.wind1 = t.optString("wind");
        this.wind2 = t.optString("wind2");
        this.windDir = t.optBoolean("windDir");
    }

    public StringTarget() {}

    public JSONObject toJSONObject() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("name", this.name);
            obj.put("drop", this.drop);
            obj.put("wind", this.wind1);
            obj.put("wind2", this.wind2);
            obj.put("windDir", this.windDir);

            return obj;
        } catch (JSONException e) {
            // Callers get null here instead of an exception, so they must check the result.
            return null;
        }
    }

    /**
     * Reads the same keys as the JSONObject constructor; any absent key gives an empty string, or
     * false for windDir.
     */
    public static StringTarget fromJSON(JSONObject targetObj) {
        StringTarget t = new StringTarget();

        t.name = targetObj.optString("name");
        t.drop = targetObj.optString("drop");
        t.wind1 = targetObj.optString("wind");
        t.wind2 = targetObj.optString("wind2");
        t.windDir = targetObj.optBoolean("windDir");

        return t;
    }

}
