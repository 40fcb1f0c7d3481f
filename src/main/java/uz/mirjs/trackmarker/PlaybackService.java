/*
 * Wraps a second ExoPlayer in a bound Service that plays files from the same TrackMarker folder.
 * The folder is listed once in onCreate and never refreshed. After binding, clients reach the
 * service object through LocalBinder.getService and drive playback with play, pause, seek,
 * track-index and speed calls. The player lives from onCreate to onDestroy, so each public method
 * expects the service to be created and not yet destroyed.
 */
package uz.mirjs.trackmarker;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;

import java.io.File;

public class PlaybackService extends Service {

    /**
     * The same binder goes to every client; getService hands over this object directly, which
     * works only for clients in the same process.
     */
    private final IBinder binder = new LocalBinder();
    private ExoPlayer exoPlayer;
    private File[] audioFiles;
    private int currentTrackIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = new ExoPlayer.Builder(this).build();
        initializeAudioFiles();
    }

    private void initializeAudioFiles() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TrackMarker";
        File directory = new File(path);
        audioFiles = directory.listFiles();

        if (audioFiles == null || audioFiles.length == 0) {
            Log.e("PlaybackService", "No audio files found in TrackMarker directory");
        }
    }

    public class LocalBinder extends Binder {
        PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exoPlayer.release();
    }

    public boolean isPlaying() {
        return exoPlayer.isPlaying();
    }

    public void playAudio() {
        if (audioFiles != null && audioFiles.length > 0) {
            // Precondition: currentTrackIndex must be below getAudioFilesCount, since it indexes
            // the array without a check.
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(audioFiles[currentTrackIndex]));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
        }
    }

    public void pauseAudio() {
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
        }
    }

    public void seekTo(long position) {
        exoPlayer.seekTo(position);
    }

    public long getCurrentPosition() {
        return exoPlayer.getCurrentPosition();
    }

    /**
     * Stores the index without validation; it takes effect on the next playAudio call, not on the
     * track already loaded.
     */
    public void setCurrentTrackIndex(int index) {
        currentTrackIndex = index;
    }

    public int getCurrentTrackIndex() {
        return currentTrackIndex;
    }

    public int getAudioFilesCount() {
        return (audioFiles != null) ? audioFiles.length : 0;
    }

    public File getCurrentAudioFile() {
        // Returns null when the folder had no files or could not be listed.
        return (audioFiles != null && audioFiles.length > 0) ? audioFiles[currentTrackIndex] : null;
    }

    public float getPlaybackSpeed() {
        return exoPlayer.getPlaybackParameters().speed;
    }

    public void setPlaybackSpeed(float speed) {
        // Pitch stays at its default; the speed applies to the current item and later ones.
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        exoPlayer.setPlaybackParameters(playbackParameters);
    }
}
