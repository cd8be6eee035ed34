/* Stand-in for the Facebook SDK's Request: only the /me request this app makes. No network is
 * used; executeAsync answers on the main looper with the user a test set through
 * setSignedInUser (null by default: nobody signed in). */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private static GraphUser signedInUser;

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    /* Test-only: the user later /me requests answer with; null means nobody is signed in. */
    public static void setSignedInUser(GraphUser user) {
        signedInUser = user;
    }

    /**
     * The session is ignored here; the SDK uses it for the access token of the Graph call.
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        final GraphUser user = signedInUser;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(user, new Response());
                }
            }
        });
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }
}
