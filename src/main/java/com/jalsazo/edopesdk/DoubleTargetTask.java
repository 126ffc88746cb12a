/*
 * Runs one double-target session off the main thread. onPreExecute calls the listener's onInit,
 * doInBackground hands the title, targets and both flags to startDoubleTargetSession, and
 * onPostExecute reports onError or onSuccess on the main thread. The outcome is read back from the
 * display's getLastError, because the background step returns nothing.
 */
package com.jalsazo.edopesdk;

import android.os.AsyncTask;

import java.util.ArrayList;

public class DoubleTargetTask extends AsyncTask<Void, Void, Void> {

    private EDopeDisplay mEdope;

    private String mTitle;
    private ArrayList<DoubleTarget> mTargets;
    private Boolean bIsLandscape;

    private Boolean bTwoWindHolds;

    public DoubleTargetTask(EDopeDisplay edope, String title, ArrayList<DoubleTarget> targets, boolean isLandscape, boolean twoWindHolds) {

        super();

        mEdope = edope;

        mTitle = title;
        mTargets = targets;

        bIsLandscape = isLandscape;

        bTwoWindHolds = twoWindHolds;
    }


    /**
     * Set through setListener before execute() so that onInit is called; while it is null every
     * callback is skipped, but the session still runs.
     */
    private EDopeListener mListener = null;


    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onInit();
        }
    }


    @Override
    protected Void doInBackground(Void... nothing) {

        mEdope.startDoubleTargetSession(mTitle, mTargets, bIsLandscape, bTwoWindHolds);

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

        // Success is decided only by whether the display holds an error once the session call has
        // returned.
        Exception ex = mEdope.getLastError();

        if (ex != null) {
            if (mListener != null) {
                mListener.onError(ex.getLocalizedMessage());
            }
        } else {
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    public void setListener(EDopeListener listener) {
        mListener = listener;
    }

}
