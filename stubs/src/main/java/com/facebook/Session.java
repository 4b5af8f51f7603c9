/*
 * STAND-IN for Facebook SDK 3.x's Session, a sign-in service that can't be had here. Opening a
 * session signs in the stand-in's Facebook user at once: the session turns OPENED with the
 * access token "<user id>.<random part>", and its callbacks hear of it on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalvavex.stubs.Recorder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String SAVED_TOKEN = "com.facebook.stand-in.token";
    private static Session active;
    /** The Facebook user who signs in; a test may change it. */
    private static String userId = "100001";

    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Permissions, audience and login behaviour are all ignored here; the SDK sends them with
         * its login request.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    public Session(Context context) {
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static Session restoreSession(Context context, Object cache, StatusCallback callback, Bundle bundle) {
        String token = bundle == null ? null : bundle.getString(SAVED_TOKEN);
        if (token == null) return null;
        Session s = new Session(context);
        s.accessToken = token;
        s.state = SessionState.CREATED_TOKEN_LOADED;
        if (callback != null) s.callbacks.add(callback);
        return s;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null && session.accessToken != null) bundle.putString(SAVED_TOKEN, session.accessToken);
    }

    /**
     * A second open is allowed here, unlike the SDK, which throws UnsupportedOperationException
     * unless the state is CREATED or CREATED_TOKEN_LOADED.
     */
    public void openForRead(OpenRequest request) {
        if (request.callback != null && !callbacks.contains(request.callback)) callbacks.add(request.callback);
        if (accessToken == null) accessToken = userId + "." + UUID.randomUUID().toString().replace("-", "");
        Recorder.record("Facebook.open " + userId);
        setState(SessionState.OPENING);
        setState(SessionState.OPENED);
    }

    private void setState(final SessionState s) {
        // The state changes only when this posted task runs, so isOpened() is still false right
        // after openForRead returns; the SDK sets the state at once and posts only the callbacks.
        new Handler(Looper.getMainLooper()).post(() -> {
            state = s;
            for (StatusCallback c : callbacks) c.call(this, s, null);
        });
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        close();
    }

    public void close() {
        if (!isClosed()) {
            state = SessionState.CLOSED;
            setState(SessionState.CLOSED);
        }
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The stand-in shows no login screen, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
