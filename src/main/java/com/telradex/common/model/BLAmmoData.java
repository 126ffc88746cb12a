package com.telradex.common.model;

import android.view.View;

/**
 * One row of the bullet library picker: a caliber, vendor or bullet title, the text under it and
 * the bullet's library ID (bullet rows only).
 */
public class BLAmmoData {

    public String title;
    public String count;
    public long ammoID = -1;
    public View.OnClickListener mClickListener;

    public BLAmmoData(String title, String count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }
}
