/*
 * Hosts the puzzle-status list and runs the new-puzzle flow: the camera is started for a result,
 * and a photo taken successfully adds CreatePuzzleFragment over the whole screen.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Follows every puzzle's status (DashboardPuzzleStatusListFragment) and starts new puzzles: the
 * camera's photo goes to CreatePuzzleFragment. Started with EXTRA_START_BUT_HIDE_DASHBOARD_ACTIVITY
 * true, it opens the camera at once.
 */
public class DashboardActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Runs only on first creation; after a recreation the fragment manager restores the list
        // itself, and the camera is not reopened.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new DashboardPuzzleStatusListFragment())
                    .commit();

            if (getIntent().getBooleanExtra(LanvaDexUtils.EXTRA_START_BUT_HIDE_DASHBOARD_ACTIVITY, false))
                LanvaDexUtils.takePictureWithCamera(this);
        }
    }

    /**
     * Called from the layout's click handler, which is why it is public and takes a View.
     */
    public /*CALLBACK*/ void onNewPuzzle(View v)
    {
        LanvaDexUtils.takePictureWithCamera(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera returns a different result code, so no fragment is added.
        if (requestCode == LanvaDexUtils.ACTION_SAVE_PHOTO && resultCode == Activity.RESULT_OK)
        {
            // Goes on the back stack so that Back, or the fragment's own popBackStack after
            // upload, returns to the list; state loss is allowed because a commit here can come
            // after the activity has saved its state.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new CreatePuzzleFragment())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
