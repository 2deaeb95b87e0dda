/*
 * Checks how the persistence classes store their rows. Likes are kept per user and video, and
 * player state per video. The user, event and sync pointer each keep a single row that a second
 * save on the same id replaces. A user row saved with nulls reads back with defaults filled in and
 * written back. The log queue hands out the fifty oldest entries by timestamp and removes only the
 * rows passed to cleanUP.
 */
package com.obmedor.phirki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.obmedor.phirki.persistence.Event;
import com.obmedor.phirki.persistence.PersistedUser;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.SyncPointer;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.VideoLike;
import com.obmedor.phirki.persistence.VideoState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Stored likes, play state, users, event, sync pointer and log queue. */
public class StoredStateTest extends AppTest {

    /**
     * Loads the whole table with a Select and counts it. Every assertion on row counts below uses
     * this.
     */
    static int count(Class<? extends com.activeandroid.Model> table) {
        return new Select().from(table).execute().size();
    }

    @Test
    public void likesAndPlayStateAreKeptPerUserAndVideo() {
        // With no logged-in PersistedUser the current id is -1, so a like made now is stored
        // against -1.
        assertEquals(-1, (int) PersistedUser.getLoggedInUserID());
        VideoLike.UpdateCurrentUserLike("v1");
        assertTrue(VideoLike.IsLikedByCurrentUser("v1"));
        // executeSingle returns the one VideoLike row, which shows that the like made without a
        // user is recorded under -1.
        assertEquals(-1, (int) new Select().from(VideoLike.class).<VideoLike>executeSingle().UserID);

        // Saving a PersistedUser with the logged-in flag true makes 7 the current id. The earlier
        // like belongs to -1, so it no longer counts.
        new PersistedUser(7, "Asha", "K", "F", "2000-01-01", 0, true, "").save();
        assertEquals(7, (int) PersistedUser.getLoggedInUserID());
        assertFalse(VideoLike.IsLikedByCurrentUser("v1"));
        // Two updates in a row still leave v1 liked, so UpdateCurrentUserLike sets the like rather
        // than toggling it.
        VideoLike.UpdateCurrentUserLike("v1");
        VideoLike.UpdateCurrentUserLike("v1");
        assertTrue(VideoLike.IsLikedByCurrentUser("v1"));
        assertFalse(VideoLike.IsLikedByCurrentUser("v2"));
        // Saving another VideoLike for user 7 and v1 overwrites that row rather than adding one.
        // The table ends with two rows, one for -1 and one for 7.
        new VideoLike(7, "v1", false).save();
        assertFalse(VideoLike.IsLikedByCurrentUser("v1"));
        assertEquals(2, count(VideoLike.class));

        // A video with no stored row reports position 0 and state "Playing".
        assertEquals(0L, (long) VideoState.getVideoPlayerPosition("v1"));
        assertEquals("Playing", VideoState.getVideoPlayerState("v1"));
        new VideoState("v1", 1200L, "Paused").save();
        new VideoState("v2", 50L, "Playing").save();
        // The second save for v1 replaces the first, so there is one row per video and two in all.
        new VideoState("v1", 3000L, "Ended").save();
        assertEquals(3000L, (long) VideoState.getVideoPlayerPosition("v1"));
        assertEquals("Ended", VideoState.getVideoPlayerState("v1"));
        assertEquals(50L, (long) VideoState.getVideoPlayerPosition("v2"));
        assertEquals(2, count(VideoState.class));
    }

    @Test
    public void usersEventAndPointerAreReplacedOnTheirIds() {
        new PersistedUser(7, "Asha", "K", "F", "2000-01-01", 0, true, "").save();
        // Same id, so this replaces the first row. Its logged-in flag is false, so no logged-in
        // user remains and the id falls back to -1.
        new PersistedUser(7, "Asha", "K", "F", "2000-01-01", 3, false, "").save();
        assertEquals(-1, (int) PersistedUser.getLoggedInUserID());
        assertEquals(1, count(PersistedUser.class));

        assertNull(Event.getEvent());
        Event event = new Event();
        event.EventID = 1;
        event.save();
        // The title was never set by the test, yet it reads back as "NEXT SHOW".
        assertEquals("NEXT SHOW", Event.getEvent().Title_1);
        Event next = new Event();
        next.EventID = 1;
        // Saving another Event with EventID 1 replaces the first row rather than adding a second.
        next.ChannelName = "private_quiz_night";
        next.save();
        assertEquals("private_quiz_night", Event.getEvent().ChannelName);
        assertEquals(1, count(Event.class));

        assertNull(SyncPointer.getCurrentSyncPointer());
        SyncPointer pointer = new SyncPointer();
        pointer.SyncPointerID = 1;
        pointer.save();
        // A pointer saved with only its id reads back at timestamp 0. The later save on id 1
        // overwrites it.
        assertEquals(0L, (long) SyncPointer.getCurrentSyncPointer().LastMessageTimeStamp);
        SyncPointer later = new SyncPointer();
        later.SyncPointerID = 1;
        later.LastMessageTimeStamp = 1700000000123L;
        later.save();
        assertEquals(1700000000123L, (long) SyncPointer.getCurrentSyncPointer().LastMessageTimeStamp);
        assertEquals(1, count(SyncPointer.class));
    }

    @Test
    public void oldUserRowGetsItsDefaultsFilledAndSaved() {
        // With no user rows, getLoggedInUser gives null and the id falls back to -1.
        assertNull(TriviaUser.getLoggedInUser());
        assertEquals(-1, (int) TriviaUser.getLoggedInUserID());
        TriviaUser old = new TriviaUser();
        old.UserID = 3;
        old.IsLoggedInUser = true;
        old.IsEliminated = old.ShouldShowEliminatedPopup = old.IsEmployee = old.HasLifeline = null;
        old.ShouldShowApplyRefOption = old.ShouldShowUPIHandleOption = null;
        old.AvailableRefCount = old.PendingPayment = old.TotalWinAmount = old.OnlineUsersCount = null;
        old.PaymentMessage = old.UPIHandle = old.ProfilePicURL = null;
        old.save();

        // Reading the user back fills each null: false for most flags, true for
        // ShouldShowApplyRefOption, and an empty string for the text fields.
        TriviaUser user = TriviaUser.getLoggedInUser();
        assertEquals(3, (int) TriviaUser.getLoggedInUserID());
        // Checks both the returned object and a fresh Select. The defaults must therefore have
        // been saved to the table, not only set in memory.
        for (TriviaUser u : new TriviaUser[]{user, new Select().from(TriviaUser.class).<TriviaUser>executeSingle()}) {
            assertFalse(u.IsEliminated || u.ShouldShowEliminatedPopup || u.IsEmployee || u.HasLifeline || u.ShouldShowUPIHandleOption);
            assertTrue(u.ShouldShowApplyRefOption);
            assertTrue(u.IsLoggedInUser);
            for (String s : new String[]{u.ContestId, u.AvailableRefCount, u.PendingPayment, u.TotalWinAmount,
                    u.OnlineUsersCount, u.PaymentMessage, u.UPIHandle, u.ProfilePicURL})
                assertEquals("", s);
        }
        // Filling defaults updates the existing row, so no second row appears.
        assertEquals(1, count(TriviaUser.class));
    }

    @Test
    public void logQueueHandsOutAndDeletesTheOldestFifty() {
        List<Long> stamps = new ArrayList<>();
        for (long i = 0; i < 60; i++)
            stamps.add(1700000000L + i);
        // Sixty consecutive stamps are saved in shuffled order. getRecords must therefore order by
        // LogTimeStamp rather than by insertion.
        Collections.shuffle(stamps);
        for (long stamp : stamps) {
            PhirkiLog log = new PhirkiLog("{\"event_name\":\"E" + stamp + "\"}");
            log.LogTimeStamp = stamp;
            log.save();
        }
        // The batch is capped at fifty, oldest first, so it covers offsets 0 through 49.
        List<PhirkiLog> oldest = PhirkiLog.getRecords();
        assertEquals(50, oldest.size());
        for (int i = 0; i < 50; i++)
            assertEquals(1700000000L + i, (long) oldest.get(i).LogTimeStamp);
        PhirkiLog.cleanUP(oldest);
        // After the first batch is deleted, the remaining ten start at offset 50.
        List<PhirkiLog> rest = PhirkiLog.getRecords();
        assertEquals(10, rest.size());
        assertEquals(1700000050L, (long) rest.get(0).LogTimeStamp);
    }
}
