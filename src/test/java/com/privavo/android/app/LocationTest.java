/*
 * Covers how the app turns location fixes into search links and stored coordinates. Fixes are
 * planted as every provider's last known location or pushed through ShadowLocationManager; fix
 * sets a fix's time to now plus the given age in milliseconds, so a positive age makes it newer.
 * The tests check that the search link becomes a getlocation page, that with no fix the link is
 * left to the WebView, that Play services bring their own tracker which stops once a fix is
 * accurate, and how the tracker weighs a newer fix against a more accurate one.
 */
package com.privavo.android.app;

import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

    @Test
    public void locationSearchLoadsTheLastFix() {
        settings().SetHashKey("known");
        lastKnown(fix(LocationManager.GPS_PROVIDER, 52.5, 13.25, 10, 0));
        Home home = startHome();

        assertTrue(follow(home, "http://m.privavo.com/S-loc/search?button=2"));

        // lat and lng are the planted fix's 52.5 and 13.25.
        assertEquals("http://m.privavo.com/S-loc/getlocation?lat=52.5&lng=13.25", loadedUrl(home));
    }

    @Test
    public void withoutAFixTheSearchLinkGoesOn() {
        settings().SetHashKey("known");
        Home home = startHome();
        String shown = loadedUrl(home);

        // false means the app left the link to the WebView, so nothing new is loaded.
        assertFalse(follow(home, "http://m.privavo.com/S-loc/search?button=2"));

        assertEquals(shown, loadedUrl(home));
    }

    @Test
    public void withPlayServicesTheirTrackerStoresTheFixUntilOneIsAccurate() throws Exception {
        PackageInfo playServices = new PackageInfo();
        // Installing a package under Play services' name is what the restarted app should see to
        // choose the other tracker.
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
        PrivavoApplication app = restartApp();
        assertEquals("GooglePlayLocationTracker", app.GetLocationTracker().getClass().getSimpleName());
        // One idle pass lets the tracker finish starting before a fix arrives.
        waitFor(() -> true);

        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.0, 11.5, 80, 0));
        // The coarse 80 m fix is still stored.
        waitFor(() -> settings().GetLatitude() == 48.0 && settings().GetLongitude() == 11.5);

        // Updates come every 30 s, and the first fix under 50 m ends them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The 5 m fix at latitude 47 ends the updates, so the 1 m fix at 46, sent 31 s later, must
        // not replace it.
        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.0, 11.0, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        locationManager().simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.0, 10.0, 1, 0));
        waitFor(() -> true);
        assertEquals(47.0, settings().GetLatitude(), 0);
    }

    @Test
    public void theTrackerKeepsTheBetterFix() {
        Location best = fix(LocationManager.GPS_PROVIDER, 40.0, 9.0, 20, 0);
        lastKnown(best);
        // The first fix, 20 m accurate, stores latitude 40 as the one later fixes are weighed
        // against.
        app().ActivateLocationTracker();

        // Newer, but coarser and from another provider: kept out.
        lastKnown(fix(LocationManager.NETWORK_PROVIDER, 41.0, 9.5, 100, 1000));
        app().ActivateLocationTracker();
        assertEquals(40.0, settings().GetLatitude(), 0);

        // Three minutes newer: taken however coarse.
        lastKnown(fix(LocationManager.NETWORK_PROVIDER, 42.0, 10.0, 900, 180000));
        app().ActivateLocationTracker();
        assertEquals(42.0, settings().GetLatitude(), 0);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf(app().getSystemService(LocationManager.class));
    }

    /** Sets the fix that every provider reports as its last one. */
    private static void lastKnown(Location fix) {
        for (String provider : app().getSystemService(LocationManager.class).getAllProviders()) {
            locationManager().setLastKnownLocation(provider, fix);
        }
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy, long age) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() + age);
        // Elapsed realtime is set to now, so every fix reads as fresh on that clock; only setTime
        // carries the age.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }
}
