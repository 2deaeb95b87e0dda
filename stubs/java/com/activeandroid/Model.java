/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid;

/**
 * Base class of the app's tables. Subclasses carry @Table, @Column fields and a public no-arg
 * constructor; the row id lives here.
 */
public abstract class Model {
    /** Row id, null until saved or loaded. Set by ActiveAndroid. */
    Long mId;

    protected Model() {
    }

    /** The row id, or null if this object was never saved or loaded. */
    public Long getId() {
        return mId;
    }

    /**
     * Inserts this object (setting its id), or updates its row if it has an id. The table's
     * declared conflict actions apply, so a REPLACE unique column replaces a colliding row.
     * If the row with this id no longer exists it is inserted again under the same id.
     */
    public void save() {
        ActiveAndroid.save(this);
    }

    /** Deletes this object's row, if it has an id. */
    public void delete() {
        ActiveAndroid.delete(this);
    }
}
