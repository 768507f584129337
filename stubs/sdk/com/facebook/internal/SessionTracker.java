// Stand-in for the social SDK's internal SessionTracker: follows one session, or the active session
// (as it changes with Session.setActiveSession) when none is set, and hands its state changes to a callback.
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;

public class SessionTracker {
    private Session session;

    public SessionTracker(Context context, final Session.StatusCallback callback) {
        Session.addObserver(new Session.StatusCallback() {
            public void call(Session changed, SessionState state, Exception exception) {
                if (changed == getSession()) {
                    callback.call(changed, state, exception);
                }
            }
        });
    }

    /** The tracked session, else the active one. */
    public Session getSession() {
        return session != null ? session : Session.getActiveSession();
    }

    /** Null: follow the active session. */
    public void setSession(Session session) {
        this.session = session;
    }
}
