// Stand-in for the chat vendor SDK's authentication: the first session for a login registers the user
// with the next free id (from 1001); later sessions for that login need the same password.
package com.quickblox.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class QBAuth {
    private static final Map<String, Integer> ids = new HashMap<String, Integer>();
    private static final Map<String, String> passwords = new HashMap<String, String>();

    /** Answers on the main looper. */
    public static void createSession(final QBUser user, final QBEntityCallbackImpl<QBSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String login = user.getLogin();
                if (!ids.containsKey(login)) {
                    ids.put(login, 1001 + ids.size());
                    passwords.put(login, user.getPassword());
                }
                Integer id = userIdFor(user);
                if (id == null) {
                    callback.onError(new ArrayList<String>(Collections.singletonList("Unauthorized")));
                } else {
                    callback.onSuccess(new QBSession(id), new Bundle());
                }
            }
        });
    }

    /** The id of a user that has a session (login and password known), else null. Used by the stand-in's users and chat. */
    public static Integer userIdFor(QBUser user) {
        String password = passwords.get(user.getLogin());
        return password != null && password.equals(user.getPassword()) ? ids.get(user.getLogin()) : null;
    }

    /** Forgets every user; called by QBChatService.reset(). */
    public static void clearSessions() {
        ids.clear();
        passwords.clear();
    }
}
