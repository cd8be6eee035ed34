/* Stand-in for the Facebook SDK's Session: only the members this app calls. No sign-in service
 * is contacted; openForRead opens the session at once and reports OPENED to the request's
 * callback. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static Session activeSession;

    private boolean opened;

    private Session() {
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public void openForRead(OpenRequest request) {
        opened = true;
        if (request != null && request.callback != null) {
            request.callback.call(this, SessionState.OPENED, null);
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /* No authorization activity is ever started, so no result is pending. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /**
         * Permissions are ignored here; the SDK asks the user for them during login.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
