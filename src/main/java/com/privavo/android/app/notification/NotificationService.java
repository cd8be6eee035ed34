/*
 * Registers the device with Google Cloud Messaging and hands the registration id and a hash key to
 * DeviceDataSender. Get builds one shared service on the first call. That service keeps the
 * current hash key and compares it on each Register call to choose a fresh registration, a swap
 * from the old key to the new one, or nothing. The network work runs in AsyncTasks that share
 * GcmRegistrator, which stores the registration id in app settings; their results are posted on
 * the default EventBus.
 */
package com.privavo.android.app.notification;

import android.os.AsyncTask;

import com.privavo.android.app.PrivavoApplication;
import com.privavo.android.app.Logger;
import com.privavo.android.app.app.IAppContext;
import com.privavo.android.app.device.DeviceDataSender;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class NotificationService {

    /**
     * Shared service, created by the first Get call; later calls return it and ignore their
     * arguments.
     */
    private static INotificationService service;

    public static INotificationService Get(PrivavoApplication app, String gcmProjectId, String hashKey) {
        if (service == null)
            service = new NotificationServiceImpl(app, gcmProjectId, hashKey);

        return service;
    }

    private static class NotificationServiceImpl implements INotificationService {

        private final IAppContext app;

        /**
         * Current hash key; must not be null, since isEmpty and equals are called on it. Register
         * updates it as soon as a task is launched, not when the task completes.
         */
        private String hashKey;
        private final String gcmProjectId;

        public NotificationServiceImpl(IAppContext app, String gcmProjectId, String hashKey) {

            this.app = app;
            this.gcmProjectId = gcmProjectId;
            this.hashKey = hashKey;
        }

        @Override
        public INotificationService HandleRegistration(boolean hasAppJustUpdated) {
            // An empty hash key means nothing is to be registered, so no task runs.
            if (!hashKey.isEmpty()) {
                // Register(hashKey) would skip the current key, so register it directly
                if (hasAppJustUpdated || GetRegistrationId().isEmpty())
                    new RegisterTask(app, gcmProjectId, hashKey).execute();
            }
            // Returns this so that calls can be chained after Get.
            return this;
        }

        @Override
        public void Register(String hashKey) {
            // Same key is a no-op. A set key is swapped via ReRegisterTask, and this.hashKey then
            // holds the key now registered.
            if (!this.hashKey.equals(hashKey)) {
                // When an old key is set, ReRegisterTask unregisters it first. If the new key is
                // empty, the unregister still runs but the follow-up Register returns false.
                if (!this.hashKey.isEmpty()) {
                    new ReRegisterTask(app, gcmProjectId, this.hashKey, hashKey).execute();
                    this.hashKey = hashKey;
                }
                else if (!hashKey.isEmpty()) {
                    // Going from empty to a non-empty key needs only a registration; an
                    // empty-to-empty change never reaches here because the keys are equal.
                    this.hashKey = hashKey;
                    new RegisterTask(app, gcmProjectId, hashKey).execute();
                }
            }
        }

        private String GetRegistrationId() {
            // HandleRegistration treats an empty stored id as not yet registered.
            return app.GetSettings().GetRegistrationId();
        }

        private static class RegisterTask extends AsyncTask<Void, Void, Boolean> {

            private final IAppContext app;
            private final String gcmProjectId;
            private final String hashKey;

            public RegisterTask(IAppContext app, String gcmProjectId, String hashKey) {
                this.app = app;
                this.hashKey = hashKey;
                this.gcmProjectId = gcmProjectId;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the main thread, because GCM registration blocks on the network.
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app.GetContext());
                return new GcmRegistrator(app, gcm, gcmProjectId).Register(hashKey);
            }

            @Override
            protected void onPostExecute(Boolean hasRegistered) {
                // Runs on the main thread. The flag is false when the key was empty, the id was
                // unchanged or GCM threw an IOException.
                EventBus.getDefault().post(new CompletedNotificationRegistrationEvent(hasRegistered));
            }
        }

        private static class ReRegisterTask extends AsyncTask<Void, Void, Boolean> {

            private final IAppContext app;
            private final String gcmProjectId;
            private final String oldHashKey;
            private final String newHashKey;

            public ReRegisterTask(IAppContext app, String gcmProjectId, String oldHashKey, String newHashKey) {
                this.app = app;
                this.gcmProjectId = gcmProjectId;
                this.oldHashKey = oldHashKey;
                this.newHashKey = newHashKey;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(app.GetContext());
                return new GcmRegistrator(app, gcm, gcmProjectId).ReRegister(oldHashKey, newHashKey);
            }

            /**
             * The result is not passed on; this event is posted whether or not the swap succeeded.
             */
            @Override
            protected void onPostExecute(Boolean arg) {
                EventBus.getDefault().post(new CompletedNotificationUnregistrationEvent());
            }
        }

        private static class GcmRegistrator {
            private final IAppContext app;
            private final GoogleCloudMessaging gcm;
            private final String gcmProjectId;

            public GcmRegistrator(IAppContext app, GoogleCloudMessaging gcm, String gcmProjectId) {
                this.app = app;
                this.gcm = gcm;
                this.gcmProjectId = gcmProjectId;
            }

            /**
             * Asks GCM for an id and returns true only when it differs from the stored one. In
             * that case the id is saved first and then passed with the hash key to
             * DeviceDataSender. An empty key, an unchanged id or an IOException gives false.
             */
            public boolean Register(String registrationHashKey) {
                boolean hasRegistered = false;

                if (!registrationHashKey.isEmpty()) {
                    try {
                        String registrationId = gcm.register(gcmProjectId);
                        if (!registrationId.equals(app.GetSettings().GetRegistrationId())) {
                            app.GetSettings().SetRegistrationId(registrationId);
                            new DeviceDataSender(app).register(registrationId, registrationHashKey);
                            hasRegistered = true;
                        }
                    } catch (IOException e) {
                        Logger.Error("FAL_GCM", e);
                    }
                }
                return hasRegistered;
            }

            public boolean ReRegister(String oldRegistrationHashKey, String newRegistrationHashKey) {
                // Short-circuits, so the new key is registered only after the old one has been
                // unregistered.
                return Unregister(oldRegistrationHashKey) && Register(newRegistrationHashKey);
            }

            private boolean Unregister(String registrationHashKey) {
                // An empty key counts as already unregistered, so GCM is not contacted.
                boolean hasUnregistered = registrationHashKey.isEmpty();
                if (!hasUnregistered) {
                    try {
                        // GCM is unregistered before DeviceDataSender is told; if GCM throws, that
                        // call is skipped and false is returned.
                        gcm.unregister();
                        new DeviceDataSender(app).unregister(registrationHashKey);
                        hasUnregistered = true;
                    } catch (IOException e) {
                        Logger.Error("FAL_GCM", e);
                    }
                }
                return hasUnregistered;
            }

        }

    }
}
