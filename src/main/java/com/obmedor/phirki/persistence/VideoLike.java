/*
 * Records whether the logged-in user liked a video, with one ActiveAndroid row per user and video
 * in the VideoLikes table. UserID and VideoID share a unique group with REPLACE on conflict, so
 * saving the same pair again replaces the old row rather than adding one. IsLikedByCurrentUser
 * reads that row and UpdateCurrentUserLike writes it, both keyed by
 * PersistedUser.getLoggedInUserID().
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "VideoLikes")
public class VideoLike extends Model{

    @Column(name = "UserID", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"user-video-like"})
    public Integer UserID;

    @Column(name = "VideoID", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = {"user-video-like"})
    public String VideoID;

    @Column(name = "IsLiked")
    public Boolean IsLiked;

    public VideoLike(){
        super();
    }

    public VideoLike(Integer UserID, String VideoID, Boolean IsLiked){
        super();
        this.UserID = UserID;
        this.IsLiked = IsLiked;
        this.VideoID = VideoID;
    }

    public static Boolean IsLikedByCurrentUser(String videoID){
        Integer current_user_id = PersistedUser.getLoggedInUserID();
        VideoLike current_like = new Select()
                .from(VideoLike.class)
                .where("VideoID = ?", videoID)
                .where("UserID = ?", current_user_id)
                .executeSingle();
        // No row means the user has never liked this video, so the answer is false.
        if(current_like == null)
            return false;
        return current_like.IsLiked;
    }

    public static void UpdateCurrentUserLike(String videoID){
        Integer current_user_id = PersistedUser.getLoggedInUserID();

        VideoLike current_like = new VideoLike();
        current_like.UserID = current_user_id;
        current_like.VideoID = videoID;
        // Only true is written here; the shown code has no path that stores an unlike.
        current_like.IsLiked = true;
        current_like.save();
    }
}
