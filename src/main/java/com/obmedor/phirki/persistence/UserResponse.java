/*
 * ActiveAndroid model storing the chosen answer for each question, whether it was correct, a popup
 * message and the contest ID. Rows are keyed by QuestionId.
 */
package com.obmedor.phirki.persistence;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "UserResponses")
public class UserResponse extends Model {
    /**
     * One row per question: saving a response for a QuestionId already stored replaces the earlier
     * row.
     */
    @Column(name = "QuestionId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public Integer QuestionId;
    @Column(name = "AnswerId")
    public String AnswerId = "";
    @Column(name = "IsCorrect")
    public Boolean IsCorrect = false;
    @Column(name = "PopupMessage")
    public String PopupMessage  = "";
    @Column(name = "ContestId")
    public String ContestId  = "";

    public UserResponse(){
    }

    public static UserResponse getRandom(){
        return new Select().from(UserResponse.class).orderBy("RANDOM()").executeSingle();
    }

    /**
     * Returns null when no answer is stored for that question. The debug line is written in either
     * case.
     */
    public static UserResponse getUserResponse(int QuestionId){
        UserResponse user_response = new Select().from(UserResponse.class).where("QuestionId = ?", QuestionId).executeSingle();
        Log.d("debug_data", "Fetching User's response");
        return user_response;
    }
}
