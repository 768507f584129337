// Stand-in for the social SDK's Session, in memory: opening and asking for new permissions start the
// login screen (LOGIN_ACTION) for a result on the request's activity, which hands the result back through
// onActivityResult. Accepted, it signs in the one local test player (the "me" of
// standins/facebook_invitable_friends.json, answered by Request) with a generated token and the permissions
// asked for. State changes reach the session's callback and the trackers on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

    /** Request code of the login screen. */
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    /** Action of the login screen (the host answers it). */
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";

    private SessionState state = SessionState.CREATED;
    private StatusCallback callback;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();
    /** The permissions of the login screen now showing; null when none is. */
    private List<String> asked;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
            this.activity = activity;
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

        /** The login screen here asks no audience: it changes nothing. */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        /** There is one login screen here: the login behaviour changes nothing. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final Activity activity;
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this.activity = activity;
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

    /** OPENING, and the login screen starts; onActivityResult ends the login. */
    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that is not new.");
        }
        callback = request.callback;
        setState(SessionState.OPENING);
        startLogin(request.activity, request.permissions);
    }

    /** The login screen starts for the new permissions; onActivityResult grants them. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        }
        startLogin(request.activity, request.permissions);
    }

    /**
     * The login screen's result: accepted, the session opens (OPENED) or gains the permissions
     * (OPENED_TOKEN_UPDATED); cancelled, the opening fails (CLOSED_LOGIN_FAILED) or the permissions stay.
     * Returns whether the result was the login screen's.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || asked == null) {
            return false;
        }
        List<String> granted = asked;
        asked = null;
        if (state == SessionState.OPENING) {
            if (resultCode == Activity.RESULT_OK) {
                accessToken = "standin-" + UUID.randomUUID();
                grant(granted);
                setState(SessionState.OPENED);
            } else {
                setState(SessionState.CLOSED_LOGIN_FAILED);
            }
        } else if (isOpened() && resultCode == Activity.RESULT_OK) {
            grant(granted);
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
        return true;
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

    private void startLogin(Activity activity, List<String> permissions) {
        asked = new ArrayList<String>(permissions);
        activity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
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
