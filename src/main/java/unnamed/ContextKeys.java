/*
 * A unique object that serves as the interceptor's context key.
 */
package unnamed;

public final class ContextKeys {
  public static final Object interceptorKey = new Object();
}
