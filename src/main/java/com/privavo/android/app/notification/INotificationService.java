/*
 * Contract for push-notification registration keyed by a hash key.
 */
package com.privavo.android.app.notification;

public interface INotificationService {

    INotificationService HandleRegistration(boolean hasAppJustUpdated);
    void Register(String hashKey);

}
