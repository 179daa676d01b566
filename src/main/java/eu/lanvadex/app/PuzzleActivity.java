/*
 * Shows one puzzle whose id comes from the intent data path, in the form /p/<id>. onCreate adds
 * the fragment that holds the PuzzleView. When the activity was launched from a push notification,
 * onCreate also sends a status to the service. It then starts FetchPuzzleTask, which downloads the
 * puzzle and its image off the main thread. onPostExecute passes the result to showPuzzle, which
 * hands it to the view. mLoading is shared by the lifecycle methods and the task: until a puzzle
 * has loaded, it keeps the system back key disabled and onStart keeps the buttons hidden.
 */
package eu.lanvadex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.lanvadex.app.config.LanvaDexSettings;
import eu.lanvadex.app.dao.Puzzle;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PuzzleActivity extends FragmentActivity
{
    /**
     * Becomes false after a successful fetch, or at once when the intent names no puzzle, and until
     * then the system back key is ignored. If the fetch fails it stays true, so only the on-screen
     * back button can close the activity.
     */
    private boolean  mLoading = true;
    /**
     * Set by showPuzzle; the share button handler reads the puzzle id from it.
     */
    private Puzzle   mPuzzle;
    private static final String TAG = "PuzzleActivity";
    /**
     * Created only when the intent holds a puzzle id; the fetch task calls it from its worker
     * thread.
     */
    private PuzzlexService mService;
    /**
     * Kept so that onDestroy can cancel a fetch that is still running.
     */
    private AsyncTask<String, Void, Puzzle> mFetchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_puzzle);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation avoids a second fragment in the container.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PuzzleActivityFragment())
                    .commit();
        }

        // A null id leaves mService null and starts no fetch, so the view stays empty and the
        // screen can be left at once.
        String puzzleId = getPuzzleIdFromIntent();
        if (puzzleId == null)
        {
            Log.w(TAG, "Couldn't get puzzle id");
            mLoading = false;
            toggleProgressOverlay(false);
        }
        else
        {
            mService = PuzzlexServiceFactory.createService(this);


            // 0 is the default when the extra is absent, so only a launch carrying a non-zero
            // notification id sends the status update. Its outcome is only logged and does not
            // affect loading.
            int notification_id = getIntent().getIntExtra("PushNotificationId", 0);
            if( notification_id != 0 )
            {
                mService.setPuzzleStatus(getPuzzleIdFromIntent(), "O", new Callback<Response>()
                {
                    @Override
                    public void success(Response response, Response response2)
                    {
                        Log.d(TAG, "success() puzzle status updated ok!");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError)
                    {
                        Log.d( TAG, "failure() cannot update puzzle status " );
                    }

                });
            }



            loadPuzzle(puzzleId);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Show status message, if any
        {
            // Read from the intent on every start; when the extra is absent the status view is
            // hidden.
            String statusText = getIntent().getStringExtra("puzzleStatusMessage");
            if (statusText != null)
            {
                TextView tv = (TextView)findViewById(R.id.status_text);
                tv.setText(statusText);
            }
            toggleStatusTextView(statusText != null);
        }

        // Both buttons stay hidden while loading, and the share button also needs the needToShare
        // extra; onPostExecute shows them once the fetch ends.
        toggleBackButton(!mLoading);
        boolean needToShare = (getIntent().getBooleanExtra("needToShare", false));
        toggleShareButton(needToShare && !mLoading);
    }

    private void loadPuzzle(String id)
    {
        Log.v(TAG, "loadPuzzle(): " + id);

        mFetchTask = new FetchPuzzleTask(this).execute(id);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A destroyed instance (e.g. one recreated on rotation, which starts its own fetch) takes
        // no result.
        if (mFetchTask != null)
            mFetchTask.cancel(false);
    }

    private class FetchPuzzleTask extends AsyncTask<String, Void, Puzzle>
    {
        /**
         * Weak, so a pending fetch does not keep a finished activity in memory; onPostExecute
         * drops the result once the activity has been collected.
         */
        private final WeakReference<PuzzleActivity> puzzleActivityReference;

        public FetchPuzzleTask(PuzzleActivity puzzleActivity)
        {
            super();
            this.puzzleActivityReference = new WeakReference<PuzzleActivity>(puzzleActivity);
        }

        @Override
        protected Puzzle doInBackground(String... params)
        {
            assert(params.length == 1);

            String puzzleId = params[0];
            Puzzle puzzle;

            Log.v(TAG, "FetchPuzzleTask.doInBackground(): fetching puzzle data for " + puzzleId);
            try
            {
                // This runs on a worker thread, so the blocking call is allowed here. A
                // RetrofitError and a null body both end in null, which onPostExecute reports as a
                // lost connection.
                puzzle = mService.getPuzzleSync(puzzleId);
            }
            catch(RetrofitError e)
            {
                Log.w(TAG, "FetchPuzzleTask.doInBackground(): puzzle data fetch failed (retrofit error)");
                e.printStackTrace();
                return null;
            }
            if (puzzle == null)
            {
                Log.w(TAG, "FetchPuzzleTask.doInBackground(): puzzle data fetch failed");
                return null;
            }

            Log.v(TAG, "FetchPuzzleTask.doInBackground(): fetching puzzle image from " + puzzle.image);
            // The image field is appended to the configured server base exactly as received, so it
            // must carry any path separator itself.
            String url = LanvaDexSettings.getInstance(getApplication()).getServer() + puzzle.image;
            // Decoded here, off the main thread, because PuzzleView.setPuzzle reads the bitmap's
            // width and height to lay out the pieces.
            puzzle.imageBitmap = LanvaDexUtils.loadBitmap(url, PuzzleActivity.this.getResources());

            Log.v(TAG, "FetchPuzzleTask.doInBackground(): all done, returning");
            return puzzle;
        }

        @Override
        protected void onPostExecute(Puzzle puzzle)
        {
            Log.v(TAG, "FetchPuzzleTask.onPostExecute()");

            if (puzzleActivityReference == null)
            {
                Log.v(TAG, "FetchPuzzleTask.onPostExecute(): no activity ref");
                return;
            }

            PuzzleActivity activity = puzzleActivityReference.get();
            if (activity == null)
            {
                Log.v(TAG, "FetchPuzzleTask.onPostExecute(): no activity");
                return;
            }

            // Shown whether or not the fetch succeeded, so a failed load can still be left with
            // the on-screen button.
            toggleBackButton(true);
            toggleProgressOverlay(false);
            if (puzzle == null)
            {
                Log.v(TAG, "FetchPuzzleTask.onPostExecute(): no result");
                Toast.makeText(activity, getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Log.v(TAG, "FetchPuzzleTask.onPostExecute(): pushing to activity");
                activity.showPuzzle(puzzle);

                // mLoading is cleared only on success, after the puzzle has been handed to the
                // view.
                boolean needToShare = (getIntent().getBooleanExtra("needToShare", false));
                toggleShareButton(needToShare);
                mLoading = false;
            }
        }
    }

    /**
     * The puzzleSolved extra is passed as the view's showOnly flag: the view then shows the pieces
     * in their own slots and ignores touches.
     */
    private void showPuzzle(Puzzle puzzle)
    {
        mPuzzle = puzzle;

        Log.v(TAG, "showPuzzle(): " + puzzle.id);
        toggleProgressOverlay(false);

        boolean alreadySolved = getIntent().getBooleanExtra("puzzleSolved", false);
        getFragment().getPuzzleView().setPuzzle(puzzle, alreadySolved);
        Log.v(TAG, "showPuzzle(): " + puzzle.id + " DONE");
    }

    /**
     * Each toggle helper looks its view up on every call and does nothing when the view is not in
     * the current layout.
     */
    private void toggleBackButton(boolean vis)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.button_back);
        if (btn != null)
            btn.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
    }

    private void toggleShareButton(boolean vis)
    {
        ImageButton btn = (ImageButton)findViewById(R.id.button_share);
        if (btn != null)
            btn.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
    }

    private void toggleStatusTextView(boolean vis)
    {
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
    }

     /**
      * Unlike the other toggles, hiding uses GONE, so the overlay also gives up its layout space.
      */
     public void toggleProgressOverlay(boolean vis)
    {
        View progressOverlay = findViewById(R.id.puzzle_progressOverlay);
        if (progressOverlay != null)
            progressOverlay.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the text after "/p/" in the intent data path, e.g. "/p/42" gives "42". When the
     * intent has no data, the caught NullPointerException makes it return null; any other path is
     * logged and also gives null.
     */
    private String getPuzzleIdFromIntent()
    {
        String puzzleId = null;
        String path;

        try
        {
            Intent intent = getIntent();
            Uri intentData = intent.getData();

            Log.v(TAG, "Got intent data: " + intentData);
            path = intentData.getPath();
        }
        catch(NullPointerException e)
        {
            return puzzleId;
        }

        if (!path.startsWith("/p/"))
        {
            Log.w(TAG, "Invalid path " + path);
        }
        else
        {
            puzzleId = path.substring(3);
        }
        return  puzzleId;
    }

    public PuzzleActivityFragment getFragment()
    {
        // The cast relies on the container holding the PuzzleActivityFragment added in onCreate.
        return (PuzzleActivityFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static class PuzzleActivityFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_puzzle, container, false);
        }

        public PuzzleView getPuzzleView()
        {
            // getView is set only once onCreateView has run, so this is for use after the
            // fragment's view exists.
            View v = getView();
            return (PuzzleView) v.findViewById(R.id.puzzleView);
        }
    }

    public /*CALLBACK*/ void onBackButtonPressed(View v)
    {
        // Closes the activity at once, even while the fetch is still running.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The system back key does nothing while mLoading is true.
        if (!mLoading)
            super.onBackPressed();
    }


    public /*CALLBACK*/ void onShareButtonPressed(View v)
    {
        LanvaDexUtils.showShareScreen(this, mPuzzle.id);
    }
}
