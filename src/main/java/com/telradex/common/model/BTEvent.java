/*
 * A keyed one-shot job: process calls run once and always returns true.
 */
package com.telradex.common.model;

public abstract class BTEvent {

    public String key;

    public BTEvent(String key) {
        this.key = key;
    }

    public boolean process() {
        this.run();
        return true;
    }

    public abstract void run();
}
