package com.jalsazo.edopesdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.TagLostException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the eDope SDK's NFC-F card driver (SmartTagCore, superclass of EDopeDisplay): the
 * e-paper card is a device that is not here. It holds the one card lying on the reader
 * (onReader) and does the driver's work against it: connect finds the selected card or fails as
 * a card that is not there does (TagLostException); user memory is read and written; the card
 * keeps each image sent to it (Card.image) and its saved layouts.
 */
public class SmartTagCore {

    /** A card on the reader: its IDm, product type (29: the 300x200 display) and memory. */
    public static class Card {
        public final byte[] idm;
        public final int productType;
        public final byte[] userData = new byte[256];
        public int battery;
        public int version;
        public Bitmap image;
        private final Map<Integer, Bitmap> layouts = new HashMap<>();

        public Card(byte[] idm, int productType) {
            this.idm = idm;
            this.productType = productType;
        }
    }

    /** The card on the reader; null when there is none. */
    public static Card onReader;

    protected EDopeListener mListener;
    protected byte[] mIdm;
    protected int mBattery;
    protected int mVersion;
    private Card mCard;

    public void setListener(EDopeListener listener) {
        mListener = listener;
    }

    /** Blocks per write command; the stand-in card takes an image in one piece. */
    public void setMaxBlocks(int maxBlocks) {
    }

    public void selectTarget(byte[] idm, Tag tag) {
        mIdm = idm;
    }

    public void connect() throws Exception {
        Card card = onReader;
        if (card == null || mIdm == null || !Arrays.equals(card.idm, mIdm)) {
            throw new TagLostException("Tag was lost.");
        }
        mCard = card;
        mBattery = card.battery;
        mVersion = card.version;
    }

    public void close() {
        mCard = null;
    }

    /** The stand-in card is never busy: this only checks it is still connected. */
    public void waitForIdle() throws Exception {
        card();
    }

    public int getProductType(byte[] idm) {
        Card card = onReader;
        return card != null && Arrays.equals(card.idm, idm) ? card.productType : 0;
    }

    /** Nothing to poll: the stand-in card leaves the reader only when onReader changes. */
    public void startPollingForRelease() {
    }

    public void showImage(Bitmap image) throws Exception {
        showImage(image, 0, 0, image.getWidth(), image.getHeight(), (byte) 0, (byte) 0);
    }

    public void showImage(Bitmap image, int x, int y, int width, int height, byte p1, byte p2) throws Exception {
        card().image = Bitmap.createBitmap(image, x, y, width, height);
    }

    public void selectLayout(int number) throws Exception {
        Card card = card();
        if (card.layouts.containsKey(number)) card.image = card.layouts.get(number);
    }

    public void saveLayout(int number) throws Exception {
        Card card = card();
        card.layouts.put(number, card.image);
    }

    public void clearDisplay() throws Exception {
        Card card = card();
        if (card.image != null) {
            card.image = card.image.copy(Bitmap.Config.ARGB_8888, true);
            card.image.eraseColor(Color.WHITE);
        }
    }

    public void writeUserData(int offset, byte[] data) throws Exception {
        System.arraycopy(data, 0, card().userData, offset, data.length);
    }

    public byte[] readUserData(int offset, int length) throws Exception {
        return Arrays.copyOfRange(card().userData, offset, offset + length);
    }

    private Card card() throws Exception {
        if (mCard == null || mCard != onReader) throw new TagLostException("Tag was lost.");
        return mCard;
    }
}
