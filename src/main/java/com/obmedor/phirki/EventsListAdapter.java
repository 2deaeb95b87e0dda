/*
 * Binds each ScheduledEvent of a list it shares with its caller into a card of a RecyclerView and
 * handles the card's taps. onBindViewHolder fills the texts, banner and heart, then sets up three
 * click paths: marking interest posts add_interest and updates the model and count at once; the
 * call-to-action opens its URL in any app that can view it; and the unlock button posts a passcode
 * to unlock_contest. When that unlock succeeds, the card turns public, the event is marked
 * subscribed and an MQTT topic named by the server is subscribed. makePublicEvent and
 * makePrivateEvent switch the same four lock views, and each bind calls one of them so a recycled
 * holder never keeps another event's lock state.
 */
package com.obmedor.phirki;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.Utils.MQTTStarter;
import com.obmedor.phirki.logging.PhirkiLogging;
import com.obmedor.phirki.persistence.ScheduledEvent;
import com.obmedor.phirki.persistence.TriviaUser;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter owns no data of its own: the caller fills the list passed in and must notify the
 * adapter after changing it.
 */
public class EventsListAdapter extends
        RecyclerView.Adapter<EventsListAdapter.ViewHolder> {

    // Store a member variable for the events
    private List<ScheduledEvent> events;
    /**
     * This context serves Picasso, toasts, dialogs and started activities, and it is cast to
     * AppCompatActivity after a successful unlock, so it has to be an activity.
     */
    private Context mContext;
    // Pass in the event list into the constructor
    public EventsListAdapter(Context context,List<ScheduledEvent> all_events) {
        // The list is kept as passed, not copied, so items the caller adds later show up once the
        // caller notifies the adapter.
        events = all_events;
        mContext = context;
    }
    /**
     * The click listeners use this rather than a view's context, so started activities and toasts
     * run on the activity given to the constructor.
     */
    private Context getContext()
    {
        return mContext;
    }
    // Provide a reference to the views for each data item
    // Cache the views for each item in the ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;
        public TextView eventAmount;
        /**
         * Its alpha marks the lock state: 0.5 for a locked private event, 1.0 otherwise.
         */
        public ImageView banngerImage;
        public TextView schedule;
        public TextView event_interested_count;
        public TextView cta_title;
        public TextView interested_show_ht;
        public TextView event_cta_unlock;
        public EditText passcode_text;
        public ProgressBar busy;
        public ImageView lockImage;
        public TextView privateText;
        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.event_title);
            description = itemView.findViewById(R.id.event_description);
            eventAmount = itemView.findViewById(R.id.event_amount);
            banngerImage = itemView.findViewById(R.id.banner_image);
            interested_show_ht = itemView.findViewById(R.id.interested_show);
            event_interested_count = itemView.findViewById(R.id.event_interested_count);
            schedule = itemView.findViewById(R.id.event_schedule);
            cta_title = itemView.findViewById(R.id.event_cta);
            event_cta_unlock = itemView.findViewById(R.id.passcode_submit);
            passcode_text = itemView.findViewById(R.id.passcode_text);
            busy = itemView.findViewById(R.id.passcode_send_busy);
            lockImage = itemView.findViewById(R.id.lock_event);
            privateText = itemView.findViewById(R.id.private_event_text);
        }
    }


    @Override
    public EventsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View eventView = inflater.inflate(R.layout.event_item, parent, false);
        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(eventView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final ViewHolder viewH = viewHolder;
        // A holder may have shown a different event before, so each visible state below is set on
        // both branches rather than only when it differs from the layout.
        final ScheduledEvent scheduledEvent = events.get(position);
        // Set item views based on your views and data model
        TextView title = viewHolder.title;
        title.setText(scheduledEvent.getTitle());

        final TextView description = viewHolder.description;
        description.setText(scheduledEvent.getDescription());

        TextView eventAmount = viewHolder.eventAmount;
        // The prize value is appended to the rupee sign, so a prize of 500 reads "Prize ₹500".
        eventAmount.setText("Prize ₹" + scheduledEvent.getPrizeMoney());

        TextView intertested_show = viewHolder.interested_show_ht;
        // Both branches set a background, because a recycled holder could otherwise keep the
        // filled heart of an earlier event.
        if(scheduledEvent.getIsCurrentUserInterested()) {
            intertested_show.setBackgroundResource(R.mipmap.heart);
        }
        else {
            intertested_show.setBackgroundResource(R.drawable.heart_blank);
        }
        ImageView img = viewHolder.banngerImage;

        TextView schedule = viewHolder.schedule;
        schedule.setText(scheduledEvent.getEventTime());

        final TextView event_interested_count = viewHolder.event_interested_count;
        // A count of 12 reads "12 people interested".
        event_interested_count.setText(Integer.toString(scheduledEvent.getInterestedUsersCount()) + " people interested");




        // Picasso loads the banner in the background, scales it to the ImageView's measured size
        // and crops the centre.
        Picasso.with(mContext).load(scheduledEvent.getBannerImageURL()).fit().centerCrop().into(img);


        // Only an unmarked event gets this listener; nothing here sends a request to remove
        // interest. A marked event clears the one a recycled holder may still carry.
        if(!scheduledEvent.getIsCurrentUserInterested()) {
            intertested_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card and the model change right away, without waiting for the server;
                    // the request's handlers only log, so a failed post leaves the card marked.
                    HashMap<String,String> eventMap = new HashMap<>();
                    eventMap.put("contest_id",Long.toString(scheduledEvent.getContestID()));
                    PhirkiLogging.log(PhirkiLogging.CLICKED_INTERESTED, eventMap);
                    sendInterestPreferenceToServer(scheduledEvent.getContestID());
                    intertested_show.setBackgroundResource(R.mipmap.heart);
                    scheduledEvent.setCurrentUserInterested();
                    // The count is read again after setCurrentUserInterested, so the text shows
                    // whatever that call did to the model's count.
                    event_interested_count.setText(Integer.toString(scheduledEvent.getInterestedUsersCount()) + " people interested");
                }
            });
        }
        else {
            intertested_show.setOnClickListener(null);
        }

        final TextView event_cta_unlock = viewHolder.event_cta_unlock;

        // The unlock button shows only for a private event the user has not subscribed to;
        // makePublicEvent and makePrivateEvent below set this same view again by the same rule.
        if(scheduledEvent.getIsPrivateEvent()) {
            if(scheduledEvent.getIsSubscribed())
            {
                event_cta_unlock.setVisibility(View.INVISIBLE);

            }
            else
            {
                event_cta_unlock.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            event_cta_unlock.setVisibility(View.INVISIBLE);
        }


        final TextView cta = viewHolder.cta_title;
        final String cta_title_text = scheduledEvent.getCTAActionTitle();
        final String cta_action_url = scheduledEvent.getCtaActionURL();

        // Both the title and the URL must be non-null and non-empty; a title with an empty URL,
        // for example, hides the call-to-action.
        if(cta_title_text != null && !cta_title_text.isEmpty() && cta_action_url != null && !cta_action_url.isEmpty()) {

            cta.setText(cta_title_text);
            cta.setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams mlp =
                    (ViewGroup.MarginLayoutParams) description.getLayoutParams();

            // With the call-to-action row showing, the description loses its margins; the else
            // branch puts them back.
            mlp.setMargins(0,0,0,0);

            // This listener is attached only in this branch. A recycled holder whose event has no
            // call-to-action keeps an old listener, but on a view set to GONE.
            cta.setOnClickListener(new View.OnClickListener()

                                   {
                                       @Override
                                       public void onClick(View view) {
                                           HashMap<String,String> eventMap = new HashMap<>();
                                           eventMap.put("contest_id",Long.toString(scheduledEvent.getContestID()));
                                           eventMap.put("action_url",scheduledEvent.getCtaActionURL());
                                           PhirkiLogging.log(PhirkiLogging.CLICKED_CTA, eventMap);
                                           try {
                                               // ACTION_VIEW uses the URL captured at bind time. If
                                               // no installed app handles its scheme, startActivity
                                               // throws ActivityNotFoundException, which is caught
                                               // below and reported in a toast.
                                               Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                                       Uri.parse(cta_action_url));
                                               getContext().startActivity(myIntent);
                                           }
                                           catch (ActivityNotFoundException e)
                                           {
                                               Toast.makeText(getContext(), "No application can handle this" +
                                                               " request. Please install a webbrowser",
                                                       Toast.LENGTH_LONG).show();
                                               e.printStackTrace();
                                           }
                                       }
                                   }
            );
        }
        else
        {
            cta.setVisibility(View.GONE);
            // A recycled holder gets back the layout's margins above and below the description.
            int margin = description.getResources().getDimensionPixelSize(R.dimen.event_description_margin);
            ((ViewGroup.MarginLayoutParams) description.getLayoutParams()).setMargins(0, margin, 0, margin);
        }

        Log.d("debug_data","IS private event "+Boolean.toString(scheduledEvent.getIsPrivateEvent()));
        // Only a private event the user has not subscribed to gets the locked look; public events
        // and subscribed private ones both take the public look.
        if(scheduledEvent.getIsPrivateEvent()) {
            if(scheduledEvent.getIsSubscribed())
            {
                makePublicEvent(viewH);
            }
            else
            {
                makePrivateEvent(viewH);

            }
        }
        else
        {
            makePublicEvent(viewH);
        }



        final ProgressBar busy = viewHolder.busy;

        // The listener is set on every bind, whatever the button's visibility; taps can only
        // arrive while makePrivateEvent has made it visible.
        event_cta_unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The passcode is read when the button is tapped, not when the card is bound, so
                // it is whatever the user has typed into this holder's field.
                final EditText passcode_text = viewH.passcode_text;
                Log.d("debu_data","pass_code_text length is "+passcode_text.getText().toString().length());
                // Only an empty field is rejected; a passcode of spaces alone is sent as typed.
                if(passcode_text.getText().toString().equals(""))
                {
                    Toast.makeText(mContext,"Passkey is invalid",Toast.LENGTH_LONG).show();
                }
                else {
                    // The spinner stays visible until one of the three response handlers below
                    // hides it.
                    busy.setVisibility(View.VISIBLE);
                    final String passcode = passcode_text.getText().toString();

                    AsyncHttpClient client = new AsyncHttpClient();
                    TriviaUser user = TriviaUser.getLoggedInUser();
                    client.addHeader("Accept", "application/json");
                    // The logged-in user's access token goes in a Bearer Authorization header,
                    // just as in sendInterestPreferenceToServer.
                    client.addHeader("Authorization", "Bearer " + user.AccessToken);
                    RequestParams params = new RequestParams();
                    params.add("passcode", passcode);
                    params.add("contest_id", scheduledEvent.getContestID().toString());
                    JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            busy.setVisibility(View.INVISIBLE);
                            try {

                                // Any error_code other than exactly "SUCCESS" opens the refusal
                                // dialog. A response without error_code throws JSONException,
                                // which is only printed; the spinner is already hidden at that
                                // point.
                                if (response.getString("error_code").equals("SUCCESS")) {
                                    // The card changes only while this holder still shows the event.
                                    if (viewH.getAdapterPosition() == events.indexOf(scheduledEvent)) {
                                        makePublicEvent(viewH);
                                        event_cta_unlock.setVisibility(View.INVISIBLE);
                                    }
                                    // The model is marked subscribed even if this holder now shows
                                    // another event, so the next bind of this event takes the
                                    // public look.
                                    scheduledEvent.setCurrentUserSubscribed();
                                    String channel = response.getString("channel");
                                    // The cast needs the adapter's context to be an
                                    // AppCompatActivity. The topic comes from the response's
                                    // channel field, and a missing field ends in the catch below
                                    // before any subscription.
                                    MQTTStarter starter = new MQTTStarter((AppCompatActivity) mContext);
                                    starter.subscribeTopic(channel);
                                }
                                else {
                                    // The dialog cannot be cancelled, so its OK button is the only
                                    // way out; that button also clears the passcode for another
                                    // try.
                                    View confirmation_view = LayoutInflater.from(mContext).inflate(R.layout.private_event_dialog, null);
                                    TextView ok_confirm = confirmation_view.findViewById(R.id.ok_confirm);
                                    final Dialog dlg = new Dialog(mContext);
                                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dlg.setCancelable(false);
                                    dlg.setContentView(confirmation_view);
                                    ok_confirm.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            passcode_text.setText("");
                                            dlg.dismiss();
                                        }
                                    });
                                    dlg.show();
                                }
                                } catch(JSONException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                Log.d("debug_data", "failure1");
                                Log.d("debug_data", "status code is " + statusCode);
                                busy.setVisibility(View.INVISIBLE);
                                Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                                Log.d("debug_data", "failure2");
                                Log.d("debug_data", "status code is " + statusCode);
                                busy.setVisibility(View.INVISIBLE);
                                Toast.makeText(mContext, R.string.request_failed, Toast.LENGTH_LONG).show();
                            }
                        };


                    // The path is appended straight to App.getBaseURL(), so the base has to end
                    // with a slash to form a valid URL.
                    client.post(App.getBaseURL()+"user/activity/unlock_contest", params, jrep);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Posts the contest id to add_interest and returns at once. None of the handlers touch the
     * views or the model; onBindViewHolder has already updated both.
     */
    private void sendInterestPreferenceToServer(Long contest_id) {
        AsyncHttpClient client = new AsyncHttpClient();
        TriviaUser user = TriviaUser.getLoggedInUser();
        client.addHeader("Accept","application/json");
        client.addHeader("Authorization", "Bearer "+user.AccessToken);
        RequestParams params = new RequestParams();
        params.add("contest_id", String.valueOf(contest_id));
        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("debug_data","Interest added");
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.d("debug_data","failure1");
                Log.d("debug_data","status code is "+statusCode);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.d("debug_data","Add upi failure");
                Log.d("debug_data","status code is "+statusCode);
                Log.d("debug_data","status code is "+throwable.getMessage());
            }
        };
        client.post(App.getBaseURL()+"user/activity/add_interest", params,jrep);
    }


    /**
     * Gives a card the public look: full-opacity banner, and the lock icon, private label, unlock
     * button and passcode field all INVISIBLE, so they keep their space and the card height stays
     * the same.
     */
    private void makePublicEvent(EventsListAdapter.ViewHolder viewHolder)
    {
        viewHolder.banngerImage.setAlpha(1.00f);
        ImageView lock_icon = viewHolder.lockImage;
        lock_icon.setVisibility(View.INVISIBLE);
        TextView private_text = viewHolder.privateText;
        private_text.setVisibility(View.INVISIBLE);
        TextView event_cta_unlock = viewHolder.event_cta_unlock;
        event_cta_unlock.setVisibility(View.INVISIBLE);
        EditText passcode_text = viewHolder.passcode_text;
        passcode_text.setVisibility(View.INVISIBLE);
    }

    /**
     * The mirror of makePublicEvent: half-opacity banner, with the lock icon, private label,
     * unlock button and passcode field all visible.
     */
    private void makePrivateEvent(EventsListAdapter.ViewHolder viewHolder)
    {
        viewHolder.banngerImage.setAlpha(0.5f);
        ImageView lock_icon = viewHolder.lockImage;
        lock_icon.setVisibility(View.VISIBLE);
        TextView private_text = viewHolder.privateText;
        private_text.setVisibility(View.VISIBLE);
        TextView event_cta_unlock = viewHolder.event_cta_unlock;
        event_cta_unlock.setVisibility(View.VISIBLE);
        EditText passcode_text = viewHolder.passcode_text;
        passcode_text.setVisibility(View.VISIBLE);
    }



}
