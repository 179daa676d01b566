/*
 * Shows the user's puzzles as a list, both the ones the user created and the ones the user
 * received, with an avatar, names, status text and action icon on each row. Each onResume calls
 * refresh, which shows a progress overlay and asks PuzzlexService for the feed, using this
 * fragment as the Retrofit callback. success rebuilds mUserPuzzles from the feed, sorts it newest
 * first and notifies AwesomeAdapter, which reads that same list, so positions in onItemClick line
 * up with rows. Tapping any row opens the puzzle, and tapping a received one also reports a status
 * change to the service. Avatars load through an ImageLoader that pauses while the list is flung.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.dao.UserPuzzlesFeed;
import eu.lanvadex.app.util.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A list fragment representing a list of Dashboard follow-up (follow the progress of the puzzles you have created and received).
 * <p>
 * Uses a {@link BaseAdapter} whose data source is a list of {@link DashboardPuzzleItem} objects
 * built from the feed returned by {@link PuzzlexService}.
 */

public class DashboardPuzzleStatusListFragment extends ListFragment implements
        retrofit.Callback<UserPuzzlesFeed>, AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{

    private static final String TAG = "DashboardPuzzleStatusListFragment";

    /**
     * One dashboard row, filled from either a created or a received puzzle in the feed;
     * statusState holds the STATUS_ flags below, which can be combined.
     */
    public class DashboardPuzzleItem
    {
        /**
         * Each flag is a distinct power of two, so flags combine with | and are tested with &; a
         * solved received puzzle, for instance, carries 16 | 4 = 20.
         */
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_CREATED = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_RECEIVED = 4;
        public static final int STATUS_OPENED = 8;
        public static final int STATUS_SOLVED = 16;

        public String userName;

        public int statusState;
        public String statusMessage;
        /**
         * Raw status string from the feed; LanvaDexUtils maps it to statusState.
         */
        public String statusPlaceHolder;

        /**
         * Timestamp string picked according to status; success parses it for sorting and for the
         * elapsed-time part of statusMessage.
         */
        public String timestamp;
        public String avatarURL;
        /**
         * Holds the puzzle id, which is passed to setPuzzleStatus when a received puzzle is
         * tapped.
         */
        public String url;

        /**
         * True for rows built from the created part of the feed; only rows with false send the
         * status update on click.
         */
        public boolean createdByMe;
    }

    /**
     * Null until the first successful fetch and replaced by a new list on each success; both the
     * adapter and onItemClick read it.
     */
    private List<DashboardPuzzleItem> mUserPuzzles = null;
    private AwesomeAdapter mAdapter;
    /**
     * Static so that the Retrofit callbacks can show toasts; it is assigned in onCreate.
     */
    private static Context sContext = null;
    private PuzzlexService mPuzzleService = null;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAdapter = new AwesomeAdapter(getActivity());

        mPuzzleService = PuzzlexServiceFactory.createService(getActivity());

        // The target size is the list's preferred item height, so avatars fit one row;
        // processBitmap casts its key to String, matching the avatar URLs that getView passes to
        // loadImage.
        mImageLoader = new ImageLoader(getActivity(), LanvaDexUtils.getListPreferredItemHeight(getActivity()))
        {
            @Override
            protected Bitmap processBitmap(Object imageKey)
            {
                return loadAvatarResizedImage((String) imageKey, getImageSize());
            }
        };
        mImageLoader.setLoadingImage(R.drawable.ic_contact_picture_holo_light);
        mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), 0.1f);

        sContext = getActivity();
    }

    private Bitmap loadAvatarResizedImage(String aAvatarURL, int aImageSize)
    {
        Bitmap resizedBitmap = null;
        // getResources needs an attached fragment, so a detached fragment returns null instead of
        // a bitmap.
        if (isAdded() && getActivity() != null)
        {
            Bitmap bitmapAvatar = LanvaDexUtils.loadBitmap(aAvatarURL, getResources());
            // Width and height both use aImageSize, giving a square avatar.
            resizedBitmap = LanvaDexUtils.getResizedBitmap(bitmapAvatar, aImageSize, aImageSize);
        }

        return resizedBitmap;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refetches each time the fragment resumes, so status changes made elsewhere appear.
        refresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the pause flag that onScrollStateChanged may have left set during a fling.
        mImageLoader.setPauseWork(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dashboard_puzzle_status_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.v(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // The adapter exists from onCreate but shows no rows until success fills mUserPuzzles.
        setListAdapter(mAdapter);

        // Listen for item clicks and scrolling
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        Log.v(TAG, "onItemClick() view=" + view + ", position=" + position + ", id=" + id);

        // Adapter positions index mUserPuzzles directly, so the order set by the sort in success
        // is the order seen here.
        DashboardPuzzleItem item = mUserPuzzles.get(position);

        Log.d(TAG, "onItemClick() item.userName = " + item.userName);
        Log.d(TAG, "onItemClick() item.statusState = " + item.statusState);
        Log.d(TAG, "onItemClick() item.statusMessage = " + item.statusMessage);
        Log.d(TAG, "onItemClick() item.statusPlaceHolder = " + item.statusPlaceHolder);

        LanvaDexUtils.showPuzzle(getActivity(), item);

        // Mark this puzzle as opened (if we are not the creator)
        if (!item.createdByMe)
        {
            // The result is only logged, or shown as a toast when there is no server response; the
            // list itself is not refreshed here.
            mPuzzleService.setPuzzleStatus(item.url, "O", new retrofit.Callback<Response>()
            {
                @Override
                public void success(Response puzzle, Response response)
                {
                    Log.d(TAG, "success() puzzle status updated ok!");
                }

                @Override
                public void failure(RetrofitError error)
                {
                    // A response means the server answered with an error; no response at all is
                    // treated as a lost connection.
                    if (error != null && error.getResponse() != null)
                    {
                        Log.d(TAG, "failure() cannot update puzzle status, reason = "
                                + error.getResponse().getReason());

                        try
                        {
                            String bodStr = LanvaDexUtils.getBodyString(error.getResponse());
                            Log.e(TAG, "failure() " + bodStr);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(sContext, sContext.getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // AbsListView.OnScrollListener
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        // Pause fetcher to ensure smoother scrolling when flinging
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
        {
            // Only a fling pauses loading; every other scroll state resumes it.
            mImageLoader.setPauseWork(true);
        }
        else
        {
            mImageLoader.setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount)
    {
    }

    // Callback<UserPuzzlesFeed> (PuzzlexService for getUsersPuzzles())
    @Override
    public void success(UserPuzzlesFeed feed, Response response)
    {
        Log.d(TAG, "FetchDashboardPuzzlesTask:success() = " + feed);

        // A fresh list is built on each callback, so rows from earlier fetches never carry over.
        mUserPuzzles = new ArrayList<DashboardPuzzleItem>();

        // Assumes created and received are non-null whenever feed is. In this branch the list is
        // left empty.
        if (feed == null || (feed.created.size() == 0 && feed.received.size() == 0))
        {
            toggleCreateFirstPuzzleMessage(true);
        }
        else
        {
            toggleCreateFirstPuzzleMessage(false);
            int i;

            // Created
            for (i = 0; i < feed.created.size(); ++i)
            {
                DashboardPuzzleItem item = new DashboardPuzzleItem();
                item.userName = "";
                item.statusPlaceHolder = "";

                // Not shared
                int recvSize = feed.created.get(i).receivers.size();
                // A created puzzle with no receivers shows the creator's avatar and the creation
                // time.
                if (recvSize == 0)
                {
                    item.userName = "Not shared";
                    // Fixed placeholder for unshared puzzles, mapped to a state the same way feed
                    // statuses are.
                    item.statusPlaceHolder = "C";
                    item.statusState = LanvaDexUtils.getStatusStateFromPlaceholder(item.statusPlaceHolder);
                    item.timestamp = feed.created.get(i).created_timestamp;
                    item.avatarURL = feed.created.get(i).created_by.avatar_url;
                }
                else if (recvSize > 0)
                // Shared
                {
                    // Walks every receiver. Names are joined with ", ", so receivers A and B give
                    // "A, B". statusPlaceHolder and statusState are overwritten on each pass, so
                    // the last receiver's status wins. A solved receiver sets the timestamp and
                    // avatar from its solve, and after that the opened and sent branches stop
                    // running. While no receiver so far has solved or opened, the row falls back
                    // to the creation time and STATUS_SENT, with a default avatar when there are
                    // several receivers.
                    boolean statusSolved = false;
                    boolean statusOpened = false;
                    int j;

                    for (j = 0; j < recvSize; ++j)
                    {
                        item.userName += feed.created.get(i).receivers.get(j).user.name
                                + (j != (recvSize - 1) ? ", " : "");
                        item.statusPlaceHolder = feed.created.get(i).receivers.get(j).status;
                        item.statusState = LanvaDexUtils.getStatusStateFromPlaceholder(item.statusPlaceHolder);

                        if ((item.statusState & DashboardPuzzleItem.STATUS_SOLVED) != 0)
                        {
                            statusSolved = true;
                            item.timestamp = feed.created.get(i).receivers.get(j).solved_timestamp;

                            // FIXME single solver/receiver for now
                            item.avatarURL = feed.created.get(i).receivers.get(j).user.avatar_url;
                        }

                        if (!statusSolved)
                        {
                            if ((item.statusState & DashboardPuzzleItem.STATUS_OPENED) != 0)
                            {
                                statusOpened = true;
                                item.timestamp = feed.created.get(i).receivers.get(j).opened_timestamp;

                                // FIXME single opener/receiver for now
                                item.avatarURL = feed.created.get(i).receivers.get(j).user.avatar_url;
                            }

                            if (!statusOpened)
                            {
                                item.timestamp = feed.created.get(i).created_timestamp;

                                // With more than one receiver no single avatar fits, so a shared
                                // default image is used instead.
                                if (recvSize > 1)
                                {
                                    item.avatarURL = "https://puzzles.example/assets/images/default-avatar.png";
                                }
                                else
                                {
                                    item.avatarURL = feed.created.get(i).receivers.get(j).user.avatar_url;
                                }
                                item.statusState = DashboardPuzzleItem.STATUS_SENT;
                            }
                        }
                    }
                }
                // Both sections store the puzzle id in url, the key that onItemClick sends to the
                // service.
                item.url = feed.created.get(i).id;
                item.createdByMe = true;
                mUserPuzzles.add(item);
            }

            // Received
            for (i = 0; i < feed.received.size(); ++i)
            {
                DashboardPuzzleItem item = new DashboardPuzzleItem();
                item.userName = feed.received.get(i).puzzle.created_by.name;
                item.avatarURL = feed.received.get(i).puzzle.created_by.avatar_url;
                item.statusPlaceHolder = feed.received.get(i).status;
                item.statusState = LanvaDexUtils.getStatusStateFromPlaceholder(item.statusPlaceHolder);
                // Each received row takes the timestamp of its furthest status, checked as solved,
                // then opened, then received; solved and opened rows also gain the RECEIVED bit,
                // so a state of 8 becomes 12.
                if ((item.statusState & DashboardPuzzleItem.STATUS_SOLVED) != 0)
                {
                    item.timestamp = feed.received.get(i).solved_timestamp;
                    item.statusState |= DashboardPuzzleItem.STATUS_RECEIVED;
                }
                else if ((item.statusState & DashboardPuzzleItem.STATUS_OPENED) != 0)
                {
                    item.timestamp = feed.received.get(i).opened_timestamp;
                    item.statusState |= DashboardPuzzleItem.STATUS_RECEIVED;
                }
                else if ((item.statusState & DashboardPuzzleItem.STATUS_RECEIVED) != 0)
                {
                    item.timestamp = feed.received.get(i).received_timestamp;
                }

                item.url = feed.received.get(i).puzzle.id;
                item.createdByMe = false;
                mUserPuzzles.add(item);
            }

            // Runs after both loops, so every row gets its text from its final statusState and
            // timestamp.
            for (DashboardPuzzleItem dpItem : mUserPuzzles)
            {
                dpItem.statusMessage = LanvaDexUtils.getStatusFromState(dpItem.statusState)
                        + " " + LanvaDexUtils.getElapsedTimeMessage(dpItem.timestamp);
            }

            // Sort per timestamp, newest first
            for (i = 0; i < mUserPuzzles.size() - 1; ++i)
            {
                // Exchange sort: for each slot i, any later row with a newer date is swapped in,
                // leaving the newest remaining row at i. Dates 1, 3, 2 become 3, 1, 2 when i is 0,
                // then 3, 2, 1 when i is 1. Timestamps are parsed again on every comparison.
                for (int j = i + 1; j < mUserPuzzles.size(); ++j)
                {
                    Date d1 = LanvaDexUtils.getDate(mUserPuzzles.get(i).timestamp);
                    Date d2 = LanvaDexUtils.getDate(mUserPuzzles.get(j).timestamp);

                    if (d1.compareTo(d2) < 0)
                    {
                        Collections.swap(mUserPuzzles, i, j);
                    }
                }
            }
        }

        // The adapter is notified and the progress overlay hidden on both the empty and the filled
        // path.
        mAdapter.notifyDataSetChanged();
        toggleProgress(false);
    }

    // Callback<UserPuzzlesFeed> (PuzzlexService for getUsersPuzzles())
    @Override
    public void failure(RetrofitError error)
    {
        // An HTTP error response shows the create-first-puzzle message and leaves any earlier list
        // in place.
        if (error != null && error.getResponse() != null)
        {
            Log.d(TAG, "FetchDashboardPuzzlesTask:failure() = " + error.getBody());
            // TODO !!!: invalid_token!!!

            // Show the create-first-puzzle message
            toggleCreateFirstPuzzleMessage(true);
        }
        else
        {
            // Connection lost?! The static context still holds an activity after a detach.
            Toast.makeText(sContext, sContext.getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
        }

        // Hidden on both branches so the overlay does not stay up after a failed fetch.
        toggleProgress(false);
    }

    /**
     * Shows the overlay and then requests the feed; success or failure hides the overlay again.
     * Without a service no request is made and the overlay stays visible.
     */
    public void refresh()
    {
        toggleProgress(true);
        if (mPuzzleService != null)
        {
            mPuzzleService.getUsersPuzzles(this);
        }
    }

    /**
     * Looks the view up in the whole activity rather than in the fragment's own view, and does
     * nothing when the fragment is detached or the layout lacks the view.
     */
    private void toggleCreateFirstPuzzleMessage(boolean aVisible)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            View firstPuzzleMessage = activity.findViewById(R.id.message_first_puzzle);
            if (firstPuzzleMessage != null)
            {
                firstPuzzleMessage.setVisibility(aVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Uses the same lookup pattern as toggleCreateFirstPuzzleMessage, here for the progress
     * overlay.
     */
    private void toggleProgress(boolean aVisible)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            View progressOverlay = activity.findViewById(R.id.dashboard_progressOverlay);
            if (progressOverlay != null)
            {
                progressOverlay.setVisibility(aVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Reads mUserPuzzles straight from the fragment, so the notifyDataSetChanged call after
     * success is what makes a new list appear.
     */
    private class AwesomeAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public AwesomeAdapter(Context ctx)
        {
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount()
        {
            return mUserPuzzles == null ? 0 : mUserPuzzles.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null when the list is empty or has not been fetched yet.
            return getCount() > 0 ? mUserPuzzles.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            ViewHolder holder;
            // getCount is 0 while the list is null, so this guard only matters if getView runs
            // anyway, in which case it returns null.
            if (mUserPuzzles != null)
            {
                // Recycled rows reuse the ViewHolder kept in their tag, which avoids repeated
                // findViewById calls; new rows are inflated and tagged once.
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.fragment_dashboard_puzzle_status_item, parent, false);
                    holder = new ViewHolder();

                    assert convertView != null;

                    // From the xml file
                    holder.friendsAvatar = (ImageView) convertView.findViewById(R.id.dashboard_puzzle_friends_avatar);
                    holder.friendsName = (TextView) convertView.findViewById(R.id.dashboard_puzzle_friends_name);
                    holder.status = (TextView) convertView.findViewById(R.id.dashboard_puzzle_status_text);
                    holder.actionIcon = (ImageView) convertView.findViewById(R.id.dashboard_puzzle_status_icon);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Assign data to the view/UI components.
                DashboardPuzzleItem puzzleItem = mUserPuzzles.get(position);

                holder.friendsName.setText(puzzleItem.userName);
                holder.status.setText(puzzleItem.statusMessage);

                // Load the avatar asynchronously
                mImageLoader.loadImage(puzzleItem.avatarURL, holder.friendsAvatar);

                int statusState = puzzleItem.statusState;

                // The icon is chosen from the full statusState, including any bits that success
                // added.
                holder.actionIcon.setImageResource(LanvaDexUtils.getActionIconFromStatus(statusState));
                v = convertView;
            }

            return v;
        }

        /**
         * Caches one row's child views and is stored as the row's tag.
         */
        public class ViewHolder
        {
            ImageView friendsAvatar;
            TextView friendsName;
            TextView status;
            ImageView actionIcon;
        }
    }
}
