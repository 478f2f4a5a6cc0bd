/*
 * Opens the first lecture card from the home feed and checks the lecture screen: its titles,
 * thumbnail and video player. It follows the audio download into external storage with its
 * progress text and toasts, and playback through MediaPlayer with play, pause, seek and end. It
 * also checks cleanup when a download is cancelled, dropped or refused for lack of storage.
 * ShadowMediaPlayer learns the file's length beforehand, and the main looper is advanced in
 * virtual time to move playback along.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LectureTest extends AppTestBase {
    /**
     * The path the download writes to; tests check its size or that it is absent.
     */
    static File audio() {
        return new File(Environment.getExternalStorageDirectory(), "FikrENaab/Audio/AUD1.mp3");
    }

    static LectureActivity openLecture() {
        MainActivity home = start();
        card(home, 0).performClick();
        return next(home, LectureActivity.class);
    }

    /**
     * Returns the resource id the playback icon was created from, which tells the play icon from
     * the pause icon.
     */
    static int icon(LectureActivity lecture) {
        return shadowOf(((ImageView) lecture.findViewById(R.id.lecture_playback)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lectureShowsItsTitlesAndPlaysItsVideo() {
        LectureActivity lecture = openLecture();
        assertEquals("Lecture 1", lecture.getSupportActionBar().getTitle());
        assertEquals("The purpose of knowledge", text(lecture.getWindow().getDecorView(), R.id.lecture_title));
        assertNotNull(lecture.thumbnail.getDrawable());
        lecture.thumbnail.performClick();
        assertEquals(View.GONE, lecture.thumbnail.getVisibility());
        // Tapping the thumbnail hides it and starts the lecture's video in the player view.
        assertEquals("Playing video M7lc1UVf-VE", ((android.widget.TextView) lecture.playerView.getView()).getText().toString());
        lecture.onBackPressed();
        assertTrue(lecture.isFinishing());
        // Back finishes the lecture and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(lecture).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioDownloadsPlaysPausesSeeksAndEnds() {
        CoursesTest.grantStorage();
        // MediaInfo(2000, 0) means 2,000 ms of audio prepared with no delay, so the time label
        // reads "00 : 02" after the download.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio().getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        LectureActivity lecture = openLecture();
        assertEquals(View.VISIBLE, lecture.downloadCard.getVisibility());
        lecture.downloadCard.performClick();
        idle();
        // The served file is 16,044 bytes, about 0.015 MB, which prints as 0.0 MB for both done
        // and total.
        assertEquals("0.0 MB / 0.0 MB", lecture.downloadTask.progressText.getText().toString());
        assertEquals("Audio successfully downloaded.", toast());
        assertEquals(16044, audio().length());
        assertEquals(View.VISIBLE, lecture.audioCard.getVisibility());
        assertEquals(View.GONE, lecture.downloadCard.getVisibility());
        assertEquals("00 : 02", lecture.timeText.getText().toString());

        lecture.playbackIcon.performClick();
        assertTrue(lecture.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(lecture));
        lecture.playbackIcon.performClick();
        assertFalse(lecture.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, icon(lecture));
        // Simulates a user drag to 500 ms; fromUser being true is what makes the activity seek.
        shadowOf(lecture.progress).getOnSeekBarChangeListener().onProgressChanged(lecture.progress, 500, true);
        idle();
        assertEquals(500, lecture.mediaPlayer.getCurrentPosition());
        lecture.playbackIcon.performClick();
        // Playback resumed at 500 ms, so one virtual second later it sits at 1,500 ms, which
        // formatTime prints as "00 : 01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00 : 01", lecture.timeText.getText().toString());
        // Two more seconds run past the 2,000 ms end. Completion resets the icon and returns the
        // progress bar to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.ic_play, icon(lecture));
        assertFalse(lecture.mediaPlayer.isPlaying());
        assertEquals(0, lecture.progress.getProgress());

        lecture.playbackIcon.performClick();
        idle();
        // Pressing back while playing must stop the player.
        lecture.onBackPressed();
        assertFalse(lecture.mediaPlayer.isPlaying());
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesThePart() {
        CoursesTest.grantStorage();
        LectureActivity lecture = openLecture();
        List<Runnable> held = new ArrayList<>();
        // Holding the task lets Cancel be pressed before any bytes arrive. Running it afterwards
        // shows that it honours the cancellation and removes the partial file.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        lecture.downloadCard.performClick();
        ((android.support.v7.app.AlertDialog) lecture.downloadTask.downloadDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        held.forEach(Runnable::run);
        idle();
        assertEquals("Download cancelled.", toast());
        assertFalse(audio().exists());
        assertEquals(View.VISIBLE, lecture.downloadCard.getVisibility());
    }

    @Test
    public void droppedDownloadLeavesNoPartBehind() throws Exception {
        CoursesTest.grantStorage();
        LectureActivity lecture = openLecture();
        // The one-shot server sends a chunked 200 with a single chunk of 0x400 = 1,024 NUL
        // characters, then closes without the final zero-length chunk, so the read fails partway.
        int port = answerOnce(0, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + new String(new char[1024]) + "\r\n");
        // Points this lecture's audio at the one-shot server instead of the portal.
        lecture.data.put("audio", "http://127.0.0.1:" + port + "/audio/lecture1.mp3");
        lecture.downloadCard.performClick();
        idle();
        assertEquals("An error occurred while downloading file.", toast());
        assertFalse(audio().exists());
        assertEquals(View.VISIBLE, lecture.downloadCard.getVisibility());
    }

    @Test
    public void downloadWithoutStorageAsksForIt() {
        LectureActivity lecture = openLecture();
        lecture.downloadCard.performClick();
        // Without storage the card only asks: a toast plus the permission request.
        assertEquals("Please grant storage permission.", toast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(lecture).getNextStartedActivity().getAction());
    }
}
