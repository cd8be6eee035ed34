/*
 * Event with no data, posted when a re-registration task finishes, whatever its result.
 */
package com.privavo.android.app.notification;

public class CompletedNotificationUnregistrationEvent {
    public CompletedNotificationUnregistrationEvent() {
    }
}
