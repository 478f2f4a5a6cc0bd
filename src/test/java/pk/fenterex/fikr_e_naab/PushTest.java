/*
 * These tests hand simulated push messages to MyFirebaseMessagingService through Robolectric and
 * then inspect what was posted to the application's NotificationManager. Each test builds an
 * intent with the receive action and puts the message fields in as extras. The gcm.notification
 * title and body extras make the message carry a notification; other extras are data only. The
 * first test expects exactly that title and text, and a tap target of MainActivity. The second
 * test expects that a data-only message posts nothing.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {
    /**
     * Creates the service with the message intent and runs one start command with flags 0 and
     * start id 1. It then returns the application's notification service, so callers can read what
     * that command posted.
     */
    static NotificationManager deliver(Intent message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageWithANotificationIsPostedAndOpensHome() {
        NotificationManager manager = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.notification.title", "New lecture").putExtra("gcm.notification.body", "Lecture 3 is up."));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New lecture", shadowOf(notification).getContentTitle());
        assertEquals("Lecture 3 is up.", shadowOf(notification).getContentText());
        // The contentIntent is a PendingIntent. Its shadow exposes the intent it wraps, and that
        // intent's component shows which activity a tap on the notification opens.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        // Neither gcm.notification key is present, so RemoteMessage.getNotification() is null for
        // this message.
        NotificationManager manager = deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("score", "5"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
