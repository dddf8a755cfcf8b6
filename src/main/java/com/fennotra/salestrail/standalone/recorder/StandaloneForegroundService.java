/*
 * Promotes the process to a foreground service on each start. It makes sure the notification
 * channel exists before the builder asks for its id, builds an ongoing notification with the
 * launcher icon and app name, and hands it to startForeground. Nothing binds to the service; it is
 * only started.
 */
package com.fennotra.salestrail.standalone.recorder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the recorder's process in the foreground, as microphone and data sync, with an ongoing
 * notification on NotificationChannels' channel.
 */
public class StandaloneForegroundService extends Service {

    private static final int NOTIFICATION_ID = 57;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        NotificationChannels.createChannel(this);
        final Notification notification = new NotificationCompat.Builder(this, NotificationChannels.getChannelId(this))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
        // Service types can be passed only from API 29, and they must be among those declared for
        // the service in the manifest. Older releases use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after killing it. The recreated
        // service runs this method again, possibly with a null intent, which this method never
        // reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
