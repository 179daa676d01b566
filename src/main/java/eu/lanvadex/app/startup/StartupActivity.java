/*
 * Runs the startup sequence of a splash screen, an optional tutorial and a sign-in screen, then
 * hands off to the main activity. onCreate shows a SplashFragment, and onStart builds the
 * AuthHelper and starts a 1.5 second timer. The timer completes the splash itself when auth is
 * already initialized or the tutorial is due. Otherwise it shows a progress overlay and
 * authInitialized completes the splash later. splashCompleted, tutorialCompleted and
 * signInCompleted then pick the next screen from the "shouldShowTutorial" preference and the
 * AuthHelper's isUserAuthenticated flag. Facebook session changes reach the AuthHelper through
 * UiLifecycleHelper while the sign-in screen is active, and a successful authentication registers
 * the device for GCM and starts the main activity.
 */
package eu.lanvadex.app.startup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import eu.lanvadex.app.LanvaDexUtils;
import eu.lanvadex.app.R;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.gcm.GcmUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class StartupActivity extends FragmentActivity implements BackgroundTintChanger {

    private static final String TAG = "StartupActivity";
    /**
     * Name of the SharedPreferences file that holds the "shouldShowTutorial" flag.
     */
    public static final String PREFS_NAME = "Config";


    /**
     * Null until the first onStart, and its being non-null is what makes that setup run only once.
     */
    private AuthHelper mAuth;
    /**
     * Replaced by a new instance on every ensureStartupFragmentActive call and null until the
     * splash completes. Handlers that dereference it, such as onSwitchToSignIn,
     * goToNextTutorialPage and setBackgroundTint, depend on running after that point.
     */
    private StartupFragment mStartupFragment;

    private UiLifecycleHelper uiHelper;
    /**
     * Handed to UiLifecycleHelper, which invokes it on every Facebook session state change.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * True only between onResume and onPause, and gates the AuthHelper update in
     * onSessionStateChange.
     */
    private boolean isResumed = false;
    /**
     * Set once by the splash timer and read by authInitialized to decide which path completes the
     * splash.
     */
    private boolean mSplashTimeOutReached = false;

    /**
     * Maps the field names passed to showEmailSignUpError onto the sign-up view ids. The instance
     * initializer below fills it with "name", "email" and "password" when the activity is
     * constructed.
     */
    final Map<String, Integer> mEmailSignUpFieldName2Id = new HashMap();
    {
        mEmailSignUpFieldName2Id.put("name", R.id.email_signup_name);
        mEmailSignUpFieldName2Id.put("email", R.id.email_signup_email);
        mEmailSignUpFieldName2Id.put("password", R.id.email_signup_password);
    }



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Make sure we setup the UiLifecycleHelper before anything else
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

		// Turns on verbose Facebook SDK logging, including raw server responses.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
		Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		
        setContentView(R.layout.activity_startup);
		
        // The splash is added only on a fresh start. After recreation, the fragment manager
        // restores whatever fragment was in the container.
        if (savedInstanceState == null) {
            SplashFragment mSplash = new SplashFragment();
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, mSplash).commit();
        }

        // Logs a Base64 SHA-1 hash of each signing certificate.
        logSignatureInfo();

	}

    @Override
    protected void onStart() {
        super.onStart();

        // Service, AuthHelper and splash timer are set up on the first start only, so a return to
        // the foreground keeps the current screen and the AuthHelper's state.
        if (mAuth != null)
            return;
        PuzzlexService mService = PuzzlexServiceFactory.createService(this);   
        mAuth = new AuthHelper(this, mService);        

        // Show the splash for 1.5 seconds
        new Handler().postDelayed(new Runnable()
        {
            // The Handler is created on the main thread, so splashTimeOut runs on the UI thread.
            @Override
            public void run()
            {
                splashTimeOut();
            }
        }, 1500);

    }

    
    /**
     * Example: on a first launch the tutorial flag is true, so the splash completes at 1.5 seconds
     * even if auth is still initializing. On a later launch with auth still pending, the overlay
     * stays up until authInitialized removes it.
     */
    private void splashTimeOut() {
        mSplashTimeOutReached = true;
        Log.v(TAG, "splashTimeOut(): " + mSplashTimeOutReached + "," + mAuth.isInitialized);        
        if (mAuth.isInitialized || shouldShowTutorial()) {
            splashCompleted();
        } else {
            setShowAuthProgressOverlay(true);
        }
    }
    
    /**
     * Counterpart of splashTimeOut(). If the timer has already fired, the splash is completed
     * here, unless the tutorial is due: the timer path has then already shown it. Otherwise the
     * timer path completes it later.
     */
    public void authInitialized(boolean isAuthenticated) {
        Log.v(TAG, "authInitialized(" + isAuthenticated + "): " + mSplashTimeOutReached + "," + mAuth.isInitialized);
        // In any case, remove the progress overlay, if shown
        setShowAuthProgressOverlay(false);
        
        if (mSplashTimeOutReached && !shouldShowTutorial()) {
            splashCompleted();
        }
    }

    /**
     * Only a true value acts. It performs the same GCM registration and hand-off as the success
     * branch of signInCompleted, and false is ignored.
     */
    public void authenticationStatusChanged(boolean isAuthenticated) {
        Log.v(TAG, "authenticationStatusChanged(" + isAuthenticated + ")");
        if (isAuthenticated) {
            registerGCMDeviceinServer();
            LanvaDexUtils.startMainActivity(this);
        }
    }
    

    public void setShowAuthProgressOverlay(boolean show) {
        Log.v(TAG, "setShowAuthProgressOverlay(" + show + ")");
        // GONE also removes the overlay from layout, rather than just hiding it.
        findViewById(R.id.authProgressOverlay).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides whether the tutorial or the sign-in step follows the splash.
     */
    public void splashCompleted() {
        Log.v(TAG, "splashCompleted()");
        // Check if we need to show the tutorial at all
        if (shouldShowTutorial()) {
            // Show tutorial
            ensureStartupFragmentActive();
            mStartupFragment.enterTutorialMode();            
        } else {
            // Skip the tutorial
            tutorialCompleted();
        }
    }

    private boolean shouldShowTutorial() {
        SharedPreferences settings = getPreferences();
        // Defaults to true, so a fresh install with no stored key shows the tutorial.
        // goToNextTutorialPage writes false after the last page.
        return settings.getBoolean("shouldShowTutorial", true);
    }

    /**
     * An authenticated user skips sign-in. Otherwise a fresh StartupFragment is put in sign-in
     * mode.
     */
    public void tutorialCompleted() {
        Log.v(TAG, "tutorialCompleted()");
        if (mAuth.isUserAuthenticated) {
            signInCompleted();
        } else {
            ensureStartupFragmentActive();
            mStartupFragment.enterSignInMode();
        }
    }

    public void signInCompleted() {
        Log.v(TAG, "signInCompleted()");
        // When the user is not authenticated, the fallback through tutorialCompleted shows the
        // sign-in screen again.
        if (!mAuth.isUserAuthenticated) {
            Log.e(TAG, "signInCompleted() called but user isn't signed in!");
            tutorialCompleted();
        } else {
            // The Facebook session is only logged here and does not affect the hand-off.
            Session s = Session.getActiveSession();
            Log.i(TAG, "signInCompleted() fb session active: " + (s != null));
            registerGCMDeviceinServer();
            LanvaDexUtils.startMainActivity(this);
        }
    }

    /**
     * Click handler. It passes the raw field text to the AuthHelper with no checks made here.
     */
    public void onEmailLogIn(View v) {
        TextView emailView = (TextView)findViewById(R.id.email_login_email);
        TextView passwordView = (TextView)findViewById(R.id.email_login_password);
        CharSequence emailChars = emailView.getText();
        CharSequence passwordChars = passwordView.getText();
        String email = emailChars.toString();
        String password = passwordChars.toString();
        mAuth.emailLogIn(email, password);
    }

    public void onSwitchToSignIn(View view) {
        // mSignInFragment exists only after enterSignInMode, so these handlers expect the sign-in
        // screen to be showing.
        mStartupFragment.mSignInFragment.showEmailSignUp(true);
    }

    public void onSwitchToLogIn(View view) {
        mStartupFragment.mSignInFragment.showEmailLogIn(true);
    }

    /**
     * Click handler for the sign-up form. Any field errors return through showEmailSignUpError.
     */
    public void onEmailSignUp(View v) {
        TextView nameView = (TextView)findViewById(R.id.email_signup_name);
        TextView emailView = (TextView)findViewById(R.id.email_signup_email);
        TextView passwordView = (TextView)findViewById(R.id.email_signup_password);

        CharSequence nameChars = nameView.getText();
        CharSequence mailChars = emailView.getText();
        CharSequence passwordChars = passwordView.getText();
        String name = nameChars.toString();
        String email = mailChars.toString();
        String password = passwordChars.toString();
        mAuth.emailSignUp(name, email, password);
    }

    public void clearEmailSignUpErrors() {
        // Each id is looked up and used directly, so the sign-up form must be in the view
        // hierarchy when this runs.
        for (Integer resourceId : mEmailSignUpFieldName2Id.values()) {
            TextView v = (TextView) findViewById(resourceId);
            v.setError(null);
        }

    }

    private boolean isInSignInMode() {
        // False while the splash is showing, because no StartupFragment exists yet.
        return (mStartupFragment != null && mStartupFragment.isInSignInMode());
    }


    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void ensureStartupFragmentActive() {
		// A new StartupFragment always replaces whatever is in the container, so tutorial or
		// sign-in state is not carried over. The enter-mode call that follows runs before this
		// fragment has a view, and StartupFragment replays it in onCreateView.
		mStartupFragment = new StartupFragment();
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction tx = mgr.beginTransaction();   
        tx.replace(R.id.container, mStartupFragment);
        // Allowing state loss lets the delayed timer path commit even after onSaveInstanceState,
        // at the risk of the change not surviving a restore.
        tx.commitAllowingStateLoss();
    }

    public void goToNextTutorialPage(View v) {
        // Advances the pager. When it is already on the last page, the flag is stored so later
        // launches skip the tutorial, and the flow moves on.
        if (!mStartupFragment.goToNextTutorialPage()) {
            // Finished with tutorial
            SharedPreferences settings = getPreferences();
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putBoolean("shouldShowTutorial", false);
            // apply() writes asynchronously, and the in-memory value is visible at once to the
            // shouldShowTutorial call inside tutorialCompleted.
            settingsEditor.apply();
            
            tutorialCompleted();
        }
    }

    @Override
    public void setBackgroundTint(int theColor) {
        mStartupFragment.setBackgroundTint(theColor);
    }

	private void logSignatureInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getResources().getString(R.string.app_package),
                    PackageManager.GET_SIGNATURES);
            // One digest is computed per signing certificate. If the package lookup or the
            // algorithm lookup fails, logging is simply skipped.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
	}
	
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // Only make changes if the activity is visible
        if (isResumed) {
            Log.i(TAG, "onSessionStateChange()");
            if (isInSignInMode()) {
                mAuth.facebookSessionStateChanged();
            } 
         }
        // Check the session state for logging purposes
        if (state.isOpened()) {
            Log.i(TAG, "Logged in...");
            // Hide the Facebook login button
            LoginButton authButton = (LoginButton)findViewById(R.id.fb_login);
            // findViewById returns null when the sign-in layout carrying the button is not
            // inflated.
            if (authButton != null) {
                authButton.setVisibility(View.INVISIBLE);
            }
        } else if (state.isClosed()) {
            Log.i(TAG, "Logged out...");
        }
    }
	
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (isInSignInMode()) {
            mAuth.facebookSessionStateChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        Session s = Session.getActiveSession();
        // Only settled states are reported to the AuthHelper, and transitional states such as
        // opening are skipped.
        if (s != null && (s.isOpened() || s.isClosed()) ) {
            mAuth.facebookSessionStateChanged();
        }
        
        uiHelper.onResume();
        isResumed = true;
        // Records an app activation event with Facebook analytics.
        AppEventsLogger.activateApp(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards login results so the Facebook session can complete and fire the callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Example: ("email", "Invalid") sets the error on email_signup_email. An unknown field name,
     * or a view that is not present, leaves the screen unchanged.
     */
    public void showEmailSignUpError(String field, String error) {
        if (mEmailSignUpFieldName2Id.containsKey(field)) {
            TextView fieldView = (TextView) findViewById(mEmailSignUpFieldName2Id.get(field));
            if (fieldView != null) {
                fieldView.setError(error);
            }
        }
    }

    /**
     * When Play Services is available, an empty stored registration id starts background
     * registration, and a non-empty id is shown in a toast.
     */
    private void registerGCMDeviceinServer() {
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (GcmUtils.checkPlayServices(this)) {
            String regid = GcmUtils.getRegistrationId(getApplicationContext());
            if (regid.isEmpty()) {
                Log.i(TAG, "Registration ID is empty!");
                GcmUtils.registerInBackground(this.getApplicationContext());
             }
            else {
                // Show a toast with the registration ID
                Toast.makeText(this, "Registration ID: "+regid, Toast.LENGTH_LONG).show();
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }
    
    
}
