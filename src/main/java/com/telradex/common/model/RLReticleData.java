package com.telradex.common.model;

import android.view.View;

/**
 * One row of the reticle catalogue picker: a brand, scope or reticle title, the text under it and
 * the reticle ID it stands for.
 */
public class RLReticleData {

    public String title;
    public String count;
    public int reticleID = -1;
    public View.OnClickListener mClickListener;

    public RLReticleData(String title, String count) {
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
