/*
 * Second screen of the selection chain. It lists the vendors that make bullets of the caliber
 * given by the "type" extra. Tapping a vendor opens AmmoSelectBullet with the same "type" plus the
 * vendor title as "vendor-name", under request code SELECT_AMMO. The returned result is handled by
 * the base class's onActivityResult.
 */
package com.telmerel.bdx.BulletSelection;

import android.content.Intent;

import com.telmerel.bdx.BulletLibrary.AmmoData;
import com.telmerel.bdx.BulletLibrary.BulletLibrary;

import java.util.ArrayList;
import java.util.List;

public class AmmoSelectManufacturer extends BulletLibraryList {
    ArrayList<AmmoData> ammoDataList;

    @Override
    protected List<AmmoData> getListItems() {
        if(ammoDataList == null) {
            final Intent intent = getIntent();
            final String type = intent.getStringExtra("type");
            // The list is cached on first use, so the vendor list and its click listeners are
            // built once per activity instance.
            ammoDataList = BulletLibrary.getInstance().getBulletsByVendor(type);
            for (AmmoData item : ammoDataList) {
                // The vendor title is captured per item so each listener sends its own vendor
                // name.
                final String typeName = item.getTitle();
                item.mClickListener = view -> {
                    Intent intent1 = new Intent(getBaseContext(), AmmoSelectBullet.class);
                    intent1.putExtra("type",type);
                    intent1.putExtra("vendor-name",typeName);
                    startActivityForResult(intent1,SELECT_AMMO);
                };
            }
        }
        return ammoDataList;
    }
    @Override
    public void onResume() {
        super.onResume();

        setTitle("SELECT MANUFACTURER");

        for (AmmoData data : getListItems()) {
            insertRow(
                    data.getTitle(),
                    data.getCount(),
                    data.mClickListener
            );
        }
    }

}
