/*
 * ActiveAndroid model for stored user profiles, one row per UserID. One row is flagged
 * IsLoggedInUser, and the static queries pick that row. Callers can then get the current user, or
 * just its ID with -1 when no user is flagged.
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "PersistedUsers")
public class PersistedUser extends Model {
    /**
     * Saving with a UserID that is already stored replaces that row.
     */
    @Column(name = "UserID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Integer UserID;
    @Column(name = "FirstName")
    public String FirstName;
    @Column(name = "LastName")
    public String LastName;
    @Column(name = "Gender")
    public String Gender;
    @Column(name = "DOB")
    public String DOB;
    @Column(name = "NewsFeedPosition")
    public Integer NewsFeedPosition;
    @Column(name = "IsLoggedInUser")
    public Boolean IsLoggedInUser;
    @Column(name = "FCMToken")
    public String FCMToken;


    /**
     * ActiveAndroid needs this no-argument constructor to build objects from query results.
     */
    public PersistedUser(){
    }

    public PersistedUser(Integer UserID, String f_name, String l_name, String gender, String dob, int position, Boolean isLoggedInUser, String fcm_token){
        this.UserID = UserID;
        this.FirstName = f_name;
        this.LastName = l_name;
        this.Gender = gender;
        this.DOB = dob;
        this.NewsFeedPosition = position;
        this.IsLoggedInUser = isLoggedInUser;
        this.FCMToken = fcm_token;
    }

    public static PersistedUser getRandom(){
        return new Select().from(PersistedUser.class).orderBy("RANDOM()").executeSingle();
    }

    public static PersistedUser getLoggedInUser(){
        // If several rows are flagged, only one is returned. The result is null when none is
        // flagged.
        return new Select().from(PersistedUser.class).where("IsLoggedInUser = ?", true).executeSingle();
    }

    /**
     * Returns -1 instead of null when nobody is logged in, so callers can compare against a plain
     * sentinel.
     */
    public static Integer getLoggedInUserID(){
        PersistedUser current_user = PersistedUser.getLoggedInUser();
        if(current_user == null){
            return -1;
        }
        return current_user.UserID;
    }


}
