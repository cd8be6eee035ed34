/* Stand-in for Google Play services' GoogleCloudMessaging: only the members this app calls;
 * the registration id is a random id kept in this app's SharedPreferences, and nothing is
 * pushed (messages arrive as the com.google.android.c2dm.intent.RECEIVE broadcast). */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFERENCES_NAME = "gcm-stand-in";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Sender ids are ignored and no IOException is thrown here; the library registers with the GCM
     * server, which can fail.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences preferences = preferences();
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    public void unregister() throws IOException {
        preferences().edit().remove(KEY_REGISTRATION_ID).commit();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
