/*
 * A lazily created singleton owns one SimpleExoPlayer and the view that currently shows it.
 * Screens call prepareExoPlayerForUri with their own view, then goToForeground and goToBackground
 * around their lifecycle. Buffering changes become app-wide broadcasts from the application
 * context.
 */
package com.obmedor.phirki.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

/**
 * Holds one player for the whole app, so the live video goes on from screen to screen. While the
 * player buffers it sends "busy_show", and "busy_hide" when buffering ends.
 */
public class ExoPlayerVideoHandler {

    private static ExoPlayerVideoHandler instance;

    private SimpleExoPlayer player;
    private Uri playerUri;
    private SimpleExoPlayerView playerView;

    public static ExoPlayerVideoHandler getInstance() {
        if (instance == null)
            instance = new ExoPlayerVideoHandler();
        return instance;
    }

    /**
     * Builds the player on first use and prepares it when the URI is new; the same URI keeps
     * playing. The player moves to the given view from the view that had it.
     */
    public void prepareExoPlayerForUri(Context context, Uri uri, SimpleExoPlayerView exoPlayerView) {
        if (player == null) {
            // The player and its listener hold the application context, not the caller's, so the
            // singleton keeps no screen alive.
            final Context app_context = context.getApplicationContext();
            player = new SimpleExoPlayer.Builder(app_context).build();
            player.addListener(new Player.Listener() {
                // The flag lets busy_hide follow only a busy_show, not every state change such as
                // idle or ended reached without buffering.
                boolean buffering = false;

                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_BUFFERING) {
                        buffering = true;
                        app_context.sendBroadcast(new Intent("busy_show"));
                    } else if (buffering) {
                        buffering = false;
                        app_context.sendBroadcast(new Intent("busy_hide"));
                    }
                }
            });
        }
        // playerUri is null on the first call, so the first URI always prepares. Passing the same
        // URI again keeps the current position and buffer.
        if (!uri.equals(playerUri)) {
            playerUri = uri;
            player.setMediaItem(MediaItem.fromUri(uri));
            player.prepare();
        }
        // switchTargetView detaches the player from the old view (null on the first call) and
        // attaches it to the new one. Recording the new view afterwards is what lets
        // goToBackground tell which screen owns the player.
        PlayerView.switchTargetView(player, playerView, exoPlayerView);
        playerView = exoPlayerView;
    }

    public void goToForeground() {
        if (player != null)
            player.setPlayWhenReady(true);
    }

    /**
     * Pauses the player while the given view still shows it; a screen that has taken it over
     * keeps it playing.
     */
    public void goToBackground(SimpleExoPlayerView exoPlayerView) {
        if (player != null && exoPlayerView == playerView)
            player.setPlayWhenReady(false);
    }
}
