package unnamed;

import android.content.Context;

public final class EpochCallback implements TaskListener {
  private final int kind;
  private final String epoch;
  private final Context context;

  public EpochCallback(int kind, String epoch, Context context) {
    this.kind = kind;
    this.epoch = epoch;
    this.context = context;
  }

  @Override
  public void onComplete(PendingResult task) {
    if (!task.isSuccessful()) return;
    switch (kind) {
      case 3:
        // A refreshed token is kept only for the epoch it was requested in (saveToken checks).
        PushRegistrationUtil.saveToken(context, (String) task.getResult(), epoch);
        break;
      case 4:
        // The token is deleted; the flag is cleared unless a reset since then asked for a new
        // delete. A failed delete keeps it, so it is retried.
        synchronized (PushRegistrationUtil.lock) {
          if (epoch != null && epoch.equals(PushRegistrationUtil.getEpoch(context)))
            context.getSharedPreferences("telnezo_push", Context.MODE_PRIVATE).edit().remove("delete_pending").commit();
        }
        break;
    }
  }
}
