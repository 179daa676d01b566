/*
 * Launches StartupActivity under Robolectric and follows each explicit activity intent the app
 * starts, building the target from that same intent, until none is left. The last activity reached
 * is then reported: its class and visible support fragments, the non-empty on-screen texts found
 * by printTexts, and a PNG drawn from its decor view.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.lanvadex.app.startup.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher icon does, under Robolectric as the host: StartupActivity
 * through its lifecycle and past the splash, then prints the screen reached and saves it as
 * target/screen.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Host.prepare();
        // setup drives create, start and resume in turn, as a real launch would.
        Activity next = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Host.idleFor(3000);
        // Starts what the app starts, as the system would.
        Intent started;
        // Stops at the first intent without a component, such as an implicit one, because no class
        // can be built from it.
        while ((started = shadowOf(next).getNextStartedActivity()) != null && started.getComponent() != null) {
            // Passing the intent keeps its extras and data available to the new activity.
            next = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            Host.idleFor(3000);
        }

        StringBuilder screen = new StringBuilder(next.getClass().getSimpleName());
        // Expects the final activity to be a FragmentActivity and skips null entries in the
        // fragment list; the output looks like "DashboardActivity >
        // DashboardPuzzleStatusListFragment".
        for (Fragment fragment : ((FragmentActivity) next).getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.isVisible())
                screen.append(" > ").append(fragment.getClass().getSimpleName());
        System.out.println("Screen: " + screen);
        printTexts(next.getWindow().getDecorView());

        View root = next.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the view must already have a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that isn't visible hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Prints only texts that have some on-screen area, which leaves out views that are clipped
        // or scrolled away.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect()))
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
