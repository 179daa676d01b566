/*
 * Hosts either the tutorial or the sign-in screen in the startup_container view of its own layout,
 * on a red default background that the tutorial can retint. The activity creates this fragment and
 * immediately calls enterTutorialMode or enterSignInMode. setContentFragment remembers the chosen
 * fragment, and because the fragment manager or view may not exist yet, onCreateView applies it
 * again once the layout is inflated.
 */
package eu.lanvadex.app.startup;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.view.ViewHelper;

import eu.lanvadex.app.R;
import eu.lanvadex.app.util.Utils;

public class StartupFragment extends Fragment {
	private final String TAG = "StartupFragment";

	private TutorialFragment mTutorialFragment;
	public SignInFragment mSignInFragment;
    private Fragment mActiveContentFragment;


	// Constructor
	public StartupFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_startup, container, false);
		// View alpha is unavailable before Honeycomb, so the helper fades the background image to
		// 8% on older platforms.
		if (!Utils.hasHoneycomb()) {
			ViewHelper.setAlpha(view.findViewById(R.id.imageView), 0.08f);
		}

        // Replays a mode chosen before this view existed.
        if (mActiveContentFragment != null) {
            setContentFragment(mActiveContentFragment);
        }

		return view;
	}


    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set background to default color
        view.setBackgroundColor(Color.parseColor("#FF5956"));
    }

    // Tints the background
	public void setBackgroundTint(int theColor){
        // Tints arriving before the view exists or after it is destroyed are dropped.
        if (getView() != null) {
		    getView().setBackgroundColor(theColor);
        }
	}

    public boolean goToNextTutorialPage() {
        // Expects enterTutorialMode to have run, since the tutorial fragment is created only
        // there.
        return mTutorialFragment.goToNextTutorialPage();
    }

	/**
	 * Each child fragment is created once per StartupFragment and reused when its mode is entered
	 * again.
	 */
	public void enterTutorialMode() {
        // instantiate fragments
        if (mTutorialFragment == null) {
            mTutorialFragment = new TutorialFragment();
        }
        setContentFragment(mTutorialFragment);
    }
	
	public void enterSignInMode() {
        if (mSignInFragment == null) {
            mSignInFragment = new SignInFragment();
        }
        setContentFragment(mSignInFragment);
    }

	public boolean isInSignInMode() {
        // Compares by identity against the current content fragment.
        return mActiveContentFragment == mSignInFragment;
    }

	public void setContentFragment(Fragment theContentFragment) {
		mActiveContentFragment = theContentFragment;

        // getFragmentManager is null before attachment. In that case the choice is only stored,
        // and onCreateView applies it later.
        FragmentManager mgr = getFragmentManager();
        if (mgr != null) {
            FragmentTransaction tx = mgr.beginTransaction();
            tx.replace(R.id.startup_container, mActiveContentFragment);
            tx.commit();
        }
    }


}
