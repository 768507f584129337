// Stand-in for the chat vendor SDK's users service: signing in succeeds for a user that has a session.
package com.quickblox.users;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.QBAuth;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;

public class QBUsers {
    /** Answers on the main looper; on success the user carries its id. */
    public static void signIn(final QBUser user, final QBEntityCallbackImpl<QBUser> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Integer id = QBAuth.userIdFor(user);
                if (id == null) {
                    callback.onError(new ArrayList<String>(Collections.singletonList("Unauthorized")));
                } else {
                    user.setId(id);
                    callback.onSuccess(user, new Bundle());
                }
            }
        });
    }
}
