/*
 * Posts and cancels a persistent status-bar notification that reopens MainActivity when tapped.
 * launcherAppNotification builds and shows the notification and keeps the manager in a field.
 * stopAppNotification cancels through that field, so it must follow a launch on the same instance,
 * which is the order MainActivity's bind and unbind use.
 */
package com.sydenix.darknessscreen;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class OverlayNotification {
    private NotificationManagerCompat mNotificationManager;
    private Notification mNotification;

    private NotificationCompat.Builder mBuilder;

    /**
     * Uses id 1, which is the same default that the no-argument stopAppNotification cancels.
     */
    public void launcherAppNotification(Context context) {
        launcherAppNotification(context, 1);
    }

    public void launcherAppNotification(Context context, int notificationId) {
        mNotificationManager = NotificationManagerCompat.from(context.getApplicationContext());

        mBuilder = new NotificationCompat.Builder(context.getApplicationContext());

        mBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.darkness_screen))
                .setContentText(context.getString(R.string.start_msg))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setTicker(context.getString(R.string.start_msg));

        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT reuses a
        // matching pending intent with the new intent's extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mNotification = mBuilder.build();
        // FLAG_NO_CLEAR keeps the user's clear-all action from dismissing the notification while
        // the overlay runs.
        mNotification.flags = Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(notificationId, mNotification);
    }

    public void stopAppNotification() {
        stopAppNotification(1);
    }

    public void stopAppNotification(int notificationId) {
        mNotificationManager.cancel(notificationId);
    }

}
