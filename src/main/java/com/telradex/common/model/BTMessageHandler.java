/*
 * Pairs a type string with run, which takes a message and returns a boolean.
 */
package com.telradex.common.model;

public abstract class BTMessageHandler {

    public String type;

    public BTMessageHandler(String type) {
        this.type = type;
    }

    public abstract boolean run(String message);
}
