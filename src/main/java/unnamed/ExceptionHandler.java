/*
 * A callback that receives a throwable to handle.
 */
package unnamed;

public interface ExceptionHandler {
  void handleException(Throwable exception);
}
