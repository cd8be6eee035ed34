/*
 * Fetches a hash key in the background on login and routes the outcome through the default
 * EventBus. HandleLogin starts a HashKeyRequestTask with a URL from the app's URL builder. The
 * task checks HashKeyParser on a worker thread and posts either a loaded or a failed event.
 * UserServiceImpl registers itself with the bus, so it receives those events on the main thread.
 * It then registers the key with the notification service and saves it, or clears the saved key.
 * Get hands out one shared instance.
 */
package com.privavo.android.app.user;

import android.os.AsyncTask;

import com.privavo.android.app.HashKeyParser;
import com.privavo.android.app.app.IAppContext;
import com.privavo.android.app.notification.INotificationService;
import com.privavo.android.app.settings.ISettings;

import de.greenrobot.event.EventBus;

public class UserService {
    /**
     * Held in a static field, so every Get call returns the same object.
     */
    private static IUserService instance;

    public static IUserService Get(final IAppContext app, ISettings settings,
                                   INotificationService notificationService){
        // The arguments are used only on the first call; later calls return the existing instance
        // and ignore them.
        if (instance == null){
            instance = new UserServiceImpl(app, settings, notificationService);
        }
        return instance;
    }

    public static class UserServiceImpl implements IUserService {
        private final IAppContext app;
        private final ISettings settings;
        private final INotificationService notificationService;

        public UserServiceImpl(IAppContext app, ISettings settings,
                               INotificationService notificationService){
            this.app = app;
            this.settings = settings;
            this.notificationService = notificationService;
            // Registering makes both onEventMainThread methods receive the events posted by the
            // task. Without it, the outcome would not reach this object.
            EventBus.getDefault().register(this);
        }

        @Override
        public void HandleLogin() {
            // Creates a new task on each call, because an AsyncTask can run only once. execute
            // returns at once, and the result arrives later as an event.
            new HashKeyRequestTask(this.app.GetUrlBuilder().GetHashKeyUrl()).execute();
        }

        @Override
        public void HandleLogout() {
        }


        public void onEventMainThread(LoadedHashKeyEvent event){
            String newHashKey = event.getHashKey();
            // A null or empty key is ignored, so the stored key stays unchanged.
            if (newHashKey!=null && !newHashKey.isEmpty()) {
                this.notificationService.Register(newHashKey);
                this.settings.SetHashKey(newHashKey);
            }
        }

        public void onEventMainThread(FailedHashKeyEvent event){
            // On failure, the stored key is overwritten with "".
            this.settings.SetHashKey("");
        }

        /**
         * Static, so it holds no reference to the service and reports back only through the bus.
         */
        private static class HashKeyRequestTask extends AsyncTask<Void, Void, String> {
            private final String hashKeyUrl;

            public HashKeyRequestTask(String hashKeyUrl){
                this.hashKeyUrl = hashKeyUrl;
            }

            @Override
            protected String doInBackground(Void... params) {
                HashKeyParser hashKeyParser = new HashKeyParser(hashKeyUrl);
                // Runs on a background thread; the parser's isOk result decides which event is
                // posted.
                if(hashKeyParser.isOk()) {
                    String hashKey = hashKeyParser.getHashKey();
                    EventBus.getDefault().post(new LoadedHashKeyEvent(hashKey));
                }else{
                    EventBus.getDefault().post(new FailedHashKeyEvent());
                }
                // The return value is unused, since the outcome is delivered only through the
                // posted events.
                return null;
            }
        }
    }
}
