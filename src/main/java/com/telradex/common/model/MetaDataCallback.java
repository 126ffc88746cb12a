/*
 * Receives the array of key/value fields when a metadata request completes.
 */
package com.telradex.common.model;

public interface MetaDataCallback {
    public void onComplete(MetaDataField [] fields);
}
