/*
 * Base for records that load and store themselves. An id of -1, which the no-argument constructor
 * passes, means a new record that gets defaults; any other id loads the stored record.
 */
package com.telmerel.bdx;

abstract public class PersistentData {

    private long id;

    public static long newID;

    protected abstract void applyDefaults();
    protected abstract boolean isDirty();
    public abstract void load();
    public abstract void store();

    public PersistentData() {
        this(-1);
    }

    /**
     * applyDefaults and load run inside this superclass constructor, before any subclass field
     * initializers have run.
     */
    public PersistentData(long id) {
        setID(id);
        if (id == -1) {
            applyDefaults();
        } else {
            load();
        }
    }

    public final long getID() {
        return id;
    }

    public void setID( long newID ) { id = newID; }

}
