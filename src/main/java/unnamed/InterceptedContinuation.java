/*
 * Holds a continuation together with the interceptor it resumes through; both are fixed at
 * construction.
 */
package unnamed;

/** A continuation that resumes through its interceptor. */
public final class InterceptedContinuation implements TaskContinuation {
  public final Interceptor interceptor;
  public final BaseTaskContinuation continuation;

  public InterceptedContinuation(Interceptor interceptor, BaseTaskContinuation continuation) {
    this.interceptor = interceptor;
    this.continuation = continuation;
  }
}
