/*
 * A bound service that can be promoted to run in the foreground with an ongoing notification.
 * Clients bind to it, receive a LocalBinder and call startForeground with a title. That call
 * creates the notification channel, builds the notification and moves the service to the
 * foreground; stopForeground reverses it and removes the notification. Starting the service with
 * startService only returns START_NOT_STICKY.
 */
package me.telnoro.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import me.telnoro.telnoro.R;

public class ScreenCapturerService extends Service {
  private static final String TAG = "TelnoroLive/ScreenCapturerService";
  private static final String CHANNEL_NAME = "Telnoro Live";
  private static final String CHANNEL_ID = "telnoro_live";

  private final IBinder binder_ = new LocalBinder();

  /**
   * Lets a bound client call startForeground directly on this service instance.
   */
  public class LocalBinder extends Binder {
    public void startForeground(String title) {
      ScreenCapturerService.this.startForeground(title);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.v(TAG, "onCreate");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.v(TAG, "onDestroy");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder_;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  public void startForeground(String title) {
    Log.v(TAG, "startForeground");
    // Creating a channel whose id already exists does not add a duplicate, so calling this more
    // than once is allowed.
    NotificationChannel channel =
        new NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
    NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    service.createNotificationChannel(channel);
    Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_baseline_screen_share_24)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    // The notification id is the current time in milliseconds truncated to int, so each call uses
    // a fresh id.
    startForeground((int) System.currentTimeMillis(), notification);
  }

  public void stopForeground() {
    Log.v(TAG, "stopForeground");
    // Passing true also removes the notification.
    stopForeground(true);
  }
}
