/*
 * Declares the app-wide services a context exposes: a Play services check, settings, location
 * tracking, the URL builder, and a hook for login state changes.
 */
package com.privavo.android.app.app;

import com.privavo.android.app.IContextProvider;
import com.privavo.android.app.UrlBuilder;
import com.privavo.android.app.location.LocationTracker;
import com.privavo.android.app.settings.ISettings;

public interface IAppContext extends IContextProvider
{
    boolean SupportsGooglePlayServices();
    ISettings GetSettings();
    LocationTracker GetLocationTracker();
    void ActivateLocationTracker();
    UrlBuilder GetUrlBuilder();

    void ProcessChangedUser(boolean isLoggedIn);
}
