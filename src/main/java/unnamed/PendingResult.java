package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The outcome of work that finishes later: a value, or a failure. Completed by a TaskSource. */
public class PendingResult {
  private final List<Runnable> waiting = new ArrayList<>();
  private boolean complete;
  private Object result;
  private Exception failure;

  public synchronized boolean isComplete() {
    return complete;
  }

  public synchronized boolean isSuccessful() {
    return complete && failure == null;
  }

  public synchronized Object getResult() {
    return result;
  }

  /** The listener runs on the main thread. */
  public PendingResult addListener(TaskListener listener) {
    return addListenerOn(CallbackExecutors.DEFAULT, listener);
  }

  /** A listener added after completion is run at once on its executor. */
  public PendingResult addListenerOn(Executor executor, TaskListener listener) {
    Runnable call = () -> executor.execute(() -> listener.onComplete(this));
    synchronized (this) {
      if (!complete) {
        waiting.add(call);
        return this;
      }
    }
    call.run();
    return this;
  }

  final void complete(Object value, Exception error) {
    List<Runnable> calls;
    synchronized (this) {
      complete = true;
      result = value;
      failure = error;
      calls = new ArrayList<>(waiting);
      waiting.clear();
    }
    for (Runnable call : calls) call.run();
  }
}
