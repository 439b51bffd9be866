/*
 * Registers a low-importance channel, then builds the notification on that same channel id with a
 * location icon and a title. The notification is returned without being posted, for the caller to
 * show.
 */
package com.dorbefen.locationmanager.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The notification shown while SingleLocationJob runs as a foreground service.
 */
public class ForegroundNotification {

  private static final String CHANNEL_ID = "locationmanager";

  /**
   * Runs on every foreground request; creating a channel whose id already exists adds no second
   * channel.
   */
  public static Notification create(Context context) {
    // A no-op below Android 8, where notifications have no channels.
    NotificationManagerCompat.from(context).createNotificationChannel(
      new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName("Location")
        .build());
    // The builder must use the same CHANNEL_ID as the channel made above, or on Android 8 and
    // later the notification has no channel to be shown in.
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Fetching location")
      .build();
  }
}
