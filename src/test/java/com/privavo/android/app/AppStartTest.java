/*
 * Checks what a fresh PrivavoApplication.onCreate leaves behind: the stored app version, a folder
 * on mounted external storage, the chosen location tracker, the date format pattern and an empty
 * registration id. A hash key already in settings should make the restarted app register for
 * notifications with the site server under that key.
 */
package com.privavo.android.app;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import de.greenrobot.event.EventBus;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTest {

    @Test
    public void startSetsUpTheAppAndStoresItsVersion() throws Exception {
        // Storage is marked mounted before the restart, so onCreate runs with external storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PrivavoApplication app = restartApp();

        assertEquals("1.3.22.291", settings().GetAppVersion());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Privavo").isDirectory());
        assertEquals("LocationManagerTracker", app.GetLocationTracker().getClass().getSimpleName());
        assertNotNull(EventBus.getDefault());
        assertTrue(PrivavoApplication.DateFormat.getDateFormat().matches("\\d{8}_\\d{6}"));
        assertTrue(settings().GetRegistrationId().isEmpty());
    }

    @Test
    public void startWithAStoredKeyRegistersNotifications() throws Exception {
        SiteServer site = site();
        String key = SiteServer.hashKeyFor("S-start");
        settings().SetHashKey(key);

        restartApp();

        waitFor(() -> site.registrations().containsKey(key));
        assertEquals(settings().GetRegistrationId(), site.registrations().get(key));
    }
}
