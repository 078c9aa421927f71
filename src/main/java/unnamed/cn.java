package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** Posts the app's notifications. */
public final class cn {
  public final NotificationManager b;

  public cn(Context context) {
    b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** Always id 0 under the tag, which is how the app cancels them again. */
  public void a(String tag, Notification notification) {
    b.notify(tag, 0, notification);
  }
}
