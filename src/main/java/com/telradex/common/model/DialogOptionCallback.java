/*
 * Callback for a chosen DialogOption; showSelectDialog prints and swallows its exceptions.
 */
package com.telradex.common.model;

public interface DialogOptionCallback {
    public void run();
}
