/*
 * Shows a paged leaderboard with two tabs, "this_week" and "all_time", above a row for the
 * logged-in user. Each tab has its own cache list, and the adapter is bound to a third list,
 * winners, which is refilled in place from whichever cache current_list names. getStandardViewList
 * fetches the user's amounts and the total entry counts, and getLeaderBoardList fetches 50 entries
 * from an offset, ranks them and merges them into the cache. Both requests are asynchronous and
 * update views from their handlers. A 401 deletes the stored user and opens the phone-number
 * screen, while any other failure hides the spinner and shows a toast.
 */
package com.obmedor.phirki;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.Utils.WinnerAmountComparator;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.Winner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardListFragment extends Fragment {

    View fragment_view;

    /**
     * The adapter holds this exact list, so it is only ever cleared and refilled, never
     * reassigned.
     */
    ArrayList<Winner> winners;
    ArrayList<Winner> winners_this_week;
    ArrayList<Winner> winners_all_time;

    LeaderboardAdapter adapter;

    /**
     * Either "this_week" or "all_time"; it decides which cache is copied into winners and which
     * amount and total are shown.
     */
    String current_list = "this_week";

    InifiniteListView scrollListener;

    /**
     * Read once, when the fragment object is created.
     */
    TriviaUser user = TriviaUser.getLoggedInUser();
    /**
     * These stay at "0" and 10 until the standard-list response replaces them.
     */
    String user_amount_week = "0";
    String user_amount_all_time = "0";
    int total_item_count_week = 10;
    int total_item_count_all_time = 10;

    TextView winnerAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment_view = inflater.inflate(R.layout.fragment_leader_board_list, container, false);

        // Its handler writes to winnerAmount and scrollListener, which are assigned further down
        // in this method.
        getStandardViewList();

        final RecyclerView rvWinners = fragment_view.findViewById(R.id.rvleaderboard);

        TextView nameTextView = fragment_view.findViewById(R.id.winner_name_lb1);
        winnerAmount = fragment_view.findViewById(R.id.winner_amount_lb1);
        TextView winnerLocation = fragment_view.findViewById(R.id.winner_location_lb1);

        winners_this_week = new ArrayList<>();
        winners_all_time = new ArrayList<>();
        winners = new ArrayList<>();

        // Both tabs are requested at offset 0, so each cache is already filled before the user
        // switches tabs.
        getLeaderBoardList("this_week", 0);
        getLeaderBoardList("all_time",0);

        // Without an activity the layout is returned with no adapter or listeners attached.
        if(getActivity() == null){
            return fragment_view;
        }

        // Gets the shared winners list, so refilling that list and calling notifyDataSetChanged is
        // how rows change.
        adapter = new LeaderboardAdapter(getActivity(), winners);

        nameTextView.setText(user.Name);
        winnerLocation.setText( user.Location);
        winnerAmount.setText(user_amount_week);

        Log.d("Mqtt", "user mount week "+user_amount_week);
        rvWinners.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvWinners.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvWinners.getContext(),
                layoutManager.getOrientation());
        rvWinners.addItemDecoration(dividerItemDecoration);

        // The page the listener reports is passed as the offset for the tab currently shown.
        scrollListener = new InifiniteListView(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.d("Mqtt", "method onloadmore");
             getLeaderBoardList(current_list, page);
            }
        };
        rvWinners.addOnScrollListener(scrollListener);
        // The week tab is shown first, so its total is handed to the listener.
        scrollListener.updateTotalItemCount(total_item_count_week);

        //Week button listener
        final Button this_week_btn = fragment_view.findViewById(R.id.week_button);
        final Drawable leader_board_btn = getResources().getDrawable(R.drawable.leader_board_btn);
        final Drawable leader_board_select_btn = getResources().getDrawable(R.drawable.leader_board_select_btn);


        final Button all_time_button = fragment_view.findViewById(R.id.all_time_button);
        // Both the shown list and the week cache are emptied and page 0 is requested again.
        // Whatever the cache holds at this moment is copied across, and once the response arrives
        // its handler refills winners because current_list now matches. The scroll listener is
        // reset so that paging starts over.
        this_week_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_list = "this_week";
                winners.clear();
                winners_this_week.clear();
                getLeaderBoardList(current_list, 0);
                winners.addAll(winners_this_week);
                Collections.sort(winners, new WinnerAmountComparator());
                rvWinners.scrollToPosition(0);
                scrollListener.resetState();
                scrollListener.updateTotalItemCount(total_item_count_week);
                adapter.notifyDataSetChanged();
                view.setBackground(leader_board_select_btn);
                all_time_button.setBackground(leader_board_btn);
                winnerAmount.setText(user_amount_week);
            }
        });

        // Mirrors the week button for the all-time cache, total and amount.
        all_time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                current_list = "all_time";
                winners.clear();
                winners_all_time.clear();
                getLeaderBoardList(current_list, 0);
                winners.addAll(winners_all_time);
                Collections.sort(winners, new WinnerAmountComparator());
                rvWinners.scrollToPosition(0);
                scrollListener.resetState();
                scrollListener.updateTotalItemCount(total_item_count_all_time);
                adapter.notifyDataSetChanged();
                view.setBackground(leader_board_select_btn);
                this_week_btn.setBackground(leader_board_btn);
                winnerAmount.setText(user_amount_all_time);
            }
        });


        ImageButton arrow_bk = fragment_view.findViewById(R.id.leader_board_arrow);

        arrow_bk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFragment(new WelcomeScreenFragment());
            }
        });

        return  fragment_view;
    }

    /**
     * Skipped when detached. commitAllowingStateLoss lets the switch happen from a network
     * callback even after the activity state has been saved.
     */
    private void loadFragment(android.support.v4.app.Fragment fragment_to_start){

        if(getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Sends user_id with the bearer token and shows the spinner until a response arrives.
     */
    private void getStandardViewList() {

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(user.getId()));


        ProgressBar busy_l = fragment_view.findViewById(R.id.busy_show_lb);
        busy_l.setVisibility(View.VISIBLE);

        JsonHttpResponseHandler response_json = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    user_amount_week = response.getString("user_amount_week");
                    user_amount_all_time = response.getString("user_amount_all_time");
                    // The counts arrive as strings and are parsed to ints before being given to
                    // the scroll listener.
                    total_item_count_week = Integer.parseInt(response.getString("total_item_count_week"));
                    total_item_count_all_time = Integer.parseInt(response.getString("total_item_count_all_time"));

                    Log.d("Mqtt", " user_amount "+ user_amount_week + " all time " + user_amount_all_time);

                    Log.d("Mqtt", "total "+ total_item_count_week+ " all time " + total_item_count_all_time);

                    // For example, with current_list "all_time" the header shows
                    // user_amount_all_time, and the other value is kept for a later tab switch.
                    winnerAmount.setText(current_list.equals("this_week") ? user_amount_week : user_amount_all_time);
                    scrollListener.updateTotalItemCount(current_list.equals("this_week") ? total_item_count_week : total_item_count_all_time);

                    ProgressBar busy_l = fragment_view.findViewById(R.id.busy_show_lb);
                    busy_l.setVisibility(View.INVISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                Log.d("debug_data", " " + statusCode);
                // 401 deletes every stored TriviaUser row and sends the user to phone-number
                // entry.
                if (statusCode == 401) {
                    new Delete().from(TriviaUser.class).execute();
                    loadFragment(new PhoneNumberAskFragment());
                } else {
                    failed();
                }
            }

        };

        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        client.get(App.getBaseURL() + "event/get_standard_list_lb", params, response_json);
    }


    /** A failed request hides the spinner and says so. */
    private void failed() {
        // Shared by both failure paths of both requests. The toast is skipped when the fragment is
        // detached.
        fragment_view.findViewById(R.id.busy_show_lb).setVisibility(View.INVISIBLE);
        if (getActivity() != null)
            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * request_param is the tab name and initial_id is the offset sent as start_count. The page
     * size is fixed at 50.
     */
    private void getLeaderBoardList(final String request_param, final int initial_id) {

        final AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("request_item_time", request_param);
        params.add("request_item_length", String.valueOf(50));
        params.add("start_count", String.valueOf(initial_id));
        params.add("user_id", String.valueOf(TriviaUser.getLoggedInUserID()));

        // Read again here so that its access token goes into the header.
        TriviaUser user = TriviaUser.getLoggedInUser();

        ProgressBar busy_l = fragment_view.findViewById(R.id.busy_show_lb);
        busy_l.setVisibility(View.VISIBLE);

        JsonHttpResponseHandler response_json = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ArrayList<Winner> winners_all = new ArrayList<>();
                try {
                    String message = response.getString("message");
                    JSONArray winners_list = response.getJSONArray("winner_info");

                    Log.d("Mqtt", "winners_list" + winners_list.length());
                    Log.d("Mqtt", "Create response for " + message);

                    for (int i = 0; i < winners_list.length(); i++) {
                        JSONObject winners_json = (JSONObject) winners_list.get(i);

                        Winner winner = new Winner(winners_json.getString("name"),
                                winners_json.getString("amount"), winners_json.getString("Location"),
                                winners_json.getString("image_url"), Integer.parseInt(winners_json.getString("user_id")));
                        // Ranks follow the server's order, so with offset 50 the first entry gets
                        // rank 51. They are set before the cache is re-sorted below, so a winner
                        // keeps its rank wherever the comparator moves it.
                        winner.setRank_id(initial_id + i + 1);
                        winners_all.add(winner);
                        Log.d("Mqtt", "user is " + winners_list.get(i));
                    }
                    // A first page replaces its cache, so an earlier request for it still in
                    // flight when a tab was tapped adds no second copy.
                    if(request_param.equals("this_week")) {
                        if(initial_id == 0)
                            winners_this_week.clear();
                        winners_this_week.addAll(winners_all);
                        Collections.sort(winners_this_week, new WinnerAmountComparator());

                        // A response for the tab not currently shown only fills its own cache,
                        // which the next tab click copies from.
                        if(current_list.equals("this_week")) {
                            winners.clear();
                            winners.addAll(winners_this_week);
                        }
                        adapter.notifyDataSetChanged();
                    }else{
                        if(initial_id == 0)
                            winners_all_time.clear();
                        winners_all_time.addAll(winners_all);
                        Collections.sort(winners_all_time, new WinnerAmountComparator());

                        if(current_list.equals("all_time")) {
                            winners.clear();
                            winners.addAll(winners_all_time);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // Reached only after all entries have parsed.
                    ProgressBar busy_l = fragment_view.findViewById(R.id.busy_show_lb);
                    busy_l.setVisibility(View.INVISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj) {
                Log.d("debug_data", " " + statusCode);
                if (statusCode == 401) {
                    new Delete().from(TriviaUser.class).execute();
                    loadFragment(new PhoneNumberAskFragment());
                } else {
                    failed();
                }
            }
        };
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        client.get(App.getBaseURL() + "event/get_leader_board_list", params, response_json);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("debug_data", "onResume of Welcome screen");
    }
}
