/*
 * Pairs a label shown in a selection dialog with the callback run when it is chosen.
 */
package com.telradex.common.model;

public class DialogOption {
    public String text;
    public DialogOptionCallback callback;

    public DialogOption(String text, DialogOptionCallback callback) {
        this.text = text;
        this.callback = callback;
    }
}
