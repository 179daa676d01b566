/*
 * Passes each scroll position from ViewPager to the TutorialFragment registered through
 * setTutorialFragment.
 */
package eu.lanvadex.app.startup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Reports every scroll step to the tutorial, which blends the background between page colours.
 */
public class TutorialViewPager extends ViewPager {
    private TutorialFragment mTutorialFragment;

    public TutorialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTutorialFragment(TutorialFragment tutorialFragment) {
        mTutorialFragment = tutorialFragment;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // The pager can scroll before a fragment is registered. The offset is the fraction of the
        // way toward the next page; e.g. position 1 with offset 0.25 is a quarter of the way from
        // page 1 to page 2.
        if (mTutorialFragment != null)
            mTutorialFragment.setPosition(position, offset);
    }
}
