/*
 * Holds the registered back handlers and the stack that picks the active one.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

public final class BackDispatcher {
  public final Set<BackPressCallback> handlers = new LinkedHashSet<>();
  public final BackHandlerStack stack = new BackHandlerStack();
}
