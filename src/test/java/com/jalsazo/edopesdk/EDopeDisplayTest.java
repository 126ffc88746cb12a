/*
 * Robolectric tests for the card display path: drawing text into the 300 by 200 image, sending
 * lines to a card held on a fake reader, and the errors when no card or the wrong card is present.
 * placeCard puts a SmartTagCore.Card on SmartTagCore.onReader, and tapped builds an EDopeDisplay
 * from an NFC intent carrying the same ID. Listener callbacks are recorded in events. AsyncTask
 * work runs inline and the main looper is idled, so the callbacks have arrived in order before
 * each assertion.
 */
package com.jalsazo.edopesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EDopeDisplayTest {

    private static final byte[] IDM = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * One entry per listener call, for example "error Tag was lost.". JUnit builds a new instance
     * for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void takeCardAway() {
        // Clearing the reader keeps a card placed by one test out of the next.
        SmartTagCore.onReader = null;
    }

    @Test
    public void painterDrawsTextTurnedInPortrait() {
        DisplayPainter painter = new DisplayPainter(null, 4);
        painter.putTextPortrait("12345", 6, 1, 20);
        Bitmap image = painter.getLocalDisplayImage();
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // portrait row y lies on column 300 - y: the text is at the right edge, rows 6..56
        assertTrue(black(image, 270, 6, 300, 56) > 0);
        // Nothing is drawn left of column 270, so the turned text fits in the last 30 columns.
        assertEquals(0, black(image, 0, 0, 270, 200));
    }

    @Test
    public void doubleTargetsReachTheCardLineByLine() {
        SmartTagCore.Card card = placeCard(true);
        EDopeDisplay display = tapped();
        assertTrue(display.isEdopeDisplay());

        display.sendDoubleTargets("Elk", new ArrayList<>(Arrays.asList(target("100", 1.5, -0.4), target("200", 5.3, 0.8))), true, false);
        // Idling the main looper delivers the callbacks posted by the send before events is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("init", "success"), events);
        Bitmap image = card.image;
        assertEquals(300, image.getWidth());
        // title in rows 1..28, line under it at 31, one target per 27 rows from 32, nothing below
        assertTrue(black(image, 0, 1, 300, 28) > 0);
        assertEquals(Color.BLACK, image.getPixel(100, 31));
        assertTrue(black(image, 0, 33, 300, 59) > 0);
        assertTrue(black(image, 0, 60, 300, 86) > 0);
        assertEquals(0, black(image, 0, 90, 300, 200));
    }

    @Test
    public void cardMissingOrWithoutTheCodeGetsNothing() {
        EDopeDisplay display = tapped();
        // No card is on the reader yet, so the code check reports false.
        assertFalse(display.isEdopeDisplay());
        display.sendStrings("Elk", new ArrayList<>(Arrays.asList("100  1.5")), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("init", "error Tag was lost."), events);

        events.clear();
        SmartTagCore.Card card = placeCard(false);
        display.sendStrings("Elk", new ArrayList<>(Arrays.asList("100  1.5")), false);
        shadowOf(Looper.getMainLooper()).idle();
        // A card without the code gets the error and then success, yet no image is written to it.
        assertEquals(Arrays.asList("init", "error EDope Card not found", "success"), events);
        assertNull(card.image);
    }

    private SmartTagCore.Card placeCard(boolean withCode) {
        SmartTagCore.Card card = new SmartTagCore.Card(IDM, 29);
        // an eDope card carries the code EDopeDisplay checks in its user memory
        byte[] code = (withCode ? "8sdD7fGjksdI9avs56daSdVv\n" : "other\n").getBytes();
        // The code is copied to the start of user memory; the rest keeps what Card set.
        System.arraycopy(code, 0, card.userData, 0, code.length);
        SmartTagCore.onReader = card;
        return card;
    }

    private EDopeDisplay tapped() {
        // Makes AsyncTask bodies run on the calling thread, so each send has finished when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EDopeDisplay display = new EDopeDisplay(RuntimeEnvironment.getApplication(), new EDopeListener() {
            public void onInit() { events.add("init"); }
            public void onStartProgress(int maxCount) {}
            public void onProgress(int count) {}
            public void onSuccess() { events.add("success"); }
            public void onError(String msg) { events.add("error " + msg); }
        });
        // The intent carries the same ID as placeCard's card.
        display.setTarget(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, IDM));
        return display;
    }

    private static DoubleTarget target(String name, double drop, double wind) {
        DoubleTarget t = new DoubleTarget();
        t.name = name;
        t.drop = drop;
        t.wind1 = wind;
        return t;
    }

    /**
     * Counts pure-black pixels in the box from (x0, y0) up to, but not including, (x1, y1). Grey
     * pixels are not counted. For example, black(image, 0, 0, 270, 200) scans 54,000 pixels.
     */
    private static int black(Bitmap image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (image.getPixel(x, y) == Color.BLACK) n++;
        return n;
    }
}
