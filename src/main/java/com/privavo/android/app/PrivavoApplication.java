/*
 * The application object acts as the app-wide IAppContext, building shared services on first use
 * and caching them in fields. onCreate sets the file date format and installs the default
 * EventBus. It then compares the stored app version with the built-in one to decide whether GCM
 * registration needs refreshing, prepares the storage folder and location tracker, and records the
 * current version. Settings, URL builder, notification service, user service and device ID are
 * created lazily. The user service is built from settings and the notification service, obtained
 * through their own getters.
 */
package com.privavo.android.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.privavo.android.app.app.IAppContext;
import com.privavo.android.app.location.LocationTracker;
import com.privavo.android.app.notification.INotificationService;
import com.privavo.android.app.notification.NotificationService;
import com.privavo.android.app.settings.ISettings;
import com.privavo.android.app.settings.Settings;
import com.privavo.android.app.user.IUserService;
import com.privavo.android.app.user.UserService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PrivavoApplication extends Application implements IAppContext {
    public ISettings settings;

    private INotificationService notificationService;

    private IUserService userService;

    private UrlBuilder urlBuilder;

    private Resources resources;

    private boolean isUpdated;

    private String deviceId;

    public LocationTracker locationTracker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        DateFormat.Init(this.getString(R.string.fileDateFormat));

        // Install the default EventBus instance, allow exceptions thrown by event subscribers to be
        // ignored and not be propagated to the broker.
        EventBus.builder().throwSubscriberException(false).installDefaultEventBus();

        resources = getResources();

        // This is true whenever the stored version differs from this build's literal. It must be
        // computed before SetAppVersion overwrites the stored value.
        isUpdated = !GetSettings().GetAppVersion().equals("1.3.22.291");

        setupExternalStorageDirectory();

        setupLocationTracker();

        setupGcmRegistration();

        // Saving the version after registration means the next start sees isUpdated as false,
        // unless the literal changes.
        GetSettings().SetAppVersion("1.3.22.291");
    }

    @Override
    public LocationTracker GetLocationTracker() {
        return locationTracker;
    }

    @Override
    public void ProcessChangedUser(boolean isLoggedIn) {
        if (isLoggedIn) {
            GetUserService().HandleLogin();
        } else {
            GetUserService().HandleLogout();
        }
    }

    @Override
    public void ActivateLocationTracker() {
        locationTracker.setLocation();
    }

    @Override
    public boolean SupportsGooglePlayServices() {
        int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return googlePlayServicesStatus == ConnectionResult.SUCCESS;
    }

    /**
     * The folder is created only when external storage is mounted, and mkdirs also creates any
     * missing parent folders.
     */
    private void setupExternalStorageDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File directory = new File(getFolderLocation());
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
    }

    private void setupLocationTracker() {
        locationTracker = LocationTracker.Create(this);
    }

    private void setupGcmRegistration() {
        GetNotificationService().HandleRegistration(isUpdated);
    }

    private String getFolderLocation() {
        final String storageDirectory = Environment.getExternalStorageDirectory().getPath();
        final String fileLocation = getString(R.string.fileLocation);
        // This is plain concatenation, so any separator between the storage path and the folder
        // must come from the fileLocation resource.
        return String.format("%1$s%2$s", storageDirectory, fileLocation);
    }

    @Override
    public Context GetContext() {
        return this;
    }

    @Override
    public ISettings GetSettings() {
        if (settings == null) {
            settings = new Settings(getSharedPreferences(Settings.USER_SETTINGS, Context.MODE_PRIVATE));
        }
        return settings;
    }

    public static class DateFormat {
        private static String dateFormat;

        /**
         * Only the first call sets the pattern, and later calls are ignored.
         */
        public static void Init(String dateFormatString) {
            if (dateFormat == null) {
                dateFormat = dateFormatString;
            }
        }

        public static String getDateFormat() {
            // Formats the current time with the stored pattern, building a new SimpleDateFormat on
            // each call rather than sharing one instance.
            return new SimpleDateFormat(dateFormat).format(new Date());
        }
    }

    @Override
    public UrlBuilder GetUrlBuilder() {
        if (urlBuilder == null) {
            // resources is assigned in onCreate, so this must not run before onCreate.
            urlBuilder = new UrlBuilder(resources.getString(R.string.privavoUrl), GetDeviceId());
        }
        return urlBuilder;
    }

    private INotificationService GetNotificationService() {
        if (notificationService == null) {
            notificationService = NotificationService.Get(this, resources.getString(R.string.gcmSenderId), GetSettings().GetHashKey());
        }
        return notificationService;
    }

    private IUserService GetUserService() {
        if (userService == null) {
            userService = UserService.Get(this, GetSettings(), GetNotificationService());
        }
        return userService;
    }

    private String GetDeviceId() {
        if (deviceId == null) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            String tmDevice, tmSerial, androidId;
            // Prefixing "" turns a null result into the text "null", so the hashCode calls below
            // always have a string to work on.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The ANDROID_ID hash becomes the high 64 bits. The low 64 bits are the device ID hash
            // shifted left 32, OR'd with the SIM serial hash. The serial's int hash is
            // sign-extended, so a negative value such as -1 sets all 64 low bits.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            deviceId = deviceUuid.toString();
        }
        return deviceId;
    }
}
