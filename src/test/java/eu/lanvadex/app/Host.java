package eu.lanvadex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.Session;

import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.server.PuzzleServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests: an installed, signed app with no state left from an earlier test, the
 * stand-in server on the demo settings, and a main looper run until something happens.
 */
public final class Host {

    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("308201a2")};
        try {
            Field preferences = PuzzlexServiceFactory.class.getDeclaredField("mPreferences");
            preferences.setAccessible(true);
            preferences.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Session.setActiveSession(null);
        Session.setStandInAccount(null, Collections.<String, String>emptyMap());
        return app;
    }

    public static PuzzleServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new PuzzleServer(app.getString(R.string.demo_server_host),
                Integer.parseInt(app.getString(R.string.demo_server_port))).start();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, letting the clock and background requests move on, until the
     * condition holds; fails after ten seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500; i++) {
            looper.idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
