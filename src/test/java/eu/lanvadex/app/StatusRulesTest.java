/*
 * Plain input-to-output checks of LanvaDexUtils' static status and time helpers, with no shared
 * state between tests.
 */
package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eu.lanvadex.app.DashboardPuzzleStatusListFragment.DashboardPuzzleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The status rules the dashboard rests on: placeholder letters to state bits, state to message and
 * icon, and server timestamps to dates and elapsed times.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {

    @Test
    public void placeholderLettersSetTheirBits() {
        // An empty string sets no bits. "R" alone gives 0x04, and "OR" adds 0x08 to give 0x0C.
        assertEquals(0x00, LanvaDexUtils.getStatusStateFromPlaceholder(""));
        assertEquals(0x04, LanvaDexUtils.getStatusStateFromPlaceholder("R"));
        assertEquals(0x08 | 0x04, LanvaDexUtils.getStatusStateFromPlaceholder("OR"));
        // The five letters in "CTROS" fill 0x1F, so each sets its own bit.
        assertEquals(0x1F, LanvaDexUtils.getStatusStateFromPlaceholder("CTROS"));
        // Lowercase letters set nothing, so matching is case-sensitive.
        assertEquals(0x00, LanvaDexUtils.getStatusStateFromPlaceholder("ros"));
    }

    @Test
    public void statusMessagesFollowTheirPriorities() {
        // When several bits are set, the higher-priority state names the message: created outranks
        // sent, and sent outranks received.
        assertEquals("created", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_CREATED | DashboardPuzzleItem.STATUS_SENT));
        assertEquals("sent", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_SENT | DashboardPuzzleItem.STATUS_RECEIVED));
        assertEquals("received", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_RECEIVED));
        // Opened together with received reads as "you opened it", while opened alone reads
        // "opened".
        assertEquals("you opened it", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_RECEIVED | DashboardPuzzleItem.STATUS_OPENED));
        assertEquals("you solved it", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_RECEIVED | DashboardPuzzleItem.STATUS_OPENED | DashboardPuzzleItem.STATUS_SOLVED));
        assertEquals("opened", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_OPENED));
        assertEquals("solved", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_OPENED | DashboardPuzzleItem.STATUS_SOLVED));
        assertEquals("no status!", LanvaDexUtils.getStatusFromState(DashboardPuzzleItem.STATUS_UNKNOWN));
    }

    @Test
    public void actionIconsFollowTheirPriorities() {
        // Created or sent puzzles get a transparent icon even when other bits are set. Unknown
        // gives -1 instead of a resource id.
        assertEquals(android.R.color.transparent, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_CREATED | DashboardPuzzleItem.STATUS_SOLVED));
        assertEquals(android.R.color.transparent, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_SENT));
        assertEquals(R.drawable.icon_status_solved, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_RECEIVED | DashboardPuzzleItem.STATUS_SOLVED));
        assertEquals(R.drawable.icon_status_sent, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_RECEIVED | DashboardPuzzleItem.STATUS_OPENED));
        assertEquals(R.drawable.icon_status_opened, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_OPENED));
        assertEquals(-1, LanvaDexUtils.getActionIconFromStatus(DashboardPuzzleItem.STATUS_UNKNOWN));
    }

    @Test
    public void timestampsParseInUtcWithOrWithoutMilliseconds() {
        // The same instant parses with or without a fraction, and the .123 part adds exactly 123
        // ms.
        assertEquals(1418731200123L, LanvaDexUtils.getDate("2014-12-16T12:00:00.123Z").getTime());
        assertEquals(1418731200000L, LanvaDexUtils.getDate("2014-12-16T12:00:00Z").getTime());
        // Any other layout yields null, and getElapsedTimeMessage also returns null for text it
        // cannot parse.
        assertNull(LanvaDexUtils.getDate("16/12/2014 12:00"));
        assertNull(LanvaDexUtils.getElapsedTimeMessage("yesterday"));
    }

    @Test
    public void elapsedTimeIsRelativeToNowAndNeverInTheFuture() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The timestamp is five minutes and half a second old, and still reads as "5 minutes ago".
        assertEquals("5 minutes ago", LanvaDexUtils.getElapsedTimeMessage(format.format(new Date(now - 5 * 60 * 1000 - 500))));
        // A timestamp an hour in the future is reported as "1 second ago" rather than as a time to
        // come.
        assertEquals("1 second ago", LanvaDexUtils.getElapsedTimeMessage(format.format(new Date(now + 60 * 60 * 1000))));
    }
}
