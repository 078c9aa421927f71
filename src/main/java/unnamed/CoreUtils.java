package unnamed;

public final class CoreUtils {
  public static void checkNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }

  /** The last resort for an unhandled coroutine exception: the thread's uncaught-exception handler. */
  public static void handleUncaughtException(CoroutineCtx context, Throwable exception) {
    Thread thread = Thread.currentThread();
    thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
  }
}
