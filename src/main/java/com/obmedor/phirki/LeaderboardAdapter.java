package com.obmedor.phirki;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmedor.phirki.persistence.Winner;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Shows one leaderboard row per Winner. It keeps the list reference it was given, so the owner
 * mutates that list and calls notifyDataSetChanged.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {

    // Store a member variable for the winners
    private List<Winner> mWinners;
    // Store the context for easy access
    private Context mContext;

    // Pass in the winner list into the constructor
    public LeaderboardAdapter(Context context, List<Winner> winners) {
        // Not copied; later changes to the caller's list show up on the next bind.
        mWinners = winners;
        mContext = context;
    }

    // Easy access to the context object in the recyclerview
    private Context getContext() {
        return mContext;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public LeaderboardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View winnerView = inflater.inflate(R.layout.item_winner_leader_board, parent, false);
        // Every row gets the same fixed background colour whatever its rank.
        winnerView.setBackgroundColor(Color.parseColor("#533b80"));

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(winnerView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Get the data model based on position
        Winner winner = mWinners.get(position);

        // Set item views based on your views and data model
        TextView textView = viewHolder.nameTextView;
        textView.setText(winner.getName());

        TextView amountView = viewHolder.winnerAmount;
        amountView.setText(winner.getAmount());
        TextView locationView = viewHolder.winnerLocation;
        locationView.setText(winner.getMlocation());

        TextView rankView = viewHolder.rank_id;
        // Rank is an int, so it is turned into a String first. setText(int) would look it up as a
        // resource id.
        rankView.setText(String.valueOf(winner.getRank_id()));

        CircleImageView profileImageView = viewHolder.profileImageView;
        // An empty URL means no picture. Both branches set visibility because recycled holders
        // keep the state of the last row. INVISIBLE keeps the image's space so rows stay aligned.
        if(!winner.getMuser_image_url().equals("")) {
            Picasso.with(mContext).load(winner.getMuser_image_url()).into(profileImageView);
            profileImageView.setVisibility(View.VISIBLE);
        }else{
            profileImageView.setVisibility(View.INVISIBLE);
        }
        Log.d("debug_data", " user name is " + winner.getName() + " image _url " + winner.getMuser_image_url() );
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        return mWinners.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView nameTextView;
        public TextView winnerAmount;
        public TextView winnerLocation;
        public TextView rank_id;
        public CircleImageView profileImageView;
        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            // Lookups run once per holder, not on every bind.
            nameTextView = itemView.findViewById(R.id.winner_name_lb);
            winnerAmount = itemView.findViewById(R.id.winner_amount_lb);
            winnerLocation = itemView.findViewById(R.id.winner_location_lb);
            rank_id = itemView.findViewById(R.id.rank_lb);
            profileImageView = itemView.findViewById(R.id.user_profile_lb_filled);
        }
    }
}
