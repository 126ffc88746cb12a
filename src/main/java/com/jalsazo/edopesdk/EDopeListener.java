/*
 * Callbacks for the display driver; onError fires when the card code check fails.
 */
package com.jalsazo.edopesdk;

/**
 * SmartTag Driver : Listener I/F
 */
public interface EDopeListener {

    void onInit();
    void onStartProgress(int maxCount);
    void onProgress(int count);
    void onSuccess();
    void onError(String msg);
}
