/*
 * A keyed job limited to at most one run per delay milliseconds: each call to process runs it and
 * returns true only once more than delay has passed.
 */
package com.telradex.common.model;

public abstract class BTRecurringEvent {

    public String key;
    public int delay = 1000;
    public long lastRun = 0;

    public BTRecurringEvent(String key, int delay) {
        this.key = key;
        this.delay = delay;
    }

    public BTRecurringEvent(String key) {
        this.key = key;
    }

    public boolean process() {
        long currentTime = System.currentTimeMillis();

        // lastRun starts at 0, so the first call to process always runs.
        if ((currentTime - lastRun) > this.delay) {
            lastRun = currentTime;
            this.run();
            return true;
        }

        return false;
    }

    public abstract void run();
}
