package unnamed;

public abstract class BaseTaskContinuation implements TaskContinuation {
  /** The intercepted form of this continuation, built once by AppUtils.intercepted. */
  public TaskContinuation intercepted;

  public abstract CoroutineCtx getContext();
}
