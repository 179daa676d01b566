/*
 * Shows a Facebook login button while the user is not connected, and routes that button's session
 * status changes to the callback held by the host activity.
 */
package eu.lanvadex.app.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.widget.LoginButton;

import eu.lanvadex.app.R;
import eu.lanvadex.app.ShareActivity;

/**
 * A placeholder fragment shown when the person is not connected to Facebook
 */
public class FacebookNotConnectedFragment extends Fragment {

    //////////////////////////////////////////////////////////////
    //region GUI
    //////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_facebook_friends_list_not_started, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();


        LoginButton authButton = (LoginButton) getView().findViewById(R.id.fb_login);
        // The cast requires the fragment to be hosted by a ShareActivity; any other host throws
        // ClassCastException here, on every resume.
        authButton.setSessionStatusCallback(((ShareActivity) getActivity()).callback);

    }

    //endregion

}
