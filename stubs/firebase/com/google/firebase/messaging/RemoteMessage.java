// Stand-in for Firebase Cloud Messaging, which no package registry serves here: a message read
// from the extras of the intent that delivers it. See stubs/ in README.md.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public static final String EXTRA_TITLE = "gcm.notification.title";
    public static final String EXTRA_BODY = "gcm.notification.body";

    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        boolean hasNotification = extras.containsKey(EXTRA_TITLE) || extras.containsKey(EXTRA_BODY);
        notification = hasNotification
                ? new Notification(extras.getString(EXTRA_TITLE), extras.getString(EXTRA_BODY)) : null;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
