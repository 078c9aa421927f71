package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts the app's notifications. */
public final class NotificationPoster {
  public final NotificationManager notificationManager;

  public NotificationPoster(Context context) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Always id 0 under the tag, which is how the app cancels them again. */
  public void notify(String tag, Notification notification) {
    notificationManager.notify(tag, 0, notification);
  }
}
