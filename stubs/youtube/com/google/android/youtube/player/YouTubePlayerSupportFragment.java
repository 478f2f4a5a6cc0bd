// Stand-in for the YouTube Android Player API, which no package registry serves. No video is
// rendered: the fragment shows a plain view with the id of the video that it was asked to play.
// See stubs/ in README.md.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows text naming the requested video instead of rendering it; initialize succeeds at once,
 * ignoring the key, unlike the real fragment, which can fail.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private TextView screen;
    private String shown = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setText(shown);
        return screen;
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private void show(String text) {
        shown = text;
        if (screen != null) screen.setText(text);
    }

    private class Player implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            if (screen != null) screen.setTag(style);
        }

        @Override
        public void loadVideo(String videoId) {
            // Callbacks fire at once here, not as real loading progresses.
            show("Playing video " + videoId);
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(videoId);
                stateListener.onVideoStarted();
            }
            if (playbackListener != null) playbackListener.onPlaying();
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }
    }
}
