// Stand-in for the social SDK's Session, in memory: opening signs in the one local test player
// (the "me" of standins/facebook_invitable_friends.json, answered by Request) with a generated token and
// the permissions asked for. State changes reach the session's callback and the trackers on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
    private static Session activeSession;
    private static final List<StatusCallback> observers = new ArrayList<StatusCallback>();

    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
        }

        /** Read when the session opens: a callback set afterwards is not told. */
        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /** There is no login screen here: the audience changes nothing. */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        /** There is no login screen here: the login behaviour changes nothing. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.permissions = Arrays.asList(permissions);
        }
    }

    /** Clears the static state of the whole family (sessions, trackers, ad SDK); the host calls it before each test. */
    public static void reset() {
        activeSession = null;
        observers.clear();
        AdSettings.testDevices.clear();
        InterstitialAd.loadError = null;
    }

    /** For SessionTracker: told of every session's state changes. */
    public static void addObserver(StatusCallback observer) {
        observers.add(observer);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    /** OPENING now, then (on the main looper) the test player signs in: OPENED. */
    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
        }
        callback = request.callback;
        final List<String> asked = new ArrayList<String>(request.permissions);
        setState(SessionState.OPENING);
        post(new Runnable() {
            public void run() {
                if (state == SessionState.OPENING) {
                    accessToken = "standin-" + UUID.randomUUID();
                    grant(asked);
                    setState(SessionState.OPENED);
                }
            }
        });
    }

    /** The player grants the permissions on the main looper: OPENED_TOKEN_UPDATED. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        }
        final List<String> asked = request.permissions;
        post(new Runnable() {
            public void run() {
                if (isOpened()) {
                    grant(asked);
                    setState(SessionState.OPENED_TOKEN_UPDATED);
                }
            }
        });
    }

    /** The granted set held here is already the service's answer: it stays as it is. */
    public void refreshPermissions() {
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        if (!state.isClosed()) {
            setState(SessionState.CLOSED);
        }
    }

    private void grant(List<String> asked) {
        for (String permission : asked) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
    }

    private void setState(final SessionState newState) {
        state = newState;
        post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.call(Session.this, newState, null);
                }
                for (StatusCallback observer : new ArrayList<StatusCallback>(observers)) {
                    observer.call(Session.this, newState, null);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
