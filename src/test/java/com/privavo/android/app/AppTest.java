/*
 * Base for the app's Robolectric tests. It routes the app's AsyncTasks onto one counted worker
 * thread, clears the app's static singletons after each test and on restartApp, and offers helpers
 * that start Home, drive its WebView client and read what it loaded. waitFor ties these together
 * by idling the main looper in a loop, so results posted back from background tasks reach the UI
 * while the test polls. One site server is shared by every test in the run and is created on first
 * use.
 */
package com.privavo.android.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privavo.android.app.settings.ISettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import site.SiteServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Runs the app as Android joins it: Robolectric creates the manifest's PrivavoApplication before
 * each test, Home is built from its launcher intent, and the site stand-in answers the app's calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.RealMediaImages.class)
public abstract class AppTest {

    /** Robolectric answers MediaStore's getBitmap with a blank image; this runs Android's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri url) throws IOException {
            return reflector(Media.class).getBitmap(resolver, url);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri url) throws IOException;
        }
    }

    /**
     * Static, so it lasts across test classes in the same JVM; nothing here stops it.
     */
    private static SiteServer site;

    /** The site stand-in, started once for the test run; tests tell their records apart by keys. */
    protected static SiteServer site() throws Exception {
        if (site == null) {
            site = SiteServer.start();
        }
        return site;
    }

    /** Runs the app's AsyncTasks one at a time, as Android does, on threads this test owns. */
    protected final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Counts every AsyncTask handed to the executor, so a test can show that a call started no
     * background work.
     */
    protected final AtomicInteger tasksStarted = new AtomicInteger();

    @Before
    public void ownBackgroundTasks() {
        // Every AsyncTask the app executes passes through this lambda, so it is counted when
        // queued, not when it runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksStarted.incrementAndGet();
            background.execute(task);
        });
    }

    /** Lets the test's background work end before Robolectric tears the app down. */
    @After
    public void finishBackgroundTasks() throws Exception {
        // Both checks are needed: a queued task is not yet active, and a running one has already
        // left the queue.
        waitFor(() -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
        background.shutdown();
        dropSingletons();
    }

    /** The app's singletons outlive the test's Application; drop them so the next start is clean. */
    protected void dropSingletons() throws Exception {
        // Each singleton is named by class and static field as strings, so a renamed class or
        // field fails here with an exception at teardown rather than at compile time.
        clear("de.greenrobot.event.EventBus", "defaultInstance");
        clear("com.privavo.android.app.media.PhotoUploader", "instance");
        clear("com.privavo.android.app.billing.BillingManager", "instance");
        clear("com.privavo.android.app.facebook.FacebookManager", "manager");
        clear("com.privavo.android.app.device.DeviceManager", "instance");
        clear("com.privavo.android.app.notification.NotificationService", "service");
        clear("com.privavo.android.app.user.UserService", "instance");
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app process again: a clean PrivavoApplication.onCreate over what it stored. */
    protected PrivavoApplication restartApp() throws Exception {
        // Singletons are cleared first, so the ones the previous start made are gone before
        // onCreate runs.
        dropSingletons();
        // Every instance field of object type is nulled; primitive fields keep their values and
        // static fields are left to dropSingletons.
        for (Field field : PrivavoApplication.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(app(), null);
            }
        }
        // onCreate runs again on the same Application object Robolectric made, not on a new
        // instance.
        app().onCreate();
        return app();
    }

    protected static PrivavoApplication app() {
        return (PrivavoApplication) RuntimeEnvironment.getApplication();
    }

    protected static ISettings settings() {
        return app().GetSettings();
    }

    protected static Home startHome() {
        return startHome(new Intent(Intent.ACTION_MAIN));
    }

    protected static Home startHome(Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible before
        // returning it.
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    protected static WebView findWebView(Home home) {
        // Expects the content view's first child to be a ViewGroup whose first child is the
        // WebView; any other layout makes the cast throw ClassCastException.
        ViewGroup content = home.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Hands a link to the WebView's own client, as the WebView does when the user follows it. */
    protected static boolean follow(Home home, String url) {
        WebView view = findWebView(home);
        // Returns the client's answer: true means the app handled the link itself, false that the
        // WebView would load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    protected static void pageFinished(Home home, String url) {
        WebView view = findWebView(home);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    protected static String loadedUrl(Home home) {
        // Reads what the app last passed to the WebView's loadUrl, not the last link followed.
        return shadowOf(findWebView(home)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit. Idling and checking come before the deadline test, so a condition
        // already true returns after one idle pass, and waitFor(() -> true) just drains the main
        // looper once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeping gives the background pool time to finish and post its results before the
            // next idle pass.
            Thread.sleep(20);
        }
    }
}
