// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): a tap opens the active session
// (see Session.setStandInAccount) and tells its callbacks.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    private Session.StatusCallback mCallback;
    private List<String> mReadPermissions;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0x3B, 0x59, 0x98));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                if (session == null || session.isClosed()) {
                    session = new Session(getContext());
                    Session.setActiveSession(session);
                }
                session.addCallback(mCallback);
                session.openForRead();
            }
        });
    }

    /**
     * The stored read permissions are never used in this stub, unlike the Facebook SDK, which
     * requests them when the button opens the session.
     */
    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = permissions;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        mCallback = callback;
    }
}
