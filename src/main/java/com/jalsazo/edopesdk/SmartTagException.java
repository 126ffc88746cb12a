/*
 * Checked exception that can carry a one-byte tag status, given to the constructor or set later;
 * the no-argument constructor leaves it zero.
 */
package com.jalsazo.edopesdk;

public class SmartTagException extends Exception {

    private byte mTagStatus;

    public SmartTagException() {
        super();
    }
    public SmartTagException(byte tagStatus) {
        super();
        this.setTagStatus(tagStatus);
    }

    public byte getTagStatus() {
        return this.mTagStatus;
    }
    public void setTagStatus(byte tagStatus) {
        this.mTagStatus = tagStatus;
    }
}
