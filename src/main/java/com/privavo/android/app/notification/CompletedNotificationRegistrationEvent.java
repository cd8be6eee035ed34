/*
 * Event carrying whether a registration attempt ended with a newly stored registration id.
 */
package com.privavo.android.app.notification;

public class CompletedNotificationRegistrationEvent {

    private final Boolean hasRegistered;

    public CompletedNotificationRegistrationEvent(Boolean hasRegistered) {
        this.hasRegistered = hasRegistered;
    }

    public Boolean getHasRegistered() {
        return hasRegistered;
    }

}
