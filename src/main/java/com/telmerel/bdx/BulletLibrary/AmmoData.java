package com.telmerel.bdx.BulletLibrary;

import android.view.View;

/**
 * One row of the bullet selection lists: a caliber, a maker or a bullet, with the text under it.
 */
public class AmmoData {
    private final String title;
    private final String count;
    private final long ammoID;
    public View.OnClickListener mClickListener;

    public AmmoData(String title, String count, long ammoID) {
        this.title = title;
        this.count = count;
        this.ammoID = ammoID;
    }

    public String getTitle() { return title; }

    public String getCount() { return count; }

    public long getID() { return ammoID; }
}
