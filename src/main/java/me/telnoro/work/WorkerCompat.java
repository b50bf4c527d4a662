/*
 * Base for workers that can run in the foreground: subclasses supply a channel ID and name, and
 * getForegroundInfo wraps an ongoing progress notification titled with that name. On Android O and
 * later, the channel is registered before the notification is built, so the notification has a
 * channel to post to.
 */
package me.telnoro.work;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class WorkerCompat extends Worker {
  public WorkerCompat(Context context, WorkerParameters params) {
    super(context, params);
  }

  public abstract String channelId();

  public abstract String channelName();

  @NonNull
  @Override
  public ForegroundInfo getForegroundInfo() {
    // the current time serves as a notification ID that is unlikely to be
    // already taken
    int id = (int) System.currentTimeMillis();
    return new ForegroundInfo(id, createNotification());
  }

  private NotificationChannelCompat createNotificationChannel() {
    return new NotificationChannelCompat.Builder(
      channelId(), NotificationManagerCompat.IMPORTANCE_DEFAULT)
      .setName(channelName())
      .build();
  }

  private Notification createNotification() {
    Context context = getApplicationContext();
    NotificationCompat.Builder builder =
      new NotificationCompat.Builder(context, channelId())
        .setOngoing(true)
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(channelName())
        .setCategory(NotificationCompat.CATEGORY_PROGRESS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    // Notification channels exist only from Android O; registering the same channel ID again on
    // later calls does not create a duplicate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManagerCompat.from(context)
        .createNotificationChannel(createNotificationChannel());
      builder.setChannelId(channelId());
    }
    return builder.build();
  }
}
