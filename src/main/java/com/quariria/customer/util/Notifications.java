/*
 * A ContextWrapper that posts notifications through one NotificationManager in three ways. show
 * posts a single persistent notification and refuses further calls until cancel clears the cached
 * copy. showImmediate posts an ordinary auto-cancelling one. showWithContentIntent posts one whose
 * tap opens WebActivity with a url. On Android O and later, each method first creates the shared
 * high-importance channel, because notifications there need a channel. Older versions use the
 * compat builder without one.
 */
package com.quariria.customer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quariria.customer.R;
import com.quariria.customer.activity.WebActivity;

public class Notifications extends ContextWrapper {

    private NotificationManager manager;

    public Notifications(Context base) {
        super(base);
        // The field is always null at this point, so the service is looked up once per instance.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * One channel id and name are shared by all three posting methods. Creating a channel whose id
     * already exists does not add a second one.
     */
    public static final String CHANNEL_ID = "0";

    public static final String CHANNEL_NAME = "user";
    /**
     * Non-null while the notification from show is considered posted; it blocks further show calls
     * until cancel resets it.
     */
    private Notification notification;

    public void show(int id, String title, String content) {
        // A second show call is ignored even with a different id or text.
        if (notification != null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .build();
        } else {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .build();
        }
        // Assigning replaces every flag the builder set, auto-cancel included, and leaves only
        // ongoing. The user therefore cannot dismiss it, and it stays until cancel or cancelAll.
        notification.flags = Notification.FLAG_ONGOING_EVENT;//tips 无法清除
        manager.notify(id, notification);
    }

    public void cancel(int id) {
        if (manager == null) {
            return;
        }
        // Clearing the cache whatever id is passed lets show post again.
        notification = null;
        manager.cancel(id);
    }

    /**
     * 清除所有通知
     */
    public void cancelAll() {
        if (manager == null) {
            return;
        }
        // This does not reset the cached notification, so show stays blocked after cancelAll until
        // cancel is called.
        manager.cancelAll();
    }

    /**
     * @description: 即时通知
     */
    public void showImmediate(int id, String title, String content) {
        // Not cached and not marked ongoing, so this can be called any number of times, and each
        // id shows separately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            manager.notify(id,new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .build());
        } else {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            manager.notify(id, new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .build());
        }
    }

    /**
     * @description: 带跳转链接的通知提示
     */
    public void showWithContentIntent(int id, String title, String content, String url) {
        // With an empty url, the pending intent wraps a bare Intent that names no activity.
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(url)) {
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", url);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Using id as the request code keeps a separate pending intent per notification id.
            // FLAG_UPDATE_CURRENT puts the new url into an existing one with the same id.
            manager.notify(id,new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        } else {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            manager.notify(id,new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
    }
}
