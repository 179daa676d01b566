// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here). Opening a session signs in the
// account that a test or a try set with setStandInAccount; its access token is that account's Facebook id,
// which is what the stand-in puzzle server expects. With no account set, the log-in fails.
package com.facebook;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;
    private static String sAccountId;
    private static Map<String, String> sFriends = new LinkedHashMap<String, String>();

    private final Set<StatusCallback> mCallbacks = new LinkedHashSet<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public Session(Context context) {
    }

    /**
     * Sets the Facebook account that the next log-in signs in, and its friends (id to name); null
     * makes log-ins fail.
     */
    public static void setStandInAccount(String facebookId, Map<String, String> friends) {
        sAccountId = facebookId;
        sFriends = new LinkedHashMap<String, String>(friends);
    }

    static Map<String, String> getStandInFriends() {
        return sFriends;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null)
            mCallbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Signs in the stand-in account and tells every callback of the new state.
     */
    public void openForRead() {
        Exception error = null;
        if (sAccountId == null) {
            mState = SessionState.CLOSED_LOGIN_FAILED;
            error = new IllegalStateException("Log-in failed: no Facebook account");
        } else {
            mAccessToken = sAccountId;
            mState = SessionState.OPENED;
        }
        for (StatusCallback callback : new LinkedHashSet<StatusCallback>(mCallbacks))
            callback.call(this, mState, error);
    }
}
