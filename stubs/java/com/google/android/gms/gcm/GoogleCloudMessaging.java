/*
 * Stand-in for the push registration service (Google Cloud Messaging, not served by Maven Central):
 * register hands out a new unique registration id for the sender, as the service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Blocking, like the service's call: run it off the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return "APA91" + UUID.randomUUID().toString().replace("-", "");
    }
}
