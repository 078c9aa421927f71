package unnamed;

import android.app.Notification;

/** The decorated custom-view style: the system draws its header and actions around the custom views. */
public final class um {
  Notification.Style a() {
    return new Notification.DecoratedCustomViewStyle();
  }
}
