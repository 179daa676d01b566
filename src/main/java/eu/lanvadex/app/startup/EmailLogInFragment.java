/*
 * Inflates the e-mail log-in layout and holds no logic of its own.
 */
package eu.lanvadex.app.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.lanvadex.app.R;

/**
 * E-mail log-in form; its buttons call StartupActivity.onEmailLogIn and onSwitchToSignIn.
 */
public class EmailLogInFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_email_login, container, false);
    }
}
