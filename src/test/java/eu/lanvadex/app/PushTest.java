package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import eu.lanvadex.app.gcm.GcmBroadcastReceiver;
import eu.lanvadex.app.gcm.GcmIntentService;
import eu.lanvadex.app.gcm.GcmUtils;
import eu.lanvadex.server.PuzzleServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends ServerTestBase {

    /**
     * Created anew before each test; its id goes into every push.
     */
    private PuzzleServer.Puzzle puzzle;

    @Before
    public void setUp() throws Exception {
        // Finn creates the puzzle with ordering 1, 0, 2, 3 and a blue photo; Eve's receiver entry
        // is the one whose status the share-push test watches.
        puzzle = server.addPuzzle(finn, 2, 2, Arrays.asList(1, 0, 2, 3), Host.photo(Color.BLUE));
        server.addReceiver(puzzle, eve);
    }

    /**
     * Hands a push to the app's receiver, runs the service it starts, and returns the
     * notifications posted.
     */
    private List<Notification> push(String type) {
        // The extras mirror a GCM message: notif_type picks the kind of notification, and the
        // creator and solver names feed its text.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("notif_type", type)
                .putExtra("puzzle_hash_id", puzzle.id)
                .putExtra("puzzle_created_by", "Finn")
                .putExtra("puzzle_solver", "Finn");
        new GcmBroadcastReceiver().onReceive(app, push);
        // The receiver only starts a service; the test checks that it is GcmIntentService before
        // running it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its notifications are posted
        // when it returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
        // Every notification posted so far is returned, so counts include earlier pushes in the
        // same test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void signInRegistersTheDeviceOnceWithTheServer() {
        Host.startSignedIn(eve);
        // Registration happens in the background; a non-empty stored id shows it has finished.
        Host.idleUntil("the device registration", () -> !GcmUtils.getRegistrationId(app).isEmpty());
        String regid = GcmUtils.getRegistrationId(app);
        // Eve's device map on the server holds exactly that one id.
        assertEquals(Arrays.asList(regid), Arrays.asList(eve.devices.values().toArray()));

        // A later sign-in finds the id stored.
        Host.startSignedIn(eve);
        // The test expects a toast naming the stored id and still only one device on the server.
        assertTrue(ShadowToast.showedToast("Registration ID: " + regid));
        assertEquals(1, eve.devices.size());
    }

    @Test
    public void aSharePushOpensThePuzzleAndMarksItOpened() {
        // Eve's token is written straight into the "Config" preferences so the requests that
        // follow the notification run as Eve.
        app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("AuthToken", eve.token).commit();
        List<Notification> notifications = push("share");
        assertEquals(1, notifications.size());
        assertEquals("You have a new puzzle!", shadowOf(notifications.get(0)).getContentTitle().toString());

        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        // The notification opens a URI whose path is /p/ followed by the puzzle id.
        assertEquals("/p/" + puzzle.id, open.getData().getPath());
        Robolectric.buildActivity(PuzzleActivity.class, open).setup();
        // Opening the puzzle from that intent makes the server set Eve's receiver status to "O".
        Host.idleUntil("the opened status", () -> "O".equals(puzzle.receivers.get(0).status));
    }

    @Test
    public void aSolvedPushOpensTheDashboardAndOtherPushesPostNothing() {
        // An unknown notif_type posts nothing, so the later count of 1 comes from the solved push
        // alone.
        assertTrue(push("other").isEmpty());
        List<Notification> notifications = push("solved");
        assertEquals(1, notifications.size());
        assertEquals("Finn has solved your puzzle!", shadowOf(notifications.get(0)).getContentText().toString());
        // The solved notification leads to DashboardActivity instead of the puzzle.
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
