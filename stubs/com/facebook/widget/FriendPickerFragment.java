// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt here): lists the friends of the
// active session's account.
package com.facebook.widget;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class FriendPickerFragment extends PickerFragment<GraphUser> {

    @Override
    public void loadData(boolean forceReload) {
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (users != null && isAdded())
                    setItems(users);
            }
        }).executeAsync();
    }
}
