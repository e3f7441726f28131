/*
 * Keeps the app in the foreground by posting an ongoing notification when the service is created;
 * tapping the notification opens the app's launch activity. The application starts this service at
 * startup and stops it on terminate, and onStartCommand only asks not to be recreated.
 */
package com.talronex.common.app;

import androidx.annotation.Nullable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.talronex.emsmaster.R;

public class ForegroundService extends Service {

    final String packageName = "com.example.emsmaster";
    final String channelName = "EMS";

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From Android 8.0 a notification needs a channel; the same packageName string is passed
        // to setChannelId below, so both must stay equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(packageName, channelName, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }

        //获取程序的入口Intent
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent;

        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.tips_running)).setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(packageName);
        }

        // The service must call startForeground soon after startForegroundService, which is why
        // this runs in onCreate; the notification id must be nonzero.
        startForeground(1, builder.build());

    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
