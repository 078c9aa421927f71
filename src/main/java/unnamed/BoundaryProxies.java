package unnamed;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class BoundaryProxies {
  // A provider object seen through a boundary interface; a null handler gives null.
  public static Object cast(Class<?> type, InvocationHandler handler) {
    return BoundaryInterfaceReflectionUtil.castToSuppLibClass(type, handler);
  }
}
