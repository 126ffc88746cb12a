/*
 * First screen of the bullet selection chain. It lists every bullet size in the library with its
 * item count. Tapping a size opens AmmoSelectManufacturer with the raw size title as the "type"
 * extra, under request code SELECT_VENDOR. When a bullet is chosen further down, the base class's
 * onActivityResult closes this screen too.
 */
package com.telmerel.bdx.BulletSelection;

import android.content.Intent;

import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.ArrayList;

public class AmmoSelectCaliber extends BulletLibraryList {

    ArrayList<AmmoData> mListItems;
    @Override
    protected ArrayList<AmmoData> getListItems() {
        if(mListItems == null) {
            mListItems = BulletLibrary.getInstance().getBulletsBySize();
            for (AmmoData data : mListItems) {
                // The title is copied to a final local so the lambda passes the raw size, not the
                // decorated label built in onResume.
                final String tt = data.getTitle();
                data.mClickListener = view -> {
                    Intent intent = new Intent(getBaseContext(), AmmoSelectManufacturer.class);
                    intent.putExtra("type",tt);
                    startActivityForResult(intent,SELECT_VENDOR);
                };
            }
        }
        return mListItems;
    }
    @Override
    public void onResume() {
        super.onResume();
        setTitle("SELECT CALIBER");

        for (AmmoData data : getListItems()) {
            String t = data.getTitle();
            // Eight known sizes get their common names appended for display only. For example
            // "0.308" is shown as "0.308 (0.30 cal, 7.62mm)", while any other title, say "0.338",
            // is shown unchanged. The extra sent on click is still "0.308".
            switch (t) {
                case "0.224":
                    t = t + " (0.22, 0.223, 5.56mm)";
                    break;
                case "0.257":
                    t = t + " (0.25 cal)";
                    break;
                case "0.308":
                    t = t + " (0.30 cal, 7.62mm)";
                    break;
                case "0.264":
                    t = t + " (6.5mm)";
                    break;
                case "0.277":
                    t = t + " (0.270 cal, 6.8mm)";
                    break;
                case "0.284":
                    t = t + " (0.280 cal, 7mm)";
                    break;
                case "0.510":
                    t = t + " (0.50 cal)";
                    break;
                case "0.243":
                    t = t + " (6mm)";
                    break;
            }
            insertRow(
                    t,
                    data.getCount(),
                    data.mClickListener
            );
        }
    }
}
