/*
 * ActiveAndroid model holding one LastMessageTimeStamp value, which is read back through
 * getCurrentSyncPointer.
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "SyncPointer")
public class SyncPointer extends Model {
    @Column(name = "SyncPointerID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Integer SyncPointerID;
    @Column(name = "LastMessageTimeStamp")
    public Long LastMessageTimeStamp = new Long(0);

    public SyncPointer(){
    }

    public static SyncPointer getRandom(){
        return new Select().from(SyncPointer.class).orderBy("RANDOM()").executeSingle();
    }

    /**
     * Returns the first row without ordering, or null when none has been saved.
     */
    public static SyncPointer getCurrentSyncPointer(){
        return new Select().from(SyncPointer.class).executeSingle();
    }
}
