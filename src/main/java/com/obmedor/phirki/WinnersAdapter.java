/*
 * Binds each Winner to an item_winner row. A row shows the name, amount and location, loads the
 * profile picture with Picasso into a circular view, and colours the logged-in user's row
 * differently from the rest. Rows are created in onCreateViewHolder, which caches the subviews in
 * ViewHolder; onBindViewHolder fills them for a position; getItemCount reports the list size.
 */
package com.obmedor.phirki;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmedor.phirki.persistence.TriviaUser;
import com.obmedor.phirki.persistence.Winner;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Adapter for rendering viewholder of winners
 */
public class WinnersAdapter extends RecyclerView.Adapter<WinnersAdapter.ViewHolder> {
    /**
     * The list is kept as passed in, so the adapter shows whatever that list holds when rows are
     * bound.
     */
    private List<Winner> mWinners;
    /**
     * This context is used only for Picasso loads; row inflation uses the parent's context.
     */
    private Context mContext;

    public WinnersAdapter(Context context, List<Winner> winners) {
        mWinners = winners;
        mContext = context;
    }

    private Context getContext() {
        return mContext;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View winnerView = inflater.inflate(R.layout.item_winner, parent, false);
        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(winnerView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final Winner winner = mWinners.get(position);
        TextView textView = viewHolder.nameTextView;
        textView.setText(winner.getName());
        TextView amountView = viewHolder.winnerAmount;
        amountView.setText(winner.getAmount());
        TextView locationView = viewHolder.winnerLocation;
        locationView.setText(winner.getMlocation());
        final CircleImageView imageView = viewHolder.winnerImageView;
        final ImageView imageView_icon = viewHolder.winnerImageViewIcon;
        // An image is requested only when the URL is non-empty, and the URL must be non-null
        // because equals is called on it. On a successful load, the filled circle is shown and the
        // placeholder icon hidden; on an error, the placeholder stays.
        if(getContext() != null && winner.getMuser_image_url().equals("") == false) {

            Picasso.with(getContext()).load(winner.getMuser_image_url()).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d("debug_data", " image from winner user imagepath ");
                    imageView.setVisibility(View.VISIBLE);
                    imageView_icon.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError() {
                }
            });
        }
        // The background is set in both branches, so a recycled row that was highlighted is reset
        // to white. The logged-in user's row gets a light red.
        if(winner.getMuser_id() == TriviaUser.getLoggedInUser().UserID){
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#ff8080"));
        }
        else {
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public int getItemCount() {
        return mWinners.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        public TextView nameTextView;
        public TextView winnerAmount;
        public TextView winnerLocation;
        public CircleImageView winnerImageView;
        public ImageView winnerImageViewIcon;

        // We also create a constructor that accepts the entire item row
        // and does the view lookups to find each subview
        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);
            nameTextView = itemView.findViewById(R.id.winner_name);
            winnerAmount = itemView.findViewById(R.id.winner_amount);
            winnerLocation = itemView.findViewById(R.id.winner_location);
            // Two image views per row: the filled circle that receives the loaded picture, and the
            // placeholder icon it replaces.
            winnerImageView = itemView.findViewById(R.id.user_profile_winner_screen_item_filled);
            winnerImageViewIcon = itemView.findViewById(R.id.user_profile_winner_screen_item);
        }
    }
}
