/*
 * Callback pair an exporter calls when it finishes, with an error message on failure.
 */
package com.telradex.common.rangecard;

public interface ExportResult {
    public void ExportSucceeded();
    public void ExportFailed(String error);
}
