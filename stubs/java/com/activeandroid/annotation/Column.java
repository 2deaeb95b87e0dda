/*
 * Stand-in: a small replacement for the ActiveAndroid library, written from the app's calls,
 * doing the real work on Android's SQLite.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a Model subclass as a column. unique adds "UNIQUE ON CONFLICT
 * onUniqueConflict" to the column; columns sharing a name in uniqueGroups form one table
 * constraint "UNIQUE(a, b) ON CONFLICT onUniqueConflicts".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** SQLite conflict resolutions; ABORT is SQLite's own default. */
    enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;

    String[] uniqueGroups() default {};

    ConflictAction onUniqueConflicts() default ConflictAction.ABORT;
}
