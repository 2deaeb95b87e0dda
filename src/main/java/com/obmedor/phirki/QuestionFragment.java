/*
 * Shows one trivia question either as a live question or as its result, chosen by the "mode"
 * fragment argument. onViewCreated registers the broadcast receiver and fills the answer views
 * from the arguments through preSetupAnswerTexts. It then starts a ten-second countdown in
 * QUESTION mode, or paints the outcome in RESULT mode. The countdown thread sends local
 * "pre_timeout" and "timeout" broadcasts back to this fragment's receiver, and an unanswered
 * timeout is reported to the server. Answers and timeouts are posted over HTTP, and the replies
 * are saved into the logged-in TriviaUser and a per-question UserResponse, which RESULT mode later
 * reads. The flags clicked_answer, is_time_out and running are shared between tap handlers, the
 * receiver, network callbacks and lifecycle methods.
 */
package com.obmedor.phirki;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obmedor.phirki.Utils.ExoPlayerVideoHandler;
import com.obmedor.phirki.Utils.LoggerHelper;
import com.obmedor.phirki.logging.PhirkiLogging;
import com.obmedor.phirki.persistence.PhirkiLog;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.UserResponse;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends Fragment {
    TextView tv;
    SimpleExoPlayerView exoPlayerView;
    /**
     * Builder and dialog are kept as fields so onDestroy can dismiss a dialog that
     * showDialogIfNeeded left open.
     */
    AlertDialog.Builder dialog = null;
    AlertDialog alertDialog = null;
    /**
     * Created without an explicit looper, so it is bound to the looper of the thread that
     * constructs the fragment; startTimer's worker thread posts its countdown text updates through
     * it so they run there instead of on the worker.
     */
    private Handler handler = new Handler();
    /**
     * True only between onResume and onPause; it gates the countdown animation and loadFragment's
     * transaction.
     */
    Boolean running = false;
    /**
     * Maps displayed option text to option id; tap handlers look ids up by the text on screen, so
     * two options with identical text would share one entry.
     */
    HashMap<String, String> answer_map = new HashMap<>();
    /**
     * These three maps are keyed by option id, so setupResultModeDisplay can find the text, count
     * and background views of the correct and the chosen option.
     */
    HashMap<String, TextView> answer_map_to_tv = new HashMap<>();
    HashMap<String, TextView> answer_map_to_count_tv = new HashMap<>();
    HashMap<String, RelativeLayout> answer_map_to_option_grp = new HashMap<>();
    /**
     * Filled from the arguments in preSetupAnswerTexts and parsed with Integer.parseInt when
     * responses are saved, so it must hold a numeric string by then.
     */
    String question_id = "";
    String contest_id = "";
    View fragment_view;
    /**
     * Set by the timeout broadcast; after that every answer tap is rejected.
     */
    Boolean is_time_out = false;
    Boolean has_answered = false;

    /**
     * One receiver serves three actions: "show_users_count" arrives through the activity-level
     * registration, while "pre_timeout" and "timeout" come through LocalBroadcastManager from
     * startTimer.
     */
    BroadcastReceiver broadCastNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intent_action = intent.getAction();
            Log.d("debug_data", "msg in broadcast");
            if (intent_action.equals("show_users_count")) {
                // The count arrives as a ready-made string extra and is shown unchanged.
                String users_count = intent.getStringExtra("users_count");
                TextView u_count = getView().findViewById(R.id.users_count);
                u_count.setText(users_count);
            }
            else if (intent_action.equals("pre_timeout")) {
                // At the pre-timeout tick the countdown number becomes visible, while the result
                // banner and the video view are hidden.
                tv.setVisibility(View.VISIBLE);
                TextView correct_incorrect = getView().findViewById(R.id.correct_incorrect);
                correct_incorrect.setVisibility(View.INVISIBLE);
                SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.circular_video_view);
                exoPlayerView.setVisibility(View.INVISIBLE);

            } else if (intent_action.equals("timeout")) {
                // On timeout the countdown, video and progress ring are hidden and the banner
                // switches to the times-up text with a shake animation.
                tv.setVisibility(View.INVISIBLE);
                SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.circular_video_view);
                exoPlayerView.setVisibility(View.INVISIBLE);
                ProgressBar pbar = fragment_view.findViewById(R.id.circularProgressbar);
                pbar.setVisibility(View.INVISIBLE);

                TextView correct_incorrect = getView().findViewById(R.id.correct_incorrect);
                correct_incorrect.setVisibility(View.VISIBLE);
                correct_incorrect.setText(R.string.times_up);
                correct_incorrect.setBackgroundResource(R.drawable.times_up);
                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shakeanim);
                // Setting this before any later tap is handled makes the tap handlers refuse
                // answers from this point on.
                is_time_out = true;
                correct_incorrect.setAnimation(shake);
                Log.d("debg_data", "timeout hit " + clicked_answer);
                TriviaUser user = TriviaUser.getLoggedInUser();
                // Logging payload; it is built for every timeout, and the extra key added below
                // marks the case where the timeout was also sent to the server.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("time_out", "YES");
                    obj.put("question_id", question_id);
                } catch(JSONException e) {
                    e.printStackTrace();
                    LoggerHelper.sendMQTTEchoResp(e.toString());
                    LoggerHelper.sendMQTTEchoResp(e.getMessage());
                }

                //Report the timeout only if no answer was given and the user is still in play
                if (!clicked_answer && !user.IsEliminated) {
                    try {
                        obj.put("sending_timeput", "YES");
                    } catch(JSONException e) {
                        e.printStackTrace();
                        LoggerHelper.sendMQTTEchoResp(e.toString());
                        LoggerHelper.sendMQTTEchoResp(e.getMessage());
                    }
                    // Asks the server how the missed answer affects this user; the reply is stored
                    // for RESULT mode.
                    checkTimeoutLifeline();
                }
                // Logged whether or not the timeout was reported.
                PhirkiLog.Log(PhirkiLog.QUESTION_TIME_OUT, obj);
            }
        }
    };

    /**
     * Starts at -1 so the first loop pass raises it to 0 and shows 10. It reaches 10 on the
     * eleventh pass, which ends the loop.
     */
    int pStatus = -1;
    /**
     * Set after the first accepted tap; it blocks further taps and stops the timeout from being
     * reported for this question.
     */
    boolean clicked_answer = false;

    /**
     * Marks the fragment as running and starts the user's video; fragment_view is already set here
     * because onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        running = true;
        TriviaUser user = TriviaUser.getLoggedInUser();
        openVideo();
        Log.e("debug_data", "onResume of question fragment");
    }


    /**
     * Hands the video view back to the shared player handler as backgrounded, so playback does not
     * continue while the fragment is not visible.
     */
    @Override
    public void onPause(){
        Log.d("debug_data", "fragment paused");
        running = false;
        ExoPlayerVideoHandler.getInstance().goToBackground(fragment_view.findViewById(R.id.circular_video_view));
        super.onPause();
    }

    /**
     * The receiver is unregistered from both the activity and LocalBroadcastManager because
     * setUpBroadcastreceiver registered it with both.
     */
    @Override
    public void onDestroy() {
        Log.d("debug_data", "fragment destoryed");
        running = false;
        getActivity().unregisterReceiver(broadCastNewMessage);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadCastNewMessage);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        super.onDestroy();
    }
    /**
     * The inflated root is kept in fragment_view, and almost every other method looks views up
     * through it, so none of them may run before this.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment_view = inflater.inflate(R.layout.fragment_question_display, container, false);
        return fragment_view;
    }

    /**
     * Order matters: preSetupAnswerTexts builds the id maps that setupResultModeDisplay reads, so
     * it must run first. The "mode" argument must be non-null because equals is called on it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setUpBroadcastreceiver();
        getResources().getDrawable(R.drawable.circle_shape);
        tv = fragment_view.findViewById(R.id.tv);
        tv.setVisibility(View.INVISIBLE);

        Log.d("debug_data", "question fragment");
        String mode = getArguments().getString("mode");
        preSetupAnswerTexts(mode);
        if(mode.equals("QUESTION")) {
            startTimer(fragment_view);
        } else if(mode.equals("RESULT")) {
            setupResultModeDisplay();
        }

        TriviaUser user = TriviaUser.getLoggedInUser();
        TextView online_cnt = view.findViewById(R.id.users_count);
        // The online count is shown only when the stored value is non-empty; otherwise the view is
        // hidden.
        if (user.OnlineUsersCount != null && !user.OnlineUsersCount.equals("")) {
            online_cnt.setText(user.OnlineUsersCount);
            online_cnt.setVisibility(View.VISIBLE);
        }
        else {
            online_cnt.setText(user.OnlineUsersCount);
            online_cnt.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Two clocks run side by side: a linear ObjectAnimator fills the progress ring from 0 to 10000
     * over 10000 ms, and a worker thread ticks once per second to update the number and fire the
     * broadcasts.
     */
    public void startTimer(View view) {

        final ProgressBar mProgress = view.findViewById(R.id.circularProgressbar);
        mProgress.setMax(10000);
        final ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mProgress, "progress", 0, 10000);
        progressAnimator.setDuration(10000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
        // Count down the seconds on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass increments pStatus, posts a text update, may broadcast, then sleeps
                // one second. Passes run at pStatus 0 through 10, so the timeout broadcast comes
                // about ten seconds after the start, matching the ring animation.
                while (pStatus < 10) {
                    pStatus += 1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the seconds left, for example pStatus 3 gives "7". The value
                            // is read when the posted runnable runs on the handler's thread.
                            tv.setText(""+ (10 - pStatus));
                            if (running) {
                                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out_animation);
                                // The zoom animation plays only on pStatus 7, 8 and 9, which show
                                // 3, 2 and 1. Other ticks clear it, and nothing is animated while
                                // paused.
                                if (pStatus >= 7 && pStatus <= 9) {
                                    tv.setAnimation(shake);
                                } else {
                                    tv.setAnimation(null);
                                }
                            }
                        }
                    });

                    // Fires exactly once, when three seconds remain.
                    if (pStatus == 7) {
                        Intent intent = new Intent("pre_timeout");
                        // The fragment can be detached while the thread is still counting; in that
                        // case the broadcast is skipped.
                        if (getActivity() != null) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }
                    // pStatus equals 10 only on the last pass, so the timeout broadcast is sent
                    // once per timer.
                    if (pStatus >= 10) {
                        Intent intent = new Intent("timeout");
                        if (getActivity() != null) {
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }
                    // An interrupt only logs and shortens that tick; the loop carries on.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }

    /**
     * Resolves the tapped text to its option id and records the choice locally before the network
     * call. user.AnswerId and a provisional UserResponse with IsCorrect false are saved first, so
     * RESULT mode has a record even if the request fails. The server's reply then updates that
     * record and the user's elimination flag.
     */
    public void sendAnswerAndRecordResponse(String option_text) {
        // Yields null if the text is not a key in answer_map.
        String option_id = answer_map.get(option_text);
        TriviaUser user  = TriviaUser.getLoggedInUser();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        RequestParams params = new RequestParams();
        params.add("question_id", question_id);
        params.add("answer_id", option_id);
        params.add("version", getAppVersion());
        user.LastAnsweredQuestionId = question_id;
        user.AnswerId = option_id;
        user.save();
        UserResponse current_response = new UserResponse();
        current_response.IsCorrect = false;
        // Throws NumberFormatException if question_id is not numeric, before any request is sent.
        current_response.QuestionId =  Integer.parseInt(question_id);
        current_response.AnswerId = option_id;
        current_response.save();
        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String error_message = response.getString("error_message");
                    // The server reports success through the "error_message" field holding
                    // "SUCCESS"; any other value is shown to the user as a toast.
                    if (error_message.equals("SUCCESS")) {
                        // Reloads the provisional record saved above by question id, so the
                        // server's verdict overwrites it rather than creating a second one.
                        UserResponse current_response =  UserResponse.getUserResponse(Integer.parseInt(question_id));
                        Boolean is_eliminated = response.getBoolean("is_eliminated");
                        Boolean is_correct = response.getBoolean("is_correct");
                        String display_message = response.optString("display_message");
                        current_response.IsCorrect = is_correct;
                        current_response.QuestionId =  Integer.parseInt(question_id);
                        current_response.PopupMessage = display_message;
                        current_response.save();
                        TriviaUser user = TriviaUser.getLoggedInUser();
                        user.IsEliminated = is_eliminated;
                        user.save();
                    }
                    else {
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                PhirkiLogging.log(PhirkiLogging.TIMEOUT_SEND_RESPONSE_FAILURE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 401 clears the stored token and switches to the phone number screen, but
                // loadFragment does that only while this fragment is running.
                if (statusCode == 401) {
                    user.AccessToken = "";
                    user.save();
                    loadFragment(new PhoneNumberAskFragment());
                }
            }
        };
        client.post(App.getBaseURL() + "user/activity/response_with_ref", params, jrep);
    }

    /**
     * Swaps the activity's fragment_holder content. It is skipped when paused, and
     * commitAllowingStateLoss lets the commit proceed even after the activity state has been
     * saved.
     */
    private void loadFragment(Fragment fragment_to_start) {
        if (running) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Feeds the user's stored VideoURL into the shared ExoPlayerVideoHandler and brings it to the
     * foreground; with no URL stored, nothing is prepared.
     */
    private void openVideo() {
        TriviaUser user = TriviaUser.getLoggedInUser();
        String videoUrl = user.VideoURL;
        SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.circular_video_view);
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        if (videoUrl != null && exoPlayerView != null) {
            ExoPlayerVideoHandler.getInstance().prepareExoPlayerForUri(getActivity(), Uri.parse(videoUrl), exoPlayerView);
            ExoPlayerVideoHandler.getInstance().goToForeground();
        }
    }

    /**
     * The users-count action is registered on the activity context so it can come from outside the
     * app process's local bus, while the two timer actions use LocalBroadcastManager because
     * startTimer sends them there.
     */
    private void setUpBroadcastreceiver() {
        IntentFilter pre_timeout = new IntentFilter("pre_timeout");
        IntentFilter timeout = new IntentFilter("timeout");
        IntentFilter users_count = new IntentFilter("show_users_count");
        getActivity().registerReceiver(broadCastNewMessage, users_count);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadCastNewMessage, pre_timeout);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadCastNewMessage, timeout);
    }

    /**
     * Wires the three answer options in three steps. In QUESTION mode it attaches tap handlers
     * first. In every mode it then reads the arguments, resets text colours, rebuilds the four
     * maps and fills the texts. It finishes by filling response counts in RESULT mode and greying
     * every option for an eliminated user.
     */
    private void preSetupAnswerTexts(final String display_mode) {
        final TextView answer_a = fragment_view.findViewById(R.id.answer_a);
        final TextView answer_b = fragment_view.findViewById(R.id.answer_b);
        final TextView answer_c = fragment_view.findViewById(R.id.answer_c);
        final TextView answer_a_count_tv = fragment_view.findViewById(R.id.answer_a_count);
        final TextView answer_b_count_tv = fragment_view.findViewById(R.id.answer_b_count);
        final TextView answer_c_count_tv = fragment_view.findViewById(R.id.answer_c_count);
        final RelativeLayout option_group_a = fragment_view.findViewById(R.id.option_group_a);
        final RelativeLayout option_group_b = fragment_view.findViewById(R.id.option_group_b);
        final RelativeLayout option_group_c = fragment_view.findViewById(R.id.option_group_c);
        if (display_mode.equals("QUESTION")) {
            // Tap on option A; the handlers for B and C below repeat this logic with the
            // highlighted and disabled groups swapped.
            answer_a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View av) {
                    TriviaUser user  = TriviaUser.getLoggedInUser();
                    JSONObject obj = new JSONObject();
                    // The log payload captures the state before the decision, so every tap is
                    // logged whether it is accepted or refused.
                    try {
                        obj.put("question_id", question_id);
                        obj.put("answer", answer_a.getText());
                        obj.put("is_time_out", is_time_out);
                        obj.put("clicked_answer", clicked_answer);
                        obj.put("is_eliminated", user.IsEliminated);
                        obj.put("answer_order", "A");
                        obj.put("answer_id", answer_map.get(answer_a.getText()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the first tap counts, and only before timeout for a user who is not
                    // eliminated. A repeat tap gets a toast, while taps after timeout or by an
                    // eliminated user are only logged.
                    if (!clicked_answer && !is_time_out && !user.IsEliminated) {
                        option_group_a.setBackgroundResource(R.drawable.overrectangleselected);
                        answer_a.setTextColor(Color.parseColor("#ffffff"));
                        option_group_b.setBackgroundResource(R.drawable.disabled_button);
                        option_group_c.setBackgroundResource(R.drawable.disabled_button);
                        try {
                            obj.put("sending_answer", "YES");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendAnswerAndRecordResponse(answer_a.getText().toString());
                        // Set only after the send call; handlers run on the UI thread, so a second
                        // tap cannot slip in between.
                        clicked_answer = true;
                    }
                    else if (clicked_answer)
                        Toast.makeText(getActivity(), "You can't change answer", Toast.LENGTH_SHORT).show();
                    PhirkiLog.Log(PhirkiLog.TAPPED_ANSWER, obj);
                }
            });

            // Same rules as option A, with B highlighted and A and C disabled.
            answer_b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View av) {
                    TriviaUser user  = TriviaUser.getLoggedInUser();
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("question_id", question_id);
                        obj.put("answer", answer_b.getText());
                        obj.put("is_time_out", is_time_out);
                        obj.put("clicked_answer", clicked_answer);
                        obj.put("is_eliminated", user.IsEliminated);
                        obj.put("answer_order", "B");
                        obj.put("answer_id", answer_map.get(answer_b.getText()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!clicked_answer && !is_time_out && !user.IsEliminated) {
                        option_group_b.setBackgroundResource(R.drawable.overrectangleselected);
                        answer_b.setTextColor(Color.parseColor("#ffffff"));
                        option_group_c.setBackgroundResource(R.drawable.disabled_button);
                        option_group_a.setBackgroundResource(R.drawable.disabled_button);
                        try {
                            obj.put("sending_answer", "YES");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendAnswerAndRecordResponse(answer_b.getText().toString());
                        clicked_answer = true;
                    }
                    else if (clicked_answer)
                        Toast.makeText(getActivity(), "You can't change answer", Toast.LENGTH_SHORT).show();
                    PhirkiLog.Log(PhirkiLog.TAPPED_ANSWER, obj);
                }
            });


            // Same rules as option A, with C highlighted and A and B disabled.
            answer_c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View av) {
                    TriviaUser user  = TriviaUser.getLoggedInUser();
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("question_id", question_id);
                        obj.put("answer", answer_c.getText());
                        obj.put("is_time_out", is_time_out);
                        obj.put("clicked_answer", clicked_answer);
                        obj.put("is_eliminated", user.IsEliminated);
                        obj.put("answer_order", "C");
                        obj.put("answer_id", answer_map.get(answer_c.getText()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!clicked_answer && !is_time_out && !user.IsEliminated) {
                        option_group_c.setBackgroundResource(R.drawable.overrectangleselected);
                        answer_c.setTextColor(Color.parseColor("#ffffff"));
                        option_group_b.setBackgroundResource(R.drawable.disabled_button);
                        option_group_a.setBackgroundResource(R.drawable.disabled_button);
                        try {
                            obj.put("sending_answer", "YES");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendAnswerAndRecordResponse(answer_c.getText().toString());
                        clicked_answer = true;
                    }
                    else if (clicked_answer)
                        Toast.makeText(getActivity(), "You can't change answer", Toast.LENGTH_SHORT).show();
                    PhirkiLog.Log(PhirkiLog.TAPPED_ANSWER, obj);
                }
            });
        }

        question_id = getArguments().getString("question_id");
        contest_id = getArguments().getString("contest_id");
        Log.d("debug_data", "question id is " + question_id);
        TextView tv_a = fragment_view.findViewById(R.id.answer_a);
        // Text colours are reset here because tap handling and setupResultModeDisplay change them
        // to mark a selection.
        tv_a.setTextColor(Color.parseColor("#3F4152"));

        TextView tv_b = fragment_view.findViewById(R.id.answer_b);
        tv_b.setTextColor(Color.parseColor("#3F4152"));

        TextView tv_c = fragment_view.findViewById(R.id.answer_c);
        tv_c.setTextColor(Color.parseColor("#3F4152"));

        String mode = getArguments().getString("mode");
        String title = getArguments().getString("title");
        String txt_answer_a = getArguments().getString("option_a");
        String txt_answer_b = getArguments().getString("option_b");
        String txt_answer_c = getArguments().getString("option_c");
        String answer_a_id = getArguments().getString("option_a_id");
        String answer_b_id = getArguments().getString("option_b_id");
        String answer_c_id = getArguments().getString("option_c_id");
        // The maps are recreated on each call so entries from earlier arguments cannot survive.
        answer_map = new HashMap<>();
        answer_map_to_tv = new HashMap<>();
        answer_map_to_count_tv = new HashMap<>();
        answer_map_to_option_grp = new HashMap<>();
        // Keys are the option texts because tap handlers look ids up with the text shown on
        // screen.
        answer_map.put(txt_answer_a, answer_a_id);
        answer_map.put(txt_answer_b, answer_b_id);
        answer_map.put(txt_answer_c, answer_c_id);
        answer_map_to_tv.put(answer_a_id, tv_a);
        answer_map_to_tv.put(answer_b_id, tv_b);
        answer_map_to_tv.put(answer_c_id, tv_c);
        answer_map_to_count_tv.put(answer_a_id, answer_a_count_tv);
        answer_map_to_count_tv.put(answer_b_id, answer_b_count_tv);
        answer_map_to_count_tv.put(answer_c_id, answer_c_count_tv);
        answer_map_to_option_grp.put(answer_a_id, option_group_a);
        answer_map_to_option_grp.put(answer_b_id, option_group_b);
        answer_map_to_option_grp.put(answer_c_id, option_group_c);
        TextView questionv = fragment_view.findViewById(R.id.question);
        questionv.setText(title);
        TriviaUser user  = TriviaUser.getLoggedInUser();

        final TextView answer_a_v = fragment_view.findViewById(R.id.answer_a);
        answer_a_v.setText(txt_answer_a);

        final TextView answer_b_v = fragment_view.findViewById(R.id.answer_b);
        answer_b_v.setText(txt_answer_b);

        final TextView answer_c_v = fragment_view.findViewById(R.id.answer_c);
        answer_c_v.setText(txt_answer_c);

        // options_ids and user_responses_count are parallel lists, and the i-th count goes to the
        // option whose id is the i-th id. For example, ids [5,6,7] with counts [12,3,0] put "3" on
        // the option with id "6". Each id must match one of the three option id arguments once
        // turned into a string.
        if (mode.equals("RESULT")) {
            ArrayList<Integer> options_ids = getArguments().getIntegerArrayList("options_ids");
            ArrayList<Integer> user_responses_count = getArguments().getIntegerArrayList("user_responses_count");
            answer_a_count_tv.setVisibility(View.VISIBLE);
            answer_b_count_tv.setVisibility(View.VISIBLE);
            answer_c_count_tv.setVisibility(View.VISIBLE);
            for(int i=0; i<options_ids.size();i++) {
                answer_map_to_count_tv.get(Integer.toString(options_ids.get(i))).setText(Integer.toString(user_responses_count.get(i)));
            }
        }
        // An eliminated user sees all three options disabled in either mode.
        if (user.IsEliminated) {
            option_group_a.setBackgroundResource(R.drawable.disabled_button);
            option_group_b.setBackgroundResource(R.drawable.disabled_button);
            option_group_c.setBackgroundResource(R.drawable.disabled_button);
        }


    }

    /**
     * Paints the outcome of this question from stored state, without any network call. It marks
     * the correct option, then picks the banner and any popup from this question's UserResponse
     * and the user's contest and elimination flags. It depends on the maps built by
     * preSetupAnswerTexts.
     */
    protected void setupResultModeDisplay() {
        TriviaUser user  = TriviaUser.getLoggedInUser();
        String last_a = user.AnswerId;
        TextView correct_incorrect = fragment_view.findViewById(R.id.correct_incorrect);
        SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.circular_video_view);
        exoPlayerView.setVisibility(View.INVISIBLE);
        ProgressBar pbar = fragment_view.findViewById(R.id.circularProgressbar);
        pbar.setVisibility(View.INVISIBLE);

        correct_incorrect.setVisibility(View.VISIBLE);
        String correct_a_id = getArguments().getString("correct_answer_id");
        final TextView correct = answer_map_to_tv.get(correct_a_id);
        final TextView correct_count_tv = answer_map_to_count_tv.get(correct_a_id);
        final RelativeLayout correct_grp = answer_map_to_option_grp.get(correct_a_id);
        // If the correct id is not among the mapped option ids, no option is highlighted.
        if (correct != null) {
            correct_grp.setBackgroundResource(R.drawable.ovalcorrectselected);
            correct.setTextColor(Color.parseColor("#ffffff"));
            correct_count_tv.setTextColor(Color.parseColor("#ffffff"));
        }

        // A null record means neither an answer nor a server-confirmed timeout was saved for this
        // question, and this is shown as eliminated.
        UserResponse user_response = UserResponse.getUserResponse(Integer.parseInt(question_id));
        if (user_response == null) {
            correct_incorrect.setText(R.string.eliminated);
            correct_incorrect.setBackgroundResource(R.drawable.incorect_display);
            Log.d("debug_data", "user response is empty");
            String user_contest_id = user.ContestId;
            Log.d("debug data", "user contest id " + user_contest_id);
            Log.d("debug data", "current contest id " + contest_id);

            // A stored contest id different from this one is treated as joining late. The
            // late-join dialog is shown, the contest id is adopted and the elimination popup is
            // suppressed, so it appears at most once.
            if (user_contest_id != null && !contest_id.equals(user_contest_id)) {
                Log.d("debug_data", "need to show late join case");
                showDialogIfNeeded(getString(R.string.late_joined), true);
                user.ContestId = contest_id;
                user.ShouldShowEliminatedPopup = false;
                user.save();
            }
            else if(user.ShouldShowEliminatedPopup) {
                Log.d("debug_data", "need to show elimanated message");
                showDialogIfNeeded(getString(R.string.normal_elimination_message), true);
                user.ShouldShowEliminatedPopup = false;
                user.save();
            }
            Log.d("debug_data", "no popup display");

        }
        else if (user_response.AnswerId.equals(correct_a_id) || user_response.IsCorrect) {
            correct_incorrect.setText(R.string.correct_text);
            correct_incorrect.setBackgroundResource(R.drawable.correct_display);

        }
        else {
            // A wrong answer shows a popup only for an eliminated user, using the message the
            // server returned with the answer or timeout reply.
            if (user.IsEliminated) {
                Log.d("debug_data", "Inside user is eliminated");
                correct_incorrect.setText(R.string.eliminated);
                correct_incorrect.setBackgroundResource(R.drawable.incorect_display);
                String to_display = user_response.PopupMessage;
                showDialogIfNeeded(to_display, user.IsEliminated);

            }
            else {
                correct_incorrect.setText("Wrong Answer");
                correct_incorrect.setBackgroundResource(R.drawable.incorect_display);
            }

            // The chosen option is taken from user.AnswerId, the last answer saved by
            // sendAnswerAndRecordResponse, and marked with the incorrect style.
            final TextView selected = answer_map_to_tv.get(last_a);
            final RelativeLayout selected_grp = answer_map_to_option_grp.get(last_a);
            final TextView selected_count = answer_map_to_count_tv.get(last_a);
            if(selected != null) {
                selected_grp.setBackgroundResource(R.drawable.ovalincorrectselected);
                selected.setTextColor(Color.parseColor("#ffffff"));
                selected_count.setTextColor(Color.parseColor("#ffffff"));
            }
        }
    }


    /**
     * Returns without a dialog when the message is null or empty. Otherwise it builds the
     * elimination layout, and is_eliminated decides between a share-and-continue-watching form and
     * a continue-playing form with a checkmark.
     */
    private void showDialogIfNeeded(String message, Boolean is_eliminated) {
        if (message == null || message.equals("")) {
            Log.d("debug_data", "can't show dialog message is null");
            return;
        }

        Log.d("debug_data", "inside show dialog if needed");
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.eliminated_alert_window, null);
        TextView el_message = promptView.findViewById(R.id.elimination_message);
        el_message.setText(message);
        final TextView on_share = promptView.findViewById(R.id.eliminated_share);
        on_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhirkiLogging.log(PhirkiLogging.TAPPED_SHARE);
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // When the package named here is installed, the share intent targets it directly;
                // otherwise the system chooser offers every app that handles plain text.
                boolean installed_whatsapp = appInstalledOrNot("com.whatsapp");
                if(installed_whatsapp) {
                    sharingIntent.setPackage("com.whatsapp");//package name of whatsapp
                }
                TriviaUser user  = TriviaUser.getLoggedInUser();

                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Playing Phirki");
                // The share text carries the user's own referral code from SelfRefCode.
                String shareBody = "Hey, join Phirki, the quiz googly and win real money. Use my referral code "
                        + " " + user.SelfRefCode + " " + " and we both get extra lifeline. Download the app from https://play.google.com/store/apps/details?id=com.obmedor.phirki ";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        TextView action  = promptView.findViewById(R.id.dismiss_continue);
        // Only the eliminated form keeps the share button visible.
        if (is_eliminated) {
            action.setText(R.string.continue_watching);
        }
        else {
            on_share.setVisibility(View.INVISIBLE);
            action.setText(R.string.continue_playing);
            ImageView img = promptView.findViewById(R.id.cross_image);
            img.setImageResource(R.drawable.checkmark);
        }
        // On Lollipop and later the builder uses the device default light alert theme; older
        // versions use the default builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }
        else {
            dialog = new AlertDialog.Builder(getContext());
        }

        dialog.setView(promptView);
        // The dialog is stored before the button listener is set, because both that listener and
        // onDestroy dismiss it through this field.
        alertDialog = dialog.create();
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Reports a missed answer for question_id to the timeout endpoint. On "SUCCESS" it saves a new
     * UserResponse with IsCorrect false and the server's popup message, and no AnswerId. It also
     * stores the elimination result and moves LastAnsweredQuestionId forward only if the user
     * survives.
     */
    public void checkTimeoutLifeline() {
        TriviaUser user  = TriviaUser.getLoggedInUser();
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + user.AccessToken);
        RequestParams params = new RequestParams();
        params.add("question_id", question_id);
        params.add("version", getAppVersion());
        JsonHttpResponseHandler jrep = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String error_message = response.getString("error_message");
                    if (error_message.equals("SUCCESS")) {
                        UserResponse current_response = new UserResponse();
                        Boolean is_eliminated = response.getBoolean("is_eliminated");
                        String display_message = response.optString("display_message");
                        current_response.IsCorrect = false;
                        current_response.QuestionId =  Integer.parseInt(question_id);
                        current_response.PopupMessage = display_message;
                        // This writes to the user object fetched when the request was built, not a
                        // freshly loaded one.
                        user.IsEliminated = is_eliminated;
                        if(!user.IsEliminated) {
                            user.LastAnsweredQuestionId = question_id;
                        }  else {
                            user.IsEliminated = true;
                        }
                        user.save();
                        current_response.save();
                        Log.d("debug_data", "Saving timeout response  is_eliminatedd " + is_eliminated);
                        Log.d("debug_data", "Saving timeout response  display_message " + display_message);
                    }
                    else {
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                PhirkiLogging.log(PhirkiLogging.TIMEOUT_SEND_RESPONSE_FAILURE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 401 is handled the same way as in sendAnswerAndRecordResponse.
                if (statusCode == 401) {
                    user.AccessToken = "";
                    user.save();
                    loadFragment(new PhoneNumberAskFragment());
                }
            }
        };
        client.post(App.getBaseURL() + "user/activity/timeout", params, jrep);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the false branch.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Returns the installed versionName, or "N/A" if the lookup fails; both server requests send
     * it as the "version" parameter.
     */
    public String getAppVersion() {
        String app_version = "N/A";
        try {
            app_version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_version;
    }
}
