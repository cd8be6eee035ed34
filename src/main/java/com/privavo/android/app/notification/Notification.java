/*
 * Data holder for one notification: public mutable sender, message and date fields, plus a type
 * fixed at construction.
 */
package com.privavo.android.app.notification;

import java.util.Date;

public class Notification {

    public int UserId;
    public String UserName;
    public int MessageId;
    public Date Date;
    public final String Type;

    public Notification(String type){
        this.Type = type;
    }

}
