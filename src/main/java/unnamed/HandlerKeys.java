/*
 * A unique object that serves as the exception handler's context key.
 */
package unnamed;

public final class HandlerKeys {
  public static final Object exceptionHandlerKey = new Object();
}
