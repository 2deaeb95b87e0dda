/*
 * Builds an in-memory leaderboard of Winner entries from parallel lists of names, amounts,
 * locations, user IDs and image URLs, matched by index. createWinnerLists reformats each amount
 * through updateAmount, then setSelectedItem swaps the logged-in user's entry to index 0. The
 * constructor does not set the rank, so it stays 0 until setRank_id is called.
 */
package com.obmedor.phirki.persistence;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Winner {

    private  String mName;
    private  String mAmount;
    private  String mlocation;
    private   String muser_image_url;
    private   int muser_id;
    private   int rank_id;


    private static int lastContactId = 0;


    public Winner(String name, String amount, String location, String user_image_url, int user_id) {
        this.mName = name;
        this.mAmount = amount;
        this.mlocation = location;
        this.muser_id = user_id;
        this.muser_image_url = user_image_url;

    }

    public String getName() {
        return mName;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getMlocation() {
        return mlocation;
    }

    public int getMuser_id() {
        return muser_id;
    }

    public void setMuser_image_url(String user_image_url) {
        this.muser_image_url = user_image_url;
    }

    public String getMuser_image_url() {
        return muser_image_url;
    }

    public void setRank_id(int rank_id) {
        this.rank_id = rank_id;
    }

    public int getRank_id() {
        return rank_id;
    }

    public static ArrayList<Winner> createWinnerLists(ArrayList<String> names, ArrayList<String> amounts, ArrayList<String> locations,
                                             ArrayList<Integer> users, ArrayList<String> image_url_list) {

        ArrayList<Winner> winners = new ArrayList<Winner>();

        // Every other list must hold at least names.size() items, or get(i) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < names.size(); i++) {
            Winner winner = new Winner(names.get(i), updateAmount(amounts.get(i)), locations.get(i),
                    image_url_list.get(i), users.get(i));
            winners.add(winner);
        }

        winners = setSelectedItem(winners);
        return winners;
    }


    public static  String updateAmount(String user_amount){
        String s = user_amount;
        // A bare "Rs " passes through unchanged. Otherwise the text after "Rs " is parsed and
        // printed with at most two decimals and no prefix, so "Rs 100.00" gives "100" and "Rs
        // 150.50" gives "150.5". Input without "Rs " splits into one element and throws at index
        // 1.
        if (!user_amount.equals("Rs ")) {
            double user_amount_double = Double.parseDouble(user_amount.split("Rs ")[1]);
            DecimalFormat decimalFormat = new DecimalFormat("##0.##");
            s = decimalFormat.format(user_amount_double);
        }
        return s;
    }

    // Moves the logged-in user's entry to the front of the list.
    private static ArrayList<Winner> setSelectedItem(ArrayList<Winner> input) {

        if(input.size() > 0 ) {
            TriviaUser user = TriviaUser.getLoggedInUser();
            Log.d("Mqtt", "The current user is " + user.UserID);
            for (int i = 0; i < input.size(); i++) {
                // A matching entry trades places with the front, so IDs [5, 9, 3] with user 9
                // become [9, 5, 3]. The copy placed first keeps every field except rank_id, which
                // resets to 0.
                if (input.get(i).getMuser_id() == (user.UserID)) {
                    Log.d("Mqtt", "The current user is the winner");
                    Winner winner = new Winner(input.get(i).getName(), input.get(i).getAmount(), input.get(i).getMlocation(), input.get(i).getMuser_image_url(), input.get(i).getMuser_id());
                    input.set(i, input.get(0));
                    input.set(0, winner);
                }
            }
        }
        return input;

    }
}
