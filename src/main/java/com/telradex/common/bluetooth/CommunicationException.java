/*
 * Checked exception; BTServiceCommands throws it when an acknowledgement never arrives.
 */
package com.telradex.common.bluetooth;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }
}
