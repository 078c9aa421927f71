package unnamed;

public abstract class BaseTaskContinuation implements TaskContinuation {
  /** The intercepted form of this continuation, built once by AppUtils.unwrapDelegate. */
  public TaskContinuation intercepted;

  public abstract CoroutineCtx getContext();
}
