package com.telradex.common.rangecard;

/**
 * One column of a range card: its heading, the name of the field read from each row (reflection),
 * and the FieldFormatter type that formats the value and names its unit (26 = text).
 */
public class RangecardColumn {

    public String name;
    public String fieldName;
    public int fieldType;

    public RangecardColumn(String name, String fieldName, int fieldType) {
        this.name = name;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }
}
