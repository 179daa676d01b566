package eu.lanvadex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.facebook.Session;

import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.startup.StartupActivity;
import eu.lanvadex.server.PuzzleServer;
import eu.lanvadex.stubs.ContactsStandInProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        ContactsStandInProvider.clear();
        Session.setActiveSession(null);
        Session.setStandInAccount(null, Collections.<String, String>emptyMap());
        return app;
    }

    /**
     * The host's media store as far as a camera intent needs it: a scanned file keeps its own uri.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Whether the activity has started the camera, looking through everything it started.
     */
    public static boolean cameraStarted(Activity activity) {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            started |= MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        return started;
    }

    /**
     * A photo of one colour, as PNG bytes.
     */
    public static byte[] photo(int color) {
        Bitmap photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    public static PuzzleServer startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return new PuzzleServer(app.getString(R.string.demo_server_host),
                Integer.parseInt(app.getString(R.string.demo_server_port))).start();
    }

    /**
     * Stores the sign-in token where the app keeps it, as an earlier sign-in would have.
     */
    public static void storeToken(String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences(StartupActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PuzzlexServiceFactory.AUTH_TOKEN_KEY, token).commit();
    }

    /**
     * Starts the app with the user's token stored, as on a later launch, and opens the activity
     * that the start leads to.
     */
    public static Activity startSignedIn(PuzzleServer.User user) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(StartupActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("shouldShowTutorial", false).commit();
        storeToken(user.token);
        return startNext(Robolectric.buildActivity(StartupActivity.class).setup().get());
    }

    /**
     * Signs the user in, taps the only puzzle on the dashboard and waits until it is shown.
     */
    public static PuzzleActivity openOnlyPuzzle(PuzzleServer.User user) {
        Activity dashboard = startSignedIn(user);
        ListView feed = (ListView) dashboard.findViewById(android.R.id.list);
        idleUntil("the feed", () -> feed.getAdapter().getCount() == 1);
        feed.performItemClick(null, 0, 0);
        PuzzleActivity activity = (PuzzleActivity) startNext(dashboard);
        idleUntil("the puzzle", () -> activity.findViewById(R.id.puzzle_progressOverlay).getVisibility() == View.GONE);
        idleFor(1500); // the pieces fly in
        return activity;
    }

    /**
     * Waits until the activity starts another of the app's, and opens that one as the system would.
     */
    public static Activity startNext(Activity from) {
        Intent started = awaitStarted(from, null);
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the activity starts the given activity class (any of the app's when null),
     * passing over other starts, and returns the intent.
     */
    public static Intent awaitStarted(Activity from, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        idleUntil("an activity start", () -> {
            for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && (type == null || type.getName().equals(intent.getComponent().getClassName()))) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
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
