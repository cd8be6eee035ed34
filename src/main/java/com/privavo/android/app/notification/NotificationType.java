/*
 * String constants naming notification types. Several names differ from their values: FLIRT holds
 * "Wink", FRIEND_ACCEPT holds "General" and PIC_COMMENT holds "ContentComment".
 */
package com.privavo.android.app.notification;

public class NotificationType {

    public static final String FLIRT = "Wink";
    public static final String MESSAGE = "Message";
    public static final String INVITATION = "Invitation";
    public static final String GIFT = "Gift";
    public static final String PIC_MESSAGE = "PicMessage";
    public static final String FRIEND_ACCEPT = "General";
    public static final String PIC_COMMENT = "ContentComment";
    public static final String SYSTEM = "System";
    public static final String GUESTBOOK = "Guestbook";

}
