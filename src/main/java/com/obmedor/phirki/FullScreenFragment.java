/*
 * Plays the logged-in user's video stream in a player view and overlays a loading spinner and an
 * online-user count, both driven by app broadcasts. onCreateView inflates the layout and registers
 * one receiver for the three actions "busy_show", "busy_hide" and "show_users_count". onResume
 * reads the stored user's URL and count, configures the player view and hands it to the shared
 * ExoPlayerVideoHandler. onPause sends playback to the background, and onDestroy unregisters the
 * receiver.
 */
package com.obmedor.phirki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.obmedor.phirki.Utils.ExoPlayerVideoHandler;
import com.obmedor.phirki.persistence.TriviaUser;

public class FullScreenFragment extends Fragment {

    /**
     * Kept so that the receiver and onPause can look up views inside this layout.
     */
    View fragment_view;
    /**
     * Set true in onCreateView and onResume and false in onPause and onDestroy; loadFragment
     * checks it before swapping fragments.
     */
    Boolean running = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        running = true;
        fragment_view = inflater.inflate(R.layout.fragment_fragment_game_live_show, container, false);
        IntentFilter  busy_show = new IntentFilter("busy_show");
        IntentFilter  busy_hide = new IntentFilter("busy_hide");
        IntentFilter  users_count = new IntentFilter("show_users_count");
        // One receiver serves all three filters, and onReceive tells them apart by the intent
        // action.
        getActivity().registerReceiver(broadCastNewMessage, busy_show);
        getActivity().registerReceiver(broadCastNewMessage, busy_hide);
        getActivity().registerReceiver(broadCastNewMessage, users_count);
        return fragment_view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {

        super.onResume();
        running = true;

        TriviaUser user = TriviaUser.getLoggedInUser();

        String videoUrl = user.VideoURL;
        TextView u_count = getView().findViewById(R.id.users_count_show);
        u_count.setText(user.OnlineUsersCount);
        Log.d("debug_data", "video url is " + videoUrl);
        SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.full_screen_view);
        // RESIZE_MODE_FILL stretches the video to the view's size, so the aspect ratio is not
        // kept.
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        exoPlayerView.setBackgroundColor(Color.BLUE);

        // With no stored URL, no player is prepared and the view only shows its blue background.
        if (videoUrl != null && exoPlayerView != null) {
            ExoPlayerVideoHandler.getInstance().prepareExoPlayerForUri(getActivity(),
                    Uri.parse(videoUrl), exoPlayerView);
            // Called after prepare so that playback of the newly prepared URI is brought to the
            // foreground.
            ExoPlayerVideoHandler.getInstance().goToForeground();
        }
    }



    private void loadFragment(android.support.v4.app.Fragment fragment_to_start){

        // Once the fragment is paused or destroyed, no replacement is committed.
        if (running) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Each action toggles the spinner or writes the count taken from the "users_count" extra into
     * the same TextView that onResume fills.
     */
    BroadcastReceiver broadCastNewMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intent_action = intent.getAction();
            if(intent_action.equals("busy_show")){
                ProgressBar busy = fragment_view.findViewById(R.id.video_load);
                busy.setVisibility(View.VISIBLE);
            }else
            if(intent_action.equals("busy_hide")){
                ProgressBar busy = fragment_view.findViewById(R.id.video_load);
                busy.setVisibility(View.INVISIBLE);
            }else
            if(intent_action.equals("show_users_count")){
                Log.d("MQTT", "data received");
                String users_count = intent.getStringExtra("users_count");
                TextView u_count = getView().findViewById(R.id.users_count_show);
                u_count.setText(users_count);
            }
        }
    };

    @Override
    public void onDestroy() {
        running = false;
        // Registered in onCreateView, so it is released here on every destroy.
        getActivity().unregisterReceiver(broadCastNewMessage);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        running = false;
        // The player view is passed so the handler can send playback for that view to the
        // background when the screen is left.
        ExoPlayerVideoHandler.getInstance().goToBackground(fragment_view.findViewById(R.id.full_screen_view));
        super.onPause();
    }

}
