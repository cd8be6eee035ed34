/*
 * Event carrying a newly obtained hash key from the background task to bus subscribers.
 */
package com.privavo.android.app.user;

public class LoadedHashKeyEvent {
    private final String hashKey;

    public LoadedHashKeyEvent(String hashKey) {
        this.hashKey = hashKey;
    }

    public String getHashKey() {
        return hashKey;
    }
}
