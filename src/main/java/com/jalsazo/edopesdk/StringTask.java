/*
 * Runs a string session with a title, a list of plain strings and an orientation flag on an
 * EDopeDisplay in the background, then reports to an optional listener. onInit fires before the
 * work begins. Success is decided afterwards only by getLastError on the display returning null,
 * since startStringSession's result is not used.
 */
package com.jalsazo.edopesdk;

import android.os.AsyncTask;

import java.util.ArrayList;

public class StringTask extends AsyncTask<Void, Void, Void> {

    private EDopeDisplay mEdope;

    private String mTitle;
    private ArrayList<String> mTargets;
    private Boolean bIsLandscape;


    public StringTask(EDopeDisplay edope, String title, ArrayList<String> targets, boolean isLandscape) {

        super();

        mEdope = edope;

        mTitle = title;
        mTargets = targets;

        bIsLandscape = isLandscape;
    }


    private EDopeListener mListener = null;


    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onInit();
        }
    }


    @Override
    protected Void doInBackground(Void... nothing) {

        mEdope.startStringSession(mTitle, mTargets, bIsLandscape);

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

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

    /**
     * Set this before execute so the listener also receives onInit.
     */
    public void setListener(EDopeListener listener) {
        mListener = listener;
    }

}
