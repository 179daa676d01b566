package eu.lanvadex.app;

import android.app.Application;

import eu.lanvadex.server.PuzzleServer;

import org.junit.After;
import org.junit.Before;

/**
 * Tests against the stand-in server, with two app users on it, Eve and Finn.
 */
public abstract class ServerTestBase {

    protected Application app;
    protected PuzzleServer server;
    protected PuzzleServer.User eve;
    protected PuzzleServer.User finn;

    @Before
    public void startServer() throws Exception {
        // Runs before any subclass @Before method, as JUnit runs superclass setup first.
        app = Host.prepare();
        server = Host.startServer();
        eve = server.addUser("Eve", "eve@example.org", "pw", null);
        finn = server.addUser("Finn", "finn@example.org", "pw", null);
    }

    @After
    public void stopServer() {
        // Tests that stop the server themselves set the field to null, so it is not stopped a
        // second time here.
        if (server != null)
            server.stop();
    }
}
