/*
 * Checks that following a session's loginopenshomepage link makes the app fetch the user's hash
 * key, store it and register the notification id with the site under that key. It also checks that
 * a refused key fetch empties the stored key, and that switching users moves the registration to
 * the new key under a new id. Each test uses its own session, so records on the shared site server
 * don't mix.
 */
package com.privavo.android.app;

import com.privavo.android.app.notification.NotificationService;

import org.junit.Test;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheSiteKeyAndRegistersNotifications() throws Exception {
        SiteServer site = site();
        Home home = startHome();
        String key = SiteServer.hashKeyFor("S-login1");

        follow(home, "http://m.privavo.com/S-login1/loginopenshomepage");

        waitFor(() -> key.equals(settings().GetHashKey()) && site.registrations().containsKey(key));
        assertEquals(settings().GetRegistrationId(), site.registrations().get(key));
    }

    @Test
    public void aFailedKeyFetchClearsTheStoredKey() throws Exception {
        site();
        settings().SetHashKey("stale");
        Home home = startHome();

        // No session yet, so the site refuses the key request.
        follow(home, "http://m.privavo.com/register_complete");

        waitFor(() -> settings().GetHashKey().isEmpty());
    }

    @Test
    public void anotherUsersKeyReRegistersAndTheSameKeyAgainStartsNoTask() throws Exception {
        SiteServer site = site();
        Home home = startHome();
        String first = SiteServer.hashKeyFor("S-first");
        String second = SiteServer.hashKeyFor("S-second");
        follow(home, "http://m.privavo.com/S-first/loginopenshomepage");
        waitFor(() -> site.registrations().containsKey(first));
        String firstId = settings().GetRegistrationId();

        follow(home, "http://m.privavo.com/S-second/loginopenshomepage");

        // The first key must also be gone from the site's registrations, so switching users
        // unregisters the old key as well as registering the new one.
        waitFor(() -> site.registrations().containsKey(second) && !site.registrations().containsKey(first));
        assertEquals(settings().GetRegistrationId(), site.registrations().get(second));
        assertFalse(firstId.equals(settings().GetRegistrationId()));

        // Registering the key that is already registered must queue no AsyncTask, which the
        // unchanged tasksStarted count shows.
        int started = tasksStarted.get();
        NotificationService.Get(app(), null, null).Register(second);
        assertEquals(started, tasksStarted.get());
    }
}
