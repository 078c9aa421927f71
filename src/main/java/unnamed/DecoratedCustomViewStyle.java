package unnamed;

import android.app.Notification;

/** The decorated custom-view style: the system draws its header and actions around the custom views. */
public final class DecoratedCustomViewStyle {
  Notification.Style platformStyle() {
    return new Notification.DecoratedCustomViewStyle();
  }
}
