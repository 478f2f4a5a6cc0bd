// Stand-in for the YouTube Android Player API, which no package registry serves: only the members
// that LectureActivity calls. See stubs/ in README.md.
package com.google.android.youtube.player;

/**
 * Only some members are declared; the real interface also has play, pause, seekToMillis and a
 * CHROMELESS style.
 */
public interface YouTubePlayer {
    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    enum PlayerStyle {DEFAULT, MINIMAL}

    enum ErrorReason {UNKNOWN}

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }
}
