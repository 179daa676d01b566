package eu.lanvadex.app.startup;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.lanvadex.app.R;

/**
 * Shows one of three sign-in screens (Facebook, email log-in, email sign-up) in signin_container.
 * The one shown carries the tag "active".
 */
public class SignInFragment extends Fragment {

    private static final String TAG = "SignInFragment";
    private FacebookSignInFragment mFacebookSignInFragment;
    private EmailLogInFragment mEmailLogInFragment;
    private EmailSignUpFragment mEmailSignUpFragment;
    private Fragment mActiveFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin, container, false);

        initializeFragments(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        // Back presses pop transactions without going through setContent, so this keeps
        // mActiveFragment in step.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                activeFragmentChanged() ;
            }
        });

        return view;
    }

    private void initializeFragments(Bundle savedInstance)
    {
        Bundle bundle = new Bundle();
        // putFragment requires this fragment to be in the fragment manager at this point.
        getFragmentManager().putFragment(bundle, "SignInFragment", this);

        mFacebookSignInFragment = new FacebookSignInFragment();
        // The email fragments need no arguments; only the Facebook one calls back into this
        // fragment.
        mFacebookSignInFragment.setArguments(bundle); // so that the Facebook Fragment can access this fragment and perform method calls
        mEmailLogInFragment = new EmailLogInFragment();
        mEmailSignUpFragment = new EmailSignUpFragment();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // recreate the child fragments and show the one that matches the active fragment
        initializeFragments(savedInstanceState);

        // When nothing has been shown yet, the Facebook screen is the default, and it starts the
        // back stack rather than going on it. The fresh instances match the active one by class.
        if (mActiveFragment == null || mActiveFragment instanceof FacebookSignInFragment)
            showFacebook(false);
        else if (mActiveFragment instanceof EmailLogInFragment)
            showEmailLogIn(true);
        else if (mActiveFragment instanceof EmailSignUpFragment)
            showEmailSignUp(true);
    }

    /**
     * Show the email log in fragment (called from subfragments)
     */
    public void showEmailLogIn(boolean addToBackStack) {
        setContent(mEmailLogInFragment, addToBackStack);
    }

    /**
     * Show email sign-up fragment
     */
    public void showEmailSignUp(boolean addToBackStack) {
        setContent(mEmailSignUpFragment, addToBackStack);

    }

    /**
     * Show facebook log in fragment (called from subfragments)
     */
    public void showFacebook(boolean addToBackStack) {
        setContent(mFacebookSignInFragment, addToBackStack);

    }

    public void setContent(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The tag "active" is what activeFragmentChanged looks up. The replace goes through the
        // activity's manager, not a child manager.
        transaction.replace(R.id.signin_container, fragment, "active");

        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
        // commit() is asynchronous, so this records the intended fragment early. The back stack
        // listener later overwrites it with the one actually found.
        mActiveFragment = fragment;
    }

    public void activeFragmentChanged() {
        Activity activity;
        // The listener can fire when this fragment has no activity, and then nothing is updated.
        if ((activity = getActivity()) != null) {
            FragmentManager fragmentManager;
            if ((fragmentManager = getActivity().getSupportFragmentManager()) != null) {
                // After a pop this is whichever fragment the back stack restored, or null if the
                // container is now empty.
                Fragment fragment = fragmentManager.findFragmentByTag("active");
                mActiveFragment = fragment;
            }
        }
    }


}
