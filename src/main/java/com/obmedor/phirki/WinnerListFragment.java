/*
 * Shows the result of a game. A list of Winner objects is built from parallel lists passed in the
 * arguments and displayed in a RecyclerView through WinnersAdapter; when no names are passed, a
 * no-winner message is shown instead. While the fragment is resumed it plays the stored user's
 * VideoURL through the shared ExoPlayerVideoHandler, and it hands the player view back in onPause.
 * The close button switches to FullScreenFragment.
 */
package com.obmedor.phirki;

import android.net.Uri;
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
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.obmedor.phirki.Utils.ExoPlayerVideoHandler;
import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.Winner;

import java.util.ArrayList;

public class WinnerListFragment extends Fragment {

    ArrayList<Winner> winners;
    View fragment_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold all five lists under these keys.
        fragment_view = inflater.inflate(R.layout.fragment_winner_list, container, false);
        ArrayList<String> names = getArguments().getStringArrayList("names");
        ArrayList<String> locations = getArguments().getStringArrayList("locations");
        ArrayList<String> amounts = getArguments().getStringArrayList("amounts");
        ArrayList<Integer> users = getArguments().getIntegerArrayList("users");
        ArrayList<String> image_url_list = getArguments().getStringArrayList("image_url_list");
        // Only names is checked for emptiness; the other lists are handed to createWinnerLists in
        // the order names, amounts, locations, users, image_url_list.
        if(names.size() == 0){
            TextView tv = fragment_view.findViewById(R.id.no_winner);
            tv.setVisibility(View.VISIBLE);
            tv.setText("Sorry no one is winner today. \nWe will roll over the money to the next game");
        }else {
            RecyclerView rvWinners = fragment_view.findViewById(R.id.rvWinners);
            winners = Winner.createWinnerLists(names, amounts, locations, users, image_url_list);
            rvWinners.setHasFixedSize(true);
            // The item cache is sized to the whole list so each row's view is kept once created;
            // for example, 10 winners keep 10 cached rows.
            rvWinners.setItemViewCacheSize(winners.size());
            rvWinners.setDrawingCacheEnabled(true);
            rvWinners.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            WinnersAdapter adapter = new WinnersAdapter(getActivity(), winners);
            // The headline changes only when the logged-in user is the first winner; a win at a
            // later position keeps the default headline.
            if(winners.size() > 0 && winners.get(0).getMuser_id() == TriviaUser.getLoggedInUser().UserID){
                    ((TextView) fragment_view.findViewById(R.id.winner_string)).setText("Congratulations... You Won!!");
            }
            rvWinners.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            rvWinners.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItemDecoration =
                    new DividerItemDecoration(rvWinners.getContext(), layoutManager.getOrientation());
            rvWinners.addItemDecoration(dividerItemDecoration);
        }
        Button close_btn = fragment_view.findViewById(R.id.winner_button);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new FullScreenFragment());

            }
        });
        return fragment_view;
    }

    private void loadFragment(Fragment fragment_to_start){
        // This switch is gated on the fragment being attached to an activity rather than on a
        // running flag.
        if(getActivity() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_holder, fragment_to_start);
            ft.commitAllowingStateLoss();
        }
    }



    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    /**
     * The player is prepared only when the stored user has a VideoURL; goToForeground then resumes
     * playback on that view.
     */
    private void openVideo(){
        TriviaUser user = TriviaUser.getLoggedInUser();
        String videoUrl = user.VideoURL ;
        SimpleExoPlayerView exoPlayerView = fragment_view.findViewById(R.id.ciruclar_video_view_result);
        exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        if(videoUrl != null && exoPlayerView != null){
            ExoPlayerVideoHandler.getInstance().prepareExoPlayerForUri(getActivity(), Uri.parse(videoUrl), exoPlayerView);
            ExoPlayerVideoHandler.getInstance().goToForeground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The video is reopened on every resume because onPause sends the player to the
        // background.
        openVideo();
        Log.e("debug_data","onResume of Welcome screen");
    }

    @Override
    public void onPause() {
        // The same player view that openVideo prepared is handed back, so the shared handler can
        // release or pause it.
        ExoPlayerVideoHandler.getInstance().goToBackground(fragment_view.findViewById(R.id.ciruclar_video_view_result));
        super.onPause();
    }
}
