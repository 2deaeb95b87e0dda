/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chainable query returned by Select.from and Delete.from. For a Select, execute() returns
 * the matching rows; for a Delete, execute() deletes them and returns an empty list.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<String>();
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * Adds a condition with "?" placeholders; several calls are joined with AND. Booleans bind
     * as 1/0, everything else as its text (SQLite's column affinity compares numbers correctly).
     */
    public From where(String clause, Object... args) {
        mWhere.append(mWhere.length() == 0 ? "(" : " AND (").append(clause).append(")");
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Boolean) {
                    mArgs.add(((Boolean) arg) ? "1" : "0");
                } else {
                    mArgs.add(arg == null ? null : arg.toString());
                }
            }
        }
        return this;
    }

    /** SQL ORDER BY text, passed through as given, e.g. "LogTimeStamp ASC" or "RANDOM()". */
    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (mDelete) {
            ActiveAndroid.delete(mType, where(), args(), mOrderBy, mLimit);
            return Collections.emptyList();
        }
        return (List<T>) ActiveAndroid.query(mType, where(), args(), mOrderBy, mLimit);
    }

    /** The first matching row, or null. For a Delete, deletes the first matching row. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        if (mDelete) {
            ActiveAndroid.delete(mType, where(), args(), mOrderBy, "1");
            return null;
        }
        List<? extends Model> rows = ActiveAndroid.query(mType, where(), args(), mOrderBy, "1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private String where() {
        return mWhere.length() == 0 ? null : mWhere.toString();
    }

    private String[] args() {
        return mArgs.isEmpty() ? null : mArgs.toArray(new String[mArgs.size()]);
    }
}
