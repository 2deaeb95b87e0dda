/*
 * ActiveAndroid model for the app's user account: login and OTP state, contest progress, referral,
 * payment and profile details. One row is flagged IsLoggedInUser. getLoggedInUser loads that row,
 * replaces null columns with defaults, and saves it back only when something changed, so later
 * code can read those fields without null checks. getLoggedInUserID and PhirkiLog both go through
 * that query, so any ID lookup can also write the row.
 */
package com.obmedor.phirki.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "TriviaUsers")
public class TriviaUser extends Model {
    /**
     * Saving with a UserID already stored replaces the old row instead of adding a second one.
     */
    @Column(name = "UserID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Integer UserID;
    @Column(name = "ContestId")
    public String ContestId;
    @Column(name = "SeqId")
    public String SeqId;
    @Column(name = "AccessToken")
    public String AccessToken;
    @Column(name = "IsOTPVerified")
    public Boolean IsOTPVerified = false;
    @Column(name = "PhoneNo")
    public String PhoneNo;
    @Column(name = "CountryCode")
    public String CountryCode;
    @Column(name = "VideoURL")
    public String VideoURL;
    @Column(name = "AnswerId")
    public String AnswerId;
    @Column(name = "IsEliminated")
    public Boolean IsEliminated = false;
    @Column(name = "ShouldShowEliminatedPopup")
    public Boolean ShouldShowEliminatedPopup = false;
    @Column(name = "IsEmployee")
    public Boolean IsEmployee = false;
    @Column(name = "HasLifeline")
    public Boolean HasLifeline = false;
    /**
     * Not among the columns getLoggedInUser defaults, so it can still be null after loading.
     */
    @Column(name = "LastAnsweredQuestionId")
    public String LastAnsweredQuestionId;
    @Column(name = "IsLoggedInUser")
    public Boolean IsLoggedInUser = false;
    @Column(name = "Name")
    public String Name = "";
    @Column(name = "Location")
    public String Location = "";
    @Column(name = "SelfRefCode")
    public String SelfRefCode = "";
    @Column(name = "AvailableRefCount")
    public String AvailableRefCount = "";
    @Column(name = "ShouldShowApplyRefOption")
    public Boolean ShouldShowApplyRefOption = false;
    @Column(name = "PendingPayment")
    public String PendingPayment = "";
    @Column(name = "TotalWinAmount")
    public String TotalWinAmount = "";
    /**
     * Unlike the other text columns it has no initial value, so a new object holds null here until
     * getLoggedInUser fills it.
     */
    @Column(name = "OnlineUsersCount")
    public String OnlineUsersCount;
    @Column(name = "PaymentMessage")
    public String PaymentMessage = "";
    @Column(name = "UPIHandle")
    public String UPIHandle = "";
    @Column(name = "ShouldShowUPIHandleOption")
    public Boolean ShouldShowUPIHandleOption = false;
    @Column(name = "ProfilePicURL")
    public String ProfilePicURL = "";


    public TriviaUser(){
    }

    public static TriviaUser getRandom(){
        return new Select().from(TriviaUser.class).orderBy("RANDOM()").executeSingle();
    }

    // Fills in defaults for columns that older stored rows left null
    public static TriviaUser getLoggedInUser(){
        // Only one flagged row is returned even if several exist. When none is found the result is
        // null and nothing is written.
        TriviaUser user = new Select().from(TriviaUser.class).where("IsLoggedInUser = ?", true).executeSingle();
        if(user != null){
            // Any branch below that fills a null sets this flag, and a single save afterwards
            // writes all the changes together.
            Boolean updated = false;
            if(user.IsEliminated == null){
                user.IsEliminated = false;
                updated = true;
            }
            if(user.ShouldShowEliminatedPopup == null){
                user.ShouldShowEliminatedPopup = false;
                updated = true;
            }
            if(user.IsEmployee == null){
                user.IsEmployee = false;
                updated = true;
            }
            if( user.HasLifeline ==null ){
                user.HasLifeline = false;
                updated = true;
            }
            if(user.IsLoggedInUser == null){
                user.IsLoggedInUser = false;
                updated = true;
            }
            if(user.ContestId == null){
                user.ContestId = "";
                updated = true;
            }
            if(user.AvailableRefCount == null){
                user.AvailableRefCount = "";
                updated = true;
            }
            if(user.PendingPayment == null){
                user.PendingPayment = "";
                updated = true;
            }
            if(user.TotalWinAmount == null){
                user.TotalWinAmount = "";
                updated = true;
            }
            // Unlike the other flags, a missing value here becomes true, so those rows show the
            // referral option.
            if(user.ShouldShowApplyRefOption == null){
                user.ShouldShowApplyRefOption = true;
                updated = true;
            }
            if(user.OnlineUsersCount == null){
                user.OnlineUsersCount = "";
                updated = true;
            }
            if(user.PaymentMessage == null){
                user.PaymentMessage = "";
                updated = true;
            }
            if(user.UPIHandle == null){
                user.UPIHandle = "";
                updated = true;
            }
            if(user.ShouldShowUPIHandleOption == null){
                user.ShouldShowUPIHandleOption = false;
                updated = true;

            }
            if(user.ProfilePicURL == null){
                user.ProfilePicURL = "";
                updated = true;
            }
            // Skipping the save when nothing was null avoids a database write on every lookup.
            if(updated){
                user.save();
            }
        }
        return user;
    }

    /**
     * Goes through getLoggedInUser, so it may save the row. Returns -1 when no user is flagged.
     */
    public static Integer getLoggedInUserID(){
        TriviaUser current_user = TriviaUser.getLoggedInUser();
        if(current_user == null){
            return -1;
        }
        return current_user.UserID;
    }

    /**
     * Joins the two parts with a hyphen; for example, 91 and 12345 give 91-12345. A null part
     * appears as the text null.
     */
    public String getFormattedNo(){
        return this.CountryCode + "-" + this.PhoneNo;
    }
}
