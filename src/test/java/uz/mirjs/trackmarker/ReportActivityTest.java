/*
 * Tests ReportActivity, which lists marks as lines of name, dash and hh:mm:ss. Marks arrive as
 * parallel trackNames and trackPositions extras and are kept across launches, so a later activity
 * opened with an empty intent shows them; they can be cleared, shared as plain text through a
 * chooser, or left with back.
 */
package uz.mirjs.trackmarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    private static ActivityController<ReportActivity> open(Intent intent) {
        return Robolectric.buildActivity(ReportActivity.class, intent).setup();
    }

    /**
     * Positions are fixed at 5000 and 3723000 ms, so callers pass exactly two names; 3723000 ms is
     * 3723 s, shown as 01:02:03, and 5000 ms as 00:00:05.
     */
    private static Intent marks(String... names) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
        intent.putStringArrayListExtra("trackNames", new ArrayList<>(Arrays.asList(names)));
        intent.putIntegerArrayListExtra("trackPositions", new ArrayList<>(Arrays.asList(5000, 3723000)));
        return intent;
    }

    private static String report(ReportActivity activity) {
        return ((TextView) activity.findViewById(R.id.report_text_view)).getText().toString();
    }

    @Test
    public void showTheMarksAndKeepThemAcrossVisits() {
        // A name holding a comma and a space checks that names are shown as given.
        ActivityController<ReportActivity> first = open(marks("a.wav", "b, c.wav"));
        assertEquals("a.wav - 00:00:05\nb, c.wav - 01:02:03\n", report(first.get()));
        // The first activity is torn down before the second opens, so the second's text comes from
        // what was kept.
        first.pause().stop().destroy();

        ReportActivity again = open(new Intent()).get();
        assertEquals("a.wav - 00:00:05\nb, c.wav - 01:02:03\n", report(again));
    }

    @Test
    public void clearTheReportAndKeepItCleared() {
        // Clearing follows a pause and resume, and a fresh activity opened afterwards still shows
        // the empty text, so the clear is kept too.
        ActivityController<ReportActivity> controller = open(marks("a.wav", "b.wav")).pause().resume();
        ReportActivity activity = controller.get();
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals("Отчет пуст", report(activity));
        assertEquals("Отчет очищен", ShadowToast.getTextOfLatestToast());

        assertEquals("Отчет пуст", report(open(new Intent()).get()));
    }

    @Test
    public void shareTheReportThroughTheChooser() {
        ReportActivity activity = open(marks("a.wav", "b.wav")).get();
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Reads the wrapped send intent with the typed getParcelableExtra overload.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("a.wav - 00:00:05\nb.wav - 01:02:03\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmptyReportSaysSoAndIsNotShared() {
        ReportActivity activity = open(new Intent()).get();
        assertEquals("Отчет пуст", report(activity));
        // An empty report toasts on opening; after the reset, sharing shows the same toast and
        // starts no chooser.
        assertEquals("Отчет пуст", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.share_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Отчет пуст", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFinishesTheScreen() {
        ReportActivity activity = open(new Intent()).get();
        activity.findViewById(R.id.back_button).performClick();
        // Back only finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
