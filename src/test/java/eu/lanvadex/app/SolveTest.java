/*
 * Robolectric tests of the puzzle screen against the in-memory server from ServerTestBase, run as
 * the receiver eve. Each test opens PuzzleActivity and drags on its PuzzleView with synthetic
 * touch events. It then reads the view's private piece list and slot rectangles by reflection to
 * check whether every piece sits in its home slot. The tests cover solving the puzzle (the success
 * screen and the solved status on the server), opening one that is already solved, an intent
 * naming no puzzle, a screen turn during loading, and a failed load.
 */
package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import eu.lanvadex.server.PuzzleServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SolveTest extends ServerTestBase {

    /**
     * The puzzle made fresh in setUp for each test. Tests read or change its receiver entries
     * directly on the server side.
     */
    private PuzzleServer.Puzzle puzzle;

    @Before
    public void setUp() throws Exception {
        // Slots 0 and 1 hold each other's pieces.
        puzzle = server.addPuzzle(finn, 2, 2, Arrays.asList(1, 0, 2, 3), Host.photo(Color.GREEN));
        // The puzzle starts with no receivers, so eve's entry is the only one. That is why tests
        // use receivers.get(0), which starts with status "R".
        server.addReceiver(puzzle, eve);
    }

    /**
     * Reads a private PuzzleView field by reflection and casts it, unchecked, to whatever type the
     * caller assigns. If the field is renamed, getDeclaredField throws NoSuchFieldException and
     * the test fails.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(PuzzleView view, String name) throws Exception {
        Field field = PuzzleView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(view);
    }

    /**
     * Presses at the centre of from, moves to the centre of to, and lifts there, 50 ms apart in
     * event time. It then calls Host.idleFor(500) before the caller checks the pieces.
     */
    private static void drag(PuzzleView view, Rect from, Rect to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
        Host.idleFor(500);
    }

    /**
     * True only when each piece's index equals its lastIndex, read from fields of the piece's own
     * class. An empty mPieces list gives true.
     */
    private static boolean allHome(PuzzleView view) throws Exception {
        for (Object piece : (List<Object>) field(view, "mPieces")) {
            Field index = piece.getClass().getDeclaredField("index");
            Field lastIndex = piece.getClass().getDeclaredField("lastIndex");
            if (index.getInt(piece) != lastIndex.getInt(piece))
                return false;
        }
        return true;
    }

    @Test
    public void draggingThePiecesHomeReportsSolvedAndShowsSuccess() throws Exception {
        PuzzleActivity activity = Host.openOnlyPuzzle(eve);
        assertEquals("received", ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_back).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_share).getVisibility());
        PuzzleView view = (PuzzleView) activity.findViewById(R.id.puzzleView);
        List<Rect> slots = field(view, "mPieceSlots");
        // With ordering [1, 0, 2, 3], slots 0 and 1 hold swapped pieces, so at least one piece is
        // away from home.
        assertFalse(allHome(view));

        // Dropping slot 0's piece on slot 1 swaps the pair back, so all four pieces match their
        // slots.
        drag(view, slots.get(0), slots.get(1));
        assertTrue(allHome(view));
        // The intent that PuzzleActivity started is used to build SuccessActivity, whose message
        // is then checked.
        Activity success = Robolectric.buildActivity(SuccessActivity.class, Host.awaitStarted(activity, SuccessActivity.class)).setup().get();
        assertEquals(success.getString(R.string.success_solved), ((TextView) success.findViewById(R.id.success_message)).getText().toString());
        // The solved status reaches the server through the app's request, so it is polled rather
        // than asserted at once.
        Host.idleUntil("the solved status", () -> "S".equals(puzzle.receivers.get(0).status));

        // Solved, the view ignores touches.
        drag(view, slots.get(2), slots.get(3));
        assertTrue(allHome(view));
    }

    @Test
    public void aSolvedPuzzleOpensWithEveryPieceHomeAndIgnoresDrags() throws Exception {
        // Marks eve's entry solved on the server before the screen opens, as a solve would.
        puzzle.receivers.get(0).status = "S";
        puzzle.receivers.get(0).solvedAt = PuzzleServer.now();
        PuzzleActivity activity = Host.openOnlyPuzzle(eve);
        PuzzleView view = (PuzzleView) activity.findViewById(R.id.puzzleView);
        assertTrue(allHome(view));

        List<Rect> slots = field(view, "mPieceSlots");
        drag(view, slots.get(0), slots.get(1));
        assertTrue(allHome(view));
        // No activity was started, so the ignored drag did not lead to the success screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anIntentThatNamesNoPuzzleCanBeLeftAtOnce() {
        // The URL has no /p/<id> path, so no puzzle is named.
        PuzzleActivity activity = Robolectric.buildActivity(PuzzleActivity.class,
                new Intent().setData(Uri.parse("http://localhost/"))).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_back).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPuzzleStillLoadingWhenTheScreenTurnsOpensOnTheNewScreen() throws Exception {
        Host.storeToken(eve.token);
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class,
                new Intent().setData(Uri.parse("http://localhost/p/" + puzzle.id)));
        // PuzzleServer.handle does its routing inside synchronized(this). Holding the server's
        // monitor here therefore keeps its request thread from answering until setup and recreate
        // have both finished.
        synchronized (server) { // holds the first fetch back until the screen has turned
            controller.setup();
            controller.recreate();
        }
        PuzzleActivity activity = controller.get();
        Host.idleUntil("the puzzle", () -> activity.findViewById(R.id.puzzle_progressOverlay).getVisibility() == View.GONE);
        // A 2 by 2 puzzle gives four pieces on the recreated screen.
        assertEquals(4, ((List<?>) field((PuzzleView) activity.findViewById(R.id.puzzleView), "mPieces")).size());
        Host.idleFor(1500); // the pieces fly in
    }

    @Test
    public void aFailedLoadShowsTheConnectionLossAndKeepsTheBackButton() {
        // With the server stopped, the activity's fetch of the puzzle cannot connect.
        server.stop();
        server = null;
        PuzzleActivity activity = Robolectric.buildActivity(PuzzleActivity.class,
                new Intent().setData(Uri.parse("http://localhost/p/" + puzzle.id))).setup().get();
        Host.idleUntil("the back button", () -> activity.findViewById(R.id.button_back).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_share).getVisibility());
    }
}
