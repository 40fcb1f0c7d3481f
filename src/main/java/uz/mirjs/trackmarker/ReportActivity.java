/*
 * Shows a list of named track markers as "name - hh:mm:ss" lines, each name paired with a
 * millisecond position, and lets the user clear the list, share it as plain text or close the
 * screen. Names and positions are kept in two parallel lists matched by index. They start from the
 * launching intent's extras, but are replaced by the report last saved in private shared
 * preferences when both stored strings are non-empty. Each change goes through displayReport to
 * refresh the text view, and onPause writes the lists back so the report outlives the screen.
 */
package uz.mirjs.trackmarker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends AppCompatActivity {
    /**
     * The preference file and keys are shared by saveReport and loadReport, so both must use the
     * same names for a saved report to be read back.
     */
    private static final String PREFS_NAME = "TrackReportPrefs";
    private static final String KEY_TRACK_NAMES = "trackNames";
    private static final String KEY_TRACK_POSITIONS = "trackPositions";

    private Button clearButton;
    private Button shareButton;
    private Button backButton;
    private TextView reportTextView;

    /**
     * Parallel lists: the name at index i belongs to the position, in milliseconds, at index i.
     */
    private List<String> trackNames;
    private List<Integer> trackPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        clearButton = findViewById(R.id.clear_button);
        shareButton = findViewById(R.id.share_button);
        backButton = findViewById(R.id.back_button);
        reportTextView = findViewById(R.id.report_text_view);

        trackNames = getIntent().getStringArrayListExtra("trackNames");
        trackPositions = getIntent().getIntegerArrayListExtra("trackPositions");

        // Missing extras become empty lists, so later code can call isEmpty and clear without null
        // checks.
        if (trackNames == null) {
            trackNames = new ArrayList<>();
        }
        if (trackPositions == null) {
            trackPositions = new ArrayList<>();
        }

        // Runs after the intent lists are set, so a saved report, if any, takes the place of the
        // extras.
        loadReport();
        if (trackNames.isEmpty() || trackPositions.isEmpty()) {
            Toast.makeText(this, "Отчет пуст", Toast.LENGTH_SHORT).show();
        }

        // loadReport already refreshes the view when it finds saved data; this call covers the
        // case where nothing was stored.
        displayReport();

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReport();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReport();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here writes the lists each time the activity leaves the foreground, not only
        // after a clear.
        saveReport();
    }

    private void saveReport() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        // Names are split on commas when loaded, so each name is percent-encoded first and a comma
        // inside a name stays part of it. For example, positions [1500, 62000] are written as
        // "1500,62000".
        List<String> encodedNames = new ArrayList<>();
        for (String name : trackNames) {
            encodedNames.add(Uri.encode(name));
        }
        editor.putString(KEY_TRACK_NAMES, String.join(",", encodedNames));
        // Positions are stored as comma-separated values without brackets or spaces
        String positionsString = trackPositions.toString().replaceAll("[\\[\\] ]", "");
        editor.putString(KEY_TRACK_POSITIONS, positionsString);
        // apply writes to disk in the background, so onPause does not wait on file I/O.
        editor.apply();
    }

    private void loadReport() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String storedTrackNames = sharedPreferences.getString(KEY_TRACK_NAMES, "");
        String storedPositions = sharedPreferences.getString(KEY_TRACK_POSITIONS, "");

        // If either stored string is empty, the lists from the intent are kept as they are.
        if (!storedTrackNames.isEmpty() && !storedPositions.isEmpty()) {
            trackNames = new ArrayList<>();
            // Uri.decode undoes the encoding done in saveReport, so a name stored as "a%2Cb" comes
            // back as "a,b".
            for (String name : storedTrackNames.split(",")) {
                trackNames.add(Uri.decode(name));
            }
            trackPositions = new ArrayList<>();
            for (String pos : storedPositions.split(",")) {
                // Each piece must be a decimal int; Integer.parseInt throws NumberFormatException
                // otherwise.
                trackPositions.add(Integer.parseInt(pos));
            }
            displayReport();
        }
    }

    private void clearReport() {
        // The lists are emptied in place, and saveReport then stores empty strings, which
        // loadReport treats as nothing saved, so a later launch falls back to the intent extras.
        trackNames.clear();
        trackPositions.clear();
        displayReport();
        Toast.makeText(this, "Отчет очищен", Toast.LENGTH_SHORT).show();
        saveReport();
    }

    private void shareReport() {
        StringBuilder reportContent = new StringBuilder();
        // Sharing happens only when both lists have entries; the chooser offers every app that
        // handles a text/plain ACTION_SEND.
        if (!trackNames.isEmpty() && !trackPositions.isEmpty()) {
            for (int i = 0; i < trackNames.size(); i++) {
                reportContent.append(trackNames.get(i)).append(" - ")
                        .append(formatTime(trackPositions.get(i))).append("\n");
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, reportContent.toString());

            try {
                startActivity(Intent.createChooser(sendIntent, "Поделиться отчетом через"));
            } catch (Exception e) {
                Log.e("ReportActivity", "Ошибка при отправке отчета", e);
                Toast.makeText(this, "Ошибка при отправке отчета", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Отчет пуст", Toast.LENGTH_SHORT).show();
        }
    }

    private String formatTime(int milliseconds) {
        // Integer division breaks the time into fields: 3723000 ms gives 3723 s, so 3 seconds, 62
        // % 60 = 2 minutes and 1 hour, "01:02:03". Hours wrap at 24, so 90000000 ms (25 h) shows
        // as "01:00:00".
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = (milliseconds / (1000 * 60 * 60)) % 24;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void displayReport() {
        if (!trackNames.isEmpty() && !trackPositions.isEmpty()) {
            StringBuilder reportContent = new StringBuilder();
            // Indexes positions by the names' size, so the positions list must be at least as long
            // as the names list.
            for (int i = 0; i < trackNames.size(); i++) {
                reportContent.append(trackNames.get(i)).append(" - ")
                        .append(formatTime(trackPositions.get(i))).append("\n");
            }
            reportTextView.setText(reportContent.toString());
        } else {
            reportTextView.setText("Отчет пуст");
        }
    }
}
