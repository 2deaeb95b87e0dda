/*
 * Saves and restores the player state and play position for each video in the VideoStates table.
 * VideoID is unique with REPLACE on conflict, so each video keeps at most one row and a later save
 * overwrites it. Both getters look up that row by VideoID and fall back to defaults when none
 * exists.
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "VideoStates")
public class VideoState extends Model{

    @Column(name = "VideoPlayerState")
    public String VideoPlayerState;

    @Column(name = "VideoID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String VideoID;

    @Column(name = "VideoPlayPosition")
    public Long VideoPlayPosition;


    public VideoState(){
        super();
    }

    public VideoState(String VideoID, Long VideoPlayPosition, String VideoPlayerState){
        super();
        this.VideoID = VideoID;
        this.VideoPlayPosition = VideoPlayPosition;
        this.VideoPlayerState = VideoPlayerState;
    }
    public static Long getVideoPlayerPosition(String videoID){
        VideoState current_state = new Select()
                .from(VideoState.class)
                .where("VideoID = ?", videoID)
                .executeSingle();
        // A video with no saved row starts at position 0, but a stored row whose position is null
        // still returns null.
        if(current_state==null)
            return new Long(0);
        return current_state.VideoPlayPosition;
    }

    public static String getVideoPlayerState(String videoID){
        VideoState current_state = new Select()
                .from(VideoState.class)
                .where("VideoID = ?", videoID)
                .executeSingle();
        // A video with no saved row defaults to the "Playing" state.
        if(current_state==null)
            return "Playing";
        return current_state.VideoPlayerState;
    }
}
