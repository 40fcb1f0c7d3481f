/*
 * Tests PlaybackService as a bound local service over a folder of WAV files. bind() builds,
 * creates and binds the service through Robolectric and gets the instance back through its
 * LocalBinder; the tests then drive track index, speed, play, pause and seek directly on it.
 */
package uz.mirjs.trackmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private File folder;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
        folder = new File(Environment.getExternalStorageDirectory(), "TrackMarker");
        // Created up front so the empty-folder test finds an existing, empty directory.
        folder.mkdirs();
    }

    private static PlaybackService bind() {
        Intent intent = new Intent();
        PlaybackService created = Robolectric.buildService(PlaybackService.class, intent).create().bind().get();
        // onBind is called directly with the same intent to obtain the LocalBinder, whose
        // getService hands back the instance.
        return ((PlaybackService.LocalBinder) created.onBind(intent)).getService();
    }

    @Test
    public void boundServicePlaysPausesAndSeeksTheFolder() throws Exception {
        Audio.writeWav(new File(folder, "a.wav"), 60);
        Audio.writeWav(new File(folder, "b.wav"), 60);
        File[] files = folder.listFiles();
        PlaybackService service = bind();
        // Fails unless the service is declared in the manifest.
        assertNotNull(service.getPackageManager().getServiceInfo(new ComponentName(service, PlaybackService.class), 0));
        assertEquals(2, service.getAudioFilesCount());

        service.setCurrentTrackIndex(1);
        assertEquals(1, service.getCurrentTrackIndex());
        assertEquals(files[1], service.getCurrentAudioFile());
        service.setPlaybackSpeed(1.5f);
        assertEquals(1.5f, service.getPlaybackSpeed(), 0f);

        service.playAudio();
        // Playback starts asynchronously, so the loopers are stepped until isPlaying holds.
        Audio.idleUntil(service::isPlaying);
        assertTrue(service.isPlaying());
        service.pauseAudio();
        assertFalse(service.isPlaying());
        service.seekTo(25000);
        // After the pause the seek lands exactly, so the position reads back as 25000.
        assertEquals(25000, service.getCurrentPosition());
    }

    @Test
    public void withNoFilesTheServiceHasNothingToPlay() {
        PlaybackService service = bind();
        assertEquals(0, service.getAudioFilesCount());
        assertNull(service.getCurrentAudioFile());
        // With no files there is no current file, and playAudio leaves the service not playing.
        service.playAudio();
        assertFalse(service.isPlaying());
    }
}
