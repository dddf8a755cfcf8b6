package com.fennotra.salestrail.standalone.recorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Random;

public final class NotificationChannels {

    public static final String EXTRA_LOGGED_CALL_ID = "LOGGED_CALL_ID";
    public static final String EXTRA_UNLOGGED_CALL_ID = "UNLOGGED_CALL_ID";
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String ACTION_CALL_WAS_LOGGED = "CALL_WAS_LOGGED";
    public static final String ACTION_UNLOGGED_CALL = "UNLOGGED_CALL";

    private NotificationChannels() {

    }

    private static final String LOG_TAG = "NotificationChannels";
    private static final Random RANDOM = new Random();

    /**
     * The ID must match getChannelId, or notifications would post to a channel that does not
     * exist.
     */
    public static void createChannel(final Context context) {
        final String channelId = "57", channelName = "SalestrailChannel",
                channelDescription = "Salestrail Channel - Demo";
        createChannel(channelId, channelName, channelDescription, NotificationManager.IMPORTANCE_HIGH, context);
    }

    private static void createChannel(final String channelId,
                                      final String channelName,
                                      final String channelDescription,
                                      final int importance,
                                      final Context context) {
        // A null manager leaves the channel uncreated without throwing.
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // Getting channel and seeing its configuration
            final NotificationChannel existingChannel = manager.getNotificationChannel(channelId);
            // If the channel is missing or its importance differs, create it
            if (existingChannel == null || importance != existingChannel.getImportance()) {
                final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.setImportance(importance);
                manager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * The context is unused; the value must stay equal to the ID used in createChannel.
     */
    public static String getChannelId(final Context context) {
        return "57";
    }
}
