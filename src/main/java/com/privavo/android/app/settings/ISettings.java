/*
 * Declares the app settings that callers read and write: registration id, app version, last
 * latitude and longitude, hash key, upload photo URL and a foreground flag.
 */
package com.privavo.android.app.settings;

public interface ISettings {
    String GetRegistrationId();
    void SetRegistrationId(String id);

    String GetAppVersion();
    void SetAppVersion(String version);

    double GetLatitude();
    void SetLatitude(double latitude);

    double GetLongitude();
    void SetLongitude(double longitude);

    String GetHashKey();
    void SetHashKey(String key);
    void SetIsActivityInForeground(boolean isInForeground);

    void SetUploadPhotoUrl(String url);
    String GetUploadPhotoUrl();
}
