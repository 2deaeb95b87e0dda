/*
 * Shows the events list and loads it from the server. onCreateView sets up a RecyclerView over an
 * empty list with a vertical layout and dividers, points two home controls back to the welcome
 * screen, and then starts the fetch. getStandardViewList sends a GET with the user id and Bearer
 * token. On success, each contest in the JSON becomes a ScheduledEvent, appended to the list the
 * adapter shares and then announced with notifyDataSetChanged. A JSON failure with status 401
 * deletes every stored TriviaUser and switches to the phone number screen; any other failure goes
 * through failed(). All screen changes go through loadFragment, which does nothing once the
 * fragment has no activity.
 */
package com.obmedor.phirki;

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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.persistence.ScheduledEvent;
import com.obmedor.phirki.persistence.TriviaUser;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsListFragment extends Fragment {

    /**
     * Kept so the response handlers can find the spinner after onCreateView has returned.
     */
    View fragment_view;
    RecyclerView rvEvents;
    ArrayList<ScheduledEvent> all_events;
    EventsListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment_view = inflater.inflate(R.layout.fragment_events_list, container, false);

        rvEvents = fragment_view.findViewById(R.id.events_list);

        // A new list on each onCreateView, and the same object the adapter receives, so the addAll
        // in the response handler is what fills the adapter.
        all_events = new ArrayList<>();

        adapter = new EventsListAdapter(getActivity(), all_events);
        rvEvents.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvEvents.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(rvEvents.getContext(),
                layoutManager.getOrientation());
        rvEvents.addItemDecoration(dividerItemDecoration);

        TextView home = fragment_view.findViewById(R.id.go_to_welcome_screen);

        // The text link and the home image below lead to the same place: a new
        // WelcomeScreenFragment in fragment_holder.
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadFragment(new WelcomeScreenFragment());
            }
        });


        ImageView imag = fragment_view.findViewById(R.id.home_screen);

        imag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                loadFragment(new WelcomeScreenFragment());
            }
        });

        getStandardViewList();


        return fragment_view;
    }
    private void loadFragment(Fragment fragment_to_start) {
        // Responses can arrive after the fragment has been detached; getActivity() is then null
        // and no transaction is attempted.
        if(getActivity() != null)
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder,fragment_to_start);
            // commitAllowingStateLoss lets the swap happen even after the activity has saved its
            // state, which a plain commit would reject with an exception; the change can then be
            // lost if the activity is restored.
            ft.commitAllowingStateLoss();
        }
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


    private void getStandardViewList(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        TriviaUser user = TriviaUser.getLoggedInUser();
        // The user id travels as a query parameter, and the access token is added as a Bearer
        // header just before the request is sent.
        params.add("user_id", String.valueOf(user.UserID));
        // The spinner is hidden after a successful parse, or when the request fails.
        ProgressBar prog = fragment_view.findViewById(R.id.busy_show_all_event_fetch);
        prog.setVisibility(View.VISIBLE);


        JsonHttpResponseHandler response_json = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ArrayList<ScheduledEvent> updated_events = new ArrayList<>();
                try {
                    JSONArray all_contests = response.getJSONArray("AllContests");
                    Log.d("debug_data", "All contests count " + all_contests.length());

                    // Each field is read with getString, so one missing key throws JSONException
                    // and ends the loop. The catch only prints it, and nothing from this response
                    // is added to the list.
                    for(int i=0;i<all_contests.length();++i)
                    {
                        JSONObject obj = all_contests.getJSONObject(i);
                        String event_time = obj.getString("EventTime");
                        // The day, month and date-time values are read only to be discarded; a
                        // contest lacking any of them still aborts the parse.
                        obj.getString("EventDay");
                        String event_date = obj.getString("EventDate");
                        obj.getString("EventMonth");
                        obj.getString("EventDateTime");


                        Log.d("debug_data", obj.getString("Title"));
                        Log.d("debug_data", obj.getString("Amount"));
                        Log.d("debug_data", obj.getString("Description"));
                        Log.d("debug_data", obj.getString("EventSchedule"));
                        Log.d("debug_data", obj.getString("ImageURL"));
                        Log.d("debug_data", obj.getString("InterestedCount"));
                        Log.d("debug_data", obj.getString("IsCurrentUserInterested"));
                        Log.d("debug_data", obj.getString("CTATitle"));
                        Log.d("debug_data", obj.getString("CTAActionURL"));
                        Log.d("debug_data", "is pvt "+obj.getString("IsPrivate"));
                        Log.d("debug_data", "is subscribed" +obj.getString("IsSubscribed"));

                        // The schedule joins time and date with a comma and two spaces, so "T" and
                        // "D" give "T,  D". Boolean.valueOf yields true only for "true" in any
                        // letter case; InterestedCount and contest_id must parse as numbers.
                        ScheduledEvent current_event = new ScheduledEvent(Long.parseLong(obj.getString("contest_id")),obj.getString("ImageURL"),
                                obj.getString("Title"),obj.getString("Description"),
                                Integer.parseInt(obj.getString("InterestedCount")),
                                event_time+",  "+event_date,obj.getString("Amount"),
                                Boolean.valueOf(obj.getString("IsCurrentUserInterested")),
                                Boolean.valueOf(obj.getString("IsPrivate")),
                                Boolean.valueOf(obj.getString("IsSubscribed")),obj.getString("CTATitle"),
                                obj.getString("CTAActionURL"));
                        updated_events.add(current_event);
                    }

                    // Adds to what the list already holds; onCreateView creates a new list before
                    // each fetch, so one call does not repeat events.
                    all_events.addAll(updated_events);
                    adapter.notifyDataSetChanged();
                    ProgressBar prog = fragment_view.findViewById(R.id.busy_show_all_event_fetch);
                    prog.setVisibility(View.INVISIBLE);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject obj)
            {
                Log.d("debug_data", " "+statusCode);
                // A 401 with a JSON body means the token was refused: every stored TriviaUser row
                // is deleted, so the user must sign in again through the phone number screen.
                if(statusCode == 401)
                {
                    new Delete().from(TriviaUser.class).execute();
                    loadFragment(new PhoneNumberAskFragment());
                }
                else
                {
                    failed();
                }
            }

        };
        client.addHeader("Accept","application/json");
        client.addHeader("Authorization","Bearer "+user.AccessToken);
        // A GET request, so the parameters go into the query string.
        client.get(App.getBaseURL()+"event/getEventsList", params, response_json);
    }

    /** A failed fetch hides the spinner and says so. */
    private void failed(){
        // The spinner is hidden even when the fragment is detached, because fragment_view is still
        // held; the toast needs an attached activity.
        fragment_view.findViewById(R.id.busy_show_all_event_fetch).setVisibility(View.INVISIBLE);
        if(getActivity() != null)
            Toast.makeText(getActivity(), R.string.request_failed, Toast.LENGTH_LONG).show();
    }

}
