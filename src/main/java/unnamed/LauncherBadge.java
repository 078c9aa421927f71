package unnamed;

import android.content.Context;
import android.content.Intent;

/** The launcher icon's count. Stock launchers take it from the notifications; some others listen for this broadcast. */
public final class LauncherBadge {
  /** Best effort: it never throws. */
  public static void setCount(Context context, int count) {
    try {
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null || launch.getComponent() == null) return;
      context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", count)
        .putExtra("badge_count_package_name", context.getPackageName()).putExtra("badge_count_class_name", launch.getComponent().getClassName()));
    } catch (RuntimeException ignored) {
    }
  }
}
