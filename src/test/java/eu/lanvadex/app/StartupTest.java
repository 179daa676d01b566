package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import eu.lanvadex.app.startup.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void firstLaunchShowsSplashThenTutorial() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Host.idleFor(1000);
        assertNotNull(activity.findViewById(R.id.container));
        assertNull(activity.findViewById(R.id.tutorial_page_heading));
        Host.idleFor(1000);
        TextView heading = (TextView) activity.findViewById(R.id.tutorial_page_heading);
        assertEquals("SNAP PICTURES", heading.getText().toString());
    }
}
