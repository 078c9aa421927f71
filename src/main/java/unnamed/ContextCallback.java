package unnamed;

import android.content.Context;

public final class ContextCallback implements TaskListener {
  private final int kind;
  private final Context context;

  public ContextCallback(int kind, Context context) {
    this.kind = kind;
    this.context = context;
  }

  @Override
  public void onComplete(PendingResult task) {
    // Kind 3: the token fetch a delete was waiting for has finished, so the delete is tried again.
    if (kind == 3) PushRegistrationUtil.deleteTokenIfPending(context);
  }
}
