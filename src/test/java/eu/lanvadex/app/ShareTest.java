package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.FriendPickerFragment;

import eu.lanvadex.app.dao.ShareContact;
import eu.lanvadex.app.startup.FacebookNotConnectedFragment;
import eu.lanvadex.server.PuzzleServer;
import eu.lanvadex.stubs.ContactsStandInProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends ServerTestBase {

    /**
     * Eve's 2x2 puzzle with a red photo and ordering 3, 2, 1, 0; its id is what the share screen
     * is opened with.
     */
    private PuzzleServer.Puzzle puzzle;

    @Before
    public void setUp() throws Exception {
        puzzle = server.addPuzzle(eve, 2, 2, Arrays.asList(3, 2, 1, 0), Host.photo(Color.RED));
    }

    /**
     * Opens the share screen directly with the puzzle id extra, without going through the puzzle
     * screen.
     */
    private ShareActivity openShare() {
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra(LanvaDexUtils.EXTRA_PUZZLE_ID, puzzle.id)).setup().get();
    }

    /**
     * Text of the selected-contacts counter, which each selection change updates.
     */
    private static String count(Activity share) {
        return ((TextView) share.findViewById(R.id.selectedContactsCount)).getText().toString();
    }

    /**
     * Pages are found by the tag a support FragmentPagerAdapter gives them, "android:switcher:"
     * plus pager id and position; in these tests position 0 is app friends, 1 Facebook and 2 the
     * address book.
     */
    private static Fragment page(ShareActivity share, int position) {
        return share.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerView + ":" + position);
    }

    @Test
    public void sharingWithAnAppFriendPutsThePuzzleInTheirFeed() {
        ContactsStandInProvider.addEmail(1, "Finn", "finn@example.org");
        ContactsStandInProvider.addEmail(2, "Eve", "eve@example.org");
        ContactsStandInProvider.addEmail(3, "Gus", "gus@example.org");
        // Reaches the share screen the way a user would: dashboard, the only puzzle, then its
        // share button.
        PuzzleActivity puzzleActivity = Host.openOnlyPuzzle(eve);
        puzzleActivity.findViewById(R.id.button_share).performClick();
        ShareActivity share = (ShareActivity) Host.startNext(puzzleActivity);

        // Only Finn is another app user among the contacts.
        ListView friends = ((LanvaDexFriendsFragment) page(share, 0)).getListView();
        // Of the three contacts, Eve is the signed-in user and Gus has no account, so exactly one
        // row is expected.
        Host.idleUntil("the app friends", () -> friends.getAdapter().getCount() == 1);
        friends.performItemClick(null, 0, 0);
        assertEquals("1 contact selected", count(share));

        // Sending creates a receiver entry for Finn with status "R" on the server and starts
        // SuccessActivity.
        share.onShare(null);
        Intent successIntent = Host.awaitStarted(share, SuccessActivity.class);
        assertEquals(1, puzzle.receivers.size());
        assertEquals(finn, puzzle.receivers.get(0).user);
        assertEquals("R", puzzle.receivers.get(0).status);

        // The success screen is built from the intent the share screen started, as the system
        // would.
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, successIntent).setup().get();
        assertEquals(success.getString(R.string.success_shared, 1), ((TextView) success.findViewById(R.id.success_message)).getText().toString());
        success.onSuccessDone(null);
        assertTrue(success.isFinishing());
        // The success result is handed back to the share screen, which then starts the dashboard.
        shadowOf(share).receiveResult(successIntent, shadowOf(success).getResultCode(), null);
        Host.awaitStarted(share, DashboardActivity.class);
    }

    @Test
    public void theFacebookTabTurnsIntoAFriendPickerOnceConnected() {
        Session.setStandInAccount("500", Collections.singletonMap("501", "Gina"));
        ShareActivity share = openShare();
        share.pager.setCurrentItem(1);
        // Idling lets the pager create the page's fragment before it is looked up by tag.
        Host.idleFor(100);
        Fragment notConnected = page(share, 1);
        assertTrue(notConnected instanceof FacebookNotConnectedFragment);

        // Logging in replaces page 1 with a FriendPickerFragment under the same tag.
        notConnected.getView().findViewById(R.id.fb_login).performClick();
        Host.idleFor(100);
        FriendPickerFragment picker = (FriendPickerFragment) page(share, 1);
        ListView list = (ListView) picker.getView();
        // The picker has no adapter until friends load, so the condition checks for null first.
        Host.idleUntil("the Facebook friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("1 contact selected", count(share));
    }

    @Test
    public void selectionRulesCountAPersonOnce() {
        // Contact 7 has two addresses and contact 8 one; the address book is expected to list two
        // rows, one per person.
        ContactsStandInProvider.addEmail(7, "Hal", "hal@example.org");
        ContactsStandInProvider.addEmail(7, "Hal", "hal@work.example");
        ContactsStandInProvider.addEmail(8, "Ida", "ida@example.org");
        ShareActivity share = openShare();
        share.pager.setCurrentItem(2);
        Host.idleFor(100);
        ListView book = ((AndroidContactsListFragment) page(share, 2)).getListView();
        Host.idleUntil("the address book", () -> book.getAdapter().getCount() == 2);
        assertEquals("No contacts selected", count(share));

        // Clicks toggle: select row 0, select row 1, then row 0 again deselects it, leaving 1.
        book.performItemClick(null, 0, 0);
        assertEquals("1 contact selected", count(share));
        book.performItemClick(null, 1, 1);
        assertEquals("2 contacts selected", count(share));
        book.performItemClick(null, 0, 0);
        assertEquals("1 contact selected", count(share));

        // One contact selected twice counts once; removing one that is not selected changes nothing.
        ShareContact jo = new ShareContact();
        // A contact made in code joins the selected Ida; selecting it a second time leaves the
        // count at 2.
        share.setContactSelected(jo, true);
        share.setContactSelected(jo, true);
        assertEquals("2 contacts selected", count(share));
        // Deselecting a different contact that was never selected changes nothing.
        share.setContactSelected(new ShareContact(), false);
        assertEquals("2 contacts selected", count(share));
        // The map form with an empty map selects nobody.
        share.setContactSelected(new HashMap<String, ShareContact>(), true);
        assertEquals("2 contacts selected", count(share));
    }

    @Test
    public void withoutServerTheFriendsLookupAndTheShareSayTheConnectionIsLostAndFreeTheScreen() {
        // Clearing the field makes the @After step skip stopping the server.
        server.stop();
        server = null;
        ShareActivity share = openShare();
        View spinner = page(share, 0).getView().findViewById(R.id.lanvadex_progress);
        // The app friends lookup fails; the page shows one connection-lost toast and hides its
        // spinner.
        Host.idleUntil("the lookup failure", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(share.getString(R.string.error_connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());

        share.onShare(null);
        // A share attempt without a server raises a second toast and hides the share overlay.
        Host.idleUntil("the share failure", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(share.getString(R.string.error_connection_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, share.findViewById(R.id.share_progressOverlay).getVisibility());
    }

    @Test
    public void friendsFoundAfterTheShareScreenIsLeftAreDropped() throws Exception {
        ContactsStandInProvider.addEmail(1, "Finn", "finn@example.org");
        // The token is stored so the friends lookup runs as Eve.
        Host.storeToken(eve.token);
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra(LanvaDexUtils.EXTRA_PUZZLE_ID, puzzle.id));
        synchronized (server) { // holds the server's answers back
            LanvaDexFriendsFragment friends = (LanvaDexFriendsFragment) page(controller.setup().get(), 0);
            // The wait ends once the fragment holds Finn's address, while the server's answer is
            // still held.
            Host.idleUntil("the lookup", () -> !friends.emailContacts.isEmpty());
            // The activity is destroyed before the held answer can arrive.
            controller.pause().stop().destroy();
        }
        // The test makes no assertion: it passes as long as handling the late answer after
        // destruction throws nothing.
        for (int i = 0; i < 50; i++) { // lets the answer arrive
            Host.idleFor(20);
            Thread.sleep(20);
        }
    }
}
