/*
 * ActiveAndroid model for the Event table. It holds three titles, an amount and a channel name,
 * and its static queries each return a single stored row.
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Event")
public class Event extends Model {
    /**
     * Saving a row whose EventID is already stored replaces the old row instead of failing.
     */
    @Column(name = "EventID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Integer EventID;
    @Column(name = "Title_1")
    public String Title_1 = "NEXT SHOW";
    @Column(name = "Title_2")
    public String Title_2 = "Coming Soon";
    @Column(name = "Title_3")
    public String Title_3 = "1000";
    @Column(name = "Amount")
    public String Amount;
    @Column(name = "ChannelName")
    public String ChannelName = "";

    public static Event getRandom(){
        return new Select().from(Event.class).orderBy("RANDOM()").executeSingle();
    }

    /**
     * There is no ordering, so with several rows SQLite decides which one comes back. The result
     * is null when the table is empty.
     */
    public static Event getEvent(){
        return new Select().from(Event.class).executeSingle();
    }
}
