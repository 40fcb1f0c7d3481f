package uz.mirjs.trackmarker;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("storage");
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Воспроизвести", ((Button) activity.findViewById(R.id.play_button)).getText().toString());
        assertEquals("Копировать имя папки", ((Button) activity.findViewById(R.id.copy_folder_name_button)).getText().toString());
    }
}
