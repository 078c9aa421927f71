/*
 * Wraps one back dispatcher, created with the state and never replaced.
 */
package unnamed;

public final class BackDispatcherState {
  public final BackDispatcher dispatcher = new BackDispatcher();
}
