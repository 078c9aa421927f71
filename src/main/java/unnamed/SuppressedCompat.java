package unnamed;

import java.lang.reflect.Method;

public final class SuppressedCompat {
  /** Throwable.addSuppressed, or null where the platform lacks it. */
  public static final Method addSuppressedMethod = find();

  private static Method find() {
    try {
      return Throwable.class.getMethod("addSuppressed", Throwable.class);
    } catch (Throwable e) {
      return null;
    }
  }
}
