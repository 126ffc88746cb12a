/*
 * Serves three reticles from a local ReticleCatalogueServer, downloads them through ReticleManager
 * and checks the stored version and a saved image. It also checks the brand grouping and
 * filtering, and the filtered list that ReticleSelectReticle shows. The manager finds the server
 * through the common.reticles.url system property, which is set before the manager is built. The
 * test polls the local version until the download is done, and stop() shuts the server down after
 * the test.
 */
package com.telradex.common.Reticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.telradex.common.R;
import com.telradex.common.ReticleManager;
import com.telradex.common.model.RLReticleData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standins.ReticleCatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class ReticleCatalogueTest {

    /**
     * Kept in a field so stop() can shut it down after a failed assertion; it stays null if the
     * test failed before creating it.
     */
    private ReticleCatalogueServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void downloadsTheCatalogueAndListsItFiltered() throws Exception {
        server = new ReticleCatalogueServer();
        // Two reticles share brand Acme and scope Scope 5-25 and one is under Zenith, so the brand
        // list below has two entries, with Acme counting 2.
        server.add(1, "Acme", "Scope 5-25", "MIL-R", "5", "25", "0,1.5,3", new byte[]{1});
        server.add(2, "Acme", "Scope 5-25", "MOA-X", "5", "25", "0,2,4", new byte[]{2});
        server.add(3, "Zenith", "Z 3-18", "ZR2", "3", "18", "0,1,2", new byte[]{3});
        server.start();
        System.setProperty("common.reticles.url", "http://127.0.0.1:" + server.getListeningPort() + "/");

        ReticleManager mgr = new ReticleManager(RuntimeEnvironment.getApplication());
        mgr.downloadUpdate();
        // Polls every 50 ms, at most 100 times, until the local version becomes 1.
        for (int i = 0; i < 100 && mgr.getLocalVersion() != 1; i++) Thread.sleep(50);
        assertEquals(1, mgr.getLocalVersion());
        // The image for ID 3 must be written to Reticles/reticle_3.png in the app's files
        // directory.
        assertTrue(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Reticles/reticle_3.png").exists());

        List<RLReticleData> brands = mgr.getReticleBrands();
        assertEquals(2, brands.size());
        assertEquals("2 Reticles", brands.get(0).getCount());
        // The filter "zr2" matches the name ZR2 regardless of case, leaving only the Zenith brand.
        List<RLReticleData> filtered = mgr.getReticleBrands("zr2");
        assertEquals(1, filtered.size());
        assertEquals("Zenith", filtered.get(0).getTitle());

        // The brand and scope extras pick the two Acme reticles, and the filter "moa" narrows them
        // to MOA-X, whose ID is 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReticleSelectReticle.class)
                .putExtra("brand", "Acme").putExtra("scope", "Scope 5-25").putExtra("filter", "moa");
        ReticleSelectReticle screen = Robolectric.buildActivity(ReticleSelectReticle.class, intent).setup().get();
        // Idles the main looper so work the screen posts during setup runs before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerViewInsertionPoint);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(2, screen.mListItems.get(0).reticleID);
    }
}
