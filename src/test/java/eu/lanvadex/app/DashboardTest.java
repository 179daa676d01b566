/*
 * Runs Robolectric tests of the dashboard against the PuzzleServer from ServerTestBase, with users
 * from that base signed in through Host. The tests cover the feed's order and status texts, the
 * empty-feed message and its refresh, connection failures that still toast after the list fragment
 * is gone, the cache folder without external storage, and the whole path from photo to puzzle:
 * camera result, CreatePuzzleFragment and upload. Asynchronous server replies are awaited with
 * Host.idleUntil and a named condition.
 */
package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import eu.lanvadex.server.PuzzleServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest extends ServerTestBase {


    @Before
    public void setUp() throws Exception {
        // A camera app is installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        // Robolectric's package manager knows no apps by default, so without this nothing would
        // resolve for ACTION_IMAGE_CAPTURE.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Reads the adapter's model object, so assertions check the item's fields rather than the row
     * views.
     */
    private static DashboardPuzzleStatusListFragment.DashboardPuzzleItem item(ListView list, int position) {
        return (DashboardPuzzleStatusListFragment.DashboardPuzzleItem) list.getAdapter().getItem(position);
    }

    @Test
    public void feedListsPuzzlesNewestFirstAndATapOpensAndMarksAReceivedOne() {
        // No receivers are added, so this row is expected to read "Not shared" with a created
        // status.
        PuzzleServer.Puzzle notShared = server.addPuzzle(eve, 2, 2, Arrays.asList(1, 0, 3, 2), null);
        notShared.createdAt = "2026-12-01T10:00:00.000Z";
        // A puzzle from the second user that the signed-in user has received.
        PuzzleServer.Puzzle fromFinn = server.addPuzzle(finn, 2, 2, Arrays.asList(1, 0, 3, 2), null);
        server.addReceiver(fromFinn, eve).receivedAt = "2026-12-03T10:00:00.000Z";
        // A puzzle from the signed-in user that the second user has opened.
        PuzzleServer.Puzzle toFinn = server.addPuzzle(eve, 2, 2, Arrays.asList(1, 0, 3, 2), null);
        PuzzleServer.Receiver finnOpened = server.addReceiver(toFinn, finn);
        finnOpened.status = "O";
        finnOpened.openedAt = "2026-12-02T10:00:00.000Z";

        // Returns the activity reached after sign-in; the next line checks that it is the
        // dashboard.
        Activity dashboard = Host.startSignedIn(eve);
        assertEquals(DashboardActivity.class, dashboard.getClass());
        // The feed is not empty, so the camera starts at once over the dashboard.
        assertTrue(Host.cameraStarted(dashboard));

        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        // Rows are expected newest event first: the received time is the latest, the opened time
        // falls in the middle and the created time is the earliest, which gives received, opened,
        // created.
        Host.idleUntil("the feed", () -> list.getAdapter().getCount() == 3);
        assertEquals("Finn", item(list, 0).userName);
        assertTrue(item(list, 0).statusMessage.startsWith("received "));
        assertEquals("Finn", item(list, 1).userName);
        assertTrue(item(list, 1).statusMessage.startsWith("opened "));
        assertEquals("Not shared", item(list, 2).userName);
        assertTrue(item(list, 2).statusMessage.startsWith("created "));
        // With rows present, the first-puzzle message stays hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.message_first_puzzle).getVisibility());

        // Tapping the received row starts PuzzleActivity for /p/<id> and, asynchronously, marks
        // the receiver opened (status "O") on the server.
        list.performItemClick(null, 0, 0);
        Intent puzzle = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), puzzle.getComponent().getClassName());
        assertEquals("/p/" + fromFinn.id, puzzle.getData().getPath());
        Host.idleUntil("the opened status", () -> "O".equals(fromFinn.receivers.get(0).status));
    }

    /**
     * The list fragment sits in R.id.container, where DashboardActivity added it.
     */
    private static DashboardPuzzleStatusListFragment feed(Activity dashboard) {
        return (DashboardPuzzleStatusListFragment) ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void anEmptyFeedShowsTheFirstPuzzleMessageUntilARefreshFillsIt() {
        Activity dashboard = Host.startSignedIn(eve);
        View message = dashboard.findViewById(R.id.message_first_puzzle);
        // Waits for the empty result; by then the progress overlay must be gone.
        Host.idleUntil("the first-puzzle message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_progressOverlay).getVisibility());
        // With nothing in the feed, the camera is not started automatically.
        assertFalse(Host.cameraStarted(dashboard));

        PuzzleServer.Puzzle fromFinn = server.addPuzzle(finn, 2, 2, Arrays.asList(1, 0, 3, 2), null);
        server.addReceiver(fromFinn, eve);
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        // refresh fetches again from the server, which now holds one received puzzle.
        feed(dashboard).refresh();
        Host.idleUntil("the filled feed", () -> list.getCount() == 1);
        assertEquals(View.GONE, message.getVisibility());

        // The list view is told of a feed that empties again.
        boolean[] told = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // Removing the only receiver empties the user's feed on the server.
        fromFinn.receivers.clear();
        feed(dashboard).refresh();
        Host.idleUntil("the emptied feed", () -> told[0]);
        // These checks run after the observer fired, so they show that the adapter told the list
        // about the empty data and that the message came back.
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void requestsThatFailAfterTheDashboardIsLeftStillShowTheConnectionLoss() {
        server.addReceiver(server.addPuzzle(finn, 2, 2, Arrays.asList(1, 0, 3, 2), null), eve);
        Activity dashboard = Host.startSignedIn(eve);
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        Host.idleUntil("the feed", () -> list.getAdapter().getCount() == 1);

        // Toasts shown earlier are counted first, so only the two new failures are compared.
        int toasts = ShadowToast.shownToastCount();
        // Stopping the server makes both of the following requests fail.
        server.stop();
        server = null;
        list.performItemClick(null, 0, 0); // marks the puzzle opened
        DashboardPuzzleStatusListFragment feed = feed(dashboard);
        // A second failing request, coming from the refresh.
        feed.refresh();
        FragmentManager manager = ((FragmentActivity) dashboard).getSupportFragmentManager();
        manager.beginTransaction().remove(feed).commit();
        // Makes the removal happen now, before either failure can be delivered.
        manager.executePendingTransactions();
        // Two more toasts are expected: one for the open mark and one for the refresh.
        Host.idleUntil("both failures", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(app.getString(R.string.error_connection_lost), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutExternalStorageThereIsNoPhotoFolder() {
        // A context whose external cache dir is null, as when external storage is unavailable,
        // must yield no photo folder.
        assertNull(LanvaDexUtils.getCacheDir(new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        }));
    }

    @Test
    public void aPhotoBecomesAPuzzleOnTheServerAndOpensWithItsShareButton() throws Exception {
        Activity dashboard = Host.startSignedIn(eve);
        // The new-puzzle button starts the camera for a result.
        dashboard.findViewById(R.id.new_puzzle_button).performClick();

        // Plays the camera app: writes the photo where it was asked to.
        Intent cameraIntent = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // The app passed this photo path in EXTRA_OUTPUT, and CreatePuzzleFragment later reads the
        // photo from it.
        Uri output = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 160x120 is under the 1024 preview limit, so decodePhoto keeps sample size 1.
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(output.getPath());
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // RESULT_OK for the camera request makes onActivityResult add CreatePuzzleFragment.
        shadowOf(dashboard).receiveResult(cameraIntent, Activity.RESULT_OK, null);
        // Lets the fragment transaction run before its views are clicked.
        Host.idleFor(100);

        // Medium must give 4 pieces per side, as asserted below, and choosing it reshuffles.
        dashboard.findViewById(R.id.difficulty_medium).performClick();
        dashboard.findViewById(R.id.create_puzzle_button).performClick();
        // Waits until the upload's success callback opens PuzzleActivity.
        Intent started = Host.awaitStarted(dashboard, PuzzleActivity.class);

        PuzzleServer.Puzzle created = server.getPuzzles().get(0);
        assertEquals(eve, created.createdBy);
        assertEquals(4, created.piecesH);
        assertEquals(4, created.piecesV);
        // Sorting the ordering and matching it against 0 to 15 shows that it is a permutation of
        // all 16 pieces, with no repeats or gaps.
        List<Integer> pieces = new ArrayList<Integer>(created.ordering);
        Collections.sort(pieces);
        for (int i = 0; i < 16; i++)
            assertEquals(i, (int) pieces.get(i));
        assertTrue(created.image.length > 0);
        assertEquals("/p/" + created.id, started.getData().getPath());
        // The puzzle opens asking to be shared, because of the true flag CreatePuzzleFragment
        // passes to showPuzzle.
        assertTrue(started.getBooleanExtra(LanvaDexUtils.EXTRA_NEED_TO_SHARE, false));
    }
}
