/*
 * Shows a three-page tutorial pager whose scrolling also fades the host's background colour.
 * onCreateView builds the colour table and the pager adapter. TutorialViewPager is given this
 * fragment, and setPosition blends neighbouring page colours and passes the result to the activity
 * through BackgroundTintChanger. goToNextTutorialPage steps the pager and reports when the last
 * page is reached.
 */
package eu.lanvadex.app.startup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.viewpagerindicator.CirclePageIndicator;

import eu.lanvadex.app.R;

public class TutorialFragment extends Fragment {
	private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
	/**
	 * Set in onAttach by casting the host activity, which therefore must implement
	 * BackgroundTintChanger.
	 */
	private BackgroundTintChanger mTintChanger;
	private TutorialPagerAdapter mAdapter = null;
	private TutorialViewPager mPager = null;
	private Integer[] mBackgroundColors;
	/**
	 * Icons, headings, descriptions and button texts are parallel arrays indexed by page position.
	 */
	private Integer[] mIcons = {R.drawable.icon_camera,
								R.drawable.icon_puzzle,
								R.drawable.icon_mail};
	private String[] mHeadingTexts = {"SNAP PICTURES",
										 "CONVERT PUZZLES",
										 "SHARE WITH FRIENDS"};
	private String[] mDescriptionTexts = {"Capture the best and special moments from your life.",
										  "Convert your photo into puzzle and choose a difficulty level.",
										  "They can solve it, laugh and send a puzzle back to you."};
	private String[] mButtonTexts = {"CONTINUE", "CONTINUE", "START NOW"};

	public TutorialFragment() {
		
	}
	
	@Override
	public void onAttach(Activity theParentActivity) {
		super.onAttach(theParentActivity);
		mTintChanger = (BackgroundTintChanger) theParentActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Four colours for three pages: the extra black entry lets setPosition on the last page
		// read index + 1, so setPosition(2, f) reads entries 2 and 3.
		mBackgroundColors = new Integer[4]; 
		mBackgroundColors[0] = getResources().getColor(R.color.tutorial_background_1);
		mBackgroundColors[1] = getResources().getColor(R.color.tutorial_background_2);
		mBackgroundColors[2] = getResources().getColor(R.color.tutorial_background_3);
		mBackgroundColors[3] = Color.rgb(0x00, 0x00, 0x00);
		
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
		
		// Uses the child fragment manager because the pages are nested inside this fragment.
		mAdapter = new TutorialPagerAdapter(getChildFragmentManager());
	
		mPager = (TutorialViewPager)view.findViewById(R.id.pager);
		mPager.setTutorialFragment(this);
		mPager.setAdapter(mAdapter);
		
		CirclePageIndicator mIndicator = (CirclePageIndicator)view.findViewById(R.id.tutorial_titles);
		mIndicator.setViewPager(mPager);
		return view;
	}
	
	public void setPosition(int theViewpagerIndex, float theFraction) {
		// Interpolates each ARGB channel between this page's colour and the next page's colour.
		// Example: index 0 with fraction 0.5 gives the midpoint of tutorial_background_1 and
		// tutorial_background_2.
		Integer tintColor = (Integer)argbEvaluator.evaluate(theFraction, mBackgroundColors[theViewpagerIndex], mBackgroundColors[theViewpagerIndex+1]);
		 mTintChanger.setBackgroundTint(tintColor);
	}


    public boolean goToNextTutorialPage() {
        // Go to the next tutorial page
        // Return true if we have switched pages
        // Return false if we are already at the last page
        boolean success = true;
        int currentItem = mPager.getCurrentItem();

        // Index 2 is the last of the three pages, so this threshold must match getCount.
        if (currentItem >= 2) {
            success =  false;
        } else {
            // Passing true animates the scroll, which also produces the intermediate tints.
            mPager.setCurrentItem(currentItem+1, true);
        }
        return success;


    }
	
	/**
	 * Creates page fragments on demand and keeps only their saved state when they leave the
	 * screen. Page data travels in the arguments bundle, so it survives recreation.
	 */
	private class TutorialPagerAdapter extends FragmentStatePagerAdapter {
		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			TutorialPageFragment fragment = new TutorialPageFragment();
			Bundle args = new Bundle();
			args.putString("heading", mHeadingTexts[position]);
			args.putString("description", mDescriptionTexts[position]);
			args.putString("button", mButtonTexts[position]);
			// The button text takes the colour of that page's background.
			args.putInt("textColor", mBackgroundColors[position]);
			args.putInt("icon", mIcons[position]);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Fixed at 3, which must match the length of the text arrays and the last-page check
			// in goToNextTutorialPage.
			return 3;
		}
	 }

	
	

}
