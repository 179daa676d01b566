// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): the friends request answers, on
// the main thread, with the friends of the stand-in account, or with null when the session is not open.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Request {

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final GraphUserListCallback mCallback;
    private Bundle mParameters;

    private Request(Session session, GraphUserListCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<GraphUser> users = null;
                if (mSession != null && mSession.isOpened()) {
                    users = new ArrayList<GraphUser>();
                    for (Map.Entry<String, String> friend : Session.getStandInFriends().entrySet())
                        users.add(GraphUser.Factory.create(friend.getKey(), friend.getValue()));
                }
                mCallback.onCompleted(users, new Response());
            }
        });
    }
}
