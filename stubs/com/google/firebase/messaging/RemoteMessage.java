// Stand-in for Firebase Cloud Messaging's message: w() is the sender (extra "from"), x() the
// notification, present when the extra gcm.notification.body is, and x().a() its body.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String w() {
        return extras.getString("from");
    }

    public Notification x() {
        String body = extras.getString("gcm.notification.body");
        return body == null ? null : new Notification(body);
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String a() {
            return body;
        }
    }
}
