/*
 * Sends GCM broadcasts through the app and checks the notification GcmMessageService posts: a
 * title and text built from the Type and UserName extras, a tap intent that opens Home at the
 * message, and nothing for another message_type. deliver checks the whole wakeful hand-off: the
 * receiver starts the service with a wake lock held, and the service must release it once done.
 */
package com.privavo.android.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {

    @Test
    public void aMessageNotificationOpensHomeAtTheMessage() throws Exception {
        deliver(message("Message"));

        // The notification is looked up under id 9, the same number as the MessageId extra.
        Notification notification = notifications().getNotification(9);
        assertEquals("Privavo - Message", shadowOf(notification).getContentTitle());
        assertEquals("anna sent you a message.", shadowOf(notification).getContentText());
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent can hold a stack of intents; the last one is the activity shown on
        // top.
        Intent open = tap[tap.length - 1];
        assertEquals(Home.class.getName(), open.getComponent().getClassName());
        // Starting Home from that intent shows the page a tap would open, with uid and mid taken
        // from the extras.
        assertEquals("http://m.privavo.com/messages?pb=1&uid=5&mid=9&messagep=", loadedUrl(startHome(open)));
    }

    @Test
    public void anUnknownTypeOpensTheSiteWithoutText() throws Exception {
        deliver(message("Unknown"));

        Notification notification = notifications().getNotification(9);
        assertEquals("Privavo - ", shadowOf(notification).getContentTitle());
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // An unknown type still links to the site's root page.
        assertEquals("http://m.privavo.com/", tap[tap.length - 1].getStringExtra("initialUrl"));
    }

    @Test
    public void aMessageOfAnotherGcmTypeShowsNothing() throws Exception {
        // Only the message_type extra differs from the first test's message.
        deliver(message("Message").putExtra("message_type", "deleted_messages"));

        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    /** GCM's broadcast reaches the receiver, and the service it starts runs until it lets go. */
    private static void deliver(Intent message) throws Exception {
        app().sendBroadcast(message);
        // One idle pass delivers the broadcast to the receiver.
        waitFor(() -> true);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmMessageService.class.getName(), started.getComponent().getClassName());
        // The receiver takes a wake lock as it starts the service; the latest wake lock is taken
        // to be that one.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        Robolectric.buildService(GcmMessageService.class, started).create().startCommand(0, 1);

        // Polling gives any background work in the service time to finish and release the lock.
        waitFor(() -> !wakeLock.isHeld());
        assertFalse(wakeLock.isHeld());
    }

    private static Intent message(String type) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.privavo.android.app")
                .putExtra("Type", type)
                .putExtra("UserId", "5")
                .putExtra("MessageId", "9")
                .putExtra("UserName", "anna")
                .putExtra("Date", "1400000000");
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }
}
