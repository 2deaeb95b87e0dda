/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Select().from(Type.class)...execute() / executeSingle() reads rows as Type objects. */
public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
