/*
 * Shows one lecture: a YouTube video behind a thumbnail, plus an MP3 audio track that can be
 * downloaded into the UserService audio directory and played with a seek bar. onCreate splits the
 * "title" extra at colons into the action bar title and the lecture heading, then parses the
 * optional "data" JSON. It then calls resetPlayer, which shows the audio card when AUD<id>.mp3
 * exists and otherwise the download card. initializeAudio prepares a shared MediaPlayer
 * asynchronously and sets playerInitialized when ready; the play button, seek bar and trackAudio
 * all depend on that flag and that player. FileDownloadTask streams the file behind a progress
 * dialog and calls resetPlayer on success, which switches the screen to the audio card.
 */
package pk.fenterex.fikr_e_naab;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class LectureActivity extends AppCompatActivity {
    /**
     * Pieces of the "title" extra split at ':', so "Lecture 1:Intro" gives "Lecture 1" for the
     * action bar and download dialog and "Intro" for the heading; a title without a colon has no
     * second piece.
     */
    String[] titleParts;
    ImageView thumbnail;
    UserService service;
    ImageView playbackIcon;
    /**
     * True only once the current MediaPlayer has finished preparing; resetPlayer sets it back to
     * false.
     */
    boolean playerInitialized = false;
    int id;
    File audioFile;
    TextView timeText;
    SeekBar progress;
    MediaPlayer mediaPlayer;
    /**
     * Optional lecture data from the "data" extra; its "audio" string is the download URL, and
     * while it is null no download card is shown.
     */
    JSONObject data = null;
    /**
     * Created on the main thread; it schedules trackAudio's repeated updates, and onDestroy clears
     * its callbacks.
     */
    Handler handler = new Handler();
    CardView downloadCard;
    CardView audioCard;
    FileDownloadTask downloadTask;
    YouTubePlayer.OnInitializedListener initializedListener;
    YouTubePlayerSupportFragment playerView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The up arrow goes through onBackPressed, so it also stops audio and returns to
            // MainActivity.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_lecture);
        titleParts = getIntent().getStringExtra("title").split(":");
        getSupportActionBar().setTitle(titleParts[0] );
        thumbnail = findViewById(R.id.lecture_img_thumb);
        service  = new UserService(this);
        playbackIcon = findViewById(R.id.lecture_playback);
        timeText = findViewById(R.id.lecture_lbl_time);
        progress = findViewById(R.id.lecture_seekbar);
        playerView = (YouTubePlayerSupportFragment)getSupportFragmentManager().findFragmentById(R.id.youtubePlayer);
        downloadCard = findViewById(R.id.downloadCard);
        audioCard = findViewById(R.id.audioCard);
        // The id falls back to -1 when absent; it selects both the thumbnail and the audio file
        // name.
        id = getIntent().getIntExtra("id", -1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        thumbnail.setImageBitmap(service.getThumbnailImage(id));
        ((TextView)findViewById(R.id.lecture_title)).setText(titleParts[1]);

        initializeYouTube();

        // Malformed JSON is only logged and leaves data null, which hides the download option.
        if(getIntent().hasExtra("data")){
            try{ data = new JSONObject(getIntent().getStringExtra("data")); }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        // Called after data is parsed, because resetPlayer reads data to decide whether the
        // download card appears.
        resetPlayer();

        playbackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap prepares the player and starts playback once it is ready; later
                // taps toggle between play and pause.
                if(!playerInitialized){
                    initializeAudio(true);
                }
                else{
                    if(mediaPlayer.isPlaying()){
                        pauseAudio();
                    }
                    else{
                        playAudio();
                    }
                }
            }
        });

        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                // fromTouch skips the setProgress calls made by trackAudio, so only user drags
                // seek; the bar's max is the duration in milliseconds, so i is a position in
                // milliseconds.
                if(fromTouch && playerInitialized){
                    mediaPlayer.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        downloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Downloads only when storage permission is held at this moment; otherwise a toast
                // asks for it.
                if(ensureStorageAccess()){
                    downloadTask = new FileDownloadTask();
                    try {
                        // Without data there is no URL, so the tap does nothing; a missing "audio"
                        // key throws and is only logged.
                        if(data != null) {
                            downloadTask.execute(data.getString("audio"));
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(LectureActivity.this, "Please grant storage permission.", Toast.LENGTH_LONG).show();
                }

            }
        });
    }


    /**
     * Stops audio and starts MainActivity instead of popping back, then finishes this activity.
     */
    public void onBackPressed() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }
        startActivity(new Intent(this,MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every callback ends the trackAudio loop before the player is released below.
        handler.removeCallbacksAndMessages(null);
        if(mediaPlayer != null) mediaPlayer.release();
    }

    /**
     * Starting playback also restarts the trackAudio loop, which keeps running only while the
     * player reports it is playing.
     */
    protected void playAudio(){
        mediaPlayer.start();
        trackAudio();
        setPlaybackIcon(R.drawable.ic_pause);
    }

    /**
     * After a pause, the next trackAudio run sees isPlaying false and schedules nothing further.
     */
    private void pauseAudio() {
        setPlaybackIcon(R.drawable.ic_play);
        mediaPlayer.pause();
    }

    protected void setPlaybackIcon(int resource){
        playbackIcon.setImageResource(resource);
    }

    /**
     * Asks for storage permission, then returns whether it is held at the moment of the call.
     */
    protected boolean ensureStorageAccess(){
        Utility.askStoragePermissions(this);
        return Utility.hasStoragePermission(this);
    }

    /**
     * Prepares asynchronously; playWhenPrepared says whether to start playback as soon as
     * preparation is done.
     */
    protected void initializeAudio(final boolean playWhenPrepared){
        try{
            // Any earlier player is released before a new one is created, so repeated calls leave
            // only one live player.
            if(mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setDataSource(getAudioFile().getAbsolutePath());
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    playerInitialized = true;
                    // The seek bar max and time label take the duration in milliseconds, e.g.
                    // 185000 for a track of three minutes five seconds.
                    progress.setMax(mediaPlayer.getDuration());
                    setTimeText(mediaPlayer.getDuration());
                    if(playWhenPrepared) { playAudio(); }
                    // On completion the player is reset and resetPlayer rebuilds the stopped UI
                    // and prepares a fresh player without autoplay.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            resetPlayer();
                        }
                    });
                }
            });
            mediaPlayer.prepareAsync();
        }
        catch(Exception e){
            if(Utility.hasStoragePermission(this)){
                Toast.makeText(this, "Audio file is corrupted. Please download in again.", Toast.LENGTH_LONG).show();
                // audioFile was set by the resetPlayer call that comes before every path into
                // initializeAudio.
                audioFile.delete();
                resetPlayer();
            }
            else{
                Toast.makeText(this, "Please grant storage permission.", Toast.LENGTH_LONG).show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Picks the audio or download card by whether the audio file exists; on the audio path it
     * resets the controls to a stopped state and prepares a new player without playing.
     */
    protected void resetPlayer(){
        audioFile = getAudioFile();
        if(audioFile.exists()) {
            playerInitialized = false;
            audioCard.setVisibility(View.VISIBLE);
            downloadCard.setVisibility(View.GONE);
            timeText.setText("-- : --");
            progress.setMax(0);
            progress.setProgress(0);
            setPlaybackIcon(R.drawable.ic_play);

            if(ensureStorageAccess()) {
                initializeAudio(false);
            } else{
                Toast.makeText(this, "Please grant storage permission to play audio.", Toast.LENGTH_LONG).show();
            }
        }
        else{
            audioCard.setVisibility(View.GONE);
            if(data != null) {
                downloadCard.setVisibility(View.VISIBLE);
            }
        }
    }

    // Updates time and seek bar once a second while audio is playing
    protected void trackAudio(){
        // The loop ends by itself once playback pauses or completes, since nothing is rescheduled
        // when isPlaying is false.
        if(mediaPlayer.isPlaying()) {
            setTimeText(mediaPlayer.getCurrentPosition());
            progress.setProgress(mediaPlayer.getCurrentPosition());
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    trackAudio();
                }
            };
            handler.postDelayed(task, 1000);
        }
    }

    private void setTimeText(int milli) {
        timeText.setText(Utility.formatTime(milli));
    }

    protected void initializeYouTube(){
        // The thumbnail becomes clickable only after the player has initialized; a tap hides it
        // and its play overlay, then loads the video.
        initializedListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean b) {
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        thumbnail.setVisibility(View.GONE);
                        findViewById(R.id.lecture_img_vplay).setVisibility(View.GONE);
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                        // The video id is the first word of the "msg" extra
                        youTubePlayer.loadVideo(getIntent().getStringExtra("msg").split(" ")[0]);
                    }
                });
                youTubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
                    @Override
                    public void onLoading() {

                    }

                    @Override
                    public void onLoaded(String s) {

                    }

                    @Override
                    public void onAdStarted() {

                    }

                    @Override
                    public void onVideoStarted() {

                    }

                    @Override
                    public void onVideoEnded() {
                        // The player uses the MINIMAL style when the video ends, pauses or stops,
                        // and goes back to DEFAULT while playing.
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    }

                    @Override
                    public void onError(YouTubePlayer.ErrorReason errorReason) {

                    }
                });

                youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                    @Override
                    public void onPlaying() {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    }

                    @Override
                    public void onPaused() {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    }

                    @Override
                    public void onStopped() {
                        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    }

                    @Override
                    public void onBuffering(boolean b) {

                    }

                    @Override
                    public void onSeekTo(int i) {

                    }
                });
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        };
        // Initialization is asynchronous; the listener above receives the player, or the failure,
        // which is ignored.
        playerView.initialize(YouTubeConfig.getApiKey(), initializedListener);
    }

    public File getAudioFilesDir(){
        return service.getAudioFilesDirectory();
    }

    public File getAudioFile(){
        // For example, id 7 gives AUD7.mp3 in the audio directory.
        return new File(getAudioFilesDir(),"AUD" + id + ".mp3");
    }

    /**
     * Downloads the URL passed to execute into getAudioFile while a dialog shows progress.
     * doInBackground returns an empty string on success or a message otherwise, and onPostExecute
     * turns that result into a toast.
     */
    protected class FileDownloadTask extends AsyncTask<String, Integer, String>{

        String description;
        View downloadView;
        Dialog downloadDialog;
        TextView progressText;
        ProgressBar progressBar;
        /**
         * Set by the dialog's Cancel button on the main thread and checked by the download loop
         * after each read.
         */
        Boolean downloadCancelled = false;

        public void cancelDownload(){
            downloadCancelled = true;

        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LectureActivity.this);
            downloadView = getLayoutInflater().inflate(R.layout._layout_dialog_download, null);
            ((TextView)downloadView.findViewById(R.id.download_heading)).setText("Downloading");

            // Uses the action bar title piece, so the dialog names the lecture series part of the
            // title.
            description = "Now downloading " + titleParts[0] + ". ";

            ((TextView)downloadView.findViewById(R.id.download_description)).setText(description);
            progressText = downloadView.findViewById(R.id.download_progress_text);
            progressBar = downloadView.findViewById(R.id.download_progress);
            builder.setView(downloadView);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownload();
                }
            });
            downloadDialog = builder.create();
            // Outside taps do not dismiss the dialog; it stays until the download ends or Cancel
            // is pressed.
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The values are bytes so far and total length; 1572864 bytes shows "1.5 MB", and with
            // a total of 3145728 it shows "1.5 MB / 3.0 MB".
            int totalValue = values[0];
            int maxValue = values[1];
            String progressString = String.format("%.1f", totalValue / 1024.0f / 1024.0f) + " MB";

            // getContentLength gives -1 when the length is unknown, so then only the byte count is
            // shown and the bar is left unchanged.
            if(maxValue > 0){
                progressString += " / " + String.format("%.1f", maxValue / 1024.0f / 1024.0f) + " MB";
            }
            progressText.setText(progressString);

            if(maxValue > 0) {
                progressBar.setIndeterminate(false);
                progressBar.setMax(maxValue);
                progressBar.setProgress(totalValue);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result means success and triggers resetPlayer, which swaps the download
            // card for the audio card.
            downloadDialog.hide();
            if(s == "") {
                resetPlayer();
                Toast.makeText(LectureActivity.this, "Audio successfully downloaded.", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(LectureActivity.this, s, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            String fileUrl = strings[0];
            // An already downloaded file counts as success without any fetch.
            if(getAudioFile().exists()){
                return "";
            }
            File downloadDirectory = getAudioFilesDir();
            if(!downloadDirectory.exists()){
                // The directory must exist before FileOutputStream can create the file in it.
                downloadDirectory.mkdirs();
            }
            File file = getAudioFile();
            BufferedOutputStream writer = null;
            BufferedInputStream reader = null;

            try{

                URLConnection connection = new URL(fileUrl).openConnection();
                connection.connect();
                connection.getHeaderFields();

                // -1 when the server sends no length, and it is passed on unchanged as the
                // progress maximum.
                int contentLength = connection.getContentLength();
                writer = new BufferedOutputStream(new FileOutputStream(file));
                reader = new BufferedInputStream(connection.getInputStream());
                // Reads up to 2048 bytes at a time and publishes the running total after each
                // write.
                byte[] buffer = new byte[2048];
                int totalProgress = 0;
                // Stops at end of stream or once Cancel was pressed, so at most one more chunk is
                // written after a cancel.
                for(int count; (count = reader.read(buffer)) != -1 && !downloadCancelled;){

                    if(this.isCancelled()){
                        reader.close();
                        writer.close();
                        file.delete();
                    }
                    writer.write(buffer, 0, count);
                    totalProgress += count;
                    publishProgress(totalProgress, contentLength);
                }
                reader.close();
                writer.flush();
                writer.close();
                // A cancelled download leaves a partial file, so the file is deleted and a message
                // is returned instead of success.
                if(downloadCancelled){
                    file.delete();
                    return "Download cancelled.";
                }
                return "";
            }
            catch(Exception e){
                e.printStackTrace();
                try{
                    if(reader != null) reader.close();
                    if(writer != null) writer.close();
                }
                catch(Exception closing){
                    closing.printStackTrace();
                }
                // A partial file is deleted, so resetPlayer never sees it as a downloaded one.
                file.delete();
            }
            // Reached only if an exception is thrown.
            return "An error occurred while downloading file.";
        }
    }
}
