/*
 * Robolectric tests of StartupActivity on a first launch, each run after Host.prepare(). One
 * checks that the splash gives way to the first tutorial page after time passes. The other pages
 * through the tutorial: the background colour blends between pages, an auth result during the
 * tutorial leaves it in place, and the last page's button leads to sign-in and stores that the
 * tutorial is done.
 */
package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;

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
        // One second in, only the container is up and no tutorial page has been shown yet.
        assertNull(activity.findViewById(R.id.tutorial_page_heading));
        Host.idleFor(1000);
        TextView heading = (TextView) activity.findViewById(R.id.tutorial_page_heading);
        assertEquals("SNAP PICTURES", heading.getText().toString());
    }

    @Test
    public void theTutorialPagesBlendTheBackgroundAndItsLastPageEndsItForGood() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Host.idleFor(2000);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View background = (View) activity.findViewById(R.id.startup_container).getParent();

        // Half way to the second page, the background is half way between their colours.
        pager.beginFakeDrag();
        // A negative drag of half the width moves half way toward page 2. ArgbEvaluator at 0.5
        // gives the colour midway between the two page colours.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertEquals(new ArgbEvaluator().evaluate(0.5f, activity.getResources().getColor(R.color.tutorial_background_1),
                activity.getResources().getColor(R.color.tutorial_background_2)), ((ColorDrawable) background.getBackground()).getColor());
        // Dragging back by the same amount returns to page 0 before the fake drag ends, so the
        // button click below moves to page 1.
        pager.fakeDragBy(pager.getWidth() / 2f);
        pager.endFakeDrag();

        activity.findViewById(R.id.tutorial_page_button).performClick();
        Host.idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        // Auth that ends after the splash leaves the tutorial where it is.
        activity.authInitialized(false);
        Host.idleFor(100);
        assertSame(pager, activity.findViewById(R.id.pager));
        activity.findViewById(R.id.tutorial_page_button).performClick();
        Host.idleFor(1000);
        assertEquals(2, pager.getCurrentItem());
        // This click is on the last page, so it ends the tutorial instead of paging.
        activity.findViewById(R.id.tutorial_page_button).performClick();
        Host.idleUntil("sign-in", () -> activity.findViewById(R.id.fb_login) != null);
        // The default passed to getBoolean is true, so reading false proves the activity wrote the
        // flag.
        assertFalse(activity.getSharedPreferences(StartupActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("shouldShowTutorial", true));
    }
}
