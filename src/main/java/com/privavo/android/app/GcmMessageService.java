/*
 * Turns incoming GCM data messages into system notifications that open Home at a page chosen by
 * notification type. onHandleIntent copies the payload fields into a Notification.
 * getComputedValues then maps its type to a URL, body text and title through the app's UrlBuilder.
 * The result is wrapped in a pending intent that carries Home's parent stack. The app context is
 * read in onCreate, which the framework calls before any intent is handled. The wakeful intent is
 * released at the end of each handled intent, whether or not a notification was shown.
 */
package com.privavo.android.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.privavo.android.app.app.IAppContext;
import com.privavo.android.app.notification.Notification;
import com.privavo.android.app.notification.NotificationType;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GcmMessageService extends IntentService {

    private IAppContext app;

    public GcmMessageService() {
        // The string is the name given to the IntentService worker thread.
        super("Privavo Notification Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast needs the application class to implement IAppContext, which PrivavoApplication
        // does.
        app = (IAppContext)this.getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType separates ordinary data messages from other GCM message types. Only
        // MESSAGE_TYPE_MESSAGE leads to a notification.
        String messageType = gcm.getMessageType(intent);

        Bundle bundle = intent.getExtras();
        if (!bundle.isEmpty()) {
            if (messageType != null) {
                if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                    final Notification message = new Notification(bundle.getString("Type"));
                    // The numeric fields arrive as strings, and a missing or non-numeric value
                    // makes parseInt throw NumberFormatException.
                    message.UserId = Integer.parseInt(bundle.getString("UserId"));
                    message.MessageId = Integer.parseInt(bundle.getString("MessageId"));
                    message.UserName = bundle.getString("UserName");
                    // The Date field is sent in seconds and multiplied by 1000 to get the
                    // milliseconds that Date expects; for example, "60" becomes 60000 ms.
                    message.Date = new Date(Long.parseLong(bundle.getString("Date")) * 1000);

                    final String[] computedValues = getComputedValues(app.GetUrlBuilder(), message);

                    final Intent resultIntent = new Intent(this, Home.class);
                    resultIntent.putExtra("initialUrl", computedValues[0]);
                    // A distinct action per message ID keeps intents for different messages from
                    // matching each other. Without it, their pending intents would share the first
                    // message's extras, because the request code and flags are both 0.
                    resultIntent.setAction("message" + message.MessageId);

                    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    // addParentStack places Home's declared parent activities beneath it, so Back
                    // from the opened page follows the manifest hierarchy.
                    stackBuilder.addParentStack(Home.class);
                    stackBuilder.addNextIntent(resultIntent);
                    final PendingIntent notificationIntent = stackBuilder.getPendingIntent(0, 0);

                    final NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.icon)
                                    .setContentTitle("Privavo - " + computedValues[2])
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(computedValues[1]))
                                    .setContentText(computedValues[1])
                                    .setContentIntent(notificationIntent);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // The message ID doubles as the notification ID, so a later push with the same
                    // ID replaces the earlier notification instead of adding one.
                    notificationManager.notify(message.MessageId, builder.build());
                }
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Returns an array of URL, body text and title, choosing the branch by a case-insensitive
     * match on the type. Body templates take the sender's name. For example, a MESSAGE push builds
     * getMessageUrl(UserId, MessageId) and formats UserName into notificationMessage.
     */
    private String[] getComputedValues(UrlBuilder urlBuilder, Notification message) {
        final String[] computedValues = new String[3];

        if (message.Type.equalsIgnoreCase(NotificationType.FLIRT)) {
            computedValues[0] = urlBuilder.getWinkUrl(message.UserId, message.MessageId, 0);
            computedValues[1] = String.format(getString(R.string.notificationFlirt), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleFlirt);
        } else if (message.Type.equalsIgnoreCase(NotificationType.FRIEND_ACCEPT)) {
            computedValues[0] = urlBuilder.getProfileUrl(message.UserName, message.UserId);
            computedValues[1] = String.format(getString(R.string.notificationGeneral), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleGeneral);
        } else if (message.Type.equalsIgnoreCase(NotificationType.GIFT)) {
            computedValues[0] = urlBuilder.getGiftUrl();
            computedValues[1] = String.format(getString(R.string.notificationGift), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleGift);
        } else if (message.Type.equalsIgnoreCase(NotificationType.GUESTBOOK)) {
            computedValues[0] = urlBuilder.getGuestbookUrl();
            computedValues[1] = String.format(getString(R.string.notificationGuestbook), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleGuestbook);
        } else if (message.Type.equalsIgnoreCase(NotificationType.INVITATION)) {
            computedValues[0] = urlBuilder.getInvitationUrl();
            computedValues[1] = String.format(getString(R.string.notificationInvitation), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleInvitation);
        } else if (message.Type.equalsIgnoreCase(NotificationType.MESSAGE)) {
            computedValues[0] = urlBuilder.getMessageUrl(message.UserId, message.MessageId);
            computedValues[1] = String.format(getString(R.string.notificationMessage), message.UserName);
            computedValues[2] = getString(R.string.notificationTitleMessage);
        } else if (message.Type.equalsIgnoreCase(NotificationType.PIC_COMMENT)) {
            computedValues[0] = urlBuilder.getPicCommentUrl(message.UserId, message.MessageId);
            computedValues[1] = String.format(getString(R.string.notificationPicComment), message.UserName);
            computedValues[2] = getString(R.string.notificationTitlePicComment);
        } else if (message.Type.equalsIgnoreCase(NotificationType.PIC_MESSAGE)) {
            computedValues[0] = urlBuilder.getMessageUrl(message.UserId, message.MessageId);
            computedValues[1] = String.format(getString(R.string.notificationPicMessage), message.UserName);
            computedValues[2] = getString(R.string.notificationTitlePicMessage);
        } else if (message.Type.equalsIgnoreCase(NotificationType.SYSTEM)) {
            computedValues[0] = urlBuilder.getMessageUrl(message.UserId, message.MessageId);
            // System notices use fixed text with no sender name.
            computedValues[1] = getString(R.string.notificationSystem);
            computedValues[2] = getString(R.string.notificationTitleSystem);
        } else {
            // Unknown types open the base session URL with empty body and title, so the
            // notification title reads just "Privavo - ".
            computedValues[0] = urlBuilder.getBaseSessionUrl();
            computedValues[1] = "";
            computedValues[2] = "";
        }

        return computedValues;
    }
}
