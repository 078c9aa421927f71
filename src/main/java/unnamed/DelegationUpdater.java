package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Hands the app's notifications to the Play services proxy (API 29+) when delegation is enabled,
 * takes them back when it is not, records that this was done, and finishes the task.
 */
public final class DelegationUpdater implements Runnable {
  private final Context context;
  private final boolean enabled;
  private final TaskSource completer;

  public DelegationUpdater(Context context, boolean enabled, TaskSource completer) {
    this.context = context;
    this.enabled = enabled;
    this.completer = completer;
  }

  @Override
  public void run() {
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (enabled) manager.setNotificationDelegate("com.google.android.gms");
      else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) manager.setNotificationDelegate(null);
      InternalUtils.getProxyPreferences(context).edit().putBoolean("proxy_notification_initialized", true).apply();
    } finally {
      completer.setResult(null);
    }
  }
}
