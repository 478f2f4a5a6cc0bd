/*
 * Turns each incoming push message that carries a notification payload into a system notification
 * that opens MainActivity in a fresh task; token refreshes are only logged.
 */
package pk.fenterex.fikr_e_naab;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every notification uses id 0, so a new one replaces the one already shown.
     */
    void notifyMessage(RemoteMessage.Notification notification){
        Intent intent = new Intent(this, MainActivity.class);
        // The intent carries no "start" extra, so the MainActivity it opens skips the app-start
        // re-login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with only a data payload produce no notification.
        if (remoteMessage.getNotification() != null) {
            notifyMessage(remoteMessage.getNotification());
        }
    }
    @Override
    public void onNewToken(String s) {
        Log.e("Firebase", "Refreshed token");
    }
}
