/*
 * Bundles one validation failure: its key, a display name for the field, the allowed minimum and
 * maximum, and a formatter type, all stored by the constructor.
 */
package com.telradex.common.model;

public class ValidationError {
    public String ERROR_KEY;
    public String UserFriendlyField;
    public double minValue;
    public double maxValue;
    public int    formatterType;

    public ValidationError(String eKey, String Name, double min, double max, int FormatterType) {
        ERROR_KEY     = eKey;
        UserFriendlyField = Name;
        minValue = min;
        maxValue = max;
        formatterType = FormatterType;
    }
}
