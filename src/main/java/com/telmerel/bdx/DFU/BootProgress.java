/*
 * Callback interface that reports an MCUboot update's progress value and status text.
 */
package com.telmerel.bdx.DFU;

public interface BootProgress {

    void update_mcuboot_progress (int progress);
    void update_mcuboot_status (String status);

}
