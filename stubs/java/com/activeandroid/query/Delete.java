/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(Type.class).execute() deletes every row of that table (or those matched by where). */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
