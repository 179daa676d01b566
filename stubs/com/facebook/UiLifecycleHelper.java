// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): keeps an active session and hands
// its state changes to the activity's callback while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null)
            Session.setActiveSession(new Session(mActivity));
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.addCallback(mCallback);
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null)
            session.removeCallback(mCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
