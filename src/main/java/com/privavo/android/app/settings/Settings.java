/*
 * Stores app state as keyed values in a SharedPreferences instance that the caller supplies. Each
 * getter reads its key and falls back to a fixed default when the key has never been written. Each
 * setter writes through one Editor, which is created on the first write and reused by every setter
 * after that. Each setter calls commit right away, so the value is on disk before the setter
 * returns.
 */
package com.privavo.android.app.settings;

import android.content.SharedPreferences;

public class Settings implements ISettings {
    private static final String GCM_REGISTRATION_ID = "GcmRegistrationId";
    private static final String APP_VERSION = "AppVersion";
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";
    private static final String HASH_KEY = "HashKey";
    private static final String ACTIVITY_IS_IN_FOREGROUND = "ActivityIsInForeground";

    private static final String ARE_NOTIFICATIONS_ENABLED = "AreNotificationsEnabled";

    private static final String UPLOAD_PHOTO_URL = "UploadPhotoUrl";

    public static final String USER_SETTINGS = "UserSettings";


    /**
     * All reads go straight to this store, so a value committed by a setter is seen by the next
     * getter.
     */
    private final SharedPreferences settings;

    /**
     * Stays null until the first setter runs. getEditor then fills it, and all later setters share
     * that same Editor.
     */
    private SharedPreferences.Editor editor = null;


    public Settings(SharedPreferences settings) {
        this.settings = settings;
    }


    //Gcm registration id

    @Override
    public String GetRegistrationId() {
        // Returns "" when no registration id has been stored.
        return settings.getString(GCM_REGISTRATION_ID, "");
    }

    @Override
    public void SetRegistrationId(String registrationId) {
        editor = getEditor();

        editor.putString(GCM_REGISTRATION_ID, registrationId);

        // commit writes to storage synchronously before returning.
        editor.commit();
    }


    //App version

    @Override
    public String GetAppVersion() {
        return settings.getString(APP_VERSION, "");
    }

    @Override
    public void SetAppVersion(String appVersion) {
        editor = getEditor();

        editor.putString(APP_VERSION, appVersion);

        editor.commit();
    }


    @Override
    public double GetLatitude() {
        // The value comes back as a float widened to double. For example, 52.123456789 reads back
        // as the nearest float, which keeps about 7 significant digits. Returns 0 if the value was
        // never set.
        return settings.getFloat(LATITUDE, 0);
    }

    @Override
    public void SetLatitude(double latitude) {
        editor = getEditor();

        // The cast narrows to float because SharedPreferences has no double type, so precision
        // beyond a float is lost here.
        editor.putFloat(LATITUDE, (float)latitude);

        editor.commit();
    }


    @Override
    public double GetLongitude() {
        return settings.getFloat(LONGITUDE, 0);
    }

    @Override
    public void SetLongitude(double longitude) {
        editor = getEditor();

        editor.putFloat(LONGITUDE, (float)longitude);

        editor.commit();
    }


    @Override
    public String GetHashKey() {
        return settings.getString(HASH_KEY, "");
    }

    @Override
    public void SetHashKey(String key) {
        editor = getEditor();

        editor.putString(HASH_KEY, key);

        editor.commit();
    }

    @Override
    public void SetIsActivityInForeground(boolean isInForeground) {
        editor = getEditor();

        editor.putBoolean(ACTIVITY_IS_IN_FOREGROUND, isInForeground);

        editor.commit();
    }

    /**
     * Returns false when the value was never written. This method is not part of ISettings, so
     * callers need a Settings reference to use it.
     */
    public boolean getIsActivityInForeground() { return settings.getBoolean(ACTIVITY_IS_IN_FOREGROUND, false); }



    @Override
    public void SetUploadPhotoUrl(String url)
    {
        editor = getEditor();

        editor.putString(UPLOAD_PHOTO_URL, url);

        editor.commit();
    }

    @Override
    public String GetUploadPhotoUrl()
    {
        return settings.getString(UPLOAD_PHOTO_URL, "");
    }

    /**
     * Not part of ISettings. It pairs with getNotificationsEnabled.
     */
    public void setNotificationsEnabled(boolean areNotificationsEnabled) {
        editor = getEditor();
        editor.putBoolean(ARE_NOTIFICATIONS_ENABLED, areNotificationsEnabled);
        editor.commit();
    }

    public boolean getNotificationsEnabled() {
        // Returns true by default, so notifications count as enabled until a false value is
        // stored.
        return settings.getBoolean(ARE_NOTIFICATIONS_ENABLED, true);
    }

    private SharedPreferences.Editor getEditor() {
        // Creates the Editor once and hands back the same one on every later call.
        if (editor == null) { editor = settings.edit(); }
        return editor;
    }
}
