package unnamed;

import com.telnezo.app.MainActivity;

public final class PushRegistrationCallback implements TaskListener {
  private final long generation;
  private final MainActivity activity;
  private final String pushEpoch;

  public PushRegistrationCallback(long generation, MainActivity activity, String pushEpoch) {
    this.generation = generation;
    this.activity = activity;
    this.pushEpoch = pushEpoch;
  }

  @Override
  public void onComplete(PendingResult task) {
    activity.pushInFlight = false;
    // A token for a session that was cleared since the request is dropped.
    if (generation != activity.sessionGeneration || activity.sessionClearing) return;
    if (task.isSuccessful()) {
      PushRegistrationUtil.saveToken(activity, (String) task.getResult(), pushEpoch);
      // An unchanged token fires no preference change, so it is offered here as well.
      activity.sendPushTokenIfAvailable();
    } else {
      activity.sendNativeError("push-token-failed");
    }
    // A registration asked for while this one ran starts again now.
    if (activity.pushRetryPending) {
      activity.pushRetryPending = false;
      activity.fetchAccountState();
    }
  }
}
