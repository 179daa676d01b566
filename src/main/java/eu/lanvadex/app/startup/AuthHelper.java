package eu.lanvadex.app.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;

import eu.lanvadex.app.LanvaDexUtils;
import eu.lanvadex.app.R;
import eu.lanvadex.app.dao.AuthenticationResult;
import eu.lanvadex.app.dao.PuzzlexService;
import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.dao.RegisterUserResult;
import eu.lanvadex.app.dao.User;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Drives sign-in at startup. It first checks the stored token with the server, then falls back to
 * exchanging the Facebook token. The activity gets exactly one authInitialized call, and later
 * Facebook logins arrive through authenticationStatusChanged.
 */
public class AuthHelper
{
    private static final String TAG = "StartupActivity.AuthHelper";

    private StartupActivity mActivity;

    private PuzzlexService mService;

    private SharedPreferences sharedPreferences;

    public boolean isInitialized = false;
    public boolean isUserAuthenticated = false;
    public String mUserLanvaDexId;

    private boolean mFacebookAuthInProgress = false; // if this is true, waiting for an auth operation to complete

    public AuthHelper(StartupActivity activity, PuzzlexService service)
    {
        this.mActivity = activity;
        this.mService = service;
        sharedPreferences = activity.getSharedPreferences("lanvadex", Context.MODE_PRIVATE);

        // check if the user is already authed to lanvadex, after a short delay
        Handler handler = new Handler();
        // The check runs 100 ms later on the thread that built this helper, so the constructor
        // returns before any result reaches the activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                checkUserAuth();
            }
        }, 100);

    }


    /**
     * Call this from the activity whenever facebook auth state changes
     */
    public void facebookSessionStateChanged()
    {
        // During initialization, userAuthCheckComplete already starts the Facebook exchange
        // itself, so reacting here too would start a second one.
        if (!isInitialized || isUserAuthenticated) // if already auth'd or still initializing (i.e. on "check user" screen), don't do anything
            return;

        Session session = Session.getActiveSession();
        if (session.isOpened()) { // if auth'd, log in with Lanvadex server
            authWithFacebookSession();
        }
    }


    /**
     * Returns true if the Facebook cached token is opened or not
     */
    public boolean isFacebookSessionOpened()
    {
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
    }


    /********************************************************************
     * PRIVATE
     *******************************************************************/

    /**
     * Check's if the user has logged-in previously
     */
    private void checkUserAuth() {

        // "self" asks for the user that owns the auth token currently set on the service.
        mService.getUser("self", new retrofit.Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // save the user's id for later
                PuzzlexServiceFactory.setAuthToken(user.token);
                // The id is kept under "userid" in the "lanvadex" preferences.
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                prefsEditor.putString("userid", user.id).commit();

                userAuthCheckComplete(user);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Response response;
                // A missing response means no HTTP reply came back, so only this case shows the
                // connection toast. HTTP errors are just logged, and both continue as not signed
                // in.
                if (retrofitError == null || retrofitError.getResponse() == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
                } else if ((response = retrofitError.getResponse()) != null) {
                    Log.v(TAG, "checkUserAuth(): getUser() failure: " + response.getStatus() + " - " + response.getReason());
                }
                userAuthCheckComplete(null);
            }
        });

    }

    /**
     * Sign-in with the Facebook token
     **/
    private void authWithFacebookSession() {
        // At most one token exchange runs at a time. The flag is cleared in
        // userFacebookAuthCheckComplete on both success and failure.
        if (mFacebookAuthInProgress)
            return;

        Log.v(TAG, "authWithFacebookSession()");
        mFacebookAuthInProgress = true;
        mActivity.setShowAuthProgressOverlay(true);

        // get Facebook session
        Session session = Session.getActiveSession();
        String access_token = session.getAccessToken();

        // auth on server
        mService.authFbUser(access_token, new Callback<AuthenticationResult>() {

            @Override
            public void success(AuthenticationResult authResult, Response response) {
                // The token is only replaced on success, while the returned user alone decides the
                // authenticated state.
                if (authResult.success) {
                    PuzzlexServiceFactory.setAuthToken(authResult.token);
                }
                userFacebookAuthCheckComplete(authResult.user);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                userFacebookAuthCheckComplete(null);
            }
        });


    }

    /**
     * Every path ends in exactly one initializationComplete. On the Facebook path it happens
     * later, in userFacebookAuthCheckComplete, because isInitialized is still false there.
     */
    private void userAuthCheckComplete(User userObject) {
        Log.v(TAG, "userAuthCheckComplete(): " + (userObject != null));
        if (userObject != null) {
            mUserLanvaDexId = userObject.id;
            isUserAuthenticated = true;
            initializationComplete();
        } else if (isFacebookSessionOpened()) {
            authWithFacebookSession();
        } else {
            initializationComplete();
        }
    }

    /**
     * Called when the server has answered the exchange of the Facebook access token for a user
     *
     * @param userObject the authenticated user, or null if the exchange failed
     */
    private void userFacebookAuthCheckComplete(User userObject) {
        // Clear the guard first so a later session change can retry the exchange.
        mFacebookAuthInProgress = false;
        mActivity.setShowAuthProgressOverlay(false);

        isUserAuthenticated = userObject != null;
        Log.v(TAG, "userFacebookAuthCheckComplete(): " + isUserAuthenticated + (isInitialized ? " inited" : " initing"));

        // Before initialization, the result of either kind goes out through authInitialized.
        // Afterwards only successes are reported; a failure just leaves isUserAuthenticated false.
        if (!isInitialized) {
            if (isUserAuthenticated)
                mUserLanvaDexId = userObject.id;
            initializationComplete();
        } else if (isUserAuthenticated) {
            assert userObject != null;
            mUserLanvaDexId = userObject.id;

            mActivity.authenticationStatusChanged(isUserAuthenticated);
        }
    }

    private void initializationComplete() {
        Log.v(TAG, "initializationComplete(): " + isUserAuthenticated);
        // Set before notifying, so session changes triggered from authInitialized are no longer
        // ignored.
        isInitialized = true;
        mActivity.authInitialized(isUserAuthenticated);
    }


    /**
     * Call this when the user clicks log-in button on the email log in fragment
     */
    public void emailLogIn(String email, String password) {
        // The overlay is hidden again on every outcome. This path does not set mUserLanvaDexId.
        mActivity.setShowAuthProgressOverlay(true);
        mService.authUser(email, password, new Callback<AuthenticationResult>() {
            @Override
            public void success(AuthenticationResult authResult, Response response) {
                mActivity.setShowAuthProgressOverlay(false);
                if (authResult.success) {
                    PuzzlexServiceFactory.setAuthToken(authResult.token);
                    isUserAuthenticated = true;
                    LanvaDexUtils.startMainActivity(mActivity);
                } else {
                    Toast.makeText(mActivity, "Invalid email or password", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Response response;
                if (retrofitError == null || retrofitError.getResponse() == null) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();
                } else if ((response = retrofitError.getResponse()) != null) {
                    Log.v(TAG, "emailLogIn().failure(): " + response.getStatus() + " - " + response.getReason());
                }
                mActivity.setShowAuthProgressOverlay(false);
            }
        });
    }


    /**
     * Call this when the user clicks the sign-up button
     */
    public void emailSignUp(String name, String email, String password) {
        // The password is never written to the log.
        Log.v(TAG, "emailSignUp(): " + name + "/" + email + "/<password>");
        mActivity.setShowAuthProgressOverlay(true);
        // Errors from an earlier attempt are cleared before the new request.
        mActivity.clearEmailSignUpErrors();
        mService.registerUser(name, email, password, new Callback<RegisterUserResult>() {
            @Override
            public void success(RegisterUserResult authResult, Response response) {
                mActivity.setShowAuthProgressOverlay(false);
                if (authResult.success) {
                    PuzzlexServiceFactory.setAuthToken(authResult.token);
                    isUserAuthenticated = true;
                    LanvaDexUtils.startMainActivity(mActivity);
                } else {
                    Toast.makeText(mActivity, authResult.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                // A null response means no HTTP reply came back, so there is no error body to
                // read.
                Response response = retrofitError.getResponse();
                if (response != null) {

                    Log.v(TAG, "emailSignUp().failure(): " + response.getStatus() + " - " + response.getReason());

                    // The error body is read as a RegisterUserResult whose errors map, when the
                    // body has one, maps each field to its messages.
                    RegisterUserResult authResult = (RegisterUserResult)retrofitError.getBody();

                    String message = "";

                    // first message of each field error
                    if (authResult != null && authResult.errors != null) {
                        for (Map.Entry<String,List<String>> error : authResult.errors.entrySet()) {
                            message += error.getValue().get(0) + ". ";
                            mActivity.showEmailSignUpError(error.getKey(), error.getValue().get(0));
                        }
                    }

                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_connection_lost), Toast.LENGTH_SHORT).show();

                mActivity.setShowAuthProgressOverlay(false);
            }
        });
    }

}
