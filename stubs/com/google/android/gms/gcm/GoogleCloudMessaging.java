// Stand-in for Google Cloud Messaging (not served): it reads the message type a push carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * getInstance gives a new object on each call, unlike GCM, which keeps one instance.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** The type of a received push ("gcm" when it names none); null for any other intent. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
