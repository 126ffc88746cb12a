/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package com.telmerel.bdx.BLE.Library;

public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }
}
