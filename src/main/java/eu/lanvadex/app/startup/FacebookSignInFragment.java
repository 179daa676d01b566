/*
 * Builds the sign-in screen: it underlines the email log-in and sign-up links, wires their clicks
 * to the parent SignInFragment, and sets read permissions on the Facebook login button. The parent
 * is looked up from this fragment's arguments bundle, which SignInFragment fills with putFragment
 * right after creating this fragment, so the click handlers only work when the fragment was
 * created that way.
 */
package eu.lanvadex.app.startup;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.widget.LoginButton;

import eu.lanvadex.app.R;

import java.util.Arrays;

public class FacebookSignInFragment extends Fragment {

    private static final String TAG = "FacebookSignInFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_signin, container, false);

        TextView textView = (TextView)view.findViewById(R.id.email_sign_up_link);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        textView = (TextView) view.findViewById(R.id.email_log_in_link);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // hook up click handlers for email sign-in & sign-up
        final SignInFragment parentFragment;
        // getFragment resolves the reference that SignInFragment.initializeFragments stored under
        // the key "SignInFragment", so this fragment must be given those arguments before it is
        // shown.
        parentFragment = (SignInFragment) getFragmentManager().getFragment(getArguments(), "SignInFragment");

        TextView emailLogInView = (TextView)view.findViewById(R.id.email_log_in_link);

        emailLogInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                parentFragment.showEmailLogIn(true);
            }
        });

        TextView emailSignUpView = (TextView)view.findViewById(R.id.email_sign_up_link);

        emailSignUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                parentFragment.showEmailSignUp(true);
            }
        });

        // setup login button functionality
        LoginButton authButton = (LoginButton) view.findViewById(R.id.fb_login);
        // The permissions are set on the button before it can be clicked, so the session opened
        // through it asks for friend list and email read access.
        authButton.setReadPermissions(Arrays.asList("user_friends", "email"));

        return view;
    }
}
