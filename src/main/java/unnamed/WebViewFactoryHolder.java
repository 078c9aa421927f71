package unnamed;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class WebViewFactoryHolder {
  // The WebView provider's glue is found by class name; without it no feature is supported.
  public static final WebViewFactory factory = load();

  private static WebViewFactory load() {
    try {
      Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil");
      InvocationHandler handler = (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);

      return new WebMessageBridge(1, BoundaryProxies.cast(WebViewProviderFactoryBoundaryInterface.class, handler));
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }
}
