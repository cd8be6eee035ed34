/*
 * Checks Home's WebView start and navigation: the first page is the register URL with a
 * 36-character device id, and an initialUrl extra is honoured only for the site's own address. An
 * offline start shows a message view with a retry button that toasts until a network is back, and
 * the home menu item and the back key drive the WebView's page and history.
 */
package com.privavo.android.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    @Test
    public void homeOpensTheRegisterPage() {
        Home home = startHome();

        // 36 characters of hex digits and hyphens is the length of a UUID in text form.
        assertTrue(loadedUrl(home).matches("http://m\\.privavo\\.com/register_apple\\?deviceid=[0-9a-f-]{36}"));
    }

    @Test
    public void aNotificationsSiteUrlIsOpenedAndNoOtherUrl() {
        String siteUrl = "http://m.privavo.com/S-1/messages?pb=1";

        assertEquals(siteUrl, loadedUrl(startHome(new Intent().putExtra("initialUrl", siteUrl))));
        // The site's host appearing only in the path must not count, so Home falls back to the
        // register page.
        Home other = startHome(new Intent().putExtra("initialUrl", "http://example.com/m.privavo.com"));
        assertEquals(app().GetUrlBuilder().getBaseRegisterAppleUrl(), loadedUrl(other));
    }

    @Test
    public void offlineShowsAMessageAndTryAgainToastsWhileStillOffline() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // No active network, so Home should build its offline view instead of the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Home home = startHome();

        assertEquals(home.getString(R.string.noConnectionMessage), ((TextView) shown(home).getChildAt(0)).getText());
        ((Button) shown(home).getChildAt(1)).performClick();
        assertEquals(home.getString(R.string.stillNoConnectionMessage), ShadowToast.getTextOfLatestToast());
        // The menu item is still handled while offline.
        assertTrue(shadowOf(home).clickMenuItem(R.id.home));

        // Wi-Fi now reads as connected, so the next retry should load the register page.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((Button) shown(home).getChildAt(1)).performClick();
        assertEquals(app().GetUrlBuilder().getBaseRegisterAppleUrl(), loadedUrl(home));
    }

    @Test
    public void menuHomeLoadsTheHomePageAndBackGoesBack() {
        Home home = startHome();
        app().GetUrlBuilder().SetSessionId("S-menu");

        shadowOf(home).clickMenuItem(R.id.home);
        assertEquals("http://m.privavo.com/S-menu/home", loadedUrl(home));
        // Two history entries let the WebView report that it can go back, so the back key should
        // go to it.
        shadowOf(findWebView(home)).pushEntryToHistory(app().GetUrlBuilder().getBaseRegisterAppleUrl());
        shadowOf(findWebView(home)).pushEntryToHistory(loadedUrl(home));

        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(findWebView(home)).getGoBackInvocations());
    }

    /**
     * Same layout path as findWebView, read as a ViewGroup: while offline it holds the message
     * text first and the retry button second.
     */
    private static ViewGroup shown(Home home) {
        return (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }
}
