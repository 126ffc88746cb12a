/*
 * Key/value text pair; the no-argument constructor starts both fields as empty strings.
 */
package com.telradex.common.model;

public class MetaDataField {
    public String key = "";
    public String value = "";

    public MetaDataField() {}
    public MetaDataField(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
