package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class CallbackExecutors {
  /** Task listeners run on the main thread, where the activity's state lives. */
  public static final Executor DEFAULT = command -> new Handler(Looper.getMainLooper()).post(command);
}
