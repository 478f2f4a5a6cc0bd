// Stand-in for the YouTube Android Player API, which no package registry serves: only the members
// that LectureActivity calls. See stubs/ in README.md.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * The real enum also lists failure results.
     */
    SUCCESS
}
