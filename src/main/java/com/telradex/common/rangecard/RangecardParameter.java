package com.telradex.common.rangecard;

/**
 * One named value printed above a range card, with its unit (may be empty).
 */
public class RangecardParameter {

    public String Name;
    public String Unit;
    public String Value;

    public RangecardParameter(String name, String unit, String value) {
        this.Name = name;
        this.Unit = unit;
        this.Value = value;
    }
}
