package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

// Hands an app object to the WebView provider: each call is passed on to the object's method of
// the same name and parameter types.
public final class InvocationHandlerWrapper implements InvocationHandler {
  private final InvocationHandler handler;

  public InvocationHandlerWrapper(Object delegate) {
    handler = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(delegate);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    return handler.invoke(proxy, method, args);
  }
}
