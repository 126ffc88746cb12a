/*
 * Third and last screen of the bullet selection chain. It lists the library bullets that match the
 * caliber ("type") and vendor ("vendor-name") passed in the launching intent. Tapping a row stores
 * that bullet, looked up again by ID, in Global.selectedBullet and sets Global.ammoSelected. It
 * then returns RESULT_OK and finishes, and the onActivityResult of the two earlier screens closes
 * them in turn.
 */
package com.telmerel.bdx.BulletSelection;

import android.content.Intent;

import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;
import com.telmerel.bdx.Global;

import java.util.ArrayList;

public class AmmoSelectBullet extends BulletLibraryList {
    ArrayList<AmmoData> ammoDataList;
    @Override
    protected ArrayList<AmmoData> getListItems() {
        // The list and its listeners are built once and cached, so each later onResume only
        // rebuilds the rows from the same items.
        if(ammoDataList == null) {
            final Intent intent = getIntent();
            final String type = intent.getStringExtra("type");
            final String typeName = intent.getStringExtra("vendor-name");
            ammoDataList = BulletLibrary.getInstance().getBulletsByVendorAndSize(typeName,type);
            for (AmmoData item : ammoDataList) {
                item.mClickListener = view -> {
                    Global.selectedBullet = BulletLibrary.getInstance().getBulletByID(item.getID());
                    Global.ammoSelected = true;
                    // The launching intent is returned unchanged as the result data; the earlier
                    // screens only check the result code.
                    setResult(RESULT_OK,intent);
                    finish();
                };
            }
        }
        return ammoDataList;
    }
    @Override
    public void onResume() {
        super.onResume();

        setTitle("SELECT BULLET");

        // The base onResume has already removed the old rows, so each resume adds exactly one row
        // per cached item.
        for (AmmoData data : getListItems()) {
            insertRow(
                    data.getTitle(),
                    data.getCount(),
                    data.mClickListener
            );
        }
    }
}
