/*
 * Runs a single-screen audio player over the files in a TrackMarker folder at the root of external
 * storage. It asks for storage access and creates that folder, lists the folder's files into
 * audioFiles, and plays the one at currentTrackIndex through a single ExoPlayer. Button handlers
 * wired in initUI move between tracks, seek, change speed and record marks as parallel name and
 * millisecond-position lists, which generateReport hands to ReportActivity. The track index and
 * position are saved to SharedPreferences every ten seconds while playing and on pause, and
 * restoreState reloads them in onCreate.
 */
package uz.mirjs.trackmarker;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell which of the two
     * storage-access flows is answering.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int MANAGE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Preference file and keys shared by restoreState and saveCurrentPosition; both keys hold
     * ints, the position in milliseconds.
     */
    private static final String PREFS_NAME = "TrackMarkerPrefs";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrackIndex";
    private static final String PREF_CURRENT_TRACK_POSITION = "currentTrackPosition";

    private ExoPlayer exoPlayer;

    private Button playButton;
    private Button forwardButton;
    private Button backwardButton;
    private Button markButton;
    private Button reportButton;
    private Button nextButton;
    private Button previousButton;
    private Button copyButton;
    private Button speedUpButton;
    private Button slowDownButton;

    /**
     * Index into audioFiles; it follows the order returned by listFiles, so it names the same
     * track only while the folder listing stays the same.
     */
    private int currentTrackIndex = 0;
    /**
     * Parallel lists filled by markPosition: entry i of trackNames is the file name and entry i of
     * trackPositions the millisecond position of the same mark.
     */
    private List<String> trackNames;
    private List<Integer> trackPositions;
    /**
     * Latest listing of the TrackMarker folder, refreshed by playAudio and restoreState; null when
     * the folder is missing or cannot be listed, which the navigation and mark methods check
     * before indexing.
     */
    private File[] audioFiles;
    /**
     * Speed factor sent to the player, changed in steps of 0.1 by changePlaybackSpeed.
     */
    private float playbackSpeed = 1.0f;

    /**
     * Created during construction on the main thread, so it runs savePositionRunnable on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable savePositionRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initUI();

        // On API 30 and above without all-files access this opens a settings screen, while
        // onCreate carries on and lists the folder regardless.
        checkAndRequestPermissions();

        // The player and mark lists must exist before restoreState, which loads a media item into
        // the player.
        exoPlayer = new ExoPlayer.Builder(this).build();
        trackNames = new ArrayList<>();
        trackPositions = new ArrayList<>();

        restoreState();
        // Only builds the save loop; onResume is what first posts it.
        setupSavePositionRunnable();
    }

    private void initUI() {
        playButton = findViewById(R.id.play_button);
        forwardButton = findViewById(R.id.forward_button);
        backwardButton = findViewById(R.id.backward_button);
        markButton = findViewById(R.id.mark_button);
        reportButton = findViewById(R.id.report_button);
        nextButton = findViewById(R.id.next_button);
        previousButton = findViewById(R.id.previous_button);
        speedUpButton = findViewById(R.id.speed_up_button);
        slowDownButton = findViewById(R.id.slow_down_button);
        copyButton = findViewById(R.id.copy_folder_name_button);

        // Labels are set in code, overriding the layout's text; togglePlay and onResume later
        // switch the play button between its play and pause labels.
        playButton.setText("Воспроизвести");
        forwardButton.setText("Плюс 20 секунд");
        backwardButton.setText("Минус 20 секунд");
        markButton.setText("Пометить");
        reportButton.setText("Отчёт");
        nextButton.setText("Следующий");
        previousButton.setText("Предыдущий");
        speedUpButton.setText("Ускорить");
        slowDownButton.setText("Замедлить");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forwardAudio();
            }
        });

        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backwardAudio();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextTrack();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousTrack();
            }
        });

        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markPosition();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateReport();
            }
        });

        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePlaybackSpeed(true);
            }
        });

        slowDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePlaybackSpeed(false);
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyFolderNameToClipboard();
            }
        });
    }

    /**
     * Takes one of two paths by API level: from Android 11 the all-files access setting is opened
     * and its outcome arrives in onActivityResult, while earlier versions ask for read and write
     * runtime permissions, answered in onRequestPermissionsResult. When access is already held the
     * folder is created at once.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            } else {
                createTrackMarkerFolder();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createTrackMarkerFolder();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void createTrackMarkerFolder() {
        // The folder sits directly under the external storage root, the same path that playAudio
        // and restoreState list; if it already exists, success stays true and the info log is
        // written although nothing was created.
        File musicFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "TrackMarker");
        boolean success = true;
        if (!musicFolder.exists()) {
            success = musicFolder.mkdirs();
        }
        if (!success) {
            Log.e("MainActivity", "Failed to create TrackMarker directory");
        } else {
            Log.i("MainActivity", "TrackMarker directory created successfully");
        }
    }

    /**
     * Three cases: a playing player pauses; a prepared one in STATE_READY, as after restoreState,
     * resumes from its current position; any other state, such as idle or ended, goes through
     * playAudio, which relists the folder and starts the current track from the beginning.
     */
    private void togglePlay() {
        if (exoPlayer.isPlaying()) {
            exoPlayer.pause();
            playButton.setText("Воспроизвести");
        } else {
            if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                exoPlayer.play();
                playButton.setText("Пауза");
            } else {
                playAudio();
            }
        }
    }

    private void playAudio() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TrackMarker";
        File directory = new File(path);
        // The folder is relisted on every call, so files added since start are picked up and the
        // index is checked against the fresh length.
        audioFiles = directory.listFiles();

        if (audioFiles != null && audioFiles.length > 0) {
            // The index may point past the end if files were removed since the last listing.
            if (currentTrackIndex >= audioFiles.length) {
                currentTrackIndex = 0;
            }
            // Replaces whatever item was loaded, so playback starts at position zero of the chosen
            // file.
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(audioFiles[currentTrackIndex]));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            exoPlayer.play();
            playButton.setText("Пауза");
        } else {
            Toast.makeText(this, "Аудиофайлы не найдены", Toast.LENGTH_SHORT).show();
        }
    }

    private void nextTrack() {
        if (audioFiles != null && audioFiles.length > 0) {
            // Wraps around: with 3 files, index 2 becomes (2 + 1) % 3 = 0. This uses the previous
            // listing's length; playAudio then relists and resets the index to 0 if it falls
            // outside the new one.
            currentTrackIndex = (currentTrackIndex + 1) % audioFiles.length;
            exoPlayer.stop();
            playAudio();
        } else {
            Toast.makeText(this, "Следующий трек недоступен", Toast.LENGTH_SHORT).show();
        }
    }

    private void previousTrack() {
        if (audioFiles != null && audioFiles.length > 0) {
            // Adding the length before the modulo keeps the result non-negative: with 3 files,
            // index 0 becomes (0 - 1 + 3) % 3 = 2, where Java's (0 - 1) % 3 would give -1.
            currentTrackIndex = (currentTrackIndex - 1 + audioFiles.length) % audioFiles.length;
            exoPlayer.stop();
            playAudio();
        } else {
            Toast.makeText(this, "Предыдущий трек недоступен", Toast.LENGTH_SHORT).show();
        }
    }

    private void forwardAudio() {
        // Seeks only when a track is playing or prepared; 20000 ms is the 20-second step, and the
        // target goes to the player unchanged.
        if (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_READY) {
            long currentPosition = exoPlayer.getCurrentPosition();
            exoPlayer.seekTo(currentPosition + 20000);
        }
    }

    private void backwardAudio() {
        if (exoPlayer.isPlaying() || exoPlayer.getPlaybackState() == Player.STATE_READY) {
            long currentPosition = exoPlayer.getCurrentPosition();
            // Mirror of forwardAudio with the 20-second step subtracted.
            exoPlayer.seekTo(currentPosition - 20000);
        }
    }

    private void markPosition() {
        if (audioFiles == null || audioFiles.length == 0) {
            Toast.makeText(this, "Аудиофайлы не найдены", Toast.LENGTH_SHORT).show();
            return;
        }
        // The player's millisecond position and the current file's name are appended together, so
        // the two lists keep matching indices; the position is narrowed to int.
        long currentPosition = exoPlayer.getCurrentPosition();
        trackNames.add(audioFiles[currentTrackIndex].getName());
        trackPositions.add((int) currentPosition);

        Toast.makeText(this, "Позиция помечена", Toast.LENGTH_SHORT).show();
    }

    private void generateReport() {
        Intent intent = new Intent(this, ReportActivity.class);
        // The casts hold because onCreate creates both lists as ArrayList; the receiving screen
        // must read the marks under the keys trackNames and trackPositions.
        intent.putStringArrayListExtra("trackNames", (ArrayList<String>) trackNames);
        intent.putIntegerArrayListExtra("trackPositions", (ArrayList<Integer>) trackPositions);
        startActivity(intent);
    }

    private void changePlaybackSpeed(boolean increase) {
        if (increase) {
            // Raising has no upper bound here; each tap adds 0.1 to the factor.
            playbackSpeed += 0.1f;
        } else {
            // PlaybackParameters rejects a speed of zero or below, so slowing down stops at 0.1.
            playbackSpeed = Math.max(0.1f, playbackSpeed - 0.1f);
        }

        // The new factor takes effect on the player at once and stays for later tracks; pitch is
        // left at its default.
        PlaybackParameters playbackParameters = new PlaybackParameters(playbackSpeed);
        exoPlayer.setPlaybackParameters(playbackParameters);

        Toast.makeText(this, "Скорость воспроизведения: " + playbackSpeed + "x", Toast.LENGTH_SHORT).show();
    }

    private void copyFolderNameToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the fixed text TrackMarker, the folder name alone without a path.
        ClipData clip = ClipData.newPlainText("folderName", "TrackMarker");
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "Имя папки скопировано: TrackMarker", Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once from onCreate. It reads the saved index and position, both 0 when nothing was
     * saved, lists the folder and loads the saved track at the saved position without starting it.
     * Once prepared, the player is in the state in which togglePlay resumes it with play().
     */
    private void restoreState() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        currentTrackIndex = preferences.getInt(PREF_CURRENT_TRACK_INDEX, 0);
        int currentTrackPosition = preferences.getInt(PREF_CURRENT_TRACK_POSITION, 0);

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TrackMarker";
        File directory = new File(path);
        audioFiles = directory.listFiles();

        if (audioFiles != null && audioFiles.length > 0) {
            // The saved index may point past the end if files were removed since it was saved.
            if (currentTrackIndex < 0 || currentTrackIndex >= audioFiles.length) {
                currentTrackIndex = 0;
            }
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(audioFiles[currentTrackIndex]));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            // The seek follows prepare and applies to the item just set, so the first play resumes
            // from the saved position.
            exoPlayer.seekTo(currentTrackPosition);
            playButton.setText("Воспроизвести");
        } else {
            Toast.makeText(this, "Аудиофайлы не найдены", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupSavePositionRunnable() {
        // Reschedules itself every 10 seconds whether or not it saved, so once posted it keeps
        // running until onPause removes it; it saves only while audio plays, so a paused player
        // leaves the last saved values in place.
        savePositionRunnable = new Runnable() {
            @Override
            public void run() {
                if (exoPlayer.isPlaying()) {
                    saveCurrentPosition();
                }
                handler.postDelayed(this, 10000); // Сохранить позицию каждые 10 секунд
            }
        };
    }

    private void saveCurrentPosition() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_CURRENT_TRACK_INDEX, currentTrackIndex);
        // The long millisecond position is narrowed to int for the key that restoreState reads;
        // apply() writes asynchronously, so this returns without waiting for the disk.
        editor.putInt(PREF_CURRENT_TRACK_POSITION, (int) exoPlayer.getCurrentPosition());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is refreshed because playback may have started or stopped while the screen was
        // away.
        if (exoPlayer.isPlaying()) {
            playButton.setText("Пауза");
        } else {
            playButton.setText("Воспроизвести");
        }
        // Runs the save loop at once and then every 10 seconds; onPause removes it, so each resume
        // starts exactly one loop.
        handler.post(savePositionRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The periodic save is removed first, then one final save records the index and position
        // even when playback is paused.
        handler.removeCallbacks(savePositionRunnable);
        saveCurrentPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's resources; the player must not be used after this call.
        exoPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result, READ_EXTERNAL_STORAGE, is checked; an empty array, as after
            // an interrupted request, takes the denial branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createTrackMarkerFolder();
            } else {
                Toast.makeText(this, "Разрешения не предоставлены", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not consulted; access is re-checked directly, and the inner version check
        // is needed because isExternalStorageManager exists only from API 30.
        if (requestCode == MANAGE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    createTrackMarkerFolder();
                } else {
                    Toast.makeText(this, "Разрешение на управление внешним хранилищем не предоставлено", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
