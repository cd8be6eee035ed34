package com.privavo.android.app;

import android.content.Intent;

import org.junit.Test;

import java.util.Map;

import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoutingTest extends AppTest {

    @Test
    public void registerCompleteGetsTheDeviceIdAndLogsTheUserIn() throws Exception {
        site();
        Home home = startHome();
        String url = "http://m.privavo.com/S-reg/register_complete";

        assertFalse(follow(home, url));

        assertEquals(url + "?deviceid=" + deviceId(), loadedUrl(home));
        // SiteServer answers get-hash with the SHA-256 hex of the whole S- segment, so the keys
        // match only once the app has asked under S-reg.
        waitFor(() -> SiteServer.hashKeyFor("S-reg").equals(settings().GetHashKey()));
    }

    @Test
    public void registerLoadsTheAppsRegisterPage() {
        Home home = startHome();
        findWebView(home).loadUrl("http://m.privavo.com/S-a/home");

        follow(home, "http://m.privavo.com/register");

        assertEquals(app().GetUrlBuilder().getBaseRegisterAppleUrl(), loadedUrl(home));
    }

    @Test
    public void theSessionIdIsTakenFromLinksAndLogoutClearsIt() {
        settings().SetHashKey("known");
        Home home = startHome();

        follow(home, "http://m.privavo.com/S-abc/profile");
        assertEquals("S-abc", app().GetUrlBuilder().GetSessionId());

        follow(home, "http://m.privavo.com/logout");
        assertEquals("", app().GetUrlBuilder().GetSessionId());
    }

    @Test
    public void otherSitesOpenInTheBrowserAndAppStoreLinksAreDropped() {
        Home home = startHome();

        assertTrue(follow(home, "itms://itunes.apple.com/app/1"));
        assertNull(shadowOf(home).getNextStartedActivity());

        assertTrue(follow(home, "http://www.example.com/page"));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/page", browser.getDataString());
        // The register path inside the query does not make this a link to the site; the browser
        // gets the URL unchanged.
        assertTrue(follow(home, "http://www.example.com/?next=m.privavo.com/register"));
        assertEquals("http://www.example.com/?next=m.privavo.com/register", shadowOf(home).getNextStartedActivity().getDataString());

        assertFalse(follow(home, "https://www.facebook.com/dialog/oauth"));
        assertFalse(follow(home, "https://www.paypal.com/checkout"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aFinishedRegistrationSendsTheDeviceData() throws Exception {
        SiteServer site = site();
        Home home = startHome();
        // Compared by reference: each externaliconnect call stores a freshly parsed map, so a new
        // report shows even with equal values, and before is null if no report came yet.
        Map<String, String> before = site.devices().get(deviceId());

        pageFinished(home, "http://m.privavo.com/S-dev/register_complete?deviceid=" + deviceId());

        waitFor(() -> site.devices().get(deviceId()) != before);
        Map<String, String> device = site.devices().get(deviceId());
        assertEquals("1322", device.get("appVersion"));
        assertEquals("Android", device.get("os"));
        assertEquals("35", device.get("osversion"));
    }

    private static String deviceId() {
        // Whatever follows the first deviceid= is taken, later parameters included; a URL without
        // it throws ArrayIndexOutOfBoundsException.
        return app().GetUrlBuilder().getBaseRegisterAppleUrl().split("deviceid=")[1];
    }
}
