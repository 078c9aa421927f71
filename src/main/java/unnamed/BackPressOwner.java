package unnamed;

import android.app.Activity;

// Pairs a back callback with the activity whose lifecycle governs it.
public final class BackPressOwner {
  public final BackCallback callback;
  public final Activity activity;

  public BackPressOwner(BackCallback callback, Activity activity) {
    this.callback = callback;
    this.activity = activity;
  }
}
