/*
 * Keeps back handlers newest first and caches the first enabled one as active.
 */
package unnamed;

import java.util.ArrayDeque;

public final class BackHandlerStack {
  // Newest first.
  public final ArrayDeque<BackPressCallback> deque = new ArrayDeque<>();
  BackPressCallback active;

  /**
   * Active stays null when no handler is enabled.
   */
  public void refresh() {
    active = null;

    for (BackPressCallback handler : deque) {
      if (handler.enabled) {
        active = handler;
        return;
      }
    }
  }
}
