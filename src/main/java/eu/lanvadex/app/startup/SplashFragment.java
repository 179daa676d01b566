/*
 * Inflates the splash layout and holds no logic of its own.
 */
package eu.lanvadex.app.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.lanvadex.app.R;

/**
 * Shown by StartupActivity while the splash lasts.
 */
public class SplashFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager attaches the view, so it isn't attached here.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
