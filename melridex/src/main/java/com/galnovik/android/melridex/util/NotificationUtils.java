package com.galnovik.android.melridex.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Status-bar notifications. Transfer progress uses id 1337; notifications that open a given
 * screen use their own id, so cancelling 1337 leaves them.
 */
public class NotificationUtils {

    public static final int TRANSFER_ID = 1337;

    public static final int CONTEXT_ID = 1338;

    private static final String CHANNEL = "transfer";

    /**
     * Transfer notification; a tap brings the app to the front.
     */
    public static void notifyUpload(Context cxt, int icon, String ticker, String title, String text) {
        Intent intent = cxt.getPackageManager().getLaunchIntentForPackage(cxt.getPackageName());
        notify(cxt, TRANSFER_ID, icon, ticker, title, text, intent);
    }

    /**
     * Notification whose tap opens activityToOpen.
     */
    public static void notifyUploadContext(Context cxt, int icon, String ticker, String title, String text,
            Class<?> activityToOpen) {
        notify(cxt, CONTEXT_ID, icon, ticker, title, text, new Intent(cxt, activityToOpen));
    }

    public static void cancelNotification(Context cxt, int id) {
        NotificationManager manager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    @SuppressWarnings("deprecation")
    private static void notify(Context cxt, int id, int icon, String ticker, String title, String text,
            Intent intent) {
        NotificationManager manager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(cxt);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title,
                    NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL);
        }
        builder.setSmallIcon(icon).setTicker(ticker).setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setWhen(System.currentTimeMillis());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(cxt, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
