/*
 * Listener interface with a single callback, onReleased, taking no arguments.
 */
package com.jalsazo.edopesdk;

import java.util.EventListener;

public interface TagActionListener extends EventListener {
    void onReleased();
}
