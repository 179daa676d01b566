package eu.lanvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import eu.lanvadex.app.dao.PuzzlexServiceFactory;
import eu.lanvadex.app.startup.AuthHelper;
import eu.lanvadex.app.startup.StartupActivity;
import eu.lanvadex.server.PuzzleServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {


    @Before
    public void setUp() {
        // The tutorial was seen on an earlier launch.
        app.getSharedPreferences(StartupActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("shouldShowTutorial", false).commit();
    }

    /**
     * The Facebook log-in button appearing marks the sign-in screen as shown.
     */
    private StartupActivity startUntilSignIn() {
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Host.idleUntil("sign-in", () -> activity.findViewById(R.id.fb_login) != null);
        return activity;
    }

    private static void type(StartupActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Opens the sign-up form and submits Ann's name, email and password; callers wait for the
     * outcome themselves.
     */
    private StartupActivity signUpAnn() {
        StartupActivity activity = startUntilSignIn();
        activity.findViewById(R.id.email_sign_up_link).performClick();
        Host.idleUntil("the sign-up form", () -> activity.findViewById(R.id.email_signup_name) != null);
        type(activity, R.id.email_signup_name, "Ann");
        type(activity, R.id.email_signup_email, "ann@example.org");
        type(activity, R.id.email_signup_password, "secret");
        activity.onEmailSignUp(null);
        return activity;
    }

    private static void awaitDashboard(StartupActivity activity) {
        Host.awaitStarted(activity, DashboardActivity.class);
    }

    /**
     * The token the app keeps after a sign-in, or null when none was stored.
     */
    private String storedToken() {
        return app.getSharedPreferences("Config", Context.MODE_PRIVATE).getString(PuzzlexServiceFactory.AUTH_TOKEN_KEY, null);
    }

    @Test
    public void emailSignUpStoresTheTokenAndOpensTheDashboard() {
        StartupActivity activity = signUpAnn();

        awaitDashboard(activity);
        // The server created Ann with the typed name, and her token is the one the app stored.
        PuzzleServer.User ann = server.findUser("ann@example.org");
        assertEquals("Ann", ann.name);
        assertEquals(ann.token, storedToken());
    }

    @Test
    public void signUpValidationErrorsMarkTheFields() {
        // Bob already exists, so reusing his email draws a field error from the server.
        server.addUser("Bob", "bob@example.org", "pw", null);
        StartupActivity activity = startUntilSignIn();
        activity.findViewById(R.id.email_sign_up_link).performClick();
        Host.idleUntil("the sign-up form", () -> activity.findViewById(R.id.email_signup_name) != null);
        // The name is left empty, so the server also reports a missing name.
        type(activity, R.id.email_signup_email, "bob@example.org");
        type(activity, R.id.email_signup_password, "secret");
        activity.onEmailSignUp(null);

        TextView name = (TextView) activity.findViewById(R.id.email_signup_name);
        TextView email = (TextView) activity.findViewById(R.id.email_signup_email);
        // Field errors come with the server's answer, so the test waits for one before reading
        // them.
        Host.idleUntil("the field errors", () -> name.getError() != null);
        assertEquals("The name field is required", name.getError().toString());
        assertEquals("The email has already been taken", email.getError().toString());
        // Only fields the server names get an error; the password keeps none.
        assertNull(((TextView) activity.findViewById(R.id.email_signup_password)).getError());

        // A new attempt clears the earlier errors.
        type(activity, R.id.email_signup_name, "Bob");
        type(activity, R.id.email_signup_email, "bob2@example.org");
        activity.onEmailSignUp(null);
        // Errors clear as soon as the form is submitted again, before the answer arrives.
        assertNull(name.getError());
        awaitDashboard(activity);
    }

    @Test
    public void emailLogInRefusesAWrongPasswordThenOpensTheDashboard() {
        // Carl's password is "right", so the first attempt with "wrong" is refused.
        PuzzleServer.User carl = server.addUser("Carl", "carl@example.org", "right", null);
        StartupActivity activity = startUntilSignIn();
        activity.findViewById(R.id.email_log_in_link).performClick();
        Host.idleUntil("the log-in form", () -> activity.findViewById(R.id.email_login_email) != null);
        type(activity, R.id.email_login_email, "carl@example.org");
        type(activity, R.id.email_login_password, "wrong");
        activity.onEmailLogIn(null);
        Host.idleUntil("the refusal", () -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused log-in starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.email_login_password, "right");
        activity.onEmailLogIn(null);
        awaitDashboard(activity);
        assertEquals(carl.token, storedToken());
    }

    @Test
    public void facebookSignInExchangesTheSessionToken() {
        Session.setStandInAccount("100042", Collections.<String, String>emptyMap());
        StartupActivity activity = startUntilSignIn();
        activity.findViewById(R.id.fb_login).performClick();

        // The server creates a user holding that Facebook id, and the app stores that user's
        // token.
        awaitDashboard(activity);
        PuzzleServer.User user = null;
        for (PuzzleServer.User u : server.getUsers())
            if ("100042".equals(u.facebookId))
                user = u;
        assertNotNull(user);
        assertEquals(user.token, storedToken());
    }

    @Test
    public void anOpenFacebookSessionSignsInWhenTheStoredTokenIsRefused() throws Exception {
        // An open session for account "100043" is made active before start, beside a stored token
        // the server does not know.
        Session.setStandInAccount("100043", Collections.<String, String>emptyMap());
        Session session = new Session(app);
        session.openForRead();
        Session.setActiveSession(session);
        Host.storeToken("expired");

        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Once the stored token is refused, the open session signs the user in and the dashboard
        // follows.
        awaitDashboard(activity);
        // mAuth is private, so reflection reads the signed-in user's id from it.
        Field auth = StartupActivity.class.getDeclaredField("mAuth");
        auth.setAccessible(true);
        for (PuzzleServer.User u : server.getUsers())
            if ("100043".equals(u.facebookId))
                assertEquals(u.id, ((AuthHelper) auth.get(activity)).mUserLanvaDexId);
        // Eve, Finn and one new Facebook user: the fallback created exactly one account.
        assertEquals(3, server.getUsers().size());
    }

    @Test
    public void backAndAReturnToTheForegroundKeepTheSignInScreens() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity activity = controller.get();
        Host.idleUntil("sign-in", () -> activity.findViewById(R.id.fb_login) != null);
        activity.findViewById(R.id.email_log_in_link).performClick();
        Host.idleUntil("the log-in form", () -> activity.findViewById(R.id.email_login_email) != null);

        // Going to the background and back must not reset the screen; idling two seconds lets
        // delayed work run.
        controller.pause().stop().restart().start().resume();
        Host.idleFor(2000);
        assertNotNull(activity.findViewById(R.id.email_login_email));

        // The first back leaves the log-in form for the sign-in screen; the second finishes the
        // activity.
        activity.onBackPressed();
        Host.idleFor(100);
        assertNotNull(activity.findViewById(R.id.fb_login));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSignUpRefusalWithoutFieldErrorsHidesTheProgress() throws Exception {
        // A server that answers everything with an error and no field errors.
        server.stop();
        // A plain HttpServer then binds the demo host and port, so the app reaches it without any
        // change.
        server = null;
        HttpServer down = HttpServer.create(new InetSocketAddress(app.getString(R.string.demo_server_host),
                Integer.parseInt(app.getString(R.string.demo_server_port))), 0);
        // Every path gets a 503 with success false and an error message but no field errors.
        down.createContext("/", exchange -> {
            byte[] body = "{\"success\":false,\"error\":\"Down for maintenance\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        try {
            StartupActivity activity = signUpAnn();
            View overlay = activity.findViewById(R.id.authProgressOverlay);
            // The overlay must hide even though no field can show the error.
            Host.idleUntil("the refusal", () -> overlay.getVisibility() == View.GONE);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Stopping with no delay releases the port so the next test's server can bind it.
            down.stop(0);
        }
    }

    @Test
    public void aStoredTokenSkipsSignIn() {
        // Dora's valid token is stored before the app starts.
        PuzzleServer.User dora = server.addUser("Dora", "dora@example.org", "pw", null);
        Host.storeToken(dora.token);

        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        awaitDashboard(activity);
        // The sign-in screen is never shown.
        assertNull(activity.findViewById(R.id.fb_login));
        // The app also keeps Dora's server id under "userid" in the "lanvadex" preferences.
        assertEquals(dora.id, app.getSharedPreferences("lanvadex", Context.MODE_PRIVATE).getString("userid", null));
    }

    @Test
    public void withoutServerTheConnectionLossShowsAndSignInIsOffered() {
        server.stop();
        server = null;
        // With no server, the start still ends on the sign-in screen.
        StartupActivity activity = startUntilSignIn();
        // The latest toast reports the lost connection, and no activity is started.
        assertEquals(app.getString(R.string.error_connection_lost), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
