/*
 * Drives MainActivity through Robolectric against a shadowed external storage folder named
 * TrackMarker. A test first seeds that folder with silent WAV tracks and seeds the shared
 * preferences with a saved track index and position, because the activity reads both while it is
 * set up; only then is the activity built. The player is read from the activity's private
 * exoPlayer field and awaited until ready. Every click idles the main looper, so the activity's
 * posted work and toasts land before the assertions.
 */
package uz.mirjs.trackmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Recomputed in setUp for every test; tests that never call tracks() leave its creation to the
     * activity, so folder.exists() shows whether the activity made it.
     */
    private File folder;

    @Before
    public void setUp() {
        // Gives the shadowed Environment an external storage directory for the folder to resolve
        // under.
        ShadowEnvironment.addExternalDir("storage");
        folder = new File(Environment.getExternalStorageDirectory(), "TrackMarker");
    }

    /** Writes the WAV files into the TrackMarker folder and saves a state. */
    private File[] tracks(int index, int position, String... names) throws Exception {
        folder.mkdirs();
        for (String name : names) {
            // Each track is 60 seconds of silence, long enough for the 20-second seeks and for a
            // start at 59000 ms.
            Audio.writeWav(new File(folder, name), 60);
        }
        // commit writes synchronously, so the saved index and position are in place before the
        // activity is built and reads them.
        prefs().edit().putInt("currentTrackIndex", index).putInt("currentTrackPosition", position).commit();
        // Tests index into this array to pick expected URIs, so expectations follow listFiles
        // order rather than the order of the names given.
        return folder.listFiles();
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package: MODE_ERRORED makes
     * all-files access look withheld, MODE_ALLOWED makes it look granted.
     */
    private static void allFilesAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Same file name and keys the activity uses, so tests can seed a saved state and read back
     * what it saves.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TrackMarkerPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The field is looked up by the name exoPlayer; waiting for STATE_READY lets pending loads and
     * seeks finish. With no media the wait runs out its cap and the player is returned anyway.
     */
    private static ExoPlayer player(MainActivity activity) throws InterruptedException {
        ExoPlayer player = ReflectionHelpers.getField(activity, "exoPlayer");
        Audio.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once; idling the main looper then runs whatever it
        // posted, such as toasts and label changes.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static Uri currentUri(ExoPlayer player) {
        // Throws if no media item is set, so it is only called once a track is loaded.
        return player.getCurrentMediaItem().localConfiguration.uri;
    }

    /** Marks, opens the report and returns the intent that reaches ReportActivity. */
    private static Intent markAndReport(MainActivity activity) {
        click(activity, R.id.mark_button);
        click(activity, R.id.report_button);
        // Takes the started intent off the shadow's queue, so a later call sees only starts made
        // after this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * With access errored the activity sends the user to the settings screen for this package and
     * creates nothing; a cancelled result only toasts, and after the app-op is switched to allowed
     * an OK result creates the folder.
     */
    @Test
    public void startAsksForAllFilesAccessAndCreatesTheFolderOnGrant() {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        // Confirms the manifest's launcher entry is MainActivity before launching with that
        // intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("uz.mirjs.trackmarker");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // ids and words are paired by index, so both arrays must keep the same order.
        int[] ids = {R.id.play_button, R.id.forward_button, R.id.backward_button, R.id.mark_button,
                R.id.report_button, R.id.next_button, R.id.previous_button, R.id.speed_up_button,
                R.id.slow_down_button, R.id.copy_folder_name_button};
        String[] words = {"Воспроизвести", "Плюс 20 секунд", "Минус 20 секунд", "Пометить", "Отчёт",
                "Следующий", "Предыдущий", "Ускорить", "Замедлить", "Копировать имя папки"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(words[i], text(activity, ids[i]));
        }
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.getAction());
        assertEquals("package:uz.mirjs.trackmarker", request.intent.getDataString());
        assertFalse(folder.exists());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Разрешение на управление внешним хранилищем не предоставлено", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(folder.isDirectory());
    }

    @Test
    public void startBeforeApi30RequestsReadAndWritePermissions() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Q so the activity asks for read and write permissions instead of
        // all-files access; the finally block restores it because the static field outlives this
        // test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Arrays.asList(request.requestedPermissions));

            // Both permissions denied: only a toast, and the folder is still absent.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals("Разрешения не предоставлены", ShadowToast.getTextOfLatestToast());
            assertFalse(folder.exists());

            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertTrue(folder.isDirectory());

            // The folder is empty, so delete succeeds; with both permissions already granted, a
            // fresh activity asks for nothing and creates the folder itself.
            folder.delete();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNull(shadowOf(granted).getLastRequestedPermission());
            assertTrue(folder.isDirectory());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Saved index 1 at 30000 ms: play must resume files[1] from at least 30000, since playback may
     * already have moved past that point.
     */
    @Test
    public void restoreResumesTheSavedTrackAtItsPosition() throws Exception {
        File[] files = tracks(1, 30000, "a.wav", "b.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = player(activity);

        click(activity, R.id.play_button);
        assertTrue(player.getPlayWhenReady());
        assertTrue(player.getCurrentPosition() >= 30000);
        assertEquals(Uri.fromFile(files[1]), currentUri(player));
    }

    /**
     * Index 5 is past the two files, so the activity falls back to files[0] while keeping the
     * saved 7000 ms, which the single mark in the report shows.
     */
    @Test
    public void restoreFallsBackToTheFirstTrackWhenTheSavedIndexIsGone() throws Exception {
        File[] files = tracks(5, 7000, "a.wav", "b.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent report = markAndReport(activity);
        assertEquals(new ArrayList<>(Arrays.asList(files[0].getName())), report.getStringArrayListExtra("trackNames"));
        assertEquals(new ArrayList<>(Arrays.asList(7000)), report.getIntegerArrayListExtra("trackPositions"));
    }

    @Test
    public void withNoFilesPlayNextPreviousAndMarkShowTheirToasts() {
        // No tracks() call, so the folder starts absent; setup creates it and shows the no-audio
        // toast.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(folder.isDirectory());
        assertEquals("Аудиофайлы не найдены", ShadowToast.getTextOfLatestToast());
        // Resetting clears the latest toast, so each later assertion sees only a toast from the
        // click just made.
        ShadowToast.reset();

        click(activity, R.id.play_button);
        assertEquals("Аудиофайлы не найдены", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.next_button);
        assertEquals("Следующий трек недоступен", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.previous_button);
        assertEquals("Предыдущий трек недоступен", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(activity, R.id.mark_button);
        assertEquals("Аудиофайлы не найдены", ShadowToast.getTextOfLatestToast());
        // Play with nothing loaded leaves the label unchanged.
        assertEquals("Воспроизвести", text(activity, R.id.play_button));
    }

    @Test
    public void playAndPauseTheCurrentTrack() throws Exception {
        tracks(0, 0, "a.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = player(activity);

        click(activity, R.id.play_button);
        assertTrue(player.isPlaying());
        assertEquals("Пауза", text(activity, R.id.play_button));

        // The second click pauses: playWhenReady turns false and the label returns to its play
        // text.
        click(activity, R.id.play_button);
        assertFalse(player.getPlayWhenReady());
        assertEquals("Воспроизвести", text(activity, R.id.play_button));
    }

    @Test
    public void playAfterTheTrackEndedReloadsItFromTheStart() throws Exception {
        // Starting at 59000 ms of a 60-second track leaves about one second before STATE_ENDED.
        File[] files = tracks(0, 59000, "a.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = player(activity);
        click(activity, R.id.play_button);
        Audio.idleUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);

        // Play after the end reloads the same file from position 0 and plays it.
        click(activity, R.id.play_button);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());
        assertEquals(Uri.fromFile(files[0]), currentUri(player));
    }

    @Test
    public void seekTwentySecondsForwardAndBackOnlyWhileMediaIsLoaded() throws Exception {
        // With no media, forward is ignored and the position stays 0; this activity also creates
        // the folder that tracks() then fills.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(empty, R.id.forward_button);
        assertEquals(0, ReflectionHelpers.<ExoPlayer>getField(empty, "exoPlayer").getCurrentPosition());

        tracks(0, 30000, "a.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = player(activity);
        click(activity, R.id.forward_button);
        // The restored 30000 ms plus one forward step: 30000 + 20000 = 50000.
        assertEquals(50000, player.getCurrentPosition());
        // Waiting for ready between seeks lets each one settle before the next is applied: 50000 -
        // 20000 - 20000 = 10000.
        player(activity);
        click(activity, R.id.backward_button);
        player(activity);
        click(activity, R.id.backward_button);
        assertEquals(10000, player.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() throws Exception {
        File[] files = tracks(0, 0, "a.wav", "b.wav", "c.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExoPlayer player = player(activity);

        // Previous from index 0 wraps to the last file, and changing track switches the label to
        // its pause text, so playback starts with it.
        click(activity, R.id.previous_button);
        assertEquals(Uri.fromFile(files[2]), currentUri(player));
        assertEquals("Пауза", text(activity, R.id.play_button));
        // Next from the last index wraps back to the first, and the next click steps to the
        // second.
        click(activity, R.id.next_button);
        assertEquals(Uri.fromFile(files[0]), currentUri(player));
        click(activity, R.id.next_button);
        assertEquals(Uri.fromFile(files[1]), currentUri(player));

        // With a file removed, next lands past the new end and starts over at the first file.
        files[2].delete();
        click(activity, R.id.next_button);
        assertEquals(Uri.fromFile(folder.listFiles()[0]), currentUri(player));
    }

    @Test
    public void markTheCurrentTrackAndOpenTheReportWithTheMarks() throws Exception {
        File[] files = tracks(1, 12000, "a.wav", "b.wav");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player(activity);

        // A mark before any play records the restored position, 12000 ms; forward then adds 20000,
        // so the second mark is at 32000, both on files[1].
        click(activity, R.id.mark_button);
        assertEquals("Позиция помечена", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.forward_button);
        Intent report = markAndReport(activity);
        assertEquals(new ArrayList<>(Arrays.asList(files[1].getName(), files[1].getName())),
                report.getStringArrayListExtra("trackNames"));
        assertEquals(new ArrayList<>(Arrays.asList(12000, 32000)), report.getIntegerArrayListExtra("trackPositions"));
    }

    @Test
    public void speedChangesByATenthWithAToast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No tracks are needed, so the player is read without waiting for it to be ready.
        ExoPlayer player = ReflectionHelpers.getField(activity, "exoPlayer");

        // Speed starts at 1.0 and moves by 0.1 per click; floats are compared with a small
        // tolerance because repeated steps do not land exactly.
        click(activity, R.id.speed_up_button);
        assertEquals("Скорость воспроизведения: 1.1x", ShadowToast.getTextOfLatestToast());
        assertEquals(1.1f, player.getPlaybackParameters().speed, 0.0001f);
        click(activity, R.id.slow_down_button);
        click(activity, R.id.slow_down_button);
        assertEquals(0.9f, player.getPlaybackParameters().speed, 0.0001f);
        // Twelve more slow-downs would pass below zero, but the speed stops at 0.1: eight clicks
        // reach it and the other four leave it there.
        for (int i = 0; i < 12; i++) {
            click(activity, R.id.slow_down_button);
        }
        assertEquals(0.1f, player.getPlaybackParameters().speed, 0.0001f);
    }

    @Test
    public void copyFolderNameToTheClipboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clipboard gets the plain folder name, and the toast repeats it.
        click(activity, R.id.copy_folder_name_button);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TrackMarker", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Имя папки скопировано: TrackMarker", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveEveryTenSecondsWhilePlayingAndOnPause() throws Exception {
        tracks(1, 20000, "a.wav", "b.wav");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ExoPlayer player = player(activity);
        // Clearing after setup means any saved values found later were written by the periodic
        // save or by onPause, not during setup.
        prefs().edit().clear().commit();

        // Holds the player's own thread, so that the track stays playing while the clock moves on.
        shadowOf(player.getPlaybackLooper()).pause();
        click(activity, R.id.play_button);
        assertTrue(player.isPlaying());
        // Ten seconds of main-looper time covers one periodic save, which records index 1 and a
        // position at or past the starting 20000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, prefs().getInt("currentTrackIndex", -1));
        assertTrue(prefs().getInt("currentTrackPosition", 0) >= 20000);
        // The player thread is released before the forward seek so the seek can run.
        shadowOf(player.getPlaybackLooper()).unPause();

        prefs().edit().clear().commit();
        click(activity, R.id.forward_button);
        // Pausing the activity saves the index and the exact position reached after the seek.
        controller.pause();
        assertEquals(1, prefs().getInt("currentTrackIndex", -1));
        assertEquals(player.getCurrentPosition(), prefs().getInt("currentTrackPosition", -1));
    }
}
